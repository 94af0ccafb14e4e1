package de.pelmelix.regionforsale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Checks the project's file list on a timer and compares the newest release name with this
 * plugin's version. Once an update is found it only raises a flag and stops polling.
 */
public class UpdateChecker {
	private RegionForSale plugin;
	private final int[] pluginVersion; // Used for comparing the plugin's version with the one on BukkitDev.
	private final String fullPluginName; // Used to check if the newest version is installed.
	private static boolean globalUpdatingEnabled = true;
	private static String globalApiKey = null;
	private String cachedRemoteVersion = "";
	private boolean needsUpdate = false;
	private BukkitTask updateTask = null;

	// Check certain file to find out whether updating
	// should be enabled or disabled. It can be disabled
	// by the 'disable' field in config.yml of the
	// default bukkit Updater.
	static {
		// The do/while(false) only lets break skip the rest. Without the file, updating stays
		// enabled and no key is set.
		do {
			File updaterConfigFile = new File("plugins/Updater/config.yml");
			if (!updaterConfigFile.exists()) {
				break;
			}
			YamlConfiguration config = new YamlConfiguration();
			try {
				config.load(updaterConfigFile);
				if (config.getBoolean("disable", false)) {
					globalUpdatingEnabled = false;
				} else {
					globalUpdatingEnabled = true;
					globalApiKey = config.getString("api-key", null); // get the key
					if (globalApiKey != null) {
						if (globalApiKey.isEmpty() || globalApiKey.equals("PUT_API_KEY_HERE")) { // default value from a default Updater/config.yml
							globalApiKey = null;
						} else {
							RfsLogger
									.fine("[UpdateChecker] Using API-Key from 'plugins/Updater/config.yml'");
						}
					}
				}
			} catch (FileNotFoundException e) { // shouldn't happen - checked for existence already
			} catch (InvalidConfigurationException e) { // config is invalid
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (false);
	}

	public UpdateChecker(RegionForSale plugin) {
		this.plugin = plugin;
		// Only the first space-separated token counts, e.g. "1.4.2 beta" -> "1.4.2" -> {1, 4, 2}.
		// A non-numeric part makes the constructor throw NumberFormatException.
		String versionString = plugin.getDescription().getVersion().split(" ")[0];
		String[] version = versionString.split("\\.");
		pluginVersion = new int[version.length];
		for (int i = 0; i < version.length; i++) {
			pluginVersion[i] = Integer.parseInt(version[i]);
		}
		fullPluginName = "RegionForSale " + versionString;
	}

	public static boolean globalUpdatingEnabled() {
		return globalUpdatingEnabled;
	}

	public void load() {
		if (!needsUpdate && updateTask == null) {
			// The guard prevents a second timer, and prevents a restart after an update was found.
			// The first check runs after 20 ticks. The period of 288000 ticks is 4 hours at 20
			// ticks per second (20 * 60 * 60 * 4).
			updateTask = plugin.getServer().getScheduler()
					.runTaskTimerAsynchronously(plugin, new ScheduledUpdateChecker(),
							20L, /*4h*/288000L);
		}
	}

	public void unload() {
		if (updateTask != null) {
			updateTask.cancel();
			updateTask = null;
		}
	}

	/**
	 * Returns <code>true</code> if a update on Bukkit Dev was detected.
	 */
	public boolean pluginOutOfDate() {
		return needsUpdate;
	}

	private void updateDetected() {
		needsUpdate = true;
		RfsLogger
				.info("[UpdateChecker] RegionForSale is out of date! Check out the project page: \"http://dev.bukkit.org/server-mods/regionforsale/\"");
		unload();
	}

	private class ScheduledUpdateChecker implements Runnable {
		@Override
		public void run() {
			RfsLogger.log(Level.FINE, "[UpdateChecker] Checking for updates.");
			HttpsURLConnection httpsConnection = null;
			try {
				URL url = new URL("https://api.curseforge.com/servermods/files?projectIds=40512");
				httpsConnection = (HttpsURLConnection) url.openConnection();
				if (globalApiKey != null) {
					// set the api key to avoid rate-limits
					httpsConnection.addRequestProperty("X-API-Key", globalApiKey);
				}
				httpsConnection.addRequestProperty("User-Agent", "RegionForSale plugin");
				int responseCode = httpsConnection.getResponseCode();
				if (responseCode == 200) {
					InputStreamReader inputStreamReader = new InputStreamReader(
							httpsConnection.getInputStream());
					String response;
					// Only the first line is read, so the whole JSON array must arrive on one
					// line.
					try (BufferedReader br = new BufferedReader(inputStreamReader)) {
						response = br.readLine();
					}
					JSONArray array = (JSONArray) JSONValue.parse(response);

					// find the latest version of the RFS plugin
					JSONObject latest = null;
					// The list is scanned from the end, so the first "release" found there is
					// taken as the newest. Other release types are skipped.
					for (int i = array.size() - 1; i >= 0; i--) { // we search beginning at
																												// the last element
						JSONObject object = (JSONObject) array.get(i);
						String releaseType = (String) object.get("releaseType");
						if (releaseType.equals("release")) {
							latest = object; // found the latest release
							break;
						}
					}
					if (latest == null) { // no release at all
						return;
					}
					String versionName = (String) latest.get("name");
					if (versionName.equals(fullPluginName)) { // up-to-date
						return;
					}
					if (versionName.equals(cachedRemoteVersion)) { // give the update message
																												 // only once
						return;
					}
					if (versionName.startsWith("RegionForSale ")) {
						// 14 is the length of the "RegionForSale " prefix.
						String remoteVersionStr = versionName.substring(14); // don't split the
					   																									 // whole name
						String[] remoteVersion = remoteVersionStr.split("\\.");
						// Set once a differing version number decided the comparison
						boolean compared = false;
						// Parts are compared pairwise over the shared length, and the first
						// difference decides. Local {1, 5} against remote "1.4.9" stops at 5 > 4
						// with no update. Local {1, 4} against "1.4.1" finds no difference, so the
						// longer remote counts as newer.
						for (int i = 0; i < Math.min(pluginVersion.length, remoteVersion.length); i++) {
							int number = Integer.parseInt(remoteVersion[i]);
							if (pluginVersion[i] < number) {
								updateDetected();
								compared = true;
								break;
							}
							if (pluginVersion[i] > number) {
								compared = true;
								break;
							}
						}
						if (!compared && pluginVersion.length < remoteVersion.length) {
							updateDetected();
						}
					} else { // Unknown title format, treat it as an update
						updateDetected();
					}
					// The name is stored even when the remote version is older, so the next poll
					// returns early instead of comparing again.
					cachedRemoteVersion = versionName;
					return;
				} else if (responseCode == 403) {
					RfsLogger
							.warning("Could not retrieve update information. HTTP status code 403 - The Api-Key defined in 'plugins/Updater/config.yml' is probably wrong.");
				} else {
					RfsLogger
							.warning("Could not retrieve update information. HTTP status code: "
									+ responseCode
									+ "\nIf this is the first time that you see this message you can safely ignore it. Find more information about the status code using a search engine.");
				}
			} catch (MalformedURLException e) {
				// Shouldn't throw.
				e.printStackTrace();
			} catch (IOException | NumberFormatException e) {
				RfsLogger.warning("[UpdateChecker] Could not retrieve update information.");
				// Failed requests and unparsable version parts end up here. In offline mode
				// polling stops, otherwise it retries on the next period.
				if (plugin.getServer().getOnlineMode() == false) {
					RfsLogger.info("[UpdateChecker] Disabling the UpdateChecker.");
					unload();
				}
			} finally {
				if (httpsConnection != null) {
					httpsConnection.disconnect();
				}
			}
		}
	}
}
