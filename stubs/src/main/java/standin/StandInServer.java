// The stand-in server: loads plug-in jars the way a Bukkit server does and plays a session of console lines.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import com.kellerkindt.scs.ShowCaseStandalone;
import com.kellerkindt.scs.shops.Shop;
import com.sk89q.worldedit.BlockVector;

/**
 * A stand-in Bukkit server. It has the plug-ins WorldGuard and ShowCaseStandalone (the stand-ins) built in, loads
 * plug-in jars (plugin.yml, main class, commands), offers Vault's Economy (balances start at 0), makes the flat world
 * "world" and enables the plug-ins. Everything runs in the working folder: a plug-in's data folder is
 * plugins/&lt;name&gt;, WorldGuard keeps its regions in plugins/WorldGuard/worlds/&lt;world&gt;/regions.yml, and the
 * blocks that differ from the flat terrain are kept in &lt;world&gt;/blocks.yml (saved at stop and world unload, read
 * when the world is made). Player
 * UUIDs are offline-mode ones (from the name); getOnlineMode() is false; nobody is an operator.
 * <p>
 * Command line: {@code java -jar standin-server.jar [--no-economy] [plugin.jar ...]}. It reads lines from standard
 * input ("#" comments and blank lines are skipped), echoes each as "&gt; line", ticks 20 times a second on the same
 * thread, and ends at "stop" or the end of the input (disables the plug-ins, WorldGuard saves, exit). --no-economy
 * registers no Economy provider. The jars share one class loader; a plug-in is loaded and enabled after the plug-ins
 * its plugin.yml names in "depend".
 * <p>
 * Lines (coordinates are whole blocks; "world" is the default world name):
 * <ul>
 * <li>any other line: a console command, e.g. "rfs info", "/region select world plot1" (ServerCommandEvent first)</li>
 * <li>as &lt;player&gt; &lt;text&gt;: the player types it; "/..." is a command (PlayerCommandPreprocessEvent, then
 * the text without its first "/" is dispatched, so "//region buy" runs "/region buy"), else chat</li>
 * <li>join &lt;player&gt; (new players at 0.5 65 0.5 in "world"; PlayerJoinEvent), quit &lt;player&gt;</li>
 * <li>tp &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [world] [yaw [pitch]]</li>
 * <li>perm &lt;player&gt; &lt;node&gt; (grants it; plugin.yml nodes with "default: true" everyone has)</li>
 * <li>money &lt;player&gt; &lt;amount&gt; (sets the balance), balance &lt;player&gt;</li>
 * <li>select &lt;player&gt; &lt;x1&gt; &lt;y1&gt; &lt;z1&gt; &lt;x2&gt; &lt;y2&gt; &lt;z2&gt; (the selection WorldGuard's
 * "region define" uses)</li>
 * <li>sign &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;line1&gt;|&lt;line2&gt;|... (a sign post in the player's
 * world; SignChangeEvent; its lines are written as the listeners leave them)</li>
 * <li>click &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [left], click &lt;player&gt; air [left] (PlayerInteractEvent,
 * right click unless "left")</li>
 * <li>break &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; (BlockBreakEvent; the block becomes air unless cancelled)</li>
 * <li>place &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;block&gt;[:data] [world] (no event; block by name or id), block &lt;x&gt;
 * &lt;y&gt; &lt;z&gt; [world] (prints TYPE[:data] and, for signs, " | " and the lines)</li>
 * <li>shop &lt;owner&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [world] (a ShowCaseStandalone shop), shops (lists them)</li>
 * <li>world load &lt;name&gt;, world unload &lt;name&gt; (WorldLoadEvent / WorldUnloadEvent)</li>
 * <li>sleep &lt;seconds&gt; (ticks run meanwhile), tick &lt;n&gt; (n ticks at once), stop</li>
 * </ul>
 * Lines that change something print nothing unless something goes wrong. A player's message prints as
 * "[player] text", a console message as the text, a plug-in's log as "[LEVEL] [plugin] text" (INFO and above);
 * colour codes are stripped from messages (not from sign lines).
 * <p>
 * In-process use (tests): {@code new StandInServer()}, optionally {@code setEconomyEnabled(false)}, then
 * {@code loadPlugins(jars)} or {@code loadPluginFromClasspath()}, {@code start()}, {@code run(line)} (returns the lines
 * printed), {@code stop()}. There no ticks run by themselves: "tick n" and "sleep s" (20 ticks a second) run them at
 * once.
 */
public class StandInServer implements Server
{
	private static final String UNKNOWN = "There is no such command.";
	private static List<String> captured;

	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Map<String, World> worlds = new LinkedHashMap<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final Map<Player, BlockVector[]> selections = new HashMap<>();
	private final ConsoleCommandSender console = new ConsoleCommandSender();
	private final StandInEconomy economy = new StandInEconomy();
	private final ShowCaseStandalone showCase;
	private boolean economyEnabled = true;

	public StandInServer()
	{
		Bukkit.setServer(this);
		load(getClass().getClassLoader(), description("name: WorldGuard\nversion: 6.1\n"
				+ "main: com.sk89q.worldguard.bukkit.WorldGuardPlugin\ncommands:\n  region:\n    aliases: [rg, regions]\n"));
		showCase = (ShowCaseStandalone) load(getClass().getClassLoader(),
				description("name: ShowCaseStandalone\nversion: 0.1\nmain: com.kellerkindt.scs.ShowCaseStandalone\n"));
	}

	private static PluginDescriptionFile description(String yaml)
	{
		return new PluginDescriptionFile(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Prints a line to standard output and into the result of the running run(..). */
	public static void print(String line)
	{
		System.out.println(line);
		if (captured != null)
			captured.add(line);
	}

	/** Before start(): false registers no Economy provider. */
	public void setEconomyEnabled(boolean enabled)
	{
		economyEnabled = enabled;
	}

	/**
	 * Loads (creates) the plug-ins of the jars through one class loader, so each sees the others' classes; a plug-in
	 * after those named in its "depend". start() enables them in that order.
	 */
	public void loadPlugins(List<File> jars) throws IOException
	{
		URL[] urls = new URL[jars.size()];
		Map<String, PluginDescriptionFile> pending = new LinkedHashMap<>();
		for (int i = 0; i < urls.length; i++)
		{
			urls[i] = jars.get(i).toURI().toURL();
			try (InputStream in = new URL("jar:" + urls[i] + "!/plugin.yml").openStream())
			{
				PluginDescriptionFile description = new PluginDescriptionFile(in);
				pending.put(description.getName(), description);
			}
		}
		URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
		for (PluginDescriptionFile description : new ArrayList<>(pending.values()))
			loadAfterDepend(loader, description, pending);
	}

	private void loadAfterDepend(ClassLoader loader, PluginDescriptionFile description,
			Map<String, PluginDescriptionFile> pending)
	{
		if (pending.remove(description.getName()) == null)
			return;
		for (String name : description.getDepend())
			if (pending.containsKey(name))
				loadAfterDepend(loader, pending.get(name), pending);
		load(loader, description);
	}

	/** Loads the plug-in whose plugin.yml is on the class path (its classes too); start() enables it. */
	public Plugin loadPluginFromClasspath() throws IOException
	{
		return load(getClass().getClassLoader(), getClass().getClassLoader().getResource("plugin.yml"));
	}

	private Plugin load(ClassLoader loader, URL pluginYml) throws IOException
	{
		if (pluginYml == null)
			throw new IOException("No plugin.yml found");
		try (InputStream in = pluginYml.openStream())
		{
			return load(loader, new PluginDescriptionFile(in));
		}
	}

	private Plugin load(ClassLoader loader, PluginDescriptionFile description)
	{
		JavaPlugin plugin;
		JavaPlugin.prepare(this, description);
		try
		{
			plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
					.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot create " + description.getMain(), e);
		}
		finally
		{
			JavaPlugin.prepare(null, null);
		}
		pluginManager.addPlugin(plugin);
		for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet())
		{
			Object value = entry.getValue().get("aliases");
			List<String> aliases = new ArrayList<>();
			if (value instanceof List<?> list)
				list.forEach(alias -> aliases.add(alias.toString()));
			else if (value != null)
				aliases.add(value.toString());
			PluginCommand command = new PluginCommand(plugin);
			commands.putIfAbsent(entry.getKey().toLowerCase(), command);
			for (String alias : aliases)
				commands.putIfAbsent(alias.toLowerCase(), command);
		}
		return plugin;
	}

	/** Registers the economy (unless disabled), makes the world "world" and enables the plug-ins in load order. */
	public void start()
	{
		if (economyEnabled)
			servicesManager.register(Economy.class, economy);
		loadWorld("world");
		for (Plugin plugin : pluginManager.getPlugins())
			pluginManager.enablePlugin(plugin);
	}

	/** Disables the plug-ins, the last loaded first (WorldGuard saves its regions last), then saves the worlds. */
	public void stop()
	{
		Plugin[] plugins = pluginManager.getPlugins();
		for (int i = plugins.length - 1; i >= 0; i--)
			pluginManager.disablePlugin(plugins[i]);
		for (World world : worlds.values())
			saveWorld(world);
	}

	/** Makes the world with the blocks saved in &lt;name&gt;/blocks.yml. */
	private World loadWorld(String name)
	{
		World world = new World(name);
		try
		{
			world.load();
		}
		catch (IOException | InvalidConfigurationException e)
		{
			print("Cannot read the blocks of world " + name + ": " + e);
		}
		worlds.put(name.toLowerCase(), world);
		return world;
	}

	private void saveWorld(World world)
	{
		try
		{
			world.save();
		}
		catch (IOException e)
		{
			print("Cannot save world " + world.getName() + ": " + e);
		}
	}

	/** Runs one line (see the class head) and returns the lines printed meanwhile. */
	public List<String> run(String line)
	{
		List<String> out = new ArrayList<>();
		captured = out;
		try
		{
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				execute(line);
		}
		catch (IllegalArgumentException e)
		{
			print("Cannot run '" + line + "': " + e.getMessage());
		}
		catch (IndexOutOfBoundsException e)
		{
			print("Cannot run '" + line + "': too few words");
		}
		finally
		{
			captured = null;
		}
		return out;
	}

	private void execute(String line)
	{
		String[] w = line.split("\\s+");
		switch (w[0])
		{
			case "as" -> {
				Player player = online(w[1]);
				String text = rest(line, 2);
				if (!text.startsWith("/"))
					print("<" + player.getName() + "> " + text);
				else
				{
					PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
					pluginManager.callEvent(event);
					if (!dispatchCommand(player, event.getMessage().substring(1)))
						player.sendMessage(UNKNOWN);
				}
			}
			case "join" -> {
				Player player = known(w[1]);
				if (player.isOnline())
					throw new IllegalArgumentException(player.getName() + " is online already");
				if (!worlds.containsValue(player.getWorld()))
					player.teleport(worlds.get("world").getSpawnLocation());
				player.setOnline(true);
				pluginManager.callEvent(new PlayerJoinEvent(player));
			}
			case "quit" -> {
				Player player = online(w[1]);
				pluginManager.callEvent(new PlayerQuitEvent(player));
				player.setOnline(false);
			}
			case "tp" -> {
				Player player = online(w[1]);
				int i = w.length > 5 && !w[5].matches("-?[\\d.]+") ? 6 : 5;
				player.teleport(new Location(i == 6 ? world(w[5]) : player.getWorld(), Double.parseDouble(w[2]),
						Double.parseDouble(w[3]), Double.parseDouble(w[4]),
						w.length > i ? Float.parseFloat(w[i]) : player.getLocation().getYaw(),
						w.length > i + 1 ? Float.parseFloat(w[i + 1]) : player.getLocation().getPitch()));
			}
			case "perm" -> known(w[1]).addPermission(w[2]);
			case "money" -> economy.setBalance(w[1], Double.parseDouble(w[2]));
			case "balance" -> print(w[1] + ": " + economy.getBalance(w[1]));
			case "select" -> selections.put(known(w[1]), new BlockVector[] { vector(w, 2), vector(w, 5) });
			case "sign" -> {
				Player player = online(w[1]);
				Block block = block(player.getWorld(), w, 2);
				String[] lines = { "", "", "", "" };
				String[] given = rest(line, 5).split("\\|", -1);
				System.arraycopy(given, 0, lines, 0, Math.min(4, given.length));
				block.setType(Material.SIGN_POST);
				SignChangeEvent event = new SignChangeEvent(block, player, lines);
				pluginManager.callEvent(event);
				if (block.getState() instanceof Sign sign)
				{
					for (int i = 0; i < 4; i++)
						sign.setLine(i, event.getLine(i));
					sign.update();
				}
			}
			case "click" -> {
				Player player = online(w[1]);
				boolean left = w[w.length - 1].equals("left"), air = w[2].equals("air");
				pluginManager.callEvent(new PlayerInteractEvent(player,
						air ? left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR
								: left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
						air ? null : block(player.getWorld(), w, 2)));
			}
			case "break" -> {
				Player player = online(w[1]);
				Block block = block(player.getWorld(), w, 2);
				BlockBreakEvent event = new BlockBreakEvent(block, player);
				pluginManager.callEvent(event);
				if (!event.isCancelled())
					block.setType(Material.AIR);
			}
			case "place" -> {
				ItemInfo item = Items.itemByString(w[4]);
				if (item == null || !item.isBlock())
					throw new IllegalArgumentException("no block '" + w[4] + "'");
				block(world(w.length > 5 ? w[5] : "world"), w, 1).setTypeIdAndData(item.getId(),
						(byte) item.getSubTypeId(), false);
			}
			case "block" -> {
				Block block = block(world(w.length > 4 ? w[4] : "world"), w, 1);
				String text = block.getType() + (block.getData() != 0 ? ":" + block.getData() : "");
				if (block.getState() instanceof Sign sign)
					for (int i = 0; i < 4; i++)
						text += " | " + sign.getLine(i);
				print(text);
			}
			case "shop" -> showCase.getShopHandler().addShop(new Shop(w[1], block(world(w.length > 5 ? w[5] : "world"),
					w, 2).getLocation()));
			case "shops" -> {
				boolean any = false;
				for (Shop shop : showCase.getShopHandler())
				{
					Location l = shop.getLocation();
					print(shop.getOwner() + " " + shop.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY()
							+ " " + l.getBlockZ());
					any = true;
				}
				if (!any)
					print("No shops.");
			}
			case "world" -> {
				if (w[1].equals("load"))
				{
					if (getWorld(w[2]) != null)
						throw new IllegalArgumentException("world " + w[2] + " is loaded already");
					pluginManager.callEvent(new WorldLoadEvent(loadWorld(w[2])));
				}
				else if (w[1].equals("unload"))
				{
					World world = world(w[2]);
					for (Player player : players.values())
						if (player.isOnline() && player.getWorld() == world)
							throw new IllegalArgumentException("players are in world " + w[2]);
					pluginManager.callEvent(new WorldUnloadEvent(world));
					worlds.remove(w[2].toLowerCase());
					saveWorld(world);
				}
				else
					throw new IllegalArgumentException("world load|unload <name>");
			}
			case "sleep" -> tick(Math.round(Double.parseDouble(w[1]) * 20));
			case "tick" -> tick(Long.parseLong(w[1]));
			case "stop" -> stop();
			default -> {
				ServerCommandEvent event = new ServerCommandEvent(line);
				pluginManager.callEvent(event);
				if (!dispatchCommand(console, event.getCommand()))
					console.sendMessage(UNKNOWN);
			}
		}
	}

	private void tick(long ticks)
	{
		for (long i = 0; i < ticks; i++)
			scheduler.tick();
	}

	/** The line without its first n words. */
	private static String rest(String line, int n)
	{
		String[] parts = line.split("\\s+", n + 1);
		return parts.length > n ? parts[n] : "";
	}

	private static BlockVector vector(String[] w, int i)
	{
		return new BlockVector(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
	}

	private static Block block(World world, String[] w, int i)
	{
		return world.getBlockAt(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
	}

	private World world(String name)
	{
		World world = getWorld(name);
		if (world == null)
			throw new IllegalArgumentException("no world " + name);
		return world;
	}

	/** The player of that name, made (offline, at the spawn) if the server has never seen him. */
	private Player known(String name)
	{
		World world = worlds.get("world");
		return players.computeIfAbsent(name.toLowerCase(), n -> new Player(name,
				world == null ? new Location(null, 0.5, 65, 0.5) : world.getSpawnLocation()));
	}

	private Player online(String name)
	{
		Player player = players.get(name.toLowerCase());
		if (player == null || !player.isOnline())
			throw new IllegalArgumentException(name + " is not online");
		return player;
	}

	/** The player's selection for WorldGuard's "region define" (two corners), or null. */
	public BlockVector[] getSelection(Player player)
	{
		return selections.get(player);
	}

	@Override
	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	@Override
	public BukkitScheduler getScheduler()
	{
		return scheduler;
	}

	@Override
	public ServicesManager getServicesManager()
	{
		return servicesManager;
	}

	@Override
	public World getWorld(String name)
	{
		return worlds.get(name.toLowerCase());
	}

	@Override
	public List<World> getWorlds()
	{
		return new ArrayList<>(worlds.values());
	}

	@Override
	public Player getPlayer(String name)
	{
		Player found = null;
		for (Player player : players.values())
			if (player.isOnline() && player.getName().equalsIgnoreCase(name))
				return player;
			else if (player.isOnline() && player.getName().toLowerCase().startsWith(name.toLowerCase())
					&& (found == null || player.getName().length() < found.getName().length()))
				found = player;
		return found;
	}

	@Override
	public Player getPlayer(UUID id)
	{
		for (Player player : players.values())
			if (player.isOnline() && player.getUniqueId().equals(id))
				return player;
		return null;
	}

	@Override
	public OfflinePlayer getOfflinePlayer(String name)
	{
		Player player = players.get(name.toLowerCase());
		return player != null ? player : new Player(name, null);
	}

	@Override
	public PluginCommand getPluginCommand(String name)
	{
		return commands.get(name.toLowerCase());
	}

	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine)
	{
		String[] parts = commandLine.split(" ");
		PluginCommand command = commands.get(parts[0].toLowerCase());
		if (command == null)
			return false;
		try
		{
			command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
		}
		catch (RuntimeException | Error e)
		{
			command.getPlugin().getLogger().log(Level.SEVERE, "The command '" + commandLine + "' failed", e);
			sender.sendMessage("The command failed; the server log tells why.");
		}
		return true;
	}

	@Override
	public boolean getOnlineMode()
	{
		return false;
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		StandInServer server = new StandInServer();
		List<File> jars = new ArrayList<>();
		for (String arg : args)
			if (arg.equals("--no-economy"))
				server.setEconomyEnabled(false);
			else
				jars.add(new File(arg));
		server.loadPlugins(jars);
		server.start();
		String end = new String("end of input");
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)))
			{
				for (String line = in.readLine(); line != null; line = in.readLine())
					lines.add(line);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			lines.add(end);
		});
		reader.setDaemon(true);
		reader.start();
		long tick = TimeUnit.MILLISECONDS.toNanos(50), nextTick = System.nanoTime() + tick, sleepUntil = 0;
		while (true)
		{
			long now = System.nanoTime();
			if (now >= nextTick)
			{
				server.scheduler.tick();
				nextTick = Math.max(nextTick + tick, now - TimeUnit.SECONDS.toNanos(1));
				continue;
			}
			if (now < sleepUntil)
			{
				Thread.sleep(TimeUnit.NANOSECONDS.toMillis(Math.min(nextTick, sleepUntil) - now) + 1);
				continue;
			}
			String line = lines.poll(nextTick - now, TimeUnit.NANOSECONDS);
			if (line == end)
				break;
			if (line == null || line.isBlank() || line.trim().startsWith("#"))
				continue;
			line = line.trim();
			System.out.println("> " + line);
			if (line.equals("stop"))
				break;
			if (line.matches("sleep\\s+[\\d.]+"))
				sleepUntil = System.nanoTime() + (long) (Double.parseDouble(line.substring(5).trim()) * 1e9);
			else
				server.run(line);
		}
		server.stop();
		System.exit(0);
	}
}
