package de.pelmelix.regionforsale.integrations;

import de.pelmelix.regionforsale.RfsLogger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * This class is the base of every plugin-integration. It looks up the
 * integrated plugin; if that plugin isn't installed, {@link #plugin} stays
 * null and the integration does nothing.
 * 
 * @param <T>
 *            The main class of the integrated plugin.
 */
public abstract class AbstractIntegration<T extends Plugin> {

	protected T plugin;

	/**
	 * @param name
	 *            The name of the integration (for the log).
	 * @param pluginName
	 *            The name the integrated plugin is registered with.
	 */
	@SuppressWarnings("unchecked")
	public AbstractIntegration(String name, String pluginName) {
		plugin = (T) Bukkit.getPluginManager().getPlugin(pluginName);
		if (plugin != null) {
			RfsLogger.info("Found " + pluginName + ": " + name + "-integration enabled");
		}
	}
}
