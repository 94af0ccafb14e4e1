// Stand-in for Bukkit's org.bukkit.block.Sign: the lines of a sign snapshot; update() writes them to the block.
package org.bukkit.block;

public interface Sign extends BlockState
{
	String getLine(int index);

	void setLine(int index, String line);

	/** Writes the lines to the block (null as ""); false (nothing written) when the block is no longer a sign. */
	boolean update();
}
