// Stand-in for Bukkit's org.bukkit.block.BlockState: a snapshot of a block, as returned by Block.getState().
package org.bukkit.block;

public interface BlockState
{
	Block getBlock();
}
