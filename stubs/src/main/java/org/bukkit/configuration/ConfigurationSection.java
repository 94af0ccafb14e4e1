// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection: values by dotted path ("a.b.c").
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection
{
	/** The keys of this section in file (insertion) order, without the paths below (callers pass false). */
	Set<String> getKeys(boolean deep);

	/** Sets the value; null removes the key; a Map becomes a section; missing sections on the way are made. */
	void set(String path, Object value);

	ConfigurationSection createSection(String path);

	boolean isSet(String path);

	boolean isInt(String path);

	boolean isLong(String path);

	boolean isDouble(String path);

	boolean isBoolean(String path);

	boolean isString(String path);

	boolean isList(String path);

	boolean isConfigurationSection(String path);

	/** 0 unless the value is a number. */
	int getInt(String path);

	long getLong(String path);

	double getDouble(String path);

	/** False unless the value is a boolean. */
	boolean getBoolean(String path);

	boolean getBoolean(String path, boolean def);

	/** The value as text, or null when missing. */
	String getString(String path);

	String getString(String path, String def);

	/** Never null: the strings (and numbers, booleans as text) of a list, else an empty list. */
	List<String> getStringList(String path);

	/** The section at the path, or null. */
	ConfigurationSection getConfigurationSection(String path);
}
