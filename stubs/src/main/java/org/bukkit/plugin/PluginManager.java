// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: keeps the plug-ins, enables and disables them, registers
// @EventHandler methods and calls them by priority, and tells which permissions plugin.yml files give everyone.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{
	private record Handler(Class<?> eventType, EventHandler settings, Listener listener, Method method, Plugin plugin)
	{
	}

	private final List<Plugin> plugins = new ArrayList<>();
	private final List<Handler> handlers = new ArrayList<>();

	/** Host only: a plug-in has been loaded. */
	public void addPlugin(Plugin plugin)
	{
		plugins.add(plugin);
	}

	public Plugin[] getPlugins()
	{
		return plugins.toArray(new Plugin[0]);
	}

	/** The plug-in of that exact name, or null. */
	public Plugin getPlugin(String name)
	{
		for (Plugin plugin : plugins)
			if (plugin.getName().equals(name))
				return plugin;
		return null;
	}

	/** Calls onEnable; a plug-in that throws there is disabled again. */
	public void enablePlugin(Plugin plugin)
	{
		if (plugin.isEnabled())
			return;
		plugin.getLogger().info("Starting " + plugin.getName() + " " + plugin.getDescription().getVersion());
		try
		{
			((JavaPlugin) plugin).setEnabled(true);
		}
		catch (RuntimeException | Error e)
		{
			plugin.getLogger().log(Level.SEVERE, "Starting " + plugin.getName() + " failed", e);
			disablePlugin(plugin);
		}
	}

	/** Calls onDisable (once), then cancels the plug-in's tasks and drops its listeners. */
	public void disablePlugin(Plugin plugin)
	{
		if (!plugin.isEnabled())
			return;
		plugin.getLogger().info("Stopping " + plugin.getName() + " " + plugin.getDescription().getVersion());
		try
		{
			((JavaPlugin) plugin).setEnabled(false);
		}
		catch (RuntimeException | Error e)
		{
			plugin.getLogger().log(Level.SEVERE, "Stopping " + plugin.getName() + " failed", e);
		}
		plugin.getServer().getScheduler().cancelTasks(plugin);
		handlers.removeIf(handler -> handler.plugin() == plugin);
	}

	/** Registers the listener's public @EventHandler methods. */
	public void registerEvents(Listener listener, Plugin plugin)
	{
		for (Method method : listener.getClass().getMethods())
		{
			EventHandler settings = method.getAnnotation(EventHandler.class);
			if (settings != null)
				handlers.add(new Handler(method.getParameterTypes()[0], settings, listener, method, plugin));
		}
	}

	/** Hands the event to every matching handler, NORMAL priority first, MONITOR last. */
	public void callEvent(Event event)
	{
		List<Handler> matching = new ArrayList<>();
		for (Handler handler : handlers)
			if (handler.eventType().isInstance(event))
				matching.add(handler);
		matching.sort(Comparator.comparing(handler -> handler.settings().priority()));
		for (Handler handler : matching)
		{
			try
			{
				handler.method().invoke(handler.listener(), event);
			}
			catch (InvocationTargetException e)
			{
				handler.plugin().getLogger().log(Level.SEVERE, handler.plugin().getName() + " failed on "
						+ event.getClass().getSimpleName(), e.getCause());
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Host only: whether some plugin.yml declares the node (ignoring case) with "default: true". */
	public boolean isGrantedByDefault(String node)
	{
		for (Plugin plugin : plugins)
			for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getPermissions().entrySet())
				if (e.getKey().equalsIgnoreCase(node) && Boolean.TRUE.equals(e.getValue().get("default")))
					return true;
		return false;
	}
}
