// Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractEvent: a player clicked a block or the air.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent
{
	private final Action action;
	private final Block clickedBlock;

	public PlayerInteractEvent(Player player, Action action, Block clickedBlock)
	{
		super(player);
		this.action = action;
		this.clickedBlock = clickedBlock;
	}

	public Action getAction()
	{
		return action;
	}

	/** Null for clicks into the air. */
	public Block getClickedBlock()
	{
		return clickedBlock;
	}

	/** The stand-in server does nothing more with a click, so there is nothing to stop. */
	public void setCancelled(boolean cancel)
	{
	}
}
