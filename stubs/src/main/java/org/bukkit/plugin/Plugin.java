// Stand-in for Bukkit's org.bukkit.plugin.Plugin: a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin
{
	String getName();

	PluginDescriptionFile getDescription();

	Server getServer();

	Logger getLogger();

	boolean isEnabled();
}
