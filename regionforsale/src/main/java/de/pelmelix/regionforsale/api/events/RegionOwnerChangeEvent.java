package de.pelmelix.regionforsale.api.events;

import de.pelmelix.regionforsale.regions.TradeableRegion;

/**
 * A region got a new owner or became free.
 */
public class RegionOwnerChangeEvent
{

	/**
	 * Why the owner changed.
	 */
	public enum OwnerChangeReason
	{
		BUY, RENT, SELL, UNRENT, RESELL, ADMIN_COMMAND, PLAYER_REMOVED, SEIZED, LEASE_EXPIRED
	}

	private final Object source;
	private final TradeableRegion region;
	private final String oldOwner;
	private final String newOwner;
	private final OwnerChangeReason reason;
	private final Double price;


	/**
	 * @param source
	 *            The object that changed the owner, may be null.
	 * @param oldOwner
	 *            The previous owner or null if the region was free.
	 * @param newOwner
	 *            The new owner or null if the region is free now.
	 */
	public RegionOwnerChangeEvent(Object source, TradeableRegion region, String oldOwner, String newOwner,
			OwnerChangeReason reason)
	{
		this(source, region, oldOwner, newOwner, reason, null);
	}

	/**
	 * @param price
	 *            The money that was paid for the change.
	 */
	public RegionOwnerChangeEvent(Object source, TradeableRegion region, String oldOwner, String newOwner,
			OwnerChangeReason reason, double price)
	{
		this(source, region, oldOwner, newOwner, reason, Double.valueOf(price));
	}

	private RegionOwnerChangeEvent(Object source, TradeableRegion region, String oldOwner, String newOwner,
			OwnerChangeReason reason, Double price)
	{
		this.source = source;
		this.region = region;
		this.oldOwner = oldOwner;
		this.newOwner = newOwner;
		this.reason = reason;
		this.price = price;
	}

	public Object getSource()
	{
		return source;
	}

	public TradeableRegion getRegion()
	{
		return region;
	}

	public String getOldOwner()
	{
		return oldOwner;
	}

	public String getNewOwner()
	{
		return newOwner;
	}

	public OwnerChangeReason getReason()
	{
		return reason;
	}

	/**
	 * @return The money paid for the change, or null if no price was given.
	 */
	public Double getPrice()
	{
		return price;
	}
}
