// Stand-in for Bukkit's org.bukkit.configuration.InvalidConfigurationException: the text is no valid configuration.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception
{
	public InvalidConfigurationException(String message)
	{
		super(message);
	}

	public InvalidConfigurationException(Throwable cause)
	{
		super(cause);
	}
}
