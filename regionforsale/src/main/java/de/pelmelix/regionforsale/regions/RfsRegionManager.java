/*
 * Keeps the tradeable regions and parent-regions of one Bukkit world, each tied to a WorldGuard
 * region, and stores their settings as YAML files in a per-world folder under the plugin's data
 * folder. load() reads the world defaults first, then parent-regions, then tradeable regions with
 * their sign blocks, dropping entries whose WorldGuard region no longer exists. saveRegions()
 * saves WorldGuard and rebuilds both region files from memory. Three structures hold shared state:
 * the region list, the parent-region list and the sign-block map. Each tradeable region also
 * carries a priority-sorted list of its parents and its own sign list, which the add and remove
 * methods keep in step with them.
 */
package de.pelmelix.regionforsale.regions;

import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.pelmelix.regionforsale.ConfigHandler;
import de.pelmelix.regionforsale.OutputHandler;
import de.pelmelix.regionforsale.PlayerSessionVars;
import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.RfsLogger;
import de.pelmelix.regionforsale.api.events.RegionAddRemoveEvent;
import de.pelmelix.regionforsale.exceptions.FileException;
import de.pelmelix.regionforsale.exceptions.SignAlreadyConnectedException;
import de.pelmelix.regionforsale.rebuilding.Gardener;
import de.pelmelix.regionforsale.rebuilding.LevelFormatException;
import de.pelmelix.regionforsale.regions.data.GroupSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages all regions of a specific world
 */
public class RfsRegionManager {
	
	private RegionForSale plugin;
	
	private World world;
	/**
	 * WorldGuard's manager for this same world; regions are matched against it by object identity,
	 * not by name.
	 */
	private RegionManager worldGuardRegionManager;
	
	/**
	 * Holds the world-wide defaults; its modification time is compared on load to decide whether
	 * signs need redrawing.
	 */
	private final File mainConfigFile;
	private final File regionsFile;
	private final File parentRegionsFile;
	
	/**
	 * World-level settings read from mainConfigFile, as opposed to per-region or per-parent
	 * settings.
	 */
	private BasicRegion defaults;
	
	private ArrayList<TradeableRegion> regions = new ArrayList<TradeableRegion>();
	private ArrayList<ParentRegion> parentRegions = new ArrayList<ParentRegion>();
	/**
	 * Must agree with each region's own getSigns() list: load, cacheSign, removeSign and
	 * removeRegion update both sides together.
	 */
	private HashMap<Block, TradeableRegion> signs = new HashMap<Block, TradeableRegion>(); // Sign block -> connected region
	
	/**
	 * For internal use only
	 */
	public RfsRegionManager(RegionForSale plugin, World world) {
		this.plugin = plugin;
		
		this.world = world;
		
		this.worldGuardRegionManager = plugin.getWorldGuard().getRegionManager(world);
		
		// Gives plugin-data/worlds/<world name>/ with the three YAML files below; nothing is read
		// until load() is called.
		File worldFolder = new File(plugin.getDataFolder(), "/worlds/" + world.getName() + "/");
		mainConfigFile = new File(worldFolder, "config.yml");
		regionsFile = new File(worldFolder, "regions.yml");
		parentRegionsFile = new File(worldFolder, "parent-regions.yml");
		
	}
	
	public void load() throws FileException {
		
		// Clearing first lets load() be called again as a reload without duplicating regions or
		// leaving stale sign mappings.
		signs.clear();
		regions.clear();
		parentRegions.clear();
		
		// Defaults must be read before regions, since regions are created afterwards and the
		// parents must exist before any tradeable region is linked to them.
		loadDefaultRegionSettings();
		loadRegions();
		
		ConfigHandler configHandler = plugin.getConfigHandler();
		Long lastFileChange = configHandler.getLastKnownWorldFileChange(world.getName());
		
		// If the world config's modification time differs from the one the config handler
		// remembers, every sign is redrawn so that layout changes show up. The new time is then
		// stored so the next load skips this step.
		if (lastFileChange != mainConfigFile.lastModified()) {
			
			// With no regions there are no signs to redraw, but the new timestamp is still
			// recorded below.
			if (!regions.isEmpty()) {
				RfsLogger.info("    The configuration for this world was modified. Reloading region signs.");
				reloadAllSigns();
			}
			
			configHandler.setLastKnownWorldFileChange(world.getName(), mainConfigFile.lastModified());
		}
		
	}
	
	// Setting defaults
	// -----------------------------------------------------------------------------------
	
	private void loadDefaultRegionSettings() throws FileException {
		
		try {
			
			defaults = new BasicRegion();
			
			// The config handler builds the world file from the config_world.yml resource; an
			// IOException from this is wrapped as FileException.
			plugin.getConfigHandler().createFromResource(mainConfigFile, "config_world.yml");
			YamlConfiguration defaultsCfg = ConfigHandler.loadYaml(mainConfigFile);
			
			loadBasicRegionSettings(defaultsCfg, defaults);
			
		} catch (IOException ex) {
			throw new FileException("A random I/O error occured when creating " + mainConfigFile.getPath(), ex);
		}
		
	}
	
	// -----------------------------------------------------------------------------------

	// Regions
	// -----------------------------------------------------------------------------------
	
	private void loadBasicRegionSettings(ConfigurationSection cfg, BasicRegion region) {
		
		
		// Unit type is only applied if it is a known value; an unknown string logs a warning and
		// leaves the setting unset on this container.
		String unitTypeString = ConfigHandler.getString(cfg, "economic-settings.unit-type");
		if (unitTypeString != null) {
			if (RfsGlobalRegionManager.isValidUnitType(unitTypeString)) {
				region.setUnitType(RfsGlobalRegionManager.getUnitType(unitTypeString));
			} else {
				printInvalidValueWarning(region, "economic-settings.unit-type");
			}
		}
		
		String rollbackBottomEnd = ConfigHandler.getString(cfg, "region-rebuilding.rollback.bottom-end");
		if (rollbackBottomEnd != null) {
			
			// resolveYCoordinate is called with zero coordinates only to see whether it throws
			// LevelFormatException; its result is discarded and the raw string is stored.
			try {
				// Only validates the format of the value
				Gardener.resolveYCoordinate(rollbackBottomEnd, 0, 0, 0);
				region.setRollbackBottomLevel(rollbackBottomEnd);
				
			} catch (LevelFormatException ex) {
				printInvalidValueWarning(region, "region-rebuilding.rollback.bottom-end");
			}
		}
		
		// These values go straight through the ConfigHandler getters without extra validation
		// here.
		region.setBuyingPricePerUnit(ConfigHandler.getDouble(cfg, "economic-settings.costs-per-unit.buying-price"));
		region.setSellingPricePerUnit(ConfigHandler.getDouble(cfg, "economic-settings.costs-per-unit.selling-price"));
		region.setTaxesPerUnit(ConfigHandler.getDouble(cfg, "economic-settings.costs-per-unit.taxes"));
		region.setRentPerUnit(ConfigHandler.getDouble(cfg, "economic-settings.costs-per-unit.rent"));
		
		region.setIsBuyable(ConfigHandler.getBoolean(cfg, "economic-settings.buyable"));
		region.setIsRentable(ConfigHandler.getBoolean(cfg, "economic-settings.rentable"));
		
		region.setIsPermissionRequiredBuy(ConfigHandler.getBoolean(cfg, "permissions.permission-required-buy"));
		region.setIsPermissionRequiredRent(ConfigHandler.getBoolean(cfg, "permissions.permission-required-rent"));
		region.setMaxRegionsPerPlayer(ConfigHandler.getInt(cfg, "permissions.max-regions-per-player"));
		region.setMaxRegionsPerPlayerBuy(ConfigHandler.getInt(cfg, "permissions.max-regions-per-player-buy"));
		region.setMaxRegionsPerPlayerRent(ConfigHandler.getInt(cfg, "permissions.max-regions-per-player-rent"));
		region.setMaxRentTime(ConfigHandler.getInt(cfg, "permissions.max-rent-time"));
		
		
		region.setGroundLevel(ConfigHandler.getInt(cfg, "region-rebuilding.ground-level"));
		
		region.setAutoRebuild(ConfigHandler.getBoolean(cfg, "region-rebuilding.auto-rebuild"));
		
		region.setRebuildBlockId(ConfigHandler.getInt(cfg, "region-rebuilding.block-id"));
		region.setRebuildBlockData(ConfigHandler.getShort(cfg, "region-rebuilding.block-data"));
		
		region.setRebuildPlusOperations(ConfigHandler.getStringList(cfg, "region-rebuilding.rebuildPlus-operations"));
		
		region.setRollbackEnabled(ConfigHandler.getBoolean(cfg, "region-rebuilding.rollback.enabled"));
		
		
		// The prefix names the container in messages from readGroupSettings, for example "Region
		// 'spawn': " for a tradeable region or "World 'world': " for the defaults.
		StringBuilder prefix = new StringBuilder();
		if (region instanceof TradeableRegion) {
			prefix.append("Region '").append(((TradeableRegion) region).getName()).append("': ");
			
		} else if (region instanceof ParentRegion) {
			prefix.append("Parent-region '").append(((ParentRegion) region).getName()).append("': ");
			
		} else {
			prefix.append("World '").append(world.getName()).append("': ");
		}
		
		ConfigHandler.readGroupSettings(region.getGroupSettings(), cfg, prefix.toString());
		
	}
	
	/**
	 * Mirrors loadBasicRegionSettings key for key, so a save followed by a load gives back the
	 * same settings.
	 */
	private void saveBasicRegionSettings(ConfigurationSection cfg, BasicRegion region) {
		
		cfg.set("economic-settings.unit-type", RfsGlobalRegionManager.unitTypeToString(region.getUnitType()));
		
		cfg.set("economic-settings.costs-per-unit.buying-price", region.getBuyingPricePerUnit());
		cfg.set("economic-settings.costs-per-unit.selling-price", region.getSellingPricePerUnit());
		cfg.set("economic-settings.costs-per-unit.taxes", region.getTaxesPerUnit());
		cfg.set("economic-settings.costs-per-unit.rent", region.getRentPerUnit());
		
		cfg.set("economic-settings.buyable", region.isBuyable());
		cfg.set("economic-settings.rentable", region.isRentable());
		
		cfg.set("permissions.permission-required-buy", region.isPermissionRequiredBuy());
		cfg.set("permissions.permission-required-rent", region.isPermissionRequiredRent());
		cfg.set("permissions.max-regions-per-player", region.getMaxRegionsPerPlayer());
		cfg.set("permissions.max-regions-per-player-buy", region.getMaxRegionsPerPlayerBuy());
		cfg.set("permissions.max-regions-per-player-rent", region.getMaxRegionsPerPlayerRent());
		cfg.set("permissions.max-rent-time", region.getMaxRentTime());
		
		cfg.set("region-rebuilding.ground-level", region.getGroundLevel());
		
		cfg.set("region-rebuilding.auto-rebuild", region.getAutoRebuild());
		
		cfg.set("region-rebuilding.block-id", region.getRebuildBlockId());
		cfg.set("region-rebuilding.block-data", region.getRebuildBlockData());
		
		cfg.set("region-rebuilding.rebuildPlus-operations", region.getRebuildPlusOperations());
		
		cfg.set("region-rebuilding.rollback.enabled", region.isRollbackEnabled());
		cfg.set("region-rebuilding.rollback.bottom-end", region.getRollbackBottomLevel());
		
		// Empty group settings are skipped, so only groups with something set appear under
		// permissions.group-settings.<group>.
		for (GroupSettings groupSettings : region.getGroupSettings()) {
			if (!groupSettings.isEmpty()) {
				String location = "permissions.group-settings." + groupSettings.getGroupName() + ".";
				cfg.set(location + "max-regions-per-player", groupSettings.getMaxRegionsPerPlayer());
				cfg.set(location + "max-regions-per-player-buy", groupSettings.getMaxRegionsPerPlayerBuy());
				cfg.set(location + "max-regions-per-player-rent", groupSettings.getMaxRegionsPerPlayerRent());
				cfg.set(location + "max-rent-time", groupSettings.getMaxRentTime());
			}
		}
		
	}
	
	/**
	 * Parent-regions are loaded before tradeable regions for two reasons. Each tradeable region
	 * computes its parent list from parentRegions when it is created. The duplicate check at the
	 * tradeable stage also relies on the parents already being registered.
	 */
	private void loadRegions() throws FileException {
		
		RfsLogger.info("Loading regions for world '" + world.getName() + "'...");
		
		try {
			// Both files are created from the same config_region.yml resource if they are missing.
			plugin.getConfigHandler().createFromResource(parentRegionsFile, "config_region.yml");
			plugin.getConfigHandler().createFromResource(regionsFile, "config_region.yml");
			
		} catch (IOException ex) {
			throw new FileException("An I/O error occured when trying to create the default (parent-) region file.", ex);
		}
		
		// Parent-regions
		YamlConfiguration config = ConfigHandler.loadYaml(parentRegionsFile);
		
		// config.set(key, null) below only removes the entry from the in-memory YAML. The file
		// itself loses the entry on the next saveRegions(), because that rewrites the file from
		// the lists alone.
		for (Iterator<String> it = config.getKeys(false).iterator(); it.hasNext(); ) {
			String parentRegionName = it.next();
			
			if (config.isConfigurationSection(parentRegionName)) {
				
				// The YAML key must match a WorldGuard region id in this world; otherwise the
				// entry is dropped with a warning.
				if (worldGuardRegionManager.getRegion(parentRegionName) != null) {
					ProtectedRegion worldGuardRegion = worldGuardRegionManager.getRegion(parentRegionName);
					ParentRegion parent = new ParentRegion(worldGuardRegion, this);
					ConfigurationSection cfg = config.getConfigurationSection(parentRegionName);
					
					RfsLogger.log(Level.FINER, "Loading parent-region '" + worldGuardRegion.getId() + "' ..");
					loadBasicRegionSettings(cfg, parent);
					
					// Priority is applied only if it is present and an int. The false argument is
					// passed through to ParentRegion.setPriority.
					if (cfg.isSet("info.priority") && cfg.isInt("info.priority")) {
						parent.setPriority(cfg.getInt("info.priority"), false);
					}
					
					parentRegions.add(parent);
					
				} else {
					config.set(parentRegionName, null);
					RfsLogger.log(Level.WARNING, "Parent-region '" + parentRegionName + "' isn't a WorldGuardRegion (anymore)  -> removed");
				}
				
			} else {
				config.set(parentRegionName, null);
				RfsLogger.log(Level.WARNING, "Parent-region '" + parentRegionName + "' isn't valid  -> removed");
			}
		}
		
		// Regions
		config = ConfigHandler.loadYaml(regionsFile);
		
		for (Iterator<String> it = config.getKeys(false).iterator(); it.hasNext(); ) {
			String key = it.next();
			
			if (config.isConfigurationSection(key)) {
				
				ProtectedRegion worldGuardRegion = worldGuardRegionManager.getRegion(key);
				
				if (worldGuardRegion != null) {
					
					// A name that is already a loaded parent-region is rejected as a tradeable
					// region, so the parent file wins when a name appears in both files.
					if (!(getRegion(worldGuardRegion) instanceof ParentRegion)) {
						
						RfsLogger.log(Level.FINER, "Loading region '" + worldGuardRegion.getId() + "' ..");
						
						// createTradeableRegion adds the region to the regions list and links its
						// parents, before its own settings are read.
						TradeableRegion region = createTradeableRegion(worldGuardRegion);
						ConfigurationSection cfg = config.getConfigurationSection(key);
						
						loadBasicRegionSettings(cfg, region);
						
						// Ownership fields are read only when info.owner is a string. A rented
						// region (is-bought false) also reads lease-expiry, matching what
						// saveRegions writes.
						if (cfg.isString("info.owner")) {
							region.setOwner(ConfigHandler.getString(cfg, "info.owner"));
							region.setLastWithdrawal(ConfigHandler.getLong(cfg, "info.last-withdrawal"));
							region.setIsBought(ConfigHandler.getBoolean(cfg, "info.is-bought"));
							
							if (!region.isBought()) {
								region.setLeaseExpiry(ConfigHandler.getLong(cfg, "info.lease-expiry"));
							}
						}
						
						if (cfg.isSet("info.signs") && cfg.isList("info.signs")) {
							
							// This local list shadows the signs field; this.signs is used for the
							// shared map below.
							ArrayList<Block> signs = new ArrayList<Block>();
							
							List<String> signsAsStrings = cfg.getStringList("info.signs");
							for (String signAsString : signsAsStrings) {
								
								// The format is the one saveRegions writes, for example "12, 64,
								// -30" becomes ["12", "64", "-30"]. A value such as "12,64,-30"
								// yields a single element, so index 1 throws
								// ArrayIndexOutOfBoundsException and the sign is skipped.
								String[] coordinates = signAsString.split(", ", 4);
								
								int x, y, z;
								
								try {
									x = Integer.parseInt(coordinates[0]);
									y = Integer.parseInt(coordinates[1]);
									z = Integer.parseInt(coordinates[2]);
								} catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
									RfsLogger.log(Level.WARNING, "Region '" + key + "': Cannot resolve sign-position '" + signAsString + "'  -> removed");
									continue;
								}
								
								Block block = world.getBlockAt(x, y, z);
								
								Material material = block.getType();
								
								// Only blocks that are still a sign post or a wall sign are kept;
								// any other block type drops the entry.
								if (material == Material.SIGN_POST || material == Material.WALL_SIGN) {
									
									Sign sign = (Sign) block.getState();
									
									// Tagged with the old sign tag? -> Fix it
									if (sign.getLine(0).equals(plugin.getSignTagFix())) {
										RfsLogger.info("Region '" + key + "': FIXED sign at " + signAsString);
										sign.setLine(0, plugin.getSignTag());
										sign.update();
									}
									
									if (sign.getLine(0).equals(plugin.getSignTag())) {
										signs.add(block);
										this.signs.put(block, region);
										RfsLogger.log(Level.FINEST, "Region '" + key + "': Added sign at " + signAsString);
										
									} else {
										RfsLogger.log(Level.WARNING, "Region '" + key + "': Sign at '" + signAsString+ "' isn't tagged correctly  -> removed");
									}
									
								} else {
									RfsLogger.log(Level.WARNING, "Region '" + key + "': Block at '" + signAsString + "' isn't a sign  -> removed");
								}
							}
							
							// Replaces the region's sign list only when info.signs was a list;
							// otherwise the region keeps whatever list it was created with.
							region.setSigns(signs);
						}
						
					} else {
						config.set(key, null);
						RfsLogger.log(Level.WARNING, "Region '" + key + "' is already declared as parent-region  -> removed");
					}
					
				} else {
					config.set(key, null);
					RfsLogger.log(Level.WARNING, "Region '" + key + "' isn't a WorldGuardRegion (anymore)  -> removed");
				}
				
			} else {
				config.set(key, null);
				RfsLogger.log(Level.WARNING, "Region '" + key + "' isn't valid  -> removed");
			}
			
		}
		
	}
	
	// Logs a warning that the given setting has an invalid value
	private void printInvalidValueWarning(BasicRegion settingsContainer, String path) {
		
		if (settingsContainer instanceof TradeableRegion) {
			RfsLogger.log(Level.WARNING, "The setting '" + path + "' for region '" + ((TradeableRegion) settingsContainer).getName()
					+ "' contains an invalid value  -> setting will be inherited");
			
		} else if (settingsContainer instanceof ParentRegion) {
			RfsLogger.log(Level.WARNING, "The setting '" + path + "' for parent-region '" + ((ParentRegion) settingsContainer).getName()
					+ "' contains an invalid value  -> setting will be inherited");
			
		} else {
			RfsLogger.log(Level.WARNING, "The setting '" + path + "' for world '" + world.getName()
					+ "' contains an invalid value  -> setting will be inherited");
		}
		
	}
	
	/**
	 * A WorldGuard StorageException is only logged, and the YAML files are still written. Only
	 * IOExceptions from saving the YAML reach the caller.
	 */
	public void saveRegions() throws IOException {
		
		try {
			worldGuardRegionManager.save();
		} catch (StorageException ex) {
			RfsLogger.log(Level.SEVERE, "WorldGuard has thrown the following exception when using it's save-method:");
			ex.printStackTrace();
		}
		
		
		// Parent-regions
		YamlConfiguration parentsCfg = new YamlConfiguration();
		
		for (ParentRegion parentRegion : parentRegions) {
			ConfigurationSection section = parentsCfg.createSection(parentRegion.getName());
			
			saveBasicRegionSettings(section, parentRegion);
			
			section.set("info.priority", parentRegion.getPriority());
		}
		
		ConfigHandler.saveYaml(parentsCfg, parentRegionsFile);
		
		
		// Regions
		YamlConfiguration regionsCfg = new YamlConfiguration();
		
		for (TradeableRegion region : regions) {
			ConfigurationSection section = regionsCfg.createSection(region.getName());
			
			saveBasicRegionSettings(section, region);
			
			List<String> signList = new ArrayList<String>();
			for (Block sign : region.getSigns()) {
				// Written as "x, y, z", the exact format the loader splits on ", ".
				signList.add(sign.getX() + ", " + sign.getY() + ", " + sign.getZ());
			}
			section.set("info.signs", signList);
			
			// Owner, last-withdrawal and is-bought
			if (region.getOwner() != null) {
				section.set("info.owner", region.getOwner());
				section.set("info.last-withdrawal", region.getLastWithdrawal());
				section.set("info.is-bought", region.isBought());
				
				// Lease expiry is only written for rented regions, the same condition under which
				// the loader reads it.
				if (!region.isBought()) {
					section.set("info.lease-expiry", region.getLeaseExpiry());
				}
			}
			
		}
		
		ConfigHandler.saveYaml(regionsCfg, regionsFile);
		
	}
	
	// Getters and setters
	// -----------------------------------------------------------------------------------

	public ArrayList<TradeableRegion> getRegions() {
		// Returns the internal list itself. Adding or removing through it skips the sign map and
		// parent-list upkeep done by this class.
		return regions;
	}
	
	public ArrayList<ParentRegion> getParentRegions() {
		return parentRegions;
	}
	
	public World getWorld() {
		return world;
	}
	
	public RegionManager getWorldGuardRegionManager() {
		return worldGuardRegionManager;
	}
	
	public RfsGlobalRegionManager getGlobalRegionManager() {
		return plugin.getGlobalRegionManager();
	}
	
	public BasicRegion getDefaultRegionSettings() {
		return defaults;
	}
	
	// -----------------------------------------------------------------------------------

	// Add, update or remove a region
	// -----------------------------------------------------------------------------------
	
	// Creates a tradeable region and registers it in this manager
	private TradeableRegion createTradeableRegion(ProtectedRegion worldGuardRegion) {
		
		TradeableRegion newRegion = new TradeableRegion(worldGuardRegion, this, plugin.getOutputHandler());
		updateParentRegionList(newRegion);
		
		regions.add(newRegion);
		return newRegion;
		
	}
	
	/**
	 * Returns the new region, or the existing tradeable region for the same WorldGuard region, or
	 * null if that WorldGuard region is already a parent-region. The auto-set steps and the add
	 * event only happen when a new region is created.
	 */
	public TradeableRegion addTradeableRegion(ProtectedRegion worldGuardRegion, Object source, Player initiator, boolean setOwner, boolean setWarp, boolean setGround) {
		
		ExistingRegion existingRegion = getRegion(worldGuardRegion);
		
		if (existingRegion == null) {
			
			TradeableRegion newTradeable = createTradeableRegion(worldGuardRegion);
			
			ConfigHandler cfg = plugin.getConfigHandler();
			OutputHandler out = plugin.getOutputHandler();
			
			if (setOwner && cfg.getGeneralConfigBoolean("auto-set.owner")) {
				// The first name from WorldGuard's owner set becomes the owner; with several
				// owners, which one comes first depends on the set's iteration order.
				Set<String> owners = worldGuardRegion.getOwners().getPlayers();
				
				if (owners.size() > 0) {
					String firstReturned = owners.iterator().next();
					
					OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(firstReturned);
					
					// If Bukkit resolves a player, that player's name replaces the raw entry from
					// WorldGuard.
					if (offlinePlayer != null) {
						firstReturned = offlinePlayer.getName();
					}
					
					newTradeable.resetOwnership(firstReturned);
					
					// The region counts as rented only if it is rentable but not buyable; every
					// other case, including neither, marks it as bought.
					if (!newTradeable.isBuyable(true) && newTradeable.isRentable(true)) {
						newTradeable.setIsBought(false);
					} else {
						newTradeable.setIsBought(true);
					}
					
					out.sendPredifinedMessage(initiator, "AUTO_SET_OWNER", firstReturned);
				}
			}
			
			if (setWarp && cfg.getGeneralConfigBoolean("auto-set.warp")) {
				// Runs WorldGuard's flag command as the initiator, so it uses that player's
				// permissions and current position.
				Bukkit.dispatchCommand(initiator, "region flag " + worldGuardRegion.getId() + " teleport here");
			}
			
			if (setGround && cfg.getGeneralConfigBoolean("auto-set.ground-level")) {
				
				// Ground level is the block below the player's feet; standing at block y 65 gives
				// 64.
				int yLoc = initiator.getLocation().getBlockY() - 1;
				
				newTradeable.setGroundLevel(yLoc);
				out.sendPredifinedMessage(initiator, "GROUND_LEVEL_SET", Integer.toString(yLoc));
			}
			
			plugin.getEventListenerManager().fire(new RegionAddRemoveEvent(source, newTradeable, true));
			
			return newTradeable;
			
		} else if (existingRegion instanceof TradeableRegion) {
			return (TradeableRegion) existingRegion;
		}
		
		return null; // Is parent-region
		
	}
	
	public ParentRegion addParentRegion(ProtectedRegion worldGuardRegion, Object source) {
		
		// Same return rules as addTradeableRegion: new parent, existing parent, or null if the
		// region is already tradeable.
		ExistingRegion existingRegion = getRegion(worldGuardRegion);
		
		if (existingRegion == null) {
			
			ParentRegion parent = new ParentRegion(worldGuardRegion, this);
			parentRegions.add(parent);
			
			// A parent left at WorldGuard's default priority 0 is lowered to -1, ranking it below
			// regions still at 0.
			if (worldGuardRegion.getPriority() == 0) {
				worldGuardRegion.setPriority(-1);
			}
			
			// A new parent may contain existing tradeable regions, so every region's parent list
			// is rebuilt.
			for (TradeableRegion tRegion : regions) {
				updateParentRegionList(tRegion);
			}
			
			plugin.getEventListenerManager().fire(new RegionAddRemoveEvent(source, parent, true));
			
			return parent;
			
		} else if (existingRegion instanceof ParentRegion) {
			return (ParentRegion) existingRegion;
		}
		
		return null; // Is tradeable-region
		
	}
	
	/**
	 * For internal use only<br/>
	 * <br/>
	 * Updates the list of all parent-regions the given region is a member of, sorted by priority
	 */
	public void updateParentRegionList(TradeableRegion region) {
		
		// Asks WorldGuard which regions apply to this region's area, then keeps only those
		// registered here as parent-regions, matched by identity.
		Iterator<ProtectedRegion> parentsIt = worldGuardRegionManager.getApplicableRegions(region.getWorldGuardRegion()).iterator();
		ArrayList<ParentRegion> parentRegionsForThis = new ArrayList<ParentRegion>();
		
		while (parentsIt.hasNext()) {
			ProtectedRegion wgParent = parentsIt.next();
			
			// The region itself is always among the applicable regions and must not be listed as
			// its own parent.
			if (wgParent != region.getWorldGuardRegion()) {
				for (ParentRegion parent : parentRegions) {
					
					if (parent.getWorldGuardRegion() == wgParent) {
						parentRegionsForThis.add(parent);
						
						break;
					}
				}
			}
		}
		
		// The countRegionsOfPlayer overload with a boundary depends on this sorted order.
		Collections.sort(parentRegionsForThis, new ParentRegionPriorityComparator());
		
		region.setParentRegions(parentRegionsForThis);
		
	}
	
	/**
	 * For internal use only<br/>
	 * <br/>
	 * Adds a sign to the cache which maps sign blocks to their region
	 */
	void cacheSign(Sign sign, TradeableRegion region) {
		
		Block signBlock = sign.getBlock();
		
		// A block already mapped to any region, even the same one, raises
		// SignAlreadyConnectedException instead of being remapped.
		if (!signs.containsKey(signBlock)) {
			signs.put(signBlock, region);
		} else {
			throw new SignAlreadyConnectedException();
		}
		
	}
	
	/**
	 * For internal use only<br/>
	 * <br/>
	 * Removes a sign from the cache and from the signs of its region
	 * 
	 * @return The region to which the sign was connected, or null if the sign wasn't connected.
	 */
	public TradeableRegion removeSign(Block sign) {
		
		// Updates both the map and the region's sign list; the block in the world is left
		// untouched.
		if (signs.containsKey(sign)) {
			
			TradeableRegion region = signs.remove(sign);
			region.getSigns().remove(sign);
			
			return region;
			
		} else {
			return null;
		}
		
	}
	
	/**
	 * Reloads the layout of all region signs.
	 */
	public void reloadAllSigns() {
		for (TradeableRegion region : regions) {
			region.updateSigns();
		}
	}
	
	/**
	 * Returns false if the region was not registered. Otherwise it clears the WorldGuard owners
	 * and members, turns every sign block into air, and unmaps those signs. The WorldGuard region
	 * itself stays in place.
	 */
	public boolean removeRegion(TradeableRegion region) {
		
		if (regions.remove(region)) {
			RfsLogger.log(Level.FINE, "Removing tradeable region '" + region.getName() + "' from world '" + region.getWorld().getName() + "'");
			
			ProtectedRegion wgRegion = region.getWorldGuardRegion();
			wgRegion.setOwners(new DefaultDomain());
			wgRegion.setMembers(new DefaultDomain());
			
			for (Block block : region.getSigns()) {
				// The block is removed from the shared map, but the region's own sign list is left
				// as it is.
				block.setType(Material.AIR);
				signs.remove(block);
				RfsLogger.log(Level.FINE, "Removed sign at (" + block.getX() +", " + block.getY() +", " + block.getZ() +") in world '" + block.getWorld().getName() + "'");
			}
			
			// Clear the focus of all players who focused this region
			for (PlayerSessionVars vars : plugin.getAllPlayerSessionVars().values()) {
				// Compared by identity, so only sessions pointing at this exact object are
				// cleared.
				if (vars.getFocussedRegion() == region) {
					vars.setFocussedRegion(null);
				}
			}
			
			return true;
			
		} else {
			return false;
		}
		
	}
	
	/**
	 * Returns false if the parent was not registered. Otherwise it removes the parent from every
	 * tradeable region's parent list, keeping the order of the remaining parents.
	 */
	public boolean removeRegion(ParentRegion region) {
		
		if (parentRegions.remove(region)) {
			
			for (TradeableRegion tRegion : regions) {
				tRegion.getParentRegions().remove(region);
			}
			
			// Clear the focus of all players who focused this region
			for (PlayerSessionVars vars : plugin.getAllPlayerSessionVars().values()) {
				if (vars.getFocussedRegion() == region) {
					vars.setFocussedRegion(null);
				}
			}
			
			return true;
			
		} else {
			return false;
		}
		
	}
	
	// -----------------------------------------------------------------------------------

	// Other stuff
	// -----------------------------------------------------------------------------------

	public TradeableRegion getRegion(Block sign) {
		// Looks the block up in the sign map; null if no region is connected to it.
		return signs.get(sign);
	}
	
	/**
	 * Matching ignores case, and tradeable regions are searched before parent-regions, so the
	 * first match wins.
	 */
	public ExistingRegion getRegion(String regionName) {
		
		for (TradeableRegion region : regions) {
			if (region.getName().equalsIgnoreCase(regionName)) {
				return region;
			}
		}
		
		for (ParentRegion parent : parentRegions) {
			if (parent.getName().equalsIgnoreCase(regionName)) {
				return parent;
			}
		}
		
		return null;
		
	}
	
	/**
	 * Compares by reference, so it only finds regions wrapping the same ProtectedRegion instance
	 * that WorldGuard returns.
	 */
	public ExistingRegion getRegion(ProtectedRegion worldGuardRegion) {
		
		for (TradeableRegion region : regions) {
			if (region.getWorldGuardRegion() == worldGuardRegion) {
				return region;
			}
		}
		
		for (ParentRegion parent : parentRegions) {
			if (parent.getWorldGuardRegion() == worldGuardRegion) {
				return parent;
			}
		}
		
		return null;
		
	}
	
	// Returns how many regions the given player has in the given parent-region
	// Regions with a region limit defined on themselves or on a parent-region
	// listed before the boundary aren't counted
	public int countRegionsOfPlayer(Player player, ParentRegion boundary, Boolean bought) {
		
		int playerHas = 0;
		
		for (TradeableRegion loopedRegion : regions) {
			
			// Calling equalsIgnoreCase on the player name makes an unowned region (null owner)
			// simply not match.
			if (player.getName().equalsIgnoreCase(loopedRegion.getOwner())) {
				if (loopedRegion.getParentRegions().contains(boundary)
						&& (bought == null || loopedRegion.isBought() == bought)) {
					
					if (!RfsGlobalRegionManager.isRegionLimitDefined(loopedRegion, player, bought)) {
						
						boolean overwritedByOther = false;
						
						// Only parents sorted before the boundary are checked; the break at the
						// boundary stops the scan there.
						for (ParentRegion parent : loopedRegion.getParentRegions()) {
							
							if (parent != boundary) {
								if (RfsGlobalRegionManager.isRegionLimitDefined(parent, player, bought)) {
									
									overwritedByOther = true;
									break;
								}
							} else {
								break;
							}
						}
						
						if (!overwritedByOther) {
							playerHas++;
							continue;
						}
					}
					
				}
			}
			
		}
		
		return playerHas;
		
	}
	
	// Returns how many regions the given player has in the given world
	// Regions with a region limit defined on themselves or on any of their
	// parent-regions aren't counted
	public int countRegionsOfPlayer(Player player, Boolean bought) {
		
		int playerHas = 0;
		
		for (TradeableRegion loopedRegion : regions) {
			
			if (player.getName().equalsIgnoreCase(loopedRegion.getOwner())) {
				if (bought == null || loopedRegion.isBought() == bought) {
					
					if (!RfsGlobalRegionManager.isRegionLimitDefined(loopedRegion, player, bought)) {
						
						boolean overwritedByOther = false;
						
						for (ParentRegion parent : loopedRegion.getParentRegions()) {
							
							if (RfsGlobalRegionManager.isRegionLimitDefined(parent, player, bought)) {
								
								overwritedByOther = true;
								break;
							}
						}
						
						if (!overwritedByOther) {
							playerHas++;
							continue;
						}
					}
					
				}
			}
			
		}
		
		return playerHas;
		
	}
	
	public List<TradeableRegion> getRegionsOfPlayer(Player player) {
		return getRegionsOfPlayer(player.getName());
	}
	
	/**
	 * Name matching ignores case. Regions with no owner are skipped, and the result is a new list
	 * the caller may change freely.
	 */
	public List<TradeableRegion> getRegionsOfPlayer(String playerName) {
		
		ArrayList<TradeableRegion> list = new ArrayList<TradeableRegion>();
		
		for (TradeableRegion region : regions) {
			if (region.getOwner() != null && region.getOwner().equalsIgnoreCase(playerName)) {
				list.add(region);
			}
		}
		
		return list;
	}
	
	// -----------------------------------------------------------------------------------
	
}
