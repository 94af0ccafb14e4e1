// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: keeps the plug-ins, enables and disables them, registers
// @EventHandler methods and calls them by priority, and works out the permissions plugin.yml files declare.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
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
		plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
		try
		{
			((JavaPlugin) plugin).setEnabled(true);
		}
		catch (RuntimeException | Error e)
		{
			plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
			disablePlugin(plugin);
		}
	}

	/** Calls onDisable (once), then cancels the plug-in's tasks and drops its listeners. */
	public void disablePlugin(Plugin plugin)
	{
		if (!plugin.isEnabled())
			return;
		plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
		try
		{
			((JavaPlugin) plugin).setEnabled(false);
		}
		catch (RuntimeException | Error e)
		{
			plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
		}
		plugin.getServer().getScheduler().cancelTasks(plugin);
		handlers.removeIf(handler -> handler.plugin() == plugin);
	}

	public void registerEvents(Listener listener, Plugin plugin)
	{
		Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
		methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
		for (Method method : methods)
		{
			EventHandler settings = method.getAnnotation(EventHandler.class);
			if (settings == null || method.isBridge())
				continue;
			if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
			{
				plugin.getLogger().severe("Invalid EventHandler method signature: " + method);
				continue;
			}
			method.setAccessible(true);
			handlers.add(new Handler(method.getParameterTypes()[0], settings, listener, method, plugin));
		}
	}

	/** Hands the event to every matching handler, LOWEST priority first, MONITOR last. */
	public void callEvent(Event event)
	{
		List<Handler> matching = new ArrayList<>();
		for (Handler handler : handlers)
			if (handler.eventType().isInstance(event))
				matching.add(handler);
		matching.sort(Comparator.comparing(handler -> handler.settings().priority()));
		for (Handler handler : matching)
		{
			if (handler.settings().ignoreCancelled() && event instanceof Cancellable
					&& ((Cancellable) event).isCancelled())
				continue;
			try
			{
				handler.method().invoke(handler.listener(), event);
			}
			catch (InvocationTargetException e)
			{
				handler.plugin().getLogger().log(Level.SEVERE,
						"Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(), e.getCause());
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Host only: the given nodes, the nodes some plugin.yml declares with "default: true" (or "not op": nobody is an
	 * operator here), and the children (set true) of all of these, lower-cased.
	 */
	public Set<String> getEffectivePermissions(Set<String> granted)
	{
		Map<String, Map<String, Object>> declared = new HashMap<>();
		for (Plugin plugin : plugins)
			for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getPermissions().entrySet())
				declared.put(e.getKey().toLowerCase(), e.getValue());
		Deque<String> todo = new ArrayDeque<>(granted);
		for (Map.Entry<String, Map<String, Object>> e : declared.entrySet())
		{
			String def = String.valueOf(e.getValue().get("default")).toLowerCase();
			if (def.equals("true") || def.equals("not op") || def.equals("notop"))
				todo.add(e.getKey());
		}
		Set<String> result = new HashSet<>();
		while (!todo.isEmpty())
		{
			String node = todo.pop();
			if (!result.add(node) || !declared.containsKey(node))
				continue;
			if (declared.get(node).get("children") instanceof Map<?, ?> children)
				for (Map.Entry<?, ?> child : children.entrySet())
					if (Boolean.TRUE.equals(child.getValue()))
						todo.add(child.getKey().toString().toLowerCase());
		}
		return result;
	}
}
