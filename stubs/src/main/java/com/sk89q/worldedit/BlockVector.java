// Stand-in for WorldEdit's com.sk89q.worldedit.BlockVector: a Vector on whole block coordinates.
package com.sk89q.worldedit;

public class BlockVector extends Vector
{
	public BlockVector(int x, int y, int z)
	{
		super(x, y, z);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof BlockVector && ((BlockVector) o).getBlockX() == getBlockX()
				&& ((BlockVector) o).getBlockY() == getBlockY() && ((BlockVector) o).getBlockZ() == getBlockZ();
	}

	@Override
	public int hashCode()
	{
		return (getBlockX() * 31 + getBlockY()) * 31 + getBlockZ();
	}
}
