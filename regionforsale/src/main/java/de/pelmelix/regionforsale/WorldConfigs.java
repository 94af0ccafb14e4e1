/*
 * Bundles a world's three YAML configurations (main, parent regions, regions) with their files and
 * a last-known change time, all fixed at construction and exposed only through getters.
 */
package de.pelmelix.regionforsale;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * WorldConfigs - class to hold config-files for a world.
 * 
 */

public class WorldConfigs {
	private YamlConfiguration main;
	private YamlConfiguration parentRegions;
	private YamlConfiguration regions;
	private File mainFile;
	private File regionsFile;
	private File parentRegionsFile;
	/**
	 * Boxed Long, so it may be null; it is set only by the constructor and never updated here.
	 */
	private Long lastKnownFileChange;

	public WorldConfigs(YamlConfiguration yamlMain,
			YamlConfiguration yamlPRegions, YamlConfiguration yamlRegions,
			File fileMain, File fileParentRegions, File fileRegions, Long lastKnownFileChange) {
		// Setup variables:
		this.main = yamlMain;
		this.parentRegions = yamlPRegions;
		this.regions = yamlRegions;
		this.mainFile = fileMain;
		// File arguments follow the YAML argument order (parent regions before regions), not the
		// field declaration order.
		this.parentRegionsFile = fileParentRegions;
		this.regionsFile = fileRegions;
		this.lastKnownFileChange = lastKnownFileChange;
	}

	public YamlConfiguration getWorldMainConfig() {
		return main;
	}

	public YamlConfiguration getParentRegionsConfig() {
		return parentRegions;
	}

	public YamlConfiguration getRegionsConfig() {
		return regions;
	}

	public File getWorldMainFile() {
		return mainFile;
	}

	public File getRegionsFile() {
		return regionsFile;
	}

	public File getParentRegionsFile() {
		return parentRegionsFile;
	}

	public Long getLastKnownFileChange() {
		return lastKnownFileChange;
	}
}
