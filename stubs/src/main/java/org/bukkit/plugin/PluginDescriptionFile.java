// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: what a plugin.yml says (name, version, main,
// depend, commands with aliases, permissions with their default).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile
{
	private final String name, version, main;
	private final Map<String, Map<String, Object>> commands;
	private final Map<String, Map<String, Object>> permissions;
	private final List<String> depend = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public PluginDescriptionFile(InputStream stream)
	{
		Map<String, Object> map = (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
		if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null)
			throw new IllegalArgumentException("plugin.yml lacks name, main or version");
		name = map.get("name").toString();
		version = map.get("version").toString();
		main = map.get("main").toString();
		commands = nested(map.get("commands"));
		permissions = nested(map.get("permissions"));
		if (map.get("depend") instanceof List<?> names)
			names.forEach(name -> depend.add(name.toString()));
	}

	/** A map of maps, in file order; a key without settings gets an empty map. */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> nested(Object value)
	{
		Map<String, Map<String, Object>> result = new LinkedHashMap<>();
		if (value instanceof Map)
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				result.put(e.getKey().toString(), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue()
						: new LinkedHashMap<>());
		return result;
	}

	public String getName()
	{
		return name;
	}

	public String getVersion()
	{
		return version;
	}

	public String getMain()
	{
		return main;
	}

	/** The names of the plug-ins this one needs. */
	public List<String> getDepend()
	{
		return depend;
	}

	/** Command name to its settings (aliases: a string or a list). */
	public Map<String, Map<String, Object>> getCommands()
	{
		return commands;
	}

	/** Permission node to its settings (default). */
	public Map<String, Map<String, Object>> getPermissions()
	{
		return permissions;
	}
}
