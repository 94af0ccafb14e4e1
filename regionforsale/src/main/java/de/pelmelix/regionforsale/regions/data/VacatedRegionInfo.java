package de.pelmelix.regionforsale.regions.data;

import de.pelmelix.regionforsale.regions.TradeableRegion;

/**
 * This class holds informations of an vacated region.
 * 
 *
 */
public class VacatedRegionInfo implements Comparable<VacatedRegionInfo> {
	private String playerName;
	private String world;
	private String region;

	/**
	 * If an vacated region is not a sold up one, use this constructor to create
	 * a new instance of this class.
	 * 
	 * @param world
	 *            The name of the world the region is in
	 * @param region
	 *            The name of the region
	 */
	public VacatedRegionInfo(String world, String region) {
		// Leaves playerName null. Instances built here cannot be ordered by compareTo, which
		// dereferences it.
		this.world = world;
		this.region = region;
	}

	/**
	 * If an vacated region is a sold up one, use this constructor to create a
	 * new instance of this class. It gets the required informations from the
	 * region itself.
	 * 
	 * @param region
	 *            The vacated region
	 */
	public VacatedRegionInfo(TradeableRegion region) {
		// The owner name is lower-cased so that ordering by player ignores case. The owner and
		// world must be non-null.
		this.playerName = region.getOwner().toLowerCase();
		this.world = region.getWorld().getName();
		this.region = region.getName();
	}

	/**
	 * Getter for the field playerName.
	 * 
	 * @return The player name of the region's owner at the time it was vacated
	 */
	public String getPlayerName() {
		return playerName;
	}

	/**
	 * Getter for the field world.
	 * 
	 * @return The name of the world the vacated region is in
	 */
	public String getWorldName() {
		return world;
	}

	/**
	 * Getter for the field region.
	 * 
	 * @return The name of the vacated region
	 */
	public String getRegionName() {
		return region;
	}

	/**
	 * Orders by the lower-cased owner name only. Entries from the same player compare equal,
	 * whatever their world or region.
	 */
	@Override
	public int compareTo(VacatedRegionInfo other) {
		return this.playerName.compareTo(other.getPlayerName());
	}
}
