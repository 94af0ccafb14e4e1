// Stand-in for Bukkit's org.bukkit.entity.LivingEntity: an entity with eyes.
package org.bukkit.entity;

import org.bukkit.Location;

public interface LivingEntity
{
	/** The location of the eyes, with the entity's facing. */
	Location getEyeLocation();
}
