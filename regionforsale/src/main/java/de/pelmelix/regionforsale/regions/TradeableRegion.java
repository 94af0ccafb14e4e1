package de.pelmelix.regionforsale.regions;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.pelmelix.regionforsale.OutputHandler;
import de.pelmelix.regionforsale.PermissionHandler;
import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.exceptions.NotASignExeption;
import de.pelmelix.regionforsale.regions.data.GroupSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;

/**
 * A region that players can buy or rent.
 */
public class TradeableRegion extends ExistingRegion implements Iterable<BasicRegion> {
	
	private OutputHandler out;
	
	private String owner;
	private boolean isBought;
	private Long lastWithdrawal; // Seconds since the epoch
	private Long leaseExpiry; // Seconds since the epoch, null = no expiry
	
	private ArrayList<Block> signs = new ArrayList<Block>();
	private ArrayList<ParentRegion> parentRegions = new ArrayList<ParentRegion>(); // Sorted by priority
	
	public TradeableRegion(ProtectedRegion worldGuardRegion, RfsRegionManager regionManager, OutputHandler out) {
		super(worldGuardRegion, regionManager);
		this.out = out;
	}
	
	// Owner
	// -----------------------------------------------------------------------------------
	
	public String getOwner() {
		return owner;
	}
	
	/**
	 * Sets the owner only, e.g. when loading.
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	/**
	 * Gives the region to a new owner (or frees it with null): the withdrawal period starts now and
	 * there is no lease expiry. Whether it's bought is left to the caller.
	 */
	public void resetOwnership(String owner) {
		
		this.owner = owner;
		lastWithdrawal = owner != null ? System.currentTimeMillis() / 1000L : null;
		leaseExpiry = null;
		
		setWorldGuardOwner(owner);
		updateSigns();
		
	}
	
	/**
	 * Changes only the owner, e.g. when an offer is accepted.
	 */
	public void changeOwner(String owner) {
		
		this.owner = owner;
		
		setWorldGuardOwner(owner);
		updateSigns();
		
	}
	
	// The owner of the WorldGuard region is kept in step with the owner of this region
	private void setWorldGuardOwner(String owner) {
		
		DefaultDomain owners = new DefaultDomain();
		if (owner != null) {
			owners.addPlayer(owner);
		}
		
		getWorldGuardRegion().setOwners(owners);
		
	}
	
	public boolean isBought() {
		return isBought;
	}
	
	public boolean isRented() {
		return owner != null && !isBought;
	}
	
	/**
	 * Null (e.g. a missing value in the regions file) counts as false.
	 */
	public void setIsBought(Boolean isBought) {
		this.isBought = Boolean.TRUE.equals(isBought);
		updateSigns();
	}
	
	public Long getLastWithdrawal() {
		return lastWithdrawal;
	}
	
	public void setLastWithdrawal(Long lastWithdrawal) {
		this.lastWithdrawal = lastWithdrawal;
	}
	
	public Long getLeaseExpiry() {
		return leaseExpiry;
	}
	
	public void setLeaseExpiry(Long leaseExpiry) {
		this.leaseExpiry = leaseExpiry;
	}
	
	// Signs
	// -----------------------------------------------------------------------------------
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<Block> getSigns() {
		return signs;
	}
	
	public void setSigns(ArrayList<Block> signs) {
		this.signs = signs;
	}
	
	/**
	 * Connects the given sign to this region and draws it.
	 * 
	 * @throws NotASignExeption
	 *             If the block is no sign (anymore).
	 */
	public void addSign(Block block) throws NotASignExeption {
		
		if (block.getType() != Material.SIGN_POST && block.getType() != Material.WALL_SIGN) {
			throw new NotASignExeption();
		}
		
		getRegionManager().cacheSign((Sign) block.getState(), this);
		signs.add(block);
		
		updateSigns();
		
	}
	
	/**
	 * Redraws all signs of this region: the sign tag, the name and, while the region is free, its
	 * price and rent, else its owner and whether it's bought or rented.
	 */
	public void updateSigns() {
		
		String[] lines = {RegionForSale.getInstance().getSignTag(), getName(), "", ""};
		
		if (owner == null) {
			int line = 2;
			
			if (isBuyable(true)) {
				lines[line++] = out.getPredifinedMessage("SIGN_LINE_BUY", Integer.toString(getBuyingPrice()));
			}
			if (isRentable(true)) {
				lines[line++] = out.getPredifinedMessage("SIGN_LINE_RENT", Integer.toString(getRent()));
			}
			
		} else {
			lines[2] = owner;
			lines[3] = out.getPredifinedMessage(isBought ? "BOUGHT" : "RENTED");
		}
		
		// Blocks that are no sign anymore are skipped
		for (Block block : signs) {
			if (block.getType() == Material.SIGN_POST || block.getType() == Material.WALL_SIGN) {
				
				Sign sign = (Sign) block.getState();
				for (int i = 0; i < lines.length; i++) {
					sign.setLine(i, lines[i]);
				}
				sign.update();
			}
		}
		
	}
	
	// Parent-regions and inheritance
	// -----------------------------------------------------------------------------------
	
	/**
	 * Returns the live list, sorted by priority (the highest first).
	 */
	public ArrayList<ParentRegion> getParentRegions() {
		return parentRegions;
	}
	
	public void setParentRegions(ArrayList<ParentRegion> parentRegions) {
		this.parentRegions = parentRegions;
	}
	
	/**
	 * Iterates over this region, its parent-regions, the world defaults and the global defaults.
	 */
	@Override
	public RegionInheritanceIterator iterator() {
		return new RegionInheritanceIterator(this);
	}
	
	// Returns the first value that is set, in the order of iterator(), or null
	private <T> T getInherited(Function<BasicRegion, T> getter) {
		
		for (RegionInheritanceIterator it = iterator(); it.hasNext(); ) {
			T value = getter.apply(it.next());
			
			if (value != null) {
				return value;
			}
		}
		
		return null;
		
	}
	
	// The getters below return the value set on this region only if inherited is false, else the
	// first value set in the order of iterator(). A boolean that is not set counts as false.
	
	public boolean isBuyable(boolean inherited) {
		return Boolean.TRUE.equals(inherited ? getInherited(BasicRegion::isBuyable) : isBuyable());
	}
	
	public boolean isRentable(boolean inherited) {
		return Boolean.TRUE.equals(inherited ? getInherited(BasicRegion::isRentable) : isRentable());
	}
	
	public boolean isPermissionRequiredBuy(boolean inherited) {
		return Boolean.TRUE.equals(inherited ? getInherited(BasicRegion::isPermissionRequiredBuy) : isPermissionRequiredBuy());
	}
	
	public boolean isPermissionRequiredRent(boolean inherited) {
		return Boolean.TRUE.equals(inherited ? getInherited(BasicRegion::isPermissionRequiredRent) : isPermissionRequiredRent());
	}
	
	public Integer getGroundLevel(boolean inherited) {
		return inherited ? getInherited(BasicRegion::getGroundLevel) : getGroundLevel();
	}
	
	public boolean getAutoRebuild(boolean inherited) {
		return Boolean.TRUE.equals(inherited ? getInherited(BasicRegion::getAutoRebuild) : getAutoRebuild());
	}
	
	public Integer getRebuildBlockId(boolean inherited) {
		return inherited ? getInherited(BasicRegion::getRebuildBlockId) : getRebuildBlockId();
	}
	
	public Short getRebuildBlockData(boolean inherited) {
		return inherited ? getInherited(BasicRegion::getRebuildBlockData) : getRebuildBlockData();
	}
	
	public List<String> getRebuildPlusOperations(boolean inherited) {
		return inherited ? getInherited(BasicRegion::getRebuildPlusOperations) : getRebuildPlusOperations();
	}
	
	public boolean isRollbackEnabled(boolean inherited) {
		return Boolean.TRUE.equals(inherited ? getInherited(BasicRegion::isRollbackEnabled) : isRollbackEnabled());
	}
	
	public String getRollbackBottomLevel(boolean inherited) {
		return inherited ? getInherited(BasicRegion::getRollbackBottomLevel) : getRollbackBottomLevel();
	}
	
	/**
	 * Returns the maximum rent time in minutes for the given player, 0 means no limit. It comes
	 * from the first level (see iterator()) where a group of the player or the level itself sets
	 * one. Of several groups, 0 wins, else the longest time, as with the region limits.
	 */
	public int getMaxRentTime(Player player) {
		
		for (RegionInheritanceIterator it = iterator(); it.hasNext(); ) {
			BasicRegion level = it.next();
			Integer maxRentTime = null;
			
			for (GroupSettings groupSettings : level.getGroupSettings()) {
				Integer groupTime = groupSettings.getMaxRentTime();
				
				if (groupTime != null && groupSettings.playerIsInGroup(player)) {
					if (groupTime == 0) {
						return 0;
					} else if (maxRentTime == null || groupTime > maxRentTime) {
						maxRentTime = groupTime;
					}
				}
			}
			
			if (maxRentTime == null) {
				maxRentTime = level.getMaxRentTime();
			}
			
			if (maxRentTime != null) {
				return maxRentTime;
			}
		}
		
		return 0;
		
	}
	
	// Prices
	// -----------------------------------------------------------------------------------
	
	// Returns the size of the region in the inherited unit type: 1 for REGION, the area for M2 and
	// the volume for M3 (of the bounding box)
	private long getUnits() {
		
		BlockVector min = getWorldGuardRegion().getMinimumPoint();
		BlockVector max = getWorldGuardRegion().getMaximumPoint();
		
		long x = max.getBlockX() - min.getBlockX() + 1;
		long y = max.getBlockY() - min.getBlockY() + 1;
		long z = max.getBlockZ() - min.getBlockZ() + 1;
		
		switch (getInherited(BasicRegion::getUnitType)) {
		case M2:
			return x * z;
		case M3:
			return x * y * z;
		default:
			return 1;
		}
		
	}
	
	public int getBuyingPrice() {
		return (int) Math.round(getInherited(BasicRegion::getBuyingPricePerUnit) * getUnits());
	}
	
	public int getSellingPrice() {
		return (int) Math.round(getInherited(BasicRegion::getSellingPricePerUnit) * getUnits());
	}
	
	public int getTaxes() {
		return (int) Math.round(getInherited(BasicRegion::getTaxesPerUnit) * getUnits());
	}
	
	public int getRent() {
		return (int) Math.round(getInherited(BasicRegion::getRentPerUnit) * getUnits());
	}
	
	/**
	 * Returns the size as "&lt;x&gt;x&lt;z&gt;x&lt;height&gt;", e.g. "10x20x5".
	 */
	public String getSizeAsString() {
		
		BlockVector min = getWorldGuardRegion().getMinimumPoint();
		BlockVector max = getWorldGuardRegion().getMaximumPoint();
		
		return (max.getBlockX() - min.getBlockX() + 1) + "x" + (max.getBlockZ() - min.getBlockZ() + 1) + "x"
				+ (max.getBlockY() - min.getBlockY() + 1);
		
	}
	
	// Permissions
	// -----------------------------------------------------------------------------------
	
	public boolean playerHasPermissionBuy(Player player) {
		return !isPermissionRequiredBuy(true) || PermissionHandler.playerHasPermission(player, "buy");
	}
	
	public boolean playerHasPermissionRent(Player player) {
		return !isPermissionRequiredRent(true) || PermissionHandler.playerHasPermission(player, "rent");
	}
	
	public boolean playerHasPermissionSell(Player player) {
		return !isPermissionRequiredBuy(true) || PermissionHandler.playerHasPermission(player, "sell");
	}
	
	public boolean playerHasPermissionUnrent(Player player) {
		return !isPermissionRequiredRent(true) || PermissionHandler.playerHasPermission(player, "unrent");
	}
	
}
