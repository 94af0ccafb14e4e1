// Stand-in for Bukkit's org.bukkit.block.Block: one position of a world with its type, data value, sign lines and
// chest contents; equal by world and position.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;

public class Block
{
	private final World world;
	private final int x, y, z;
	private Material type;
	private byte data;
	private final String[] lines = { "", "", "", "" };
	private final List<String> chestItems = new ArrayList<>();

	/** Made by World.getBlockAt only. */
	public Block(World world, int x, int y, int z, Material type)
	{
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.type = type;
	}

	public Material getType()
	{
		return type;
	}

	public int getTypeId()
	{
		return type.getId();
	}

	public byte getData()
	{
		return data;
	}

	/** Sets the type with data 0; a new sign is blank and a new chest empty. */
	public void setType(Material type)
	{
		setTypeIdAndData(type.getId(), (byte) 0, true);
	}

	/** False when the id is no known block. */
	public boolean setTypeIdAndData(int typeId, byte data, boolean applyPhysics)
	{
		Material material = Material.getMaterial(typeId);
		if (material == null || !material.isBlock())
			return false;
		this.type = material;
		this.data = data;
		Arrays.fill(lines, "");
		chestItems.clear();
		return true;
	}

	/** Breaks the block (it becomes air); false if it was air already. Nothing is dropped. */
	public boolean breakNaturally()
	{
		if (type == Material.AIR)
			return false;
		setType(Material.AIR);
		return true;
	}

	/** A snapshot: a Sign for sign posts and wall signs, a Chest for chests. */
	public BlockState getState()
	{
		if (type == Material.SIGN_POST || type == Material.WALL_SIGN)
			return new SignState();
		if (type == Material.CHEST)
			return new ChestState();
		return () -> this;
	}

	public World getWorld()
	{
		return world;
	}

	public Location getLocation()
	{
		return new Location(world, x, y, z);
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getZ()
	{
		return z;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Block && ((Block) o).world == world && ((Block) o).x == x && ((Block) o).y == y
				&& ((Block) o).z == z;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(world.getName(), x, y, z);
	}

	private class SignState implements Sign
	{
		private final String[] copy = lines.clone();

		@Override
		public Block getBlock()
		{
			return Block.this;
		}

		@Override
		public String getLine(int index)
		{
			return copy[index];
		}

		@Override
		public void setLine(int index, String line)
		{
			copy[index] = line;
		}

		@Override
		public boolean update()
		{
			if (type != Material.SIGN_POST && type != Material.WALL_SIGN)
				return false;
			for (int i = 0; i < 4; i++)
				lines[i] = copy[i] == null ? "" : copy[i];
			return true;
		}
	}

	private class ChestState implements Chest
	{
		@Override
		public Block getBlock()
		{
			return Block.this;
		}

		@Override
		public Inventory getInventory()
		{
			return chestItems::clear;
		}
	}
}
