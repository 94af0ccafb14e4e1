// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: a configuration read from and written to
// files or streams (UTF-8). Loading adds to what is there (as Bukkit's does); loading from null throws an
// IllegalArgumentException; a missing file gives FileNotFoundException; save makes the missing parent folders.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection
{
	public void load(File file) throws IOException, InvalidConfigurationException
	{
		if (file == null)
			throw new IllegalArgumentException("no file to load");
		try (InputStream in = new FileInputStream(file))
		{
			load(in);
		}
	}

	public void load(InputStream stream) throws IOException, InvalidConfigurationException
	{
		if (stream == null)
			throw new IllegalArgumentException("no stream to load");
		loadFromString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
	}

	public void save(File file) throws IOException
	{
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
	}

	public abstract void loadFromString(String contents) throws InvalidConfigurationException;

	public abstract String saveToString();
}
