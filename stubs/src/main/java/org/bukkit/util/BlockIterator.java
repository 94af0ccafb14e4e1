// Stand-in for Bukkit's org.bukkit.util.BlockIterator: the blocks a ray from the entity's eyes along its facing passes
// through, nearest first, starting with the block at the eyes, up to maxDistance blocks away.
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

public class BlockIterator implements Iterator<Block>
{
	private final World world;
	private final int maxDistance;
	private final int[] block = new int[3], step = new int[3];
	private final double[] tMax = new double[3], tDelta = new double[3];
	private boolean done;

	public BlockIterator(LivingEntity entity, int maxDistance)
	{
		Location eye = entity.getEyeLocation();
		world = eye.getWorld();
		this.maxDistance = maxDistance;
		double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(eye.getPitch());
		double[] start = { eye.getX(), eye.getY(), eye.getZ() };
		double[] dir = { -Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch) };
		for (int i = 0; i < 3; i++)
		{
			block[i] = (int) Math.floor(start[i]);
			step[i] = dir[i] > 0 ? 1 : -1;
			tDelta[i] = dir[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir[i]);
			double edge = dir[i] > 0 ? block[i] + 1 - start[i] : start[i] - block[i];
			tMax[i] = dir[i] == 0 ? Double.POSITIVE_INFINITY : edge * tDelta[i];
		}
	}

	@Override
	public boolean hasNext()
	{
		return !done;
	}

	/** The next block; the one after it is worked out here (the ray crosses its nearest face). */
	@Override
	public Block next()
	{
		if (done)
			throw new NoSuchElementException();
		Block current = world.getBlockAt(block[0], block[1], block[2]);
		int axis = tMax[0] <= tMax[1] && tMax[0] <= tMax[2] ? 0 : tMax[1] <= tMax[2] ? 1 : 2;
		if (tMax[axis] > maxDistance)
			done = true;
		else
		{
			block[axis] += step[axis];
			tMax[axis] += tDelta[axis];
		}
		return current;
	}
}
