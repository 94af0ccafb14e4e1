/*
 * Pairs a per-player region limit with the number of regions the player currently holds.
 */
package de.pelmelix.regionforsale.regions.data;

public class MaxRegionsInfo {
	private int limit;
	private int playerHas;

	public MaxRegionsInfo(int limit, int playerHas) {
		this.limit = limit;
		this.playerHas = playerHas;
	}

	public boolean isLimitReached() {
		// A limit of zero or less never counts as reached. For example, limit 0 with 5 held gives
		// false, and limit 3 with 3 held gives true.
		if (limit <= 0)
			return false;
		else if (playerHas >= limit)
			return true;
		else
			return false;
	}

	public int getLimit() {
		return limit;
	}

	public int getAmountPlayerHas() {
		return playerHas;
	}
}
