// Stand-in for Bukkit's org.bukkit.event.world.WorldUnloadEvent: a world is being unloaded (it is still in the server's list while the event runs).
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldUnloadEvent extends WorldEvent
{
	public WorldUnloadEvent(World world)
	{
		super(world);
	}
}
