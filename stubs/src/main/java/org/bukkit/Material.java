// Stand-in for Bukkit's org.bukkit.Material: common blocks and a few items with their legacy ids (below 256 = block).
package org.bukkit;

public enum Material
{
	/**
	 * Only these constants exist, so getMaterial gives null for any legacy id missing from this
	 * list, where Bukkit returns the material with that id.
	 */
	AIR(0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), WOOD(5), SAPLING(6), BEDROCK(7), WATER(8), STATIONARY_WATER(9),
	LAVA(10), STATIONARY_LAVA(11), SAND(12), GRAVEL(13), GOLD_ORE(14), IRON_ORE(15), COAL_ORE(16), LOG(17), LEAVES(18),
	SPONGE(19), GLASS(20), LAPIS_ORE(21), LAPIS_BLOCK(22), SANDSTONE(24), LONG_GRASS(31), DEAD_BUSH(32), WOOL(35),
	YELLOW_FLOWER(37), RED_ROSE(38), GOLD_BLOCK(41), IRON_BLOCK(42), DOUBLE_STEP(43), STEP(44), BRICK(45), TNT(46),
	BOOKSHELF(47), MOSSY_COBBLESTONE(48), OBSIDIAN(49), TORCH(50), WOOD_STAIRS(53), CHEST(54), DIAMOND_ORE(56),
	DIAMOND_BLOCK(57), WORKBENCH(58), SOIL(60), FURNACE(61), SIGN_POST(63), WOODEN_DOOR(64), LADDER(65),
	COBBLESTONE_STAIRS(67), WALL_SIGN(68), SNOW(78), ICE(79), SNOW_BLOCK(80), CACTUS(81), CLAY(82), FENCE(85),
	PUMPKIN(86), NETHERRACK(87), SOUL_SAND(88), GLOWSTONE(89), SMOOTH_BRICK(98), GLASS_PANE(102), MELON_BLOCK(103),
	NETHER_BRICK(112), EMERALD_BLOCK(133), QUARTZ_BLOCK(155), STAINED_CLAY(159), HAY_BLOCK(170), CARPET(171),
	DIAMOND(264), IRON_INGOT(265), GOLD_INGOT(266), STICK(280), SIGN(323), EMERALD(388);

	private final int id;

	Material(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public boolean isBlock()
	{
		return id < 256;
	}

	/** The material with that legacy id, or null. */
	public static Material getMaterial(int id)
	{
		for (Material material : values())
			if (material.id == id)
				return material;
		return null;
	}
}
