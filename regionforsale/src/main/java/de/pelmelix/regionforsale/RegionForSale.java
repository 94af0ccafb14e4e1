package de.pelmelix.regionforsale;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.domains.DefaultDomain;

import de.pelmelix.regionforsale.api.EventListenerManager;
import de.pelmelix.regionforsale.api.RegionForSaleListener;
import de.pelmelix.regionforsale.api.events.RegionMemberAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionOwnerChangeEvent;
import de.pelmelix.regionforsale.commands.CommandExecutorRegion;
import de.pelmelix.regionforsale.commands.CommandExecutorRfs;
import de.pelmelix.regionforsale.exceptions.FileException;
import de.pelmelix.regionforsale.integrations.IntegrationsManager;
import de.pelmelix.regionforsale.listeners.BlockListener;
import de.pelmelix.regionforsale.listeners.PlayerListener;
import de.pelmelix.regionforsale.listeners.WorldGuardCommandListener;
import de.pelmelix.regionforsale.listeners.WorldListener;
import de.pelmelix.regionforsale.rebuilding.Gardener;
import de.pelmelix.regionforsale.regions.RfsGlobalRegionManager;
import de.pelmelix.regionforsale.regions.TradeableRegion;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class RegionForSale extends JavaPlugin
{
	
	/**
	 * The current build-number of the plugin. Used to identify the plugin
	 * version that created the files in the data-folder.
	 */
	public static final int BUILD_NUMBER = 132; // <-- Plugin build number
	
	//Static access to this class:
	private static RegionForSale instance;

	private WorldGuardPlugin worldGuard;
	private EconomyHandler econ;
	private final ConfigHandler config;
	private final OutputHandler outputHandler;
	private final RfsGlobalRegionManager globalRegionManager;
	private final DebtCollector debtCollector;
	private final EventListenerManager listeners;
	private UpdateChecker updateChecker;

	// Variables TEMPORARY saved for players, like the region they currently edit:
	private HashMap<Player, PlayerSessionVars> playerVars = new HashMap<Player, PlayerSessionVars>();

	/**
	 * Set true only as the last step of onEnable. onDisable saves nothing while it is false, so an
	 * early exit never writes partially loaded data to disk.
	 */
	private boolean successfullyEnabled; // for onDisable()


	// Constructor:
	public RegionForSale()
	{
		super();
		// The handlers are built here, before onEnable. From construction on, getInstance() and
		// OutputHandler.getInstance() return these objects, though files are only read in load().
		instance = this;
		// Inititalize all objects:
		this.config = new ConfigHandler(this);
		this.outputHandler = new OutputHandler(this);
		this.listeners = new EventListenerManager();
		this.globalRegionManager = new RfsGlobalRegionManager(this);
		this.debtCollector = new DebtCollector(this);
	}

	/**
	 * @return The RegionForSale plugin instance
	 */
	public static RegionForSale getInstance()
	{
		return instance;
	}


	// Enable the plugin:
	@Override
	public void onEnable()
	{
		successfullyEnabled = false;
		
		//Make sure that the plugin was not created with a newer version:
		FileUpdater fileUpdater = new FileUpdater(BUILD_NUMBER);
		// Checked before any listener, command or task is registered, so disabling here leaves
		// nothing behind.
		if (!fileUpdater.isPluginVersionCompatible())
		{
			RfsLogger.severe("The plugin's files were created with a newer version of RegionFoSale, the plugin will be disabled to avoid data-loss!");
			RfsLogger.fine("If you want to ignore this and you are aware of possible consequences you can set the content of \"RegionForSale/data/file-version.dat\" to \"101\". It's recommendet to backup all plugin-files before.");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		// Load WorldGuard:
		this.worldGuard = WorldGuardPlugin.inst();

		// Start Vault-process:
		if (!this.setupEconomy())
		{
			// setupEconomy assigns econ only when a provider exists, so returning here keeps
			// load() from reaching econ.load() with a null handler.
			RfsLogger.log(Level.SEVERE, "### Cannot find economy plugin! ###");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		// Load listeners etc.:
		getServer().getPluginManager().registerEvents(new BlockListener(this), this);
		getServer().getPluginManager().registerEvents(new WorldListener(this), this);
		getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
		getServer().getPluginManager().registerEvents(new WorldGuardCommandListener(this), this);

		// Load Command Executors:
		getCommand("rfs").setExecutor(new CommandExecutorRfs(this));
		getCommand("/region").setExecutor(new CommandExecutorRegion(this));

		// Load supportet plugins:
		IntegrationsManager im = new IntegrationsManager(this);
		listeners.add(im);

		// Time to (re-)load the files:
		try
		{
			load();
		}
		catch (FileException e)
		{
			RfsLogger.severe(e.getMessage());
			if (e.getCause() instanceof IOException)
				e.printStackTrace();
			// Disable without being "successfully enabled", so onDisable() won't save anything.
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}

		RfsLogger.info("Ready!");
		successfullyEnabled = true;
	}


	// Disable the plugin:
	@Override
	public void onDisable()
	{
		if(successfullyEnabled)
		{
			unload();
			config.setLastOnline();
		}
	}

	/**
	 * Loads all configuration and data files, creates everything for a correct
	 * use of the plugin and loads all regions.
	 * 
	 * @throws FileException
	 * 
	 */
	private void load()
			throws FileException
	{
		config.load();
		// The language name comes from the general config, so config.load() must run first.
		String language = config.getGeneralConfigString("language");
		outputHandler.load(language);
		econ.load();
		globalRegionManager.load();
		// Start the update checker:
		if (config.getGeneralConfigBoolean("check_for_updates") && UpdateChecker.globalUpdatingEnabled())
		{
			updateChecker = new UpdateChecker(this);
			updateChecker.load();
		}
		
		// Schedule repeating task for the debtCollector (100 ticks = 5 seconds)
		debtCollector.load();
		int updateInterval = config.getGeneralConfigInt("intervals.update");
		// The interval is in minutes; values of 0 or below are raised to 1.
		if(updateInterval <= 0)
		{
			updateInterval = 1;
			RfsLogger.log(Level.WARNING, "The update-interval must not be smaller than 1!");
		}
		
		// The first run comes after 100 ticks, then one every updateInterval*60*20 ticks at 20
		// ticks per second. Example: an interval of 5 gives 6000 ticks.
		getServer().getScheduler().runTaskTimer(this, debtCollector, 100, updateInterval*60*20);
	}

	/**
	 * Saves all configuration and data files and stops all auto-tasks.
	 */
	private void unload()
	{
		if(updateChecker != null)
		{
			updateChecker.unload();
			// Cleared so that load() creates a new checker only if "check_for_updates" is still
			// set.
			updateChecker = null;
		}
		
		// Stop all Bukkit scheduler tasks:
		getServer().getScheduler().cancelTasks(this);
		
		// Save data files:
		try
		{
			// Tasks are cancelled before saving, so no scheduled debt-collector run follows the
			// saved state.
			save();
		}
		catch (IOException e)
		{
			// Save errors are only logged; unload carries on and callers are not told.
			RfsLogger.severe("An error occured when trying to save the files to the disk:");
			e.printStackTrace();
		}
	}


	/**
	 * Save the files.
	 * @throws IOException if a file could not be saved
	 */
	public void save()
			throws IOException
	{
		RfsLogger.fine("Saving files...");
		globalRegionManager.save();
		config.save();
		RfsLogger.fine("Done!");
	}

	/**
	 * Unloads the plugin and loads it again afterwards.
	 * 
	 * @throws RuntimeException
	 *             The data and config files could not be loaded successfully.
	 */
	public void reload()
	{
		try
		{
			// unload() saves and cancels tasks before load() re-reads the files and schedules the
			// timer again. A failing load surfaces as a RuntimeException wrapping the
			// FileException.
			unload();
			load();
			// load() made new region objects, so focus and offers of the sessions would point at
			// regions that are no longer saved: the sessions start afresh.
			playerVars.clear();
		}
		catch (FileException e)
		{
			throw new RuntimeException(e);
		}
	}


	// Make vault-stuff work properly:
	private boolean setupEconomy()
	{
		RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(
				Economy.class);
		Economy economy = null;
		if (economyProvider != null)
		{
			economy = economyProvider.getProvider();
			// Create Vaulthandler, pass to global field vault
			this.econ = new EconomyHandler(this, economy);
		}
		// True only when Vault has a registered Economy provider.
		return (economy != null);
	}


	/**
	 * Removes (as much as possible of) a player's data (so far, as region-owner
	 * and member of a region).
	 * 
	 * @param source
	 *            The source of this command, may be null.
	 * @param playerName
	 *            The player's name.
	 */
	public void forgetPlayer(Object source, String playerName)
	{
		// ...if command cannot be processed:
		if (playerName == null) return;
		RfsLogger.log(Level.WARNING, "Removing all player-data of player \"" + playerName + "\"");
		// At one time, this plugin needs a system to store data for offline
		// players, so that they can be forgotten...
		File folder = new File(this.getDataFolder() + "/worlds/");
		// For loaded worlds the regions are changed in memory; for other worlds the owner entries
		// in regions.yml are cleared directly.
		File[] worldFolders = folder.listFiles();
		// For every directory in the worlds-folder (though only the
		// loaded/known ones are relevant):
		for (int i = 0; i < worldFolders.length; i++)
			if (worldFolders[i].isDirectory())
			{
				String folderName = worldFolders[i].getName();
				// Get the world to that folder:
				World world = this.getServer().getWorld(folderName);
				// If the world is loaded:
				if (world != null)
				{
					for (TradeableRegion region : this.getGlobalRegionManager().getRegionManager(world).getRegions())
						// For all regions owned or applicable for that player,
						// forget him:
						if (playerName.equalsIgnoreCase(region.getOwner()))
						{
							// An owner is not also checked as a member of the same region.
							region.resetOwnership(null);
							listeners.fire(new RegionOwnerChangeEvent(source, region, playerName, null,
									RegionOwnerChangeEvent.OwnerChangeReason.PLAYER_REMOVED));
							Gardener.runAutoRebuild(region, this);
							RfsLogger.info("Removed as owner of region \"" + region.getName() + "\" (" + folderName + ")");
						}
						else
						{
							DefaultDomain members = region.getWorldGuardRegion().getMembers();
							if (members.contains(playerName))
							{
								members.removePlayer(playerName);
								listeners.fire(new RegionMemberAddRemoveEvent(source, region, playerName, false));
								RfsLogger
										.info("Removed as member of region \"" + region.getName() + "\" (" + folderName
												+ ")");
							}
						}
				}
				// If it's not loaded, it can be found in the files:
				else
				{
					File file = new File(this.getDataFolder() + "/worlds/" + folderName + "/regions.yml");
					if (file.exists())
					{
						// Read the file:
						YamlConfiguration yaml = new YamlConfiguration();
						boolean changes = false;
						try
						{
							yaml.load(file);
							// Every root-path is the name of a region:
							for (String regionName : yaml.getKeys(false))
							{
								// Only the owner entry is removed from files of unloaded worlds;
								// member lists there are left as they are.
								String path = regionName + ".info.owner";
								// If string has an owner entry:
								if (yaml.isString(path) && playerName.equalsIgnoreCase(yaml.getString(path)))
								{
									yaml.set(path, null);
									RfsLogger.info("Removed as owner of region \"" + regionName + "\" (" + folderName
											+ " - offline)");
									changes = true;
								}
							}
							// The file is written only when an owner entry was removed; read and
							// write errors are ignored.
							if (changes) yaml.save(file);
						}
						catch (Exception e)
						{} // Unimportant
					}
				}
			}
		// Remove vacated regions:
		this.getDebtCollector().getVacatedRegionsStrings(playerName);
	}


	/**
	 * @return the OutputHandler provides all messages that the players
	 *         see, the text informations of the GUI etc.
	 */
	public OutputHandler getOutputHandler()
	{
		return this.outputHandler;
	}

	/**
	 * @return the ConfigHandler manages the config-files' data.
	 */
	public ConfigHandler getConfigHandler()
	{
		return this.config;
	}

	public RfsGlobalRegionManager getGlobalRegionManager()
	{
		return this.globalRegionManager;
	}

	public DebtCollector getDebtCollector()
	{
		return this.debtCollector;
	}

	/**
	 * @return the class-manager that checks for updates, or null if not enabled.
	 */
	public UpdateChecker getUpdateChecker()
	{
		return this.updateChecker;
	}

	/**
	 * @return the manager that stores and fires all EventListeners for events
	 *         of this plugin.
	 */
	public EventListenerManager getEventListenerManager()
	{
		return this.listeners;
	}

	/**
	 * Register a class as listener for RegionForSale events. Use this to
	 * register classes which get told when a RegionForSale event is posted.
	 * 
	 * @param listener
	 *            The RegionForSaleListener-implementing class as the handler.
	 */
	public void registerEvents(RegionForSaleListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Use this to unregister a class as listener for RegionForSale events.
	 * (An instance of the given class will be removed from the (private)
	 * listener-list).
	 * 
	 * @param listener
	 *            The RegionForSaleListener-implementing class to be removed.
	 * @return True if an instance has been found in the listener-list.
	 */
	public boolean unregisterEvents(RegionForSaleListener listener)
	{
		return listeners.remove(listener);
	}

	public WorldGuardPlugin getWorldGuard()
	{
		return worldGuard;
	}

	/**
	 * @return The connector to Vault and whatever Economy you use.
	 */
	public EconomyHandler getEconomy()
	{
		return econ;
	}

	/**
	 * @return all players' temporary variables (save, like the region a player currently edits)
	 */
	public HashMap<Player, PlayerSessionVars> getAllPlayerSessionVars()
	{
		return playerVars;
	}

	/**
	 * Returns the temporary variables (save, like the region a player currently
	 * edits) for the given player. If empty, a new instance of
	 * {@link PlayerSessionVars} will be returned.
	 * 
	 * @param p
	 *            The player the temporary variables are saved for.
	 * @return the PlayerSessionVars instance of this player
	 */
	public PlayerSessionVars getPlayerSessionVars(Player p)
	{
		// Created on first request, so this never returns null. Entries are keyed by the Player
		// object and stay until deletePlayerSessionVars removes them.
		if (!playerVars.containsKey(p)) playerVars.put(p, new PlayerSessionVars(p));
		return playerVars.get(p);
	}

	/**
	 * Removes the temporary (fresh-rebuild-region, ...) variables (save,
	 * though) for the given player. If there is no such data nothing will
	 * happen.
	 * 
	 * @param p
	 *            The player object.
	 */
	public void deletePlayerSessionVars(Player p)
	{
		playerVars.remove(p);
	}

	/**
	 * @return The complete and colored sign-tag that is used by this plugin.
	 */
	public String getSignTag()
	{
		return config.getGeneralConfigString("sign-tag");
	}

	/**
	 * @return The sign-tag without its colors, as a player types it (or as an
	 *         older version wrote it).
	 */
	public String getSignTagFix()
	{
		return ChatColor.stripColor(getSignTag());
	}

	/**
	 * Checks if a block is a (wall- or postmounted) sign and the config sign-tag (line 1)
	 * equals the given block's.
	 * 
	 * @param block
	 * 			the Sign-block to examine
	 * @return true if the block is a (wall- or postmounted) sign with the config sign-tag
	 */
	public boolean isSign(Block block)
	{
		// The first line must equal the configured tag exactly, including case and color codes.
		if(block.getType() == Material.SIGN_POST || block.getType() == Material.WALL_SIGN)
			return ((Sign) block.getState()).getLine(0).equals(getSignTag());
		
		return false;
	}
}
