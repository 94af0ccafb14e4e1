// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfigurationOptions: the indent used when saving.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions
{
	private int indent = 2;

	/** 2 to 9 spaces. */
	public YamlConfigurationOptions indent(int indent)
	{
		if (indent < 2 || indent > 9)
			throw new IllegalArgumentException("Indent must be between 2 and 9 characters");
		this.indent = indent;
		return this;
	}

	public int indent()
	{
		return indent;
	}
}
