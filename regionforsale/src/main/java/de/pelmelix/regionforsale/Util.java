package de.pelmelix.regionforsale;

/**
 * Static helpers.
 */
public class Util
{

	/**
	 * @param minutes
	 *            A duration in minutes.
	 * @return The duration in words, like "2 days, 3 hours, 5 minutes" (see
	 *         {@link #secondsToUserFriendlyString(long)}).
	 */
	public static String minutesToUserFriendlyString(int minutes)
	{
		return secondsToUserFriendlyString(minutes * 60L);
	}

	/**
	 * @param seconds
	 *            A duration in seconds; a negative one (a time that has already passed) gets a
	 *            leading "-".
	 * @return The duration in words, like "1 day, 4 hours, 1 minute, 30 seconds" (parts that are 0
	 *         are left out; 0 gives "0 seconds").
	 */
	public static String secondsToUserFriendlyString(long seconds)
	{
		if (seconds < 0) return "-" + secondsToUserFriendlyString(-seconds);

		long[] amounts = { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60 };
		String[] units = { "day", "hour", "minute", "second" };

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < amounts.length; i++)
		{
			if (amounts[i] == 0) continue;
			if (sb.length() != 0) sb.append(", ");
			sb.append(amounts[i]).append(' ').append(units[i]);
			if (amounts[i] != 1) sb.append('s');
		}
		if (sb.length() == 0) return "0 seconds";
		return sb.toString();
	}
}
