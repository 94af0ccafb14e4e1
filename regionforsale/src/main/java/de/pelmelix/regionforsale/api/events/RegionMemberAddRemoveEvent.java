package de.pelmelix.regionforsale.api.events;

import de.pelmelix.regionforsale.regions.TradeableRegion;

/**
 * A player was added to or removed from the members of a region.
 */
public class RegionMemberAddRemoveEvent
{

	private final Object source;
	private final TradeableRegion region;
	private final String playerName;
	private final boolean added;


	/**
	 * @param source
	 *            The object that added or removed the member, may be null.
	 * @param added
	 *            true if the player was added, false if he was removed.
	 */
	public RegionMemberAddRemoveEvent(Object source, TradeableRegion region, String playerName, boolean added)
	{
		this.source = source;
		this.region = region;
		this.playerName = playerName;
		this.added = added;
	}

	public Object getSource()
	{
		return source;
	}

	public TradeableRegion getRegion()
	{
		return region;
	}

	public String getPlayerName()
	{
		return playerName;
	}

	public boolean isAdded()
	{
		return added;
	}
}
