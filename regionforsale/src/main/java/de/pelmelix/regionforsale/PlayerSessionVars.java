/*
 * Holds one player's state across separate interactions: a sign block, a pending action, a focused
 * region and sale offers in both directions. Fields are plain accessors, except that focusing a
 * region drops the pending action and replacing the outgoing offer cancels the old one.
 */
package de.pelmelix.regionforsale;

import de.pelmelix.regionforsale.regions.ExistingRegion;
import de.pelmelix.regionforsale.regions.data.OfferForSale;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * PlayerSessionVars - players' variables-holder class.
 * 
 * Holds variables needed during players' actions/interactions.
 * 
 */

public class PlayerSessionVars {
	private Player relatedPlayer;
	private Block currentSign;
	private RfsAction currentAction;
	private ExistingRegion focussedRegion;
	private OfferForSale offerForSaleIn;
	private OfferForSale offerForSaleOut;

	public enum RfsAction {
		CONNECT_SIGN,
		CONNECT_REGION,
		SELL_REGION,
		UNRENT_REGION
	}

	public PlayerSessionVars(Player player) {
		this.relatedPlayer = player;
	}

	public Player getPlayer() {
		return this.relatedPlayer;
	}

	public void setCurrentSign(Block currentSign) {
		this.currentSign = currentSign;
	}

	public Block getCurrentSign() {
		return this.currentSign;
	}

	public void setCurrentAction(RfsAction currentAction) {
		this.currentAction = currentAction;
	}

	public RfsAction getCurrentAction() {
		return this.currentAction;
	}

	public void setFocussedRegion(ExistingRegion focussedRegion) {
		this.focussedRegion = focussedRegion;
		// A new focus resets the pending action, so callers must set the action again after
		// focusing a region.
		this.currentAction = null;
	}

	public ExistingRegion getFocussedRegion() {
		return this.focussedRegion;
	}

	public OfferForSale getOfferForSaleIn() {
		return offerForSaleIn;
	}

	public void setOfferForSaleIn(OfferForSale offer) {
		this.offerForSaleIn = offer;
	}

	public OfferForSale getOfferForSaleOut() {
		return offerForSaleOut;
	}

	public void setOfferForSaleOut(OfferForSale offer) {
		// Any previous outgoing offer is cancelled before being replaced, also when the new value
		// is null, so setting null both clears and cancels it.
		if (offerForSaleOut != null) {
			offerForSaleOut.cancel();
		}

		this.offerForSaleOut = offer;
	}
}
