// Stand-in for Bukkit's org.bukkit.configuration.MemorySection: a ConfigurationSection kept in a LinkedHashMap (file
// order), nested sections as MemorySections; the type checks are strict (a YAML 5 is an Integer, not a Long).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection
{
	private final Map<String, Object> map = new LinkedHashMap<>();

	/**
	 * The deep flag is ignored here, so only the top-level keys come back; Bukkit's with deep true
	 * also lists every nested path, such as "a.b".
	 */
	@Override
	public Set<String> getKeys(boolean deep)
	{
		return new LinkedHashSet<>(map.keySet());
	}

	/** The value at the path (a nested section is a MemorySection), or null. */
	private Object get(String path)
	{
		// An empty path is looked up here as a plain key; Bukkit's get returns the section itself
		// for it.
		int dot = path.indexOf('.');
		if (dot < 0)
			return map.get(path);
		Object child = map.get(path.substring(0, dot));
		return child instanceof MemorySection ? ((MemorySection) child).get(path.substring(dot + 1)) : null;
	}

	@Override
	public void set(String path, Object value)
	{
		int dot = path.indexOf('.');
		if (dot < 0)
		{
			// A Map value becomes a nested MemorySection here, so isConfigurationSection then
			// holds; Bukkit's set stores the Map as given.
			if (value == null)
				map.remove(path);
			else
				map.put(path, value instanceof Map ? toSection((Map<?, ?>) value) : value);
			return;
		}
		String key = path.substring(0, dot);
		if (!(map.get(key) instanceof MemorySection))
		{
			if (value == null)
				return;
			map.put(key, new MemorySection());
		}
		((MemorySection) map.get(key)).set(path.substring(dot + 1), value);
	}

	private static MemorySection toSection(Map<?, ?> values)
	{
		MemorySection section = new MemorySection();
		for (Map.Entry<?, ?> e : values.entrySet())
			section.set(e.getKey().toString(), e.getValue());
		return section;
	}

	/** This section as nested LinkedHashMaps, for writing. */
	protected Map<String, Object> toMap()
	{
		Map<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet())
			result.put(e.getKey(), e.getValue() instanceof MemorySection ? ((MemorySection) e.getValue()).toMap()
					: e.getValue());
		return result;
	}

	@Override
	public ConfigurationSection createSection(String path)
	{
		MemorySection section = new MemorySection();
		set(path, section);
		return section;
	}

	@Override
	public boolean isSet(String path)
	{
		return get(path) != null;
	}

	@Override
	public boolean isInt(String path)
	{
		return get(path) instanceof Integer;
	}

	@Override
	public boolean isLong(String path)
	{
		return get(path) instanceof Long;
	}

	@Override
	public boolean isDouble(String path)
	{
		return get(path) instanceof Double;
	}

	@Override
	public boolean isBoolean(String path)
	{
		return get(path) instanceof Boolean;
	}

	@Override
	public boolean isString(String path)
	{
		return get(path) instanceof String;
	}

	@Override
	public boolean isList(String path)
	{
		return get(path) instanceof List;
	}

	@Override
	public boolean isConfigurationSection(String path)
	{
		return get(path) instanceof ConfigurationSection;
	}

	@Override
	public int getInt(String path)
	{
		return get(path) instanceof Number n ? n.intValue() : 0;
	}

	@Override
	public long getLong(String path)
	{
		return get(path) instanceof Number n ? n.longValue() : 0;
	}

	@Override
	public double getDouble(String path)
	{
		return get(path) instanceof Number n ? n.doubleValue() : 0;
	}

	@Override
	public boolean getBoolean(String path)
	{
		return getBoolean(path, false);
	}

	@Override
	public boolean getBoolean(String path, boolean def)
	{
		return get(path) instanceof Boolean b ? b : def;
	}

	@Override
	public String getString(String path)
	{
		return getString(path, null);
	}

	@Override
	public String getString(String path, String def)
	{
		Object value = get(path);
		return value != null ? value.toString() : def;
	}

	@Override
	public List<String> getStringList(String path)
	{
		List<String> result = new ArrayList<>();
		if (get(path) instanceof List<?> list)
			for (Object o : list)
				if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
					result.add(String.valueOf(o));
		return result;
	}

	@Override
	public ConfigurationSection getConfigurationSection(String path)
	{
		return get(path) instanceof ConfigurationSection section ? section : null;
	}
}
