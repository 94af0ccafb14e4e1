// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration: YAML through SnakeYAML (block style on save;
// an empty configuration saves as an empty file).
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration
{
	private final YamlConfigurationOptions options = new YamlConfigurationOptions();

	public YamlConfigurationOptions options()
	{
		return options;
	}

	@Override
	public void loadFromString(String contents) throws InvalidConfigurationException
	{
		Object input;
		try
		{
			// A mapping with the "==" key stays a plain section here; Bukkit's loader turns it
			// into the serialized object that key names.
			input = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
		}
		catch (YAMLException e)
		{
			throw new InvalidConfigurationException(e);
		}
		if (input == null)
			return;
		if (!(input instanceof Map))
			throw new InvalidConfigurationException("the YAML holds no keys at its top");
		for (Map.Entry<?, ?> e : ((Map<?, ?>) input).entrySet())
			set(e.getKey().toString(), e.getValue());
	}

	@Override
	public String saveToString()
	{
		DumperOptions dumper = new DumperOptions();
		dumper.setIndent(options.indent());
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		dumper.setAllowUnicode(true);
		String dump = new Yaml(dumper).dump(toMap());
		return dump.equals("{}\n") ? "" : dump;
	}
}
