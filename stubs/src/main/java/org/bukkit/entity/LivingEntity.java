// Stand-in for Bukkit's org.bukkit.entity.LivingEntity: an entity with a place and eyes.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface LivingEntity
{
	Location getLocation();

	/** The location of the eyes, with the entity's facing. */
	Location getEyeLocation();

	World getWorld();
}
