package de.pelmelix.regionforsale.regions.data;

import de.pelmelix.regionforsale.PermissionHandler;

import org.bukkit.entity.Player;

/**
 * Holds the region limits and the maximum rent time for the members of a permission group. A
 * setting that is null is not set for this group.
 */
public class GroupSettings {
	
	private String groupName;
	
	private Integer maxRegionsPerPlayer;
	private Integer maxRegionsPerPlayerBuy;
	private Integer maxRegionsPerPlayerRent;
	private Integer maxRentTime; // In minutes
	
	public GroupSettings(String groupName) {
		this.groupName = groupName;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	/**
	 * A player is in the group when he has the permission "regionforsale.group.&lt;group name&gt;".
	 */
	public boolean playerIsInGroup(Player player) {
		return PermissionHandler.playerHasPermission(player, "group." + groupName);
	}
	
	/**
	 * Returns true if none of the settings is set.
	 */
	public boolean isEmpty() {
		return maxRegionsPerPlayer == null && maxRegionsPerPlayerBuy == null && maxRegionsPerPlayerRent == null
				&& maxRentTime == null;
	}
	
	public Integer getMaxRegionsPerPlayer() {
		return maxRegionsPerPlayer;
	}
	
	public void setMaxRegionsPerPlayer(Integer maxRegionsPerPlayer) {
		this.maxRegionsPerPlayer = maxRegionsPerPlayer;
	}
	
	public Integer getMaxRegionsPerPlayerBuy() {
		return maxRegionsPerPlayerBuy;
	}
	
	public void setMaxRegionsPerPlayerBuy(Integer maxRegionsPerPlayerBuy) {
		this.maxRegionsPerPlayerBuy = maxRegionsPerPlayerBuy;
	}
	
	public Integer getMaxRegionsPerPlayerRent() {
		return maxRegionsPerPlayerRent;
	}
	
	public void setMaxRegionsPerPlayerRent(Integer maxRegionsPerPlayerRent) {
		this.maxRegionsPerPlayerRent = maxRegionsPerPlayerRent;
	}
	
	public Integer getMaxRentTime() {
		return maxRentTime;
	}
	
	public void setMaxRentTime(Integer maxRentTime) {
		this.maxRentTime = maxRentTime;
	}
	
}
