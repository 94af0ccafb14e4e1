package de.pelmelix.regionforsale.rebuilding;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.InvalidItemException;
import com.sk89q.worldedit.UnknownItemException;
import com.sk89q.worldedit.data.DataException;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.RfsLogger;
import de.pelmelix.regionforsale.regions.BasicRegion;
import de.pelmelix.regionforsale.regions.TradeableRegion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;

/**
 * Gardener - auto-rebuild helper class.
 * 
 * Used to automatically rebuild regions, and to roll them back to a snapshot.
 * 
 */

public class Gardener {
	/** The rebuild+ operations. None of them takes parameters. */
	private static final List<String> OPERATIONS = Arrays.asList("grass", "sand", "desert",
			"fence", "smallhedge", "small_hedge", "bighedge", "big_hedge");

	/** The rebuild+ operations that follow the bounding-box edges and need a cuboid region. */
	private static final List<String> CUBOID_ONLY_OPERATIONS = Arrays.asList("fence",
			"smallhedge", "small_hedge", "bighedge", "big_hedge");

	/** A Y coordinate: a number, or ground, min or max with an optional offset. */
	private static final Pattern Y_EXPRESSION = Pattern
			.compile("(?:(ground|min|max)([+-]\\d+)?|(-?\\d+))");

	/**
	 * Checks the name and the parameter amount of a rebuild+ operation.
	 * 
	 * @param operation
	 *            Operation name, followed by its parameters.
	 * @return The operation name in lower case.
	 * @throws NoSuchMethodException
	 *             When there is no operation of that name (the message is the name).
	 * @throws ParameterAmountException
	 *             When parameters are given.
	 */
	private static String checkOperation(String[] operation)
			throws NoSuchMethodException, ParameterAmountException {
		String name = operation[0].toLowerCase();
		if (! OPERATIONS.contains(name)) {
			throw new NoSuchMethodException(operation[0]);
		}
		if (operation.length != 1) {
			throw new ParameterAmountException();
		}
		return name;
	}

	/**
	 * Checks a rebuild+ operation without running it, before it is stored for the given region.
	 * 
	 * @param operation
	 *            Operation name, followed by its parameters.
	 * @param region
	 *            Region (or default settings) the operation is meant for.
	 * @throws RegionTypeNotSupportedException
	 *             When the operation needs a cuboid region and the region is not one.
	 */
	public static void debugRebuildPlusOperation(String[] operation, BasicRegion region)
			throws NoSuchMethodException, ParameterAmountException, InvalidItemException,
			UnknownItemException, LevelFormatException, RegionTypeNotSupportedException,
			ParseToIntegerException {
		String name = checkOperation(operation);

		// Operations run on tradeable regions only. Set on a parent region or as a world or global
		// default, they reach regions of any shape, so only a tradeable region is checked.
		if (CUBOID_ONLY_OPERATIONS.contains(name) && region instanceof TradeableRegion
				&& ! (((TradeableRegion) region).getWorldGuardRegion() instanceof ProtectedCuboidRegion)) {
			throw new RegionTypeNotSupportedException();
		}
	}

	/**
	 * Executes the given rebuild+ operation.
	 * 
	 * @param tradeable
	 *            Region to change.
	 * @param operationWords
	 *            Operation name, followed by its parameters.
	 * @param source
	 *            Object that caused the rebuild (e.g. the command executor or the plug-in).
	 * @throws NoSuchMethodException
	 *             When there is no operation of that name.
	 * @throws ParameterAmountException
	 *             When the operation is given parameters.
	 * @throws GroundLevelNotSetException
	 *             When the ground-level of region is null.
	 * @throws RegionTypeNotSupportedException
	 *             When region is of unsupported type.
	 */
	public static void rebuildPlus(TradeableRegion tradeable, String[] operationWords, Object source)
			throws NoSuchMethodException, ParameterAmountException, InvalidItemException,
			UnknownItemException, LevelFormatException, GroundLevelNotSetException,
			RegionTypeNotSupportedException, ParseToIntegerException {
		// The operation is checked before the ground level, so an unknown operation is reported
		// as such; a known one needs a ground level.
		String operation = checkOperation(operationWords);

		Integer groundLevel = tradeable.getGroundLevel(true);
		if (groundLevel == null) {
			throw new GroundLevelNotSetException();
		}

		World world = tradeable.getWorld();
		ProtectedRegion wgRegion = tradeable.getWorldGuardRegion();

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
						// grass 62–64, and tall grass at 65 on about 60% of columns. within
						// keeps at least the minY layer stone and none above maxY.
						for (int y = minY; y<=within(minY, groundLevel - 4, maxY); y++) {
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
						for (int y = minY; y<=within(minY, groundLevel - 5, maxY); y++) {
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
		// cuboid-only.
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
	 * @param source
	 *            Object that caused the rebuild (e.g. the command executor or the plug-in).
	 * @throws GroundLevelNotSetException
	 *             When the ground-level of region is null.
	 */
	public static void simpleRebuild(TradeableRegion region, int typeId, Short data, Object source)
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
	private static int within(int min, int i, int max) {
		return Math.max(Math.min(i, max), min);
	}

	/**
	 * Resolves a Y coordinate expression: a number (e.g. "64"), or "ground", "min" or "max" with an
	 * optional offset (e.g. "ground-5", "max+1").
	 * 
	 * @param expression
	 *            The expression.
	 * @param groundLevel
	 *            Y that "ground" stands for.
	 * @param minY
	 *            Y that "min" stands for (the region's lowest layer).
	 * @param maxY
	 *            Y that "max" stands for (the region's highest layer).
	 * @return The Y coordinate.
	 * @throws LevelFormatException
	 *             When the expression has none of these forms.
	 */
	public static int resolveYCoordinate(String expression, int groundLevel, int minY, int maxY)
			throws LevelFormatException {
		Matcher matcher = Y_EXPRESSION.matcher(expression == null ? "" : expression.toLowerCase());
		if (! matcher.matches()) {
			throw new LevelFormatException("'" + expression
					+ "' (use a number, or ground, min or max with an optional offset, e.g. ground-5)");
		}
		try {
			if (matcher.group(3) != null) {
				return Integer.parseInt(matcher.group(3));
			}
			int offset = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
			if (matcher.group(1).equals("ground")) {
				return groundLevel + offset;
			} else if (matcher.group(1).equals("min")) {
				return minY + offset;
			} else {
				return maxY + offset;
			}
		} catch (NumberFormatException e) {
			throw new LevelFormatException("'" + expression + "' (the number is too large)");
		}
	}

	/**
	 * Names the file that holds the rollback snapshot of the given region.
	 */
	public static File getSchematicFile(TradeableRegion region) {
		return new File(RegionForSale.getInstance().getDataFolder(), "rollbacks/"
				+ region.getWorld().getName() + "/" + region.getName() + ".schematic");
	}

	/**
	 * Saves the blocks of the region, from its rollback bottom end up to its top, to its schematic
	 * file, one block a line: "x y z id data".
	 * 
	 * @param region
	 *            Region to save.
	 * @throws DataException
	 *             When the rollback bottom end cannot be resolved.
	 */
	public static void saveToSchematic(TradeableRegion region) throws IOException, DataException {
		ProtectedRegion wgRegion = region.getWorldGuardRegion();
		World world = region.getWorld();

		boolean isCuboid = wgRegion instanceof ProtectedCuboidRegion;

		BlockVector minPoint = wgRegion.getMinimumPoint();
		BlockVector maxPoint = wgRegion.getMaximumPoint();

		int minY = minPoint.getBlockY();
		int maxY = maxPoint.getBlockY();

		// Without a ground level, "ground" stands for the region's lowest layer.
		Integer groundLevel = region.getGroundLevel(true);
		int bottom;
		try {
			bottom = resolveYCoordinate(region.getRollbackBottomLevel(true),
					groundLevel == null ? minY : groundLevel, minY, maxY);
		} catch (LevelFormatException e) {
			throw new DataException("Invalid rollback bottom end: " + e.getMessage());
		}

		File file = getSchematicFile(region);
		file.getParentFile().mkdirs();

		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			for (int x = minPoint.getBlockX(); x<=maxPoint.getBlockX(); x++) {
				for (int z = minPoint.getBlockZ(); z<=maxPoint.getBlockZ(); z++) {
					if (isCuboid || wgRegion.contains(x, minY, z)) {
						for (int y = bottom; y<=maxY; y++) {
							Block block = world.getBlockAt(x, y, z);
							writer.write(x + " " + y + " " + z + " " + block.getTypeId() + " "
									+ block.getData());
							writer.newLine();
						}
					}
				}
			}
		}
	}

	/**
	 * Puts the blocks saved by saveToSchematic back into the region's world.
	 * 
	 * @param region
	 *            Region to roll back.
	 * @throws DataException
	 *             When the schematic file is corrupt.
	 */
	public static void loadFromSchematic(TradeableRegion region) throws IOException, DataException {
		World world = region.getWorld();

		try (BufferedReader reader = new BufferedReader(new FileReader(getSchematicFile(region)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] values = line.split(" ");
				try {
					if (values.length != 5) {
						throw new NumberFormatException();
					}
					setBlock(world.getBlockAt(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
							Integer.parseInt(values[2])), Integer.parseInt(values[3]),
							Short.parseShort(values[4]));
				} catch (NumberFormatException e) {
					throw new DataException("Corrupt rollback file " + getSchematicFile(region)
							+ ": \"" + line + "\"");
				}
			}
		}
	}

	/**
	 * Runs auto-rebuild for the given region. Auto-rebuild must have been
	 * enabled for that region. If rollback is enabled and a snapshot of the
	 * region exists, the region is rolled back instead.
	 * 
	 * @param region
	 *            Region do auto-rebuild.
	 * @param source
	 *            Object that caused the rebuild (e.g. the command executor or the plug-in).
	 */
	public static void runAutoRebuild(TradeableRegion region, Object source) {
		if (region.isRollbackEnabled(true) && getSchematicFile(region).exists()) {
			RfsLogger.info("Rolling back region \"" + region.getName() + "\" in world \""
					+ region.getWorld().getName() + "\"..");
			try {
				loadFromSchematic(region);
			} catch (IOException | DataException e) {
				RfsLogger.log(Level.WARNING, "Error when trying to roll back region \""
						+ region.getName() + "\" in world \"" + region.getWorld().getName()
						+ "\": " + e.getMessage());
			}
			return;
		}

		if (region.getAutoRebuild(true)) {
			RfsLogger
					.info("Auto-rebuilding region \""
							+ region.getName() + "\" in world \""
							+ region.getWorld().getName() + "\"..");

			// First, rebuild terrain:
			Integer blockId = region.getRebuildBlockId(true);
			// A missing or negative block id skips the terrain fill, but the other operations
			// still run.
			if (blockId != null && blockId >= 0) {
				try {
					simpleRebuild(region, blockId, region.getRebuildBlockData(true), source);
				} catch (GroundLevelNotSetException e) {
					RfsLogger
							.log(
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
			List<String> operations = region.getRebuildPlusOperations(true);
			if (operations != null && ! operations.isEmpty()) {
				// Operations run in list order, so [grass, fence] keeps the fence while [fence,
				// grass] clears it again. Each one is split into its name and its parameters.
				for (String operation : operations) {
					try {
						rebuildPlus(region, operation.split(" "), source);
					} catch (GroundLevelNotSetException e) {
						RfsLogger
								.log(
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
					} catch (NoSuchMethodException | ParameterAmountException
							| InvalidItemException | UnknownItemException
							| LevelFormatException | ParseToIntegerException e) {
						// Stored operations were checked when added, but the file may have been
						// edited by hand.
						RfsLogger.log(Level.WARNING, "Skipped invalid rebuild+ operation \""
								+ operation + "\" of region \"" + region.getName()
								+ "\" in world \"" + region.getWorld().getName() + "\".");
					}
				}
			}
		}
	}
	
	/**
	 * Empties a chest's inventory before its block is replaced; every setBlock overload calls this
	 * first.
	 */
	private static void prepareBlock(Block block) {
		if (block.getType() == Material.CHEST) {
			((Chest) block.getState()).getInventory().clear();
		}
	}

	private static void setBlock(Block block, Material type) {
		prepareBlock(block);
		block.setType(type);
	}

	private static void setBlock(Block block, Material type, short data) {
		prepareBlock(block);
		// The final true applies physics, so neighbouring blocks may react to the change.
		block.setTypeIdAndData(type.getId(), (byte) data, true);
	}

	private static void setBlock(Block block, int typeId, short data) {
		prepareBlock(block);
		block.setTypeIdAndData(typeId, (byte) data, true);
	}
}
