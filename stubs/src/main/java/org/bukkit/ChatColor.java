// Stand-in for Bukkit's org.bukkit.ChatColor: the colour and format codes; toString() is the section sign plus the code.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor
{
	BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
	DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), MAGIC('k'),
	BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

	private static final Pattern CODE = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");
	private final String text;

	ChatColor(char code)
	{
		this.text = "\u00A7" + code;
	}

	@Override
	public String toString()
	{
		return text;
	}

	/** The text without colour codes; null stays null. */
	public static String stripColor(String input)
	{
		return input == null ? null : CODE.matcher(input).replaceAll("");
	}
}
