package de.pelmelix.regionforsale;

import java.util.logging.Level;

/**
 * Static access to the plugin's logger, so every class can log without a plugin reference.
 */
public class RfsLogger
{

	public static void severe(String message)
	{
		log(Level.SEVERE, message);
	}

	public static void warning(String message)
	{
		log(Level.WARNING, message);
	}

	public static void info(String message)
	{
		log(Level.INFO, message);
	}

	public static void fine(String message)
	{
		log(Level.FINE, message);
	}

	/**
	 * Logs the message with the given level through the logger of the RegionForSale instance.
	 */
	public static void log(Level level, String message)
	{
		RegionForSale.getInstance().getLogger().log(level, message);
	}
}
