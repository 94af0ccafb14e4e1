// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfigurationOptions: the indent used when saving.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions
{
	private int indent = 2;

	public void indent(int indent)
	{
		this.indent = indent;
	}

	public int indent()
	{
		return indent;
	}
}
