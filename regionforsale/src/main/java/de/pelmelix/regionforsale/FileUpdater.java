package de.pelmelix.regionforsale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps the build number of the plugin version that last used the data folder in
 * "data/file-version.dat", so that files written by a newer version are not touched by an older
 * one.
 */
public class FileUpdater
{

	private final int buildNumber;
	private final File versionFile;


	/**
	 * @param buildNumber
	 *            The build number of the running plugin.
	 */
	public FileUpdater(int buildNumber)
	{
		this.buildNumber = buildNumber;
		this.versionFile = new File(RegionForSale.getInstance().getDataFolder(), "data/file-version.dat");
	}

	/**
	 * Compares the build number stored in "data/file-version.dat" with the current one. If the
	 * files are not from a newer build (or there is no such file yet), the current build number
	 * is written to the file.
	 * 
	 * @return false if the files were created by a newer build; nothing is written then.
	 */
	public boolean isPluginVersionCompatible()
	{
		if (versionFile.exists())
		{
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(versionFile));
				String content = br.readLine();
				br.close();
				// An empty file gives null, which parseInt also rejects with a NumberFormatException.
				if (Integer.parseInt(content) > buildNumber) return false;
			}
			catch (IOException e)
			{
				RfsLogger.warning("Could not read \"data/file-version.dat\":");
				e.printStackTrace();
			}
			catch (NumberFormatException e)
			{
				RfsLogger.warning("\"data/file-version.dat\" contained an invalid value");
			}
		}

		// Record the build that uses the files from now on:
		try
		{
			versionFile.getParentFile().mkdirs();
			FileWriter fw = new FileWriter(versionFile);
			fw.write(Integer.toString(buildNumber));
			fw.close();
		}
		catch (IOException e)
		{
			RfsLogger.severe("Could not write \"data/file-version.dat\":");
			e.printStackTrace();
		}
		return true;
	}
}
