package de.pelmelix.regionforsale;

import de.pelmelix.regionforsale.regions.TradeableRegion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The OutputHandler manages a file with all programmable strings.
 */
public class OutputHandler
{

	/**
	 * Set by the constructor, so getInstance returns the most recently constructed handler, or
	 * null before any handler exists.
	 */
	private static OutputHandler instance;

	// Plugin access:
	private RegionForSale plugin;

	// Currently used language:
	private String language = "[default-en]";

	// All the Outputs are stored in a HashMap: Key = ID, Value = Output
	private HashMap<String, String> outputStrings = new HashMap<String, String>();


	// Constructor:
	public OutputHandler(RegionForSale plugin)
	{
		this.plugin = plugin;
		instance = this;
	}

	public static OutputHandler getInstance()
	{
		return instance;
	}

	/**
	 * Loads all output messages -- use the {@code language} variable (for
	 * "[default-en]" or "[default]", no language-file will be loaded and the
	 * built-in English Strings are used).
	 * 
	 * @param language
	 *            The language-file (with out the file extension, '.yml') which
	 *            shall be read OR "[default]" / "[default-en]".
	 */
	public void load(String language)
	{
		// Foremost is loading the resources-file with the default english
		// Strings. These are overwritten by the settings in the language-file.
		RfsLogger.fine("Loading the default language file.");

		/********** Load the default-file **********/
		// Open the default language-file:
		InputStream defaultStream = plugin.getClass().getResourceAsStream("resources/language_en.yml");
		// The bundled English file is read first so every key has a value; a language file can
		// only overwrite keys that exist here. If this step fails the method returns before the
		// language is reset, so strings and language from an earlier load stay as they were.
		YamlConfiguration defaultYaml = new YamlConfiguration();
		try
		{
			defaultYaml.load(defaultStream);
		}
		catch (IOException e)
		{
			RfsLogger.severe("Random IOException while loading language-file from recources:");
			e.printStackTrace();
			return;
		}
		catch (InvalidConfigurationException e)
		{
			RfsLogger.severe("Recource language-file is not a valid Yaml-configuration!");
			e.printStackTrace();
			return;
		}
		// Get the root-path names...
		Set<String> defaultKeys = defaultYaml.getKeys(false);
		// ...and use them to read out the Strings:
		for (String key : defaultKeys)
			outputStrings.put(key, replaceColorCodes(defaultYaml.getString(key)));

		// Default loaded. Now the chosen language-file.
		// Start with resetting language:
		this.language = "[default-en]";

		// The language is reset before the custom file is tried, so any failure below leaves
		// getLanguage() at "[default-en]" with the English strings in place.
		if (language.equals("[default-en]") || language.equals("[default]")) return;

		/********** Load a language-file (if set) **********/
		String languageFileName = language + ".yml";
		RfsLogger.fine("Loading custom language file \"" + languageFileName + "\".");

		// Open the language-file:
		File languageFile = new File(plugin.getDataFolder(), "languages/" + languageFileName);
		YamlConfiguration languageYaml = new YamlConfiguration();
		try
		{
			languageYaml.load(languageFile);
			// Set only after the file parsed; each catch below returns with the default language
			// still active.
			this.language = language; // Loading was successful
			// (else, the default will stay loaded)
		}
		catch (FileNotFoundException e)
		{
			RfsLogger.severe("Could not find language-file " + languageFileName
					+ " - the default Strings will be used");
			return;
		}
		catch (IOException e)
		{
			RfsLogger.severe("Random IOException while loading language-file " + languageFileName
					+ " - the default Strings will be used");
			e.printStackTrace();
			return;
		}
		catch (InvalidConfigurationException e)
		{
			RfsLogger.severe("The language-file " + languageFileName
					+ " is not a valid Yaml-configuration - the default Strings will be used");
			e.printStackTrace();
			return;
		}

		// For all keys of the default-configuration, read out Strings
		// from the language-configuration in order to replace them:
		StringBuilder missingKeys = new StringBuilder();
		// Only the default file's keys are looked up, so keys that exist only in the language file
		// are ignored.
		for (String key : defaultKeys)
		{
			// A key present with a non-string value counts as missing and keeps its English text.
			if (languageYaml.isString(key))
				// The language-file has this key. Else, nothing happens
				// (the default will stay loaded)
				outputStrings.put(key, replaceColorCodes(languageYaml.getString(key)));
			else
			// Add this value to the list of missed keys:
				missingKeys.append(key).append(", ");
		}
		// Example: missing keys A and B build "A, B, ", which is trimmed to "A, B".
		int len = missingKeys.length();
		if (len != 0)
		{
			// Remove the trailing ", "
			missingKeys.setLength(len - 2);
			RfsLogger.warning("The following Strings are not set in the language-file " + languageFileName
					+ " and are replaced by the default (English) ones:");
			RfsLogger.warning(missingKeys.toString());
		}
	}


	/**
	 * @return The language that is currently loaded, or "[default-en]" if the
	 *         default language is loaded (because no language-file is specified
	 *         or it could not be loaded).
	 */
	public String getLanguage()
	{
		return language;
	}


	/**
	 * Sends the predefined message with the given ID to the given command
	 * sender.
	 * 
	 * @param sender
	 *            The target CommandSender.
	 * @param messageID
	 *            The message ID.
	 */
	public void sendPredifinedMessage(CommandSender sender, String messageID)
	{
		if (outputStrings.containsKey(messageID))
			sender.sendMessage(outputStrings.get(messageID));
		else
			RfsLogger.warning("OutputHandler: String-ID '" + messageID + "' is unknown.");
	}


	/**
	 * Use the String with the given ID as message pattern and replace all
	 * "tokens" with the caption $0 - $9 with the given arguments (they are
	 * optional) and send the message to the given command sender.
	 * 
	 * @param sender
	 *            The target CommandSender.
	 * @param messageID
	 *            The message ID.
	 * @param args
	 *            The Strings used to replace $<number> tokens
	 * 
	 */
	public void sendPredifinedMessage(CommandSender sender, String messageID, String... args)
	{
		if (outputStrings.containsKey(messageID))
			sender.sendMessage(parseString(outputStrings.get(messageID), args));
		else
			RfsLogger.warning("OutputHandler: String-ID '" + messageID + "' is unknown.");
	}


	/**
	 * Returns the predefined message with the given ID.
	 * 
	 * @param messageID
	 *            The message ID.
	 * @return The String or null if the String-ID is unknown
	 */
	public String getPredifinedMessage(String messageID)
	{
		// Callers get null for an unknown ID, and a warning is logged.
		if (outputStrings.containsKey(messageID)) return outputStrings.get(messageID);
		RfsLogger.warning("OutputHandler: String-ID '" + messageID + "' is unknown.");
		return null;
	}


	/**
	 * Use the String with the given ID as message pattern and replace all
	 * "tokens" with the caption $0 - $9 with the given arguments (they are
	 * optional) and return the message.
	 * 
	 * @param messageID
	 *            The message ID.
	 * @param args
	 *            The Strings used to replace $<number> tokens
	 * @return The String or null if the String-ID is unknown
	 */
	public String getPredifinedMessage(String messageID, String... args)
	{
		if (outputStrings.containsKey(messageID)) return parseString(outputStrings.get(messageID), args);
		RfsLogger.warning("OutputHandler: String-ID '" + messageID + "' is unknown.");
		return null;
	}


	/**
	 * Sends information about the given region to the given CommandSender. The
	 * displayed strings depend on the region properties and the CommandSender's
	 * permissions.
	 * 
	 * @param sender
	 *            The CommandSender to receive the message.
	 * @param region
	 *            The region to show information about.
	 */
	public void sendRegionInfo(CommandSender sender, TradeableRegion region)
	{
		Player player = null;
		if (sender instanceof Player) player = ((Player) sender);

		// Headline
		sendPredifinedMessage(sender, "R_INFO_HEADLINE");

		// Name of region:
		sendPredifinedMessage(sender, "R_INFO_NAME", region.getName());

		// Owner (if applicable)
		if (region.getOwner() != null)
		{
			// Stays empty when the sender may not see whether the region is bought and is not its
			// owner, so the status slot of the message is blank.
			String status = "";
			if (PermissionHandler.playerHasPermission(sender, "see-if-bought"))
			{
				if (region.isBought())
					status = getPredifinedMessage("BOUGHT");
				else
					status = getPredifinedMessage("RENTED");
			}
			else if (player != null && player.getName().equalsIgnoreCase(region.getOwner()))
			{
				// if player is owner, but can't see "bought" or "rented"
				if (region.isBought())
					status = getPredifinedMessage("BOUGHT");
				else
					status = getPredifinedMessage("RENTED");
			}
			sendPredifinedMessage(sender, "R_INFO_OWNER", region.getOwner(), status);
		}
		else
			// No owner:
			sendPredifinedMessage(sender, "R_INFO_OWNER", getPredifinedMessage("R_INFO_OWNER_NONE"), "");

		// M-m-m-members:
		Set<String> members = region.getWorldGuardRegion().getMembers().getPlayers();
		// Show members to owners and if player has permission:
		if (((player != null) && (player.getName().equalsIgnoreCase(region.getOwner()) || members.contains(player
				.getName().toLowerCase()))) || PermissionHandler.playerHasPermission(sender, "seemembers"))
		{
			// Reached only by the owner, a member (matched by lower-cased name) or a holder of
			// "seemembers". An unowned region never matches a player, since equalsIgnoreCase(null)
			// is false. Nothing is sent when there are no members.
			if (!members.isEmpty())
			{
				StringBuilder listedMembers = new StringBuilder();
				int ammount = members.size();
				int i = 0;
				for (String member : members)
				{
					i++;
					listedMembers.append(member);
					// Separator after every member but the last: members a, b and c give "a, b,
					// c".
					if (i != ammount) listedMembers.append(", ");
				}
				sendPredifinedMessage(sender, "R_INFO_MEMBERS", listedMembers.toString());
			}
		}

		// Region-Size
		int regionBottom = region.getWorldGuardRegion().getMinimumPoint().getBlockY();
		Integer groundLevel = region.getGroundLevel(true);
		String depth;
		// A missing or negative ground level prints "?". Example: a region bottom at Y=60 and a
		// ground level of 64 give a depth of 5.
		if (groundLevel == null || groundLevel < 0) depth = "?";
		else
			// +1 because both the bottom-block and the ground-level are counted
			depth = Integer.toString(groundLevel - regionBottom + 1);
		sendPredifinedMessage(sender, "R_INFO_SIZE", region.getSizeAsString(), depth);

		// Economic info (price, rent-rate, taxes):
		if (region.isBuyable(true))
		{
			sendPredifinedMessage(sender, "R_INFO_BUYING_PRICE", Integer.toString(region.getBuyingPrice()));
			sendPredifinedMessage(sender, "R_INFO_SELLING_PRICE", Integer.toString(region.getSellingPrice()));
			sendPredifinedMessage(sender, "R_INFO_TAXES", Integer.toString(region.getTaxes()));
		}
		if (region.isRentable(true))
		{
			sendPredifinedMessage(sender, "R_INFO_RENT", Integer.toString(region.getRent()));
		}
		// If sender can buy / rent for sure
		if ((player != null) && !player.getName().equalsIgnoreCase(region.getOwner()))
		{
			String canBuy = getPredifinedMessage("R_INFO_FALSE");
			String reasonBuy = plugin.getGlobalRegionManager().getCantBuyReason(region, player);
			// A null reason means the player can buy; the reason slot is then left empty.
			if (reasonBuy == null)
			{
				canBuy = getPredifinedMessage("R_INFO_TRUE");
				reasonBuy = "";
			}
			String canRent = getPredifinedMessage("R_INFO_FALSE");
			String reasonRent = plugin.getGlobalRegionManager().getCantRentReason(region, player);
			if (reasonRent == null)
			{
				canRent = getPredifinedMessage("R_INFO_TRUE");
				int maxRentTime = region.getMaxRentTime(player);
				// A maximum rent time of 0 adds no time-limit text; otherwise the limit, given in
				// minutes, is shown in readable form.
				if (maxRentTime == 0) reasonRent = "";
				else
					reasonRent = getPredifinedMessage("R_INFO_RENT_TIME_LIMIT",
							Util.minutesToUserFriendlyString(maxRentTime));
			}
			sendPredifinedMessage(sender, "R_INFO_CAN_BUY", canBuy, reasonBuy);
			sendPredifinedMessage(sender, "R_INFO_CAN_RENT", canRent, reasonRent);
		}

		// Info for owners (if the region has an owner and if they can see it)
		if ((player != null) && player.getName().equalsIgnoreCase(region.getOwner()))
		{
			sendPredifinedMessage(sender, "R_INFO_NEXT_WITHDRAWAL",
					plugin.getDebtCollector().nextWithdrawalAsString(region));
			if (!region.isBought())
			{
				Long expiry = region.getLeaseExpiry();
				if (expiry != null)
				{
					// The expiry is compared with the current time in seconds, so it is held as
					// seconds since the epoch; an expired lease gives a negative time left.
					long timeLeft = expiry - (System.currentTimeMillis() / 1000);
					sendPredifinedMessage(sender, "R_INFO_LEASE_EXPIRY", Util.secondsToUserFriendlyString(timeLeft));
				}
			}
		}

		// Footer
		sendPredifinedMessage(sender, "R_INFO_FOOTER");
	}


	// + + + + + Static methods + + + + + \\

	/**
	 * Replaces all sub-strings like "$0" to "$9" with the first 10 following
	 * Strings given as arguments. If there are less arguments given than
	 * required, "ARG. # NOT GIVEN" is displayed instead of the argument. If
	 * an argument cannot be inserted, "ERROR ARGUMENT" is displayed instead.
	 * 
	 * @param string
	 *            The message pattern.
	 * @param args
	 *            The Strings to be replaced with $0 to $9.
	 * @return A String like "...The string $1 in the sentenece..."
	 */
	public static String parseString(String string, String... args)
	{
		// go backwards through the String:
		for (int i = string.length() - 2; i >= 0; i--)
		{
			// When a '$'-char with a following number is found:
			if (string.charAt(i) == '$' && Character.isDigit(string.charAt(i + 1)))
			{
				// The scan runs from the second-to-last character down to 0, so i+1 is always in
				// range and strings shorter than two characters come back unchanged. Going
				// backwards means text inserted at i lies to the right of the scan and is never
				// parsed again. Only one digit is read: "$12" is token $1 followed by "2".
				int argi;
				try
				{
					argi = Integer.parseInt(Character.toString(string.charAt(i + 1)));
				}
				catch (Exception e)
				{
					// A digit that parseInt rejects is replaced by "ERROR ARGUMENT".
					string = string.substring(0, i) + "ERROR ARGUMENT" + string.substring(i + 2, string.length());
					continue;
				}
				// Example: parseString("Hi $0, $1", "Bob") gives "Hi Bob, ARG. 1 NOT GIVEN".
				if (argi < args.length)
				{
					try
					{
						string = string.substring(0, i) + args[argi] + string.substring(i + 2, string.length());
						// Skips the character before the token, so a '$' there cannot join with a
						// leading digit of the inserted argument.
						i--;
					}
					catch (Exception e)
					{
						string = string.substring(0, i) + "ERROR ARGUMENT"
								+ string.substring(i + 2, string.length());
					}
				}
				else
					string = string.substring(0, i) + "ARG. " + argi + " NOT GIVEN"
							+ string.substring(i + 2, string.length());
			}
		}
		return string;
	}


	/**
	 * To be used by the class when loading the language-files. Place "$[...]"
	 * (i.e., "$[DARK_AQUA]") to display the color with the given name in
	 * messages.
	 * 
	 * @param string
	 *            The String to replace the color codes in.
	 * @return The output with actual color-codes instead of the replacements.
	 */
	public static String replaceColorCodes(String string)
	{
		// Get all ChatColors:
		ChatColor[] colors = ChatColor.values();

		// For all ChatColors, replace "$[NAME]" with this chatcolor:
		for (int i = 0; i < colors.length; i++)
			string = string.replaceAll("\\$\\[" + colors[i].name() + "]", colors[i].toString());
		// Names are matched as the exact upper-case enum names, so "$[red]" stays literal.
		// "$[RED]Hi" becomes the red color code followed by "Hi".
		return string;
	}
}
