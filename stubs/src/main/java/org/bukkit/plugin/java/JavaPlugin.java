// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: the base class of a plug-in's main class. The server,
// description and data folder come from the host through prepare(..) just before the no-argument constructor runs,
// so the plug-in's own constructor can already use them. The logger prints "[LEVEL] [name] message" from INFO up.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInServer;

public abstract class JavaPlugin implements Plugin, CommandExecutor
{
	private static Server nextServer;
	private static PluginDescriptionFile nextDescription;

	private final Server server;
	private final PluginDescriptionFile description;
	private final File dataFolder;
	private final Logger logger;
	private boolean enabled;

	/** Host only: what the next JavaPlugin constructed learns. */
	public static void prepare(Server server, PluginDescriptionFile description)
	{
		nextServer = server;
		nextDescription = description;
	}

	protected JavaPlugin()
	{
		if (nextDescription == null)
			throw new IllegalStateException("A plug-in is created by the server (JavaPlugin.prepare first)");
		server = nextServer;
		description = nextDescription;
		nextServer = null;
		nextDescription = null;
		dataFolder = new File("plugins", description.getName());
		logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		logger.addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				if (record.getLevel().intValue() < Level.INFO.intValue())
					return;
				StandInServer.print("[" + record.getLevel().getName() + "] [" + description.getName() + "] "
						+ new SimpleFormatter().formatMessage(record));
				if (record.getThrown() != null)
					record.getThrown().printStackTrace();
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
	}

	@Override
	public String getName()
	{
		return description.getName();
	}

	@Override
	public PluginDescriptionFile getDescription()
	{
		return description;
	}

	/** plugins/&lt;name&gt;, relative to the working folder. */
	public File getDataFolder()
	{
		return dataFolder;
	}

	@Override
	public Server getServer()
	{
		return server;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	/** Host only (through the plugin manager): marks the plug-in, then calls onEnable or onDisable. */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (enabled)
			onEnable();
		else
			onDisable();
	}

	public void onEnable()
	{
	}

	public void onDisable()
	{
	}

	/** This plug-in's command of that name or alias (from plugin.yml), or null. */
	public PluginCommand getCommand(String name)
	{
		PluginCommand command = server.getPluginCommand(name);
		return command != null && command.getPlugin() == this ? command : null;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}
}
