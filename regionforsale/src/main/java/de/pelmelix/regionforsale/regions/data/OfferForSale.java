package de.pelmelix.regionforsale.regions.data;

import de.pelmelix.regionforsale.regions.TradeableRegion;

/**
 * This is a class that holds an offer for sale. It is intended for internal
 * purpose only.
 * 
 *
 */
public class OfferForSale {
	/**
	 * Holds the region that is offered for sale.
	 */
	private TradeableRegion region;

	/**
	 * Stores the price for which the region will be sold.
	 */
	private double price;

	/**
	 * Stores the time of the offer
	 */
	private int timestamp;

	/**
	 * Stores if the offer was canceled.
	 */
	private boolean canceled = false;

	/**
	 * Stores the player name of the owner of the region
	 */
	private String provider;

	/**
	 * Stores if the region is a bought one.
	 */
	private boolean isBought;

	/**
	 * Constructor of the class. Sets the fields to the given values.
	 * 
	 * @param region
	 *            The region that is offered for sale
	 * @param price
	 *            The price for which the region will be sold
	 */
	public OfferForSale(TradeableRegion region, double price) {
		// The region must not be null, since its owner and bought state are read here.
		this.region = region;
		this.price = price;
		// Seconds since the epoch, narrowed to int so it matches the check in isValid.
		timestamp = (int) (System.currentTimeMillis() / 1000L);
		// Owner and bought state are snapshots taken now. isValid compares them with the region's
		// state at acceptance time.
		provider = region.getOwner();
		isBought = region.isBought();
	}

	/**
	 * Getter for the field region.
	 * 
	 * @return The region this offer is about
	 */
	public TradeableRegion getRegion() {
		return region;
	}

	/**
	 * Getter for the field price.
	 * 
	 * @return The price for which the region will be sold
	 */
	public double getPrice() {
		return price;
	}

	/**
	 * Getter for the field provider.
	 * 
	 * @return The player name of region's owner
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * Checks if the region's owner was the same at the time of the offer
	 * and the acceptance of it. Also checks if the offer isn't older then 30
	 * seconds and if it was canceled.
	 * 
	 * @return True, if the offer is valid. Otherwise false.
	 */
	public boolean isValid() {
		// The offer lasts 30 seconds. An offer made at second 100 passes this check while the
		// current second is 130 or less.
		if (!this.canceled && this.timestamp >= (int) (System.currentTimeMillis() / 1000L) - 30 && this.provider == this.region.getOwner()
				&& this.isBought == this.region.isBought())
			return true;
		else
			return false;
	}

	/**
	 * Cancels the offer.
	 */
	public void cancel() {
		this.canceled = true;
	}
}
