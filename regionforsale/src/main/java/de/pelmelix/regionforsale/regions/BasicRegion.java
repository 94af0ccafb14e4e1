/*
 * Holds one layer of region-trading settings as boxed fields that may be null, plus a list of
 * per-group limits and an optional list of rebuild operation strings. Every field except the group
 * settings list has a plain getter and setter, and only setRebuildBlockData changes the value it
 * is given before storing it. The package-visible path constants hold the dotted keys that name
 * most of these settings, grouped into economic, permission and rebuilding sections. A layer can
 * be cloned and the copy changed without touching the lists of its source.
 */
package de.pelmelix.regionforsale.regions;

import de.pelmelix.regionforsale.regions.data.GroupSettings;
import de.pelmelix.regionforsale.regions.data.GroupSettingsList;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to store the RegionForSale-specific settings of a region, of a parent-region,
 * of the defaults of a world or of the global defaults. A setting that is null is inherited.
 * 
 *
 */
public class BasicRegion implements Cloneable {

	/**
	 * The group settings and the rebuildPlus-operations list are copied, so changing them on the
	 * clone leaves the original as it is. The empty catch can only run if Cloneable were dropped,
	 * and then this returns null.
	 */
	@Override
	public Object clone() {
		BasicRegion theClone = null;
		try {
			// Object.clone copies every field by reference. Sharing the boxed numbers, Booleans,
			// Strings and the enum does no harm because they cannot change, but the two lists
			// would be shared, so both are replaced next.
			theClone = (BasicRegion) super.clone();
			theClone.groupSettings = new GroupSettingsList();
			// Each entry is looked up by its group name in the new list, and only the four limits
			// set below are copied onto it; any other data on an entry is not carried over by this
			// loop.
			for (GroupSettings settings : groupSettings) {
				GroupSettings copy = theClone.groupSettings.get(settings.getGroupName());
				copy.setMaxRegionsPerPlayer(settings.getMaxRegionsPerPlayer());
				copy.setMaxRegionsPerPlayerBuy(settings.getMaxRegionsPerPlayerBuy());
				copy.setMaxRegionsPerPlayerRent(settings.getMaxRegionsPerPlayerRent());
				copy.setMaxRentTime(settings.getMaxRentTime());
			}
			// A null list stays null in the clone, so the operations remain inherited as in the
			// source; a non-null list gets its own ArrayList holding the same strings.
			if (rebuildPlusOperations != null) {
				theClone.rebuildPlusOperations = new ArrayList<String>(rebuildPlusOperations);
			}
		} catch (CloneNotSupportedException e) {
		}
		return theClone;
	}

	public enum UnitType {
		REGION, M2, M3
	};

	/**
	 * Settings whose keys share a prefix, such as economic-settings, sit together in one section.
	 */
	static final String UNIT_TYPE_PATH = "economic-settings.unit-type";

	private UnitType unitType;

	static final String BUYING_PRICE_PATH = "economic-settings.costs-per-unit.buying-price";

	private Double buyingPricePerUnit;

	static final String SELLING_PRICE_PATH = "economic-settings.costs-per-unit.selling-price";

	private Double sellingPricePerUnit;

	static final String TAXES_PATH = "economic-settings.costs-per-unit.taxes";

	private Double taxesPerUnit;

	static final String RENT_PATH = "economic-settings.costs-per-unit.rent";

	private Double rentPerUnit;

	static final String IS_BUYABLE_PATH = "economic-settings.buyable";

	private Boolean isBuyable;

	static final String IS_RENTABLE_PATH = "economic-settings.rentable";

	private Boolean isRentable;

	static final String IS_PERMISSION_REQUIRED_BUY_PATH = "permissions.permission-required-buy";

	private Boolean isPermissionRequiredBuy;

	static final String IS_PERMISSION_REQUIRED_RENT_PATH = "permissions.permission-required-rent";

	private Boolean isPermissionRequiredRent;

	static final String MAX_REGIONS_PER_PLAYER_PATH = "permissions.max-regions-per-player";

	private Integer maxRegionsPerPlayer;

	/**
	 * The buy and rent limits, like the max rent time and the rollback values, have no path
	 * constant of their own in this class.
	 */
	private Integer maxRegionsPerPlayerBuy;

	private Integer maxRegionsPerPlayerRent;

	/**
	 * In minutes.
	 */
	private Integer maxRentTime;

	static final String GROUP_SETTINGS_PATH = "permissions.group-settings";

	/**
	 * The list starts empty and is replaced only by a copy in clone, so it is never null.
	 */
	private GroupSettingsList groupSettings = new GroupSettingsList();

	static final String GROUND_LEVEL_PATH = "region-rebuilding.ground-level";

	/**
	 * Null means no ground level is stored on this layer; unboxing a null result to int throws a
	 * NullPointerException.
	 */
	private Integer groundLevel;

	static final String AUTO_REBUILD_PATH = "region-rebuilding.auto-rebuild";

	private Boolean autoRebuild;

	static final String AUTO_REBUILD_BLOCK_ID_PATH = "region-rebuilding.block-id";

	private Integer rebuildBlockId;

	static final String AUTO_REBUILD_BLOCK_DATA_PATH = "region-rebuilding.block-data";

	private Short rebuildBlockData;

	static final String AUTO_REBUILD_PLUS_OPERATIONS_PATH = "region-rebuilding.rebuildPlus-operations";

	/**
	 * Starts null, and a null list counts as inherited under the class rule.
	 */
	private List<String> rebuildPlusOperations;

	private Boolean rollbackEnabled;

	/**
	 * Kept as text rather than a number, unlike groundLevel; nothing in this class parses it.
	 */
	private String rollbackBottomLevel;

	/**
	 * Every setter accepts null, which returns that setting to inherited.
	 */
	public void setUnitType(UnitType unitType) {
		this.unitType = unitType;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public void setBuyingPricePerUnit(Double buyingPrice) {
		buyingPricePerUnit = buyingPrice;
	}

	public Double getBuyingPricePerUnit() {
		return buyingPricePerUnit;
	}

	public void setSellingPricePerUnit(Double sellingPrice) {
		sellingPricePerUnit = sellingPrice;
	}

	public Double getSellingPricePerUnit() {
		return sellingPricePerUnit;
	}

	public void setTaxesPerUnit(Double taxes) {
		taxesPerUnit = taxes;
	}

	public Double getTaxesPerUnit() {
		return taxesPerUnit;
	}

	public void setRentPerUnit(Double rent) {
		rentPerUnit = rent;
	}

	public Double getRentPerUnit() {
		return rentPerUnit;
	}

	public void setIsBuyable(Boolean isBuyable) {
		this.isBuyable = isBuyable;
	}

	/**
	 * Returns Boolean rather than boolean, so a caller that uses the result directly as a
	 * condition throws when the value is null.
	 */
	public Boolean isBuyable() {
		return isBuyable;
	}

	public void setIsRentable(Boolean isRentable) {
		this.isRentable = isRentable;
	}

	public Boolean isRentable() {
		return isRentable;
	}

	public void setIsPermissionRequiredBuy(Boolean isPermissionRequiredBuy) {
		this.isPermissionRequiredBuy = isPermissionRequiredBuy;
	}

	public Boolean isPermissionRequiredBuy() {
		return isPermissionRequiredBuy;
	}

	public void setIsPermissionRequiredRent(Boolean isPermissionRequiredRent) {
		this.isPermissionRequiredRent = isPermissionRequiredRent;
	}

	public Boolean isPermissionRequiredRent() {
		return isPermissionRequiredRent;
	}

	public void setMaxRegionsPerPlayer(Integer maxRegionsPerPlayer) {
		this.maxRegionsPerPlayer = maxRegionsPerPlayer;
	}

	public Integer getMaxRegionsPerPlayer() {
		return maxRegionsPerPlayer;
	}

	public void setMaxRegionsPerPlayerBuy(Integer maxRegionsPerPlayerBuy) {
		this.maxRegionsPerPlayerBuy = maxRegionsPerPlayerBuy;
	}

	public Integer getMaxRegionsPerPlayerBuy() {
		return maxRegionsPerPlayerBuy;
	}

	public void setMaxRegionsPerPlayerRent(Integer maxRegionsPerPlayerRent) {
		this.maxRegionsPerPlayerRent = maxRegionsPerPlayerRent;
	}

	public Integer getMaxRegionsPerPlayerRent() {
		return maxRegionsPerPlayerRent;
	}

	public void setMaxRentTime(Integer maxRentTime) {
		this.maxRentTime = maxRentTime;
	}

	public Integer getMaxRentTime() {
		return maxRentTime;
	}

	/**
	 * Returns the live list, not a copy. Changes made by the caller change this region's settings.
	 */
	public GroupSettingsList getGroupSettings() {
		return groupSettings;
	}

	public Integer getGroundLevel() {
		return groundLevel;
	}

	public void setGroundLevel(Integer groundLevel) {
		this.groundLevel = groundLevel;
	}

	public Boolean getAutoRebuild() {
		return autoRebuild;
	}

	public void setAutoRebuild(Boolean autoRebuild) {
		this.autoRebuild = autoRebuild;
	}

	public Integer getRebuildBlockId() {
		return rebuildBlockId;
	}

	public void setRebuildBlockId(Integer rebuildBlockId) {
		this.rebuildBlockId = rebuildBlockId;
	}

	public Short getRebuildBlockData() {
		return rebuildBlockData;
	}

	public void setRebuildBlockData(Short rebuildBlockData) {
		// Zero and negative values are stored as null and so fall back to the inherited value. For
		// example, setRebuildBlockData((short) 0) leaves the field null, while (short) 3 stores 3.
		if (rebuildBlockData != null && rebuildBlockData.shortValue() > 0) {
			this.rebuildBlockData = rebuildBlockData;
		} else {
			this.rebuildBlockData = null;
		}
	}

	/**
	 * Returns the stored list itself, not a copy, so operations added to or removed from it change
	 * this region's settings.
	 */
	public List<String> getRebuildPlusOperations() {
		// May return null when no list was ever set, so callers must check before iterating.
		return rebuildPlusOperations;
	}

	public void setRebuildPlusOperations(List<String> rebuildPlusOperations) {
		// Keeps the caller's list itself, so later changes to that list show up here; only clone
		// separates the copies.
		this.rebuildPlusOperations = rebuildPlusOperations;
	}

	public Boolean isRollbackEnabled() {
		return rollbackEnabled;
	}

	public void setRollbackEnabled(Boolean rollbackEnabled) {
		this.rollbackEnabled = rollbackEnabled;
	}

	public String getRollbackBottomLevel() {
		return rollbackBottomLevel;
	}

	public void setRollbackBottomLevel(String rollbackBottomLevel) {
		this.rollbackBottomLevel = rollbackBottomLevel;
	}
}
