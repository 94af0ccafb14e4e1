package de.pelmelix.regionforsale;

import de.pelmelix.regionforsale.exceptions.FileException;
import de.pelmelix.regionforsale.regions.data.GroupSettings;
import de.pelmelix.regionforsale.regions.data.GroupSettingsList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigHandler {

  private RegionForSale plugin;

  /**
   * These hold the built-in copies of general.yml and config.yml and serve only as read fallbacks.
   * They are never written to disk.
   */
  private YamlConfiguration resourcegeneralConfig = new YamlConfiguration();
  private YamlConfiguration resourceMainConfig = new YamlConfiguration();

  /** The general.yml file */
  private final File generalConfigFile;
  private YamlConfiguration generalConfig = new YamlConfiguration();

  /** The config.yml file. */
  private final File mainConfigFile;
  private YamlConfiguration mainConfig = new YamlConfiguration();

  /**
   * This holds the last seen modification time of config.yml under "global" and of each world
   * config under "worlds.<name>".
   */
  private final File lastFileChangesFile;
  private YamlConfiguration lastFileChanges = new YamlConfiguration();

  /**
   * Creates a new ConfigHandler and initializes the file variables.
   * 
   * @param plugin - A reference to the {@link RegionForSale} plugin
   */
  public ConfigHandler(RegionForSale plugin) {
    this.plugin = plugin;
    generalConfigFile = new File("plugins/RegionForSale/general.yml");
    mainConfigFile = new File("plugins/RegionForSale/config.yml");

    lastFileChangesFile =
        new File("plugins/RegionForSale/data/file-changes.dat");
  }

  /**
   * Loads all configs. Missing files are created first.
   * @throws FileException Throws an FileException if a file (like the config.yml) cannot be
   * created or loaded.
   */
  public void load() throws FileException {
    // Defaults are loaded first so the getters have a fallback even if loading the files below
    // throws.
    loadDefaultYamls();

    try {
      RfsLogger.info("Loading global configuration...");

      // The file must exist before loadYaml, which throws on a missing file. An existing file is
      // never overwritten, so user edits survive.
      createFromResource(generalConfigFile, "general.yml");
      generalConfig = loadYaml(generalConfigFile);

      createFromResource(mainConfigFile, "config.yml");
      mainConfig = loadYaml(mainConfigFile);

      // An empty file loads as an empty config, which keeps the first start from failing in
      // loadYaml.
      createEmptyFile(lastFileChangesFile);

      lastFileChanges = loadYaml(lastFileChangesFile);
      // Bukkit's getLong returns a primitive, so a missing "global" entry reads as 0 here. On a
      // first start this differs from the real timestamp and counts as a change.
      Long lastKnownMainConfigChange = lastFileChanges.getLong("global");
      long lastMainConfigChange = mainConfigFile.lastModified();

      if (lastKnownMainConfigChange == null
          || lastKnownMainConfigChange != lastMainConfigChange) {

        // config.yml changed - reset world file changes
        lastFileChanges.set("worlds", null);

        // Storing the current stamp means the next start only resets the world stamps if
        // config.yml is edited again. This change only reaches disk when save() is called.
        lastFileChanges.set("global", lastMainConfigChange);
        RfsLogger.log(Level.FINE,
            "The global config.yml has changed since the last start.");
      }

      // write language file
      final File defaultLanguageFile = new File(plugin.getDataFolder(),
          "languages/en.yml");
      createFromResource(defaultLanguageFile, "language_en.yml");
    } catch (final IOException e) {
      // Errors while creating files are wrapped into a FileException for the caller of load().
      throw new FileException("Some random file error occured.", e);
    }
  }

  /**
   * Saves the file-changes config.
   */
  public void save() {
    try {
      // A failed save is only printed and not passed to the caller.
      lastFileChanges.save(lastFileChangesFile);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Loads the internal default yaml files.
   */
  private void loadDefaultYamls() {
    loadDefaultYaml("general.yml", resourcegeneralConfig);
    loadDefaultYaml("config.yml", resourceMainConfig);
  }

  /**
   * Loads an internal yaml file.
   * 
   * @param path - The internal path, e.g. "general.yml" or "languages/de.yml"
   * @param config - The {@link YamlConfiguration} where the file should be read to.
   */
  private void loadDefaultYaml(String path, FileConfiguration config) {
    try {
      // There is no leading slash, so the path resolves next to this class's package. A missing
      // resource yields null, which Bukkit's load rejects with an IllegalArgumentException.
      InputStream in = getClass().getResourceAsStream("resources/" + path);
      config.load(in);
      in.close();
    } catch (IllegalArgumentException e) {
      RfsLogger.log(Level.SEVERE,
          "Recource File \"" + path + "\" not found!");
    } catch (InvalidConfigurationException e) {
      RfsLogger.log(Level.SEVERE,
          "Resource file " + path + " is not a valid Configuration!");
    } catch (IOException e) {
      RfsLogger.info("-------------------- RegionForSale "
          + "IOException ---------------------");
      e.printStackTrace();
    } catch (Exception e) {
      RfsLogger.info("-------------------- RegionForSale "
          + "Exception ---------------------");
      e.printStackTrace();
    }
  }

  /**
   * Gets the last known modification timestamp for a world config.
   * 
   * @param worldname - The world name
   * @return The timestamp or null if no timestamp saved for the world
   */
  public Long getLastKnownWorldFileChange(String worldname) {
    // The world name is used as a path segment, so a name containing '.' addresses a nested
    // section. A world with no stored stamp reads as 0.
    return lastFileChanges.getLong("worlds." + worldname);
  }

  /**
   * Stores a latest-known-timestamp for a world config. Should be called when a
   * world config has been created or updated.
   * 
   * @param worldname - The world name
   * @param timestamp - The timestamp
   */
  public void setLastKnownWorldFileChange(String worldname, long timestamp) {
    lastFileChanges.set("worlds." + worldname, timestamp);
  }

  /**
   * Gets the yaml configuration representing the "general.yml" file.
   */
  public YamlConfiguration getGeneralConfig() {
    return generalConfig;
  }

  /**
   * Gets the value of a property in the "general.yml" file of type int.
   * 
   * @param path - The path
   * @return The value. If the property is not set or is of the wrong type, the
   *         default values are loaded from the internally included
   *         "general.yml" file. If the property is not set in that file, it
   *         brings up a severe error and "0" is returned as value.
   */
  public int getGeneralConfigInt(String path) {
    // If both the user file and the built-in default fail, this returns 0. Callers cannot tell
    // that apart from a configured 0.
    if (generalConfig.isSet(path) && generalConfig.isInt(path)) {
      return generalConfig.getInt(path);
    } else {
      RfsLogger.info("The property \"" + path + "\" in the general.yml "
          + "isn't set or is of the wrong type. Using the default value.");
      if (resourcegeneralConfig.isSet(path)
          && resourcegeneralConfig.isInt(path)) {
        return resourcegeneralConfig.getInt(path);
      } else {
        RfsLogger.log(Level.SEVERE,
            "The property \"" + path + "\" in the default general.yml isn't "
                + "set or is of the wrong type!");
        return 0;
      }
    }
  }

  /**
   * Gets the value of a property in the "general.yml" file of type boolean.
   * 
   * @param path - The path
   * @return The value. If the property is not set or is of the wrong type, the
   *         default values are loaded from the internally included
   *         "general.yml" file. If the property is not set in that file, it
   *         brings up a severe error and "false" is returned as value.
   */
  public boolean getGeneralConfigBoolean(String path) {
    if (generalConfig.isSet(path) && generalConfig.isBoolean(path)) {
      return generalConfig.getBoolean(path);
    } else {
      RfsLogger.info("The property \"" + path + "\" in the general.yml "
          + "isn't set or is of the wrong type. Using the default value.");
      if (resourcegeneralConfig.isSet(path)
          && resourcegeneralConfig.isBoolean(path)) {
        return resourcegeneralConfig.getBoolean(path);
      } else {
        RfsLogger.log(Level.SEVERE,
            "The property \"" + path + "\" in the default general.yml isn't "
                + "set or is of the wrong type!");
        return false;
      }
    }
  }

  /**
   * Gets the value of a property in the "general.yml" file of type String.
   * 
   * @param path - The path
   * @return The value. If the property is not set or is of the wrong type, the
   *         default values are loaded from the internally included
   *         "general.yml" file. If the property is not set in that file, it
   *         brings up a severe error and "ERROR" is returned as value.
   */
  public String getGeneralConfigString(String path) {
    if (generalConfig.isSet(path) && generalConfig.isString(path)) {
      return generalConfig.getString(path);
    } else {
      RfsLogger.info("The property \"" + path + "\" in the general.yml "
          + "isn't set or is of the wrong type. Using the default value.");
      if (resourcegeneralConfig.isSet(path)
          && resourcegeneralConfig.isString(path)) {
        return resourcegeneralConfig.getString(path);
      } else {
        RfsLogger.log(Level.SEVERE,
            "The property \"" + path + "\" in the default general.yml isn't "
                + "set or is of the wrong type!");
        // The placeholder is returned as a normal value and reaches callers unchanged.
        return "ERROR";
      }
    }
  }

  /**
   * Gets the yaml configuration representing the "config.yml". This cfg should
   * not be saved.
   */
  public YamlConfiguration getMainConfig() {
    return mainConfig;
  }

  public FileConfiguration getResourceMainConfig() {
    return resourceMainConfig;
  }

  /**
   * Gets the value of a property in the "config.yml" file of type Integer.
   * 
   * @param path - The path
   * @return The value. If the property is not set or is of the wrong type, the
   *         default value from the internal "config.yml" is used; if that is
   *         missing too, it returns null.
   */
  public Integer getMainConfigInt(String path) {
    // Unlike the general.yml getters, a value with no usable default here yields null instead of a
    // placeholder.
    if (mainConfig.isInt(path)) {
      return mainConfig.getInt(path);
    } else if (resourceMainConfig.isInt(path)) {
      RfsLogger.info("The property \"" + path + "\" in the config.yml "
          + "isn't set or is of the wrong type. Using the default value.");
      return resourceMainConfig.getInt(path);
    } else {
      // A warning is logged only when the value is present but of the wrong type. A value missing
      // from both files returns null without a warning.
      if (mainConfig.isSet(path)) {
        RfsLogger.warning("The property \"" + path + "\" in the config.yml "
            + "is of the wrong type. Using the default value.");
      }
      return null;
    }
  }

  /**
   * Gets the value of a property in the "config.yml" file of type Short.
   * 
   * @param path - The path
   * @return The value, read like {@link #getMainConfigInt(String)}, or null.
   */
  public Short getMainConfigShort(String path) {
    Integer asInt = getMainConfigInt(path);
    if (asInt != null) {
      // The cast keeps only the low 16 bits, with no range check. For example, 70000 becomes 4464
      // (70000 - 65536).
      return (short) (int) asInt;
    } else {
      return null;
    }
  }

  /**
   * Gets the value of a property in the "config.yml" file of type Double.
   * 
   * @param path - The path
   * @return The value. If the property is not set, the default value from the
   *         internal "config.yml" is used; if that is missing too, it returns
   *         null.
   */
  public Double getMainConfigDouble(String path) {
    if (mainConfig.isSet(path)
        && (mainConfig.isInt(path) || mainConfig.isDouble(path))) {
      // Integer settings are accepted and widened, so 3 reads as 3.0.
      return mainConfig.getDouble(path);
    } else if (resourceMainConfig.isSet(path)
        && (resourceMainConfig.isInt(path) || resourceMainConfig
            .isDouble(path))) {
      RfsLogger.info("The property \"" + path + "\" in the config.yml "
          + "isn't set or is of the wrong type. Using the default value.");
      return resourceMainConfig.getDouble(path);
    } else {
      RfsLogger.fine("The property \"" + path + "\" in the config.yml "
          + "isn't set or is of the wrong type. The default value is null.");
      return null;
    }
  }

  /**
   * Gets the value of a property in the "config.yml" file of type String.
   * 
   * @param path - The path
   * @return The value. If the property is not set, the default value from the
   *         internal "config.yml" is used; if that is missing too, it returns
   *         null.
   */
  public String getMainConfigString(String path) {
    if (mainConfig.isString(path)) {
      return mainConfig.getString(path);
    } else if (resourceMainConfig.isString(path)) {
      RfsLogger.info("The property \"" + path + "\" in the config.yml "
          + "isn't set or is of the wrong type. Using the default value.");
      return resourceMainConfig.getString(path);
    } else {
      RfsLogger.fine("The property \"" + path + "\" in the config.yml "
          + "isn't set or is of the wrong type. The default value is null.");
      return null;
    }
  }

  /**
   * Gets a list of Strings of the "config.yml" file.
   * 
   * @param path - The path
   * @return The list. If the property is not set, the default list from the
   *         internal "config.yml" is returned, or an empty list.
   */
  public List<String> getMainConfigStringList(String path) {
    // If either the user value or the default is absent, Bukkit's getStringList gives an empty
    // list, so a missing setting ends as an empty list.
    if (mainConfig.isSet(path) && mainConfig.isList(path)) {
      return mainConfig.getStringList(path);
    } else {
      RfsLogger.info("The property \"" + path + "\" in the config.yml "
          + "isn't set or is of the wrong type. Using the default value.");
      List<String> list = resourceMainConfig.getStringList(path);
      return list != null ? list : new ArrayList<String>();
    }
  }

  /**
   * Gets the value of a property in the "config.yml" file of type Boolean.
   * 
   * @param path - The path
   * @return The value. If the property is not set, the default value from the
   *         internal "config.yml" is used; if that is missing too, it returns
   *         null.
   */
  public Boolean getMainConfigBoolean(String path) {
    if (mainConfig.isBoolean(path)) {
      return mainConfig.getBoolean(path);
    } else if (resourceMainConfig.isBoolean(path)) {
      RfsLogger.info("The property \"" + path + "\" in the config.yml "
          + "isn't set or is of the wrong type. Using the default value.");
      return resourceMainConfig.getBoolean(path);
    } else {
      RfsLogger.fine("The property \"" + path + "\" in the config.yml "
          + "isn't set or is of the wrong type. The default value is null.");
      return null;
    }
  }

  /**
   * Reads the group-settings from the config
   * 
   * @param groupSettingsList
   *          The list for the 'current' config
   * @param readFrom
   *          From where to read the group-settings?
   * @param consolePrefix
   *          The console message prefix
   */
  public static void readGroupSettings(GroupSettingsList groupSettingsList,
      final ConfigurationSection readFrom, String consolePrefix) {
    if (readFrom.isConfigurationSection("permissions.group-settings")) {
      final ConfigurationSection allGroupsCfg = readFrom
          .getConfigurationSection("permissions.group-settings");

      // Only direct children are read, and each one is a group name. For each group, only keys
      // that are set to an int are applied. Unset or invalid keys leave the group's existing
      // values untouched.
      for (final String group : allGroupsCfg.getKeys(false)) {
        if (allGroupsCfg.isConfigurationSection(group)) {
          final ConfigurationSection groupCfg = allGroupsCfg
              .getConfigurationSection(group);
          final GroupSettings groupSettings = groupSettingsList.get(group);

          if (groupCfg.isSet("max-regions-per-player")) {
            if (groupCfg.isInt("max-regions-per-player")) {
              groupSettings.setMaxRegionsPerPlayer(groupCfg
                  .getInt("max-regions-per-player"));
            } else {
              RfsLogger.log(Level.WARNING, consolePrefix
                  + "The max-regions setting for group '" + group
                  + "' contains an invalid value!");
            }
          }

          if (groupCfg.isSet("max-regions-per-player-buy")) {
            if (groupCfg.isInt("max-regions-per-player-buy")) {
              groupSettings.setMaxRegionsPerPlayerBuy(groupCfg
                  .getInt("max-regions-per-player-buy"));
            } else {
              RfsLogger.log(Level.WARNING, consolePrefix
                  + "The max-regions [buy] setting for group "
                  + "'" + group + "' contains an invalid value!");
            }
          }

          if (groupCfg.isSet("max-regions-per-player-rent")) {
            if (groupCfg.isInt("max-regions-per-player-rent")) {
              groupSettings.setMaxRegionsPerPlayerRent(groupCfg
                  .getInt("max-regions-per-player-rent"));
            } else {
              RfsLogger.log(Level.WARNING, consolePrefix
                  + "The max-regions [rent] setting for group "
                  + "'" + group + "' contains an invalid value!");
            }
          }

          if (groupCfg.isSet("max-rent-time")) {
            if (groupCfg.isInt("max-rent-time")) {
              groupSettings.setMaxRentTime(groupCfg.getInt("max-rent-time"));
            } else {
              RfsLogger.log(Level.WARNING, consolePrefix
                  + "The max-rent-time setting for group "
                  + "'" + group + "' contains an invalid value!");
            }
          }
        } else {
          RfsLogger.log(Level.WARNING, consolePrefix
              + "Could not read group-settings for group '" + group
              + "'!");
        }
      }
    }
  }

  /**
   * Loads a yaml configuration file.
   * 
   * @param file - The file
   * @return The {@link YamlConfiguration} instance
   * @throws FileException To indicate that a file cannot be opened or is not in a 
   * proper format.
   */
  public static YamlConfiguration loadYaml(File file) throws FileException {
    try {
      final YamlConfiguration config = new YamlConfiguration();
      config.load(file);
      return config;
    } catch (final FileNotFoundException e) {
      throw new FileException("File " + file.getPath() + " cannot be opened!",
          e);
    } catch (final IOException e) {
      throw new FileException("File " + file.getPath() + " cannot be read!", e);
    } catch (final InvalidConfigurationException e) {
      throw new FileException(
          "File "
              + file.getPath()
              + " is not in a proper YAML format! You can check it on "
              + "http://yaml-online-parser.appspot.com/",
          e);
    } catch (final IllegalArgumentException e) {
      // Bukkit raises IllegalArgumentException when the file argument is null.
      throw new FileException("Cannot load Yaml - File is null", e);
    }
  }

  /**
   * Saves an YamlConfiguration to a file. Sets the indent to 4 spaces.
   * 
   * @param source - The configuration
   * @param destination - The destination file
   * @throws IOException If the file cannot be saved.
   */
  public static void saveYaml(YamlConfiguration source, File destination)
      throws IOException {
    // This changes the options of the passed configuration itself, so the indent stays set for
    // later saves of the same object.
    source.options().indent(4);
    source.save(destination);
  }

  /**
   * Creates a folder/file with an included resource. If the file already exists
   * it won't be created/override. Also creates all folders in the file's path.
   * 
   * @param file - The file to be created. If the folder(s) in the path are not
   *          existing, they will also be created.
   * @param resource - The resource filename
   * @throws IOException  Indicates that an error has occured while creating the file.
   */
  public void createFromResource(File file, String resource)
      throws IOException {
    // The parent folders are created first, because FileOutputStream cannot create missing
    // directories.
    if (!file.exists()) {
      file.getParentFile().mkdirs();
      copyFile(getResource(resource), file);

      RfsLogger.info("File " + file.getPath() + " not found - created.");
    }
  }

  /**
   * Creates a folder/file. If the file already exists it won't be
   * created/override. Also creates all folders in the file's path.
   * 
   * @param file - The file to be created. If the folder(s) in the path are not
   *          existing, they will also be created.
   */
  public void createEmptyFile(File file) throws IOException {
    if (!file.exists()) {
      file.getParentFile().mkdirs();
      file.createNewFile();

      RfsLogger.info("File " + file.getPath() + " not found - created.");
    }
  }

  /**
   * Copies an input stream to a file. Both streams (in and out) are closed
   * after the task.
   * 
   * @param from - The input stream
   * @param toFile - The file
   */
  private static void copyFile(InputStream from, File toFile)
      throws IOException {
    OutputStream out = null;
    try {
      out = new FileOutputStream(toFile);
      byte[] buf = new byte[1024];
      int len;
      // The loop stops at end of stream, when read returns -1.
      while ((len = from.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } finally {
      // Each stream is closed in its own try, so a failing close neither skips the other close nor
      // replaces an exception thrown by the copy.
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

      try {
        from.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Gets an included resource as InputStream.
   * 
   * @param path - The path of the resource, e.g. "config.yml" or "lang/de.yml"
   */
  public InputStream getResource(String path) {
    // The caller must close the returned stream. copyFile does this for createFromResource.
    return getClass().getResourceAsStream("resources/" + path);
  }

  /**
   * Safe method for getting a ConfigurationSection as integer.
   * 
   * @param cfg - The ConfigurationSection
   * @param path - The path
   * @return The value or null if not set or set incorrectly
   */
  public static Integer getInt(ConfigurationSection cfg, String path) {
    if (cfg.isSet(path) && cfg.isInt(path)) {
      return cfg.getInt(path);
    }
    return null;
  }

  /**
   * Safe method for getting a ConfigurationSection as boolean.
   * 
   * @param cfg - The ConfigurationSection
   * @param path - The path
   * @return The value or null if not set or set incorrectly
   */
  public static Boolean getBoolean(ConfigurationSection cfg, String path) {
    if (cfg.isSet(path) && cfg.isBoolean(path)) {
      return cfg.getBoolean(path);
    }
    return null;
  }

  /**
   * Safe method for getting a ConfigurationSection as String.
   * 
   * @param cfg - The ConfigurationSection
   * @param path - The path
   * @return The value or null if not set or set incorrectly
   */
  public static String getString(ConfigurationSection cfg, String path) {
    if (cfg.isSet(path) && cfg.isString(path)) {
      return cfg.getString(path);
    }
    return null;
  }

  /**
   * Safe method for getting a ConfigurationSection as list of Strings.
   * 
   * @param cfg - The ConfigurationSection
   * @param path - The path
   * @return The value or null if not set or set incorrectly or the list is
   *         empty
   */
  public static List<String> getStringList(ConfigurationSection cfg,
      String path) {
    if (cfg.isSet(path) && cfg.isList(path)) {
      List<String> list = cfg.getStringList(path);
      // An empty list is reported as null, the same as a missing entry.
      return list.isEmpty() ? null : list;
    }
    return null;
  }

  /**
   * Safe method for getting a ConfigurationSection as long.
   * 
   * @param cfg - The ConfigurationSection
   * @param path - The path
   * @return The value or null if not set or set incorrectly
   */
  public static Long getLong(ConfigurationSection cfg, String path) {
    // Small YAML numbers load as Integer, so accepting isInt lets a value such as 1000 be read as
    // a long.
    if (cfg.isSet(path) && (cfg.isLong(path) || cfg.isInt(path))) {
      return cfg.getLong(path);
    }
    return null;
  }

  /**
   * Safe method for getting a ConfigurationSection as decimal.
   * 
   * @param cfg - The ConfigurationSection
   * @param path - The path
   * @return The value or null if not set or set incorrectly
   */
  public static Double getDouble(ConfigurationSection cfg, String path) {
    // Integer values are widened, so a setting of 5 reads as 5.0.
    if (cfg.isSet(path) && (cfg.isDouble(path) || cfg.isInt(path))) {
      return cfg.getDouble(path);
    }
    return null;
  }

  /**
   * Safe method for getting a ConfigurationSection as Short.
   * 
   * @param cfg - The ConfigurationSection
   * @param path - The path
   * @return The value or null if not set or set incorrectly
   */
  public static Short getShort(ConfigurationSection cfg, String path) {
    if (cfg.isSet(path) && cfg.isInt(path)) {
      // Same truncating cast as getMainConfigShort, so values outside -32768..32767 wrap around.
      return (short) cfg.getInt(path);
    }
    return null;
  }

  /**
   * Gets the timestamp of the last time the server was online (relative to the
   * unix epoch) and deletes the file.
   * 
   * @return The timestamp or 0 if no timestamp was found or it cannot be
   *         read
   */
  public long getLastOnline() {
    File file = new File(plugin.getDataFolder() + "/data/", "last_online.dat");

    try {
      FileReader fr = new FileReader(file);
      BufferedReader br = new BufferedReader(fr);

      String asString = br.readLine();
      br.close();

      // The file is deleted before its content is parsed, so each stamp is used once and an
      // invalid value is not read again on the next start.
      file.delete();

      try {
        // An empty file makes readLine return null, and parseLong(null) throws
        // NumberFormatException, so that case also ends in the warning and 0.
        long last = Long.parseLong(asString);
        // Only stamps strictly before the current second are accepted. A stamp equal to now or in
        // the future yields 0.
        if (last < System.currentTimeMillis() / 1000L) {
          return last;
        }
      } catch (NumberFormatException e) {
        RfsLogger.log(Level.WARNING,
            "'data/last_online.dat' contained an invalid value");
      }

      return 0;
    } catch (FileNotFoundException e) {
      return 0;
    } catch (IOException e) {
      e.printStackTrace();
      return 0;
    }

  }

  /** Stores the timestamp of the current time in 'last_online.dat' */
  public void setLastOnline() {
    File file = new File(plugin.getDataFolder() + "/data/", "last_online.dat");

    file.getParentFile().mkdirs();

    try {
      // createNewFile does nothing if the file exists, and the writer below then overwrites its
      // content.
      file.createNewFile();

      // FileWriter truncates the file, so only the newest stamp is kept.
      FileWriter fw = new FileWriter(file);
      // The stamp is in seconds, not milliseconds. For example, 1234567 ms is written as 1234,
      // matching the division in getLastOnline.
      fw.write(Long.toString(System.currentTimeMillis() / 1000L));
      fw.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

}
