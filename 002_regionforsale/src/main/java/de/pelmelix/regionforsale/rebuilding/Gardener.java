package de.pelmelix.regionforsale.rebuilding;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.pelmelix.regionforsale.exceptions.GroundLevelNotSetException;
import de.pelmelix.regionforsale.exceptions.RegionTypeNotSupportedException;
import de.pelmelix.regionforsale.regions.TradeableRegion;

import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;

/**
 * Gardener - auto-rebuild helper class.
 * 
 * Used to automatically rebuild regions.
 * 
 */

public class Gardener {
	/**
	 * Every block change below goes through setBlock, so a chest is always emptied before it is
	 * replaced.
	 */
	private RegionForSale plugin;

	public Gardener(RegionForSale plugin) {
		this.plugin = plugin;
	}

	/**
	 * Executes the given string-operation.
	 * 
	 * @param tradeable
	 *            Region to change.
	 * @param operation
	 *            Operation.
	 * @throws GroundLevelNotSetException
	 *             When the ground-level of region is null.
	 * @throws RegionTypeNotSupportedException
	 *             When region is of unsupported type.
	 */
	public void go(TradeableRegion tradeable, String operation)
			throws GroundLevelNotSetException,
			RegionTypeNotSupportedException {
		// A null operation returns before the ground-level check, so it never throws; any other
		// string, even an unknown one, needs a ground level.
		if (operation == null) {
			return;
		}

		Integer groundLevel = tradeable.getGroundLevel(true);
		if (groundLevel == null) {
			throw new GroundLevelNotSetException();
		}

		World world = tradeable.getWorld();
		ProtectedRegion wgRegion = tradeable.getWorldGuardRegion();

		operation = operation.toLowerCase();

		// Non-cuboid regions are handled column by column with contains() at minY. Cuboids skip
		// that test because every column of their bounding box belongs to them.
		boolean isCuboid = wgRegion instanceof ProtectedCuboidRegion;

		BlockVector minPoint = wgRegion.getMinimumPoint();
		BlockVector maxPoint = wgRegion.getMaximumPoint();

		int minX = minPoint.getBlockX();
		int minY = minPoint.getBlockY();
		int minZ = minPoint.getBlockZ();

		int maxX = maxPoint.getBlockX();
		int maxY = maxPoint.getBlockY();
		int maxZ = maxPoint.getBlockZ();

		// Pre-gardening (clean-up)
		if (operation.equals("grass") || operation.equals("sand")
				|| operation.equals("desert")) {
			// Clearing runs before painting because it empties everything from ground+1 upward and
			// would otherwise erase the turf placed there. The start is clamped, so the maxY layer
			// is cleared even when the ground level lies above the region.
			for (int x = minX; x<=maxX; x++) {
				for (int z = minPoint.getBlockZ(); z<=maxPoint.getBlockZ(); z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						for (int y = within(minY, groundLevel + 1, maxY); y<=maxPoint.getBlockY(); y++) {
							setBlock(world.getBlockAt(x, y, z), Material.AIR);
						}
					}
				}
			}
		}

		// Modest landscape painter (gardener) ;-)
		if (operation.equals("grass")) {
			// Stone front-lawn (behind this oaks ;-))
			for (int x = minX; x<=maxX; x++) {
				for (int z = minZ; z<=maxZ; z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						// Layers for ground level 64 and minY 0: stone 0–60, stone or grass at 61,
						// grass 62–64, and tall grass at 65 on about 60% of columns. Math.max
						// keeps at least the minY layer stone.
						for (int y = minY; y<=Math.max(groundLevel - 4, minY); y++) {
							setBlock(world.getBlockAt(x, y, z), Material.STONE);
						}
					}
				}
			}

			// Rough natural terrain
			for (int x = minX; x<=maxX; x++) {
				for (int z = minZ; z<=maxZ; z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						// Roughly half the columns get stone in this layer.
						if (Math.random() > 0.5) {
							setBlock(world.getBlockAt(x, within(minY, groundLevel - 3, maxY), z), Material.STONE);
						} else {
							setBlock(world.getBlockAt(x, within(minY, groundLevel - 3, maxY), z), Material.GRASS);
						}
					}
				}
			}
			for (int x = minX; x<=maxX; x++) {
				for (int z = minZ; z<=maxZ; z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						for (int y = within(minY, groundLevel - 2, maxY); y<=within(minY, groundLevel, maxY); y++) {
							setBlock(world.getBlockAt(x, y, z), Material.GRASS);
						}
					}
				}
			}

			// Some grass turf
			for (int x = minPoint.getBlockX(); x<=maxPoint.getBlockX(); x++) {
				for (int z = minPoint.getBlockZ(); z<=maxPoint.getBlockZ(); z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						if (Math.random() > 0.4) {
							setBlock(world.getBlockAt(x, within(minY, groundLevel + 1, maxY), z), Material.LONG_GRASS, (short) 1);
						}
					}
				}
			}
		} else if (operation.equals("sand") || operation.equals("desert")) {
			// Stone front-lawn (behind this oaks ;-))
			for (int x = minX; x<=maxX; x++) {
				for (int z = minZ; z<=maxZ; z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						// Desert layers for ground level 64: stone up to 59, sandstone at 60,
						// sandstone or sand at 61, sand 62–64, and a dead bush at 65 on about 5%
						// of columns.
						for (int y = minY; y<=Math.max(groundLevel - 5, minY); y++) {
							setBlock(world.getBlockAt(x, y, z), Material.STONE);
						}
					}
				}
			}

			// Some sandstone
			for (int x = minX; x<=maxX; x++) {
				for (int z = minZ; z<=maxZ; z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						setBlock(world.getBlockAt(x, within(minY, groundLevel - 4, maxY), z), Material.SANDSTONE);
					}
				}
			}

			// Rough natural terrain
			for (int x = minX; x<=maxX; x++) {
				for (int z = minZ; z<=maxZ; z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						if (Math.random() > 0.5) {
							setBlock(world.getBlockAt(x, within(minY, groundLevel - 3, maxY), z), Material.SANDSTONE);
						} else {
							setBlock(world.getBlockAt(x, within(minY, groundLevel - 3, maxY), z), Material.SAND);
						}
					}
				}
			}
			for (int x = minX; x<=maxX; x++) {
				for (int z = minZ; z<=maxZ; z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						for (int y = within(minY, groundLevel - 2, maxY); y<=within(minY, groundLevel, maxY); y++) {
							setBlock(world.getBlockAt(x, y, z), Material.SAND);
						}
					}
				}
			}

			// Some turf
			for (int x = minPoint.getBlockX(); x<=maxPoint.getBlockX(); x++) {
				for (int z = minPoint.getBlockZ(); z<=maxPoint.getBlockZ(); z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						if (Math.random() > 0.95) {
							setBlock(world.getBlockAt(x, within(minY, groundLevel + 1, maxY), z), Material.DEAD_BUSH);
						}
					}
				}
			}
		}

		// Grass or sand painting has already run by this point, so it still applies to non-cuboid
		// regions before this throws. Fence and hedges follow the bounding-box edges and are
		// cuboid-only. An unknown operation on a non-cuboid region also throws here.
		if (! isCuboid) {
			throw new RegionTypeNotSupportedException();
		}

		// Borders sit on the outer ring of the bounding box at ground+1 and are placed without
		// clearing first; corner blocks are set twice. Run them after grass or sand, because that
		// clean-up would remove a border placed earlier.
		if (operation.equals("fence")) {
			for (int x = minPoint.getBlockX(); x<=maxPoint.getBlockX(); x++) {
				setBlock(world.getBlockAt(x, within(minY, groundLevel + 1, maxY), minPoint.getBlockZ()), Material.FENCE);
				setBlock(world.getBlockAt(x, within(minY, groundLevel + 1, maxY), maxPoint.getBlockZ()), Material.FENCE);
			}

			for (int z = minPoint.getBlockZ(); z<=maxPoint.getBlockZ(); z++) {
				setBlock(world.getBlockAt(minPoint.getBlockX(), within(minY, groundLevel + 1, maxY), z), Material.FENCE);
				setBlock(world.getBlockAt(maxPoint.getBlockX(), within(minY, groundLevel + 1, maxY), z), Material.FENCE);
			}
		} else if (operation.equals("smallhedge") || operation.equals("small_hedge")) {
			for (int x = minPoint.getBlockX(); x<=maxPoint.getBlockX(); x++) {
				setBlock(world.getBlockAt(x, within(minY, groundLevel + 1, maxY), minPoint.getBlockZ()), Material.LEAVES, (short) 4);
				setBlock(world.getBlockAt(x, within(minY, groundLevel + 1, maxY), maxPoint.getBlockZ()), Material.LEAVES, (short) 4);
			}

			for (int z = minPoint.getBlockZ(); z<=maxPoint.getBlockZ(); z++) {
				setBlock(world.getBlockAt(minPoint.getBlockX(), within(minY, groundLevel + 1, maxY), z), Material.LEAVES, (short) 4);
				setBlock(world.getBlockAt(maxPoint.getBlockX(), within(minY, groundLevel + 1, maxY), z), Material.LEAVES, (short) 4);
			}
		} else if (operation.equals("bighedge")
				|| operation.equals("big_hedge")) {
			// Uses two layers, ground+1 and ground+2, each clamped to maxY. If maxY is ground+1,
			// both land on the same layer.
			for (int x = minPoint.getBlockX(); x<=maxPoint.getBlockX(); x++) {
				setBlock(world.getBlockAt(x, within(minY, groundLevel + 1, maxY), minPoint.getBlockZ()), Material.LEAVES, (short) 4);
				setBlock(world.getBlockAt(x, within(minY, groundLevel + 1, maxY), maxPoint.getBlockZ()), Material.LEAVES, (short) 4);
				setBlock(world.getBlockAt(x, within(minY, groundLevel + 2, maxY), minPoint.getBlockZ()), Material.LEAVES, (short) 4);
				setBlock(world.getBlockAt(x, within(minY, groundLevel + 2, maxY), maxPoint.getBlockZ()), Material.LEAVES, (short) 4);
			}

			for (int z = minPoint.getBlockZ(); z<=maxPoint.getBlockZ(); z++) {
				setBlock(world.getBlockAt(minPoint.getBlockX(), within(minY, groundLevel + 1, maxY), z), Material.LEAVES, (short) 4);
				setBlock(world.getBlockAt(maxPoint.getBlockX(), within(minY, groundLevel + 1, maxY), z), Material.LEAVES, (short) 4);
				setBlock(world.getBlockAt(minPoint.getBlockX(), within(minY, groundLevel + 2, maxY), z), Material.LEAVES, (short) 4);
				setBlock(world.getBlockAt(maxPoint.getBlockX(), within(minY, groundLevel + 2, maxY), z), Material.LEAVES, (short) 4);
			}
		}
	}

	/**
	 * Fills the region from the bottom up to the ground-level with the given
	 * blocks, and above it with air.
	 * 
	 * @param region
	 *            Region to change.
	 * @param typeId
	 *            Block ID to fill the region with.
	 * @param data
	 *            Block data value.
	 * @throws GroundLevelNotSetException
	 *             When the ground-level of region is null.
	 */
	public void go(TradeableRegion region, int typeId, Short data)
			throws GroundLevelNotSetException {
		Integer groundLevel = region.getGroundLevel(true);
		if (groundLevel == null) {
			throw new GroundLevelNotSetException();
		}

		// Null or negative data falls back to 0. Values above 127 lose their high bits in the byte
		// cast inside setBlock.
		if (data == null || data < 0) {
			data = 0;
		}

		ProtectedRegion wgRegion = region.getWorldGuardRegion();
		World world = region.getWorld();

		BlockVector minPoint = wgRegion.getMinimumPoint();
		BlockVector maxPoint = wgRegion.getMaximumPoint();

		int minX = minPoint.getBlockX();
		int minY = minPoint.getBlockY();
		int minZ = minPoint.getBlockZ();

		int maxX = maxPoint.getBlockX();
		int maxY = maxPoint.getBlockY();
		int maxZ = maxPoint.getBlockZ();

		// Clamping keeps the fill inside the region. If the ground level is at or above maxY, no
		// air layer is written; if it is below minY, only the minY layer is filled.
		groundLevel = within(minY, groundLevel, maxY);

		if (wgRegion instanceof ProtectedCuboidRegion) {
			for (int x = minX; x<=maxX; x++) {
				for (int z = minZ; z<=maxZ; z++) {
					for (int y = minY; y<=groundLevel; y++) {
						setBlock(world.getBlockAt(x, y, z), typeId, data);
					}
					for (int y = groundLevel + 1; y<=maxY; y++) {
						setBlock(world.getBlockAt(x, y, z), Material.AIR);
					}
				}
			}
		} else {
			for (int x = minX; x<=maxX; x++) {
				for (int z = minZ; z<=maxZ; z++) {
					// Once a column's position at minY is inside the region, the whole column from
					// minY to maxY is changed.
					if (wgRegion.contains(x, minY, z)) {
						for (int y = minY; y<=groundLevel; y++) {
							setBlock(world.getBlockAt(x, y, z), typeId, data);
						}
						for (int y = groundLevel + 1; y<=maxY; y++) {
							setBlock(world.getBlockAt(x, y, z), Material.AIR);
						}
					}
				}
			}
		}
	}

	/**
	 * Clamps i into [min, max], e.g. within(0, 70, 64) is 64 and within(0, -3, 64) is 0. If min
	 * exceeds max, min is returned.
	 */
	private int within(int min, int i, int max) {
		return Math.max(Math.min(i, max), min);
	}

	/**
	 * Runs auto-rebuild for the given region. Auto-rebuild must have been
	 * enabled for that region.
	 * 
	 * @param region
	 *            Region do auto-rebuild.
	 */
	public void runAutoRebuild(TradeableRegion region) {
		if (region.getAutoRebuild(true)) {
			plugin.getOutputHandler()
					.outputToConsole("Auto-rebuilding region \""
							+ region.getName() + "\" in world \""
							+ region.getWorld().getName() + "\"..");

			// First, rebuild terrain:
			Integer blockId = region.getRebuildBlockId(true);
			// A missing or negative block id skips the terrain fill, but the other operations
			// still run.
			if (blockId != null && blockId >= 0) {
				try {
					go(region, blockId, region.getRebuildBlockData(true));
				} catch (GroundLevelNotSetException e) {
					plugin.getOutputHandler()
							.outputToConsole(
									Level.WARNING,
									"Error when trying to auto-rebuild region \""
											+ region.getName()
											+ "\" in world \""
											+ region.getWorld().getName()
											+ "\": Ground-level not set.");
					return; // can't do anything without ground-level.
				}
			}

			// Then, execute other operations:
			String rebuildString = region.getRebuildPlusOperations(true);
			if (rebuildString != null && ! rebuildString.isEmpty()) {
				// Operations run in list order, so "grass fence" keeps the fence while "fence
				// grass" clears it again. Doubled spaces yield empty operations, which change
				// nothing.
				String[] operations = rebuildString.split(" ");

				for (String operation : operations) {
					try {
						go(region, operation);
					} catch (GroundLevelNotSetException e) {
						plugin.getOutputHandler()
								.outputToConsole(
										Level.WARNING,
										"Error when trying to auto-rebuild region \""
												+ region.getName()
												+ "\" in world \""
												+ region.getWorld().getName()
												+ "\": Ground-level not set.");
						// A missing ground level aborts all remaining operations.
						return; // can't do anything without ground-level.
					} catch (RegionTypeNotSupportedException e) {
						// Thrown for every operation on a non-cuboid region, and only after any
						// grass or sand work is done.
						continue; // unsupported operations are skipped.
					}
				}
			}
		}
	}
	
	/**
	 * Empties a chest's inventory before its block is replaced; every setBlock overload calls this
	 * first.
	 */
	private void prepareBlock(Block block) {
		if (block.getType() == Material.CHEST) {
			((Chest) block.getState()).getInventory().clear();
		}
	}

	private void setBlock(Block block, Material type) {
		prepareBlock(block);
		block.setType(type);
	}

	private void setBlock(Block block, Material type, short data) {
		prepareBlock(block);
		// The final true applies physics, so neighbouring blocks may react to the change.
		block.setTypeIdAndData(type.getId(), (byte) data, true);
	}

	private void setBlock(Block block, int typeId, short data) {
		prepareBlock(block);
		block.setTypeIdAndData(typeId, (byte) data, true);
	}
}
