/*
 * Handles the region subcommands for players and the console. onCommand switches on the first
 * argument and resolves the sender's focused region through getFocusedRegion. It then buys, rents,
 * sells, transfers, configures, inspects, rebuilds or deletes that region. Players keep their
 * focus, pending offers and pending confirmations in their PlayerSessionVars, while the console
 * shares the single consoleRegion field. Money moves through the economy handler, ownership
 * changes are fired as events, and several shortcuts hand their work on by dispatching region
 * commands as the sender.
 */
package de.pelmelix.regionforsale.commands;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.InvalidItemException;
import com.sk89q.worldedit.UnknownItemException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.data.DataException;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.pelmelix.regionforsale.EconomyHandler;
import de.pelmelix.regionforsale.OutputHandler;
import de.pelmelix.regionforsale.PermissionHandler;
import de.pelmelix.regionforsale.PlayerSessionVars;
import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.RfsLogger;
import de.pelmelix.regionforsale.api.EventListenerManager;
import de.pelmelix.regionforsale.api.events.RegionAddRemoveEvent;
import de.pelmelix.regionforsale.api.events.RegionOwnerChangeEvent;
import de.pelmelix.regionforsale.listeners.WorldGuardCommandListener;
import de.pelmelix.regionforsale.rebuilding.Gardener;
import de.pelmelix.regionforsale.rebuilding.GroundLevelNotSetException;
import de.pelmelix.regionforsale.rebuilding.LevelFormatException;
import de.pelmelix.regionforsale.rebuilding.ParameterAmountException;
import de.pelmelix.regionforsale.rebuilding.ParseToIntegerException;
import de.pelmelix.regionforsale.rebuilding.RegionTypeNotSupportedException;
import de.pelmelix.regionforsale.regions.BasicRegion;
import de.pelmelix.regionforsale.regions.ExistingRegion;
import de.pelmelix.regionforsale.regions.ParentRegion;
import de.pelmelix.regionforsale.regions.RfsGlobalRegionManager;
import de.pelmelix.regionforsale.regions.RfsRegionManager;
import de.pelmelix.regionforsale.regions.TradeableRegion;
import de.pelmelix.regionforsale.regions.data.GroupSettings;
import de.pelmelix.regionforsale.regions.data.OfferForSale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.PluginsCommand;
import org.bukkit.entity.Player;

/**
 * One instance serves all senders. The only state it changes itself is consoleRegion; everything
 * per player lives in the session objects the plugin hands out.
 */
public class CommandExecutorRegion implements CommandExecutor {

	/**
	 * These services are fetched once in the constructor: out sends the keyed messages, econ moves
	 * money, and listener receives the owner-change and add/remove events fired after those
	 * actions.
	 */
	private RegionForSale plugin;
	private OutputHandler out;
	private EconomyHandler econ;
	private EventListenerManager listener;

	/**
	 * Pairs a WorldGuard region with its distance from the player, so the find command can keep
	 * candidates in a TreeSet ordered nearest first.
	 */
	private class RegionAndDistance implements Comparable<RegionAndDistance> {

		private ProtectedRegion region;
		private double distance;

		public RegionAndDistance(ProtectedRegion region, double distance) {
			this.region = region;
			this.distance = distance;
		}

		@Override
		public int compareTo(RegionAndDistance other) {
			// Regions at the same distance are ordered by name, so the TreeSet keeps them all.
			int result = Double.compare(distance, other.distance);
			return result != 0 ? result : region.getId().compareTo(other.region.getId());
		}

	}

	/**
	 * Focused region of the console, shared by every non-player sender. It is set by select with a
	 * world and by addParent, cleared by delete, and read only through getFocusedRegion.
	 */
	private ExistingRegion consoleRegion = null;

	/**
	 * Services are taken from the plugin once here and never reassigned afterwards.
	 */
	public CommandExecutorRegion(RegionForSale plugin) {
		this.plugin = plugin;
		this.out = plugin.getOutputHandler();
		this.listener = plugin.getEventListenerManager();
		this.econ = plugin.getEconomy();
	}

	/**
	 * Returns the region that later commands act on. For a player this is the region held in the
	 * session; for other senders it is the stored console region, looked up afresh. The result is
	 * null when nothing is focused, when the world has no region manager, or when no region of
	 * that name exists any more.
	 */
	public ExistingRegion getFocusedRegion(CommandSender sender) {
		if (sender instanceof Player) {
			return plugin.getPlayerSessionVars((Player) sender)
					.getFocussedRegion();
		} else if (consoleRegion == null) {
			return null;
		}
		// A reload makes new region objects, so the region is looked up again by its name.
		RfsRegionManager manager = plugin.getGlobalRegionManager()
				.getRegionManager(consoleRegion.getWorld());
		return manager == null ? null : manager.getRegion(consoleRegion.getName());
	}

	/**
	 * Dispatches on args[0], compared without case. Recognised branches end with their own return,
	 * mostly true; console rejections return whatever CommandUtil.printIngameHint returns. Only an
	 * empty argument list or an unmatched word reaches the usage lines at the end.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {

		// For non-player senders playerName becomes the placeholder "[Console]", which then shows
		// up in log lines such as the one written by force-rollback.
		Player player = null;
		String playerName = null;
		boolean fromConsole = true;
		if (sender instanceof Player) {
			fromConsole = false;
			player = (Player) sender;
			playerName = player.getName();
		} else {
			playerName = "[Console]";
		}

		// Subcommands are tried in a fixed order: public ones first, then admin listings, and last
		// the commands that work on the focused region.
		if (args.length > 0) {

			// PUBLIC COMMANDS

			if (args[0].equalsIgnoreCase("select")) {

				// With two arguments only a player can select, because the name is looked up in
				// the player's current world. A console sender with two arguments falls through to
				// the usage branch.
				if (args.length == 2 && !fromConsole) {

					ExistingRegion region = plugin
							.getGlobalRegionManager()
							.getRegionManager(player.getWorld())
							.getRegion(args[1]);

					// When no region has this name, the argument is tried as a position in the
					// player's own region list, so "select #2" or "select 2" picks the second
					// entry.
					if (region == null) {
						region = getRegionByNumber(player, args[1]);
					}

					if (region != null) {
						plugin.getPlayerSessionVars(player).setFocussedRegion(
								region);
						out.sendPredifinedMessage(player, "REGION_SELECTED",
								region.getName());
					} else {
						out.sendPredifinedMessage(player, "REGION_NOT_FOUND");
					}

				} else if (args.length == 3) {

					World world = null;

					// World names are matched without case and the loop does not stop early, so if
					// several worlds match, the last one wins.
					for (World checkWorld : plugin.getServer().getWorlds()) {

						if (checkWorld.getName().equalsIgnoreCase(args[1])) {
							world = checkWorld;
						}

					}

					if (world != null) {

						ExistingRegion region = plugin
								.getGlobalRegionManager()
								.getRegionManager(world).getRegion(args[2]);

						if (region != null) {

							// The selection is stored where getFocusedRegion will read it: the
							// player's session or the shared console field.
							if (!fromConsole) {
								plugin.getPlayerSessionVars(player)
										.setFocussedRegion(region);
							} else {
								consoleRegion = region;
							}

							out.sendPredifinedMessage(sender,
									"REGION_SELECTED", region.getName());

						} else {
							out.sendPredifinedMessage(sender,
									"REGION_NOT_FOUND");
						}

					} else {
						out.sendPredifinedMessage(sender, "WORLD_NOT_FOUND");
					}

				} else {

					if (!fromConsole) {
						printUsage(player, "//region select <region-name>");
						printUsage(player,
								"//region select <world> <region-name>");
					} else {
						printConsoleUsage("/region select <world> <region-name>");
					}

				}

				return true;

			}

			else if (args[0].equalsIgnoreCase("define")) {

				// The admin check runs before the console rejection, because define relies on the
				// player's own world and WorldGuard selection.
				if (!CommandUtil.checkAdmin(sender))
					return true;

				if (fromConsole) {
					return CommandUtil.printIngameHint();
				}

				if (args.length == 3) {

					if (args[1].equalsIgnoreCase("normal")
							|| args[1].equalsIgnoreCase("parent")) {

						// A name WorldGuard already knows is refused up front with
						// REGION_ALREADY_EXISTS.
						if (plugin
								.getWorldGuard()
								.getRegionManager(player.getWorld())
								.getRegion(args[2]) == null) {

							// WorldGuard's own define command is run with the player as sender and
							// the arguments "define <name>", so WorldGuard builds the region just
							// as it would if that player had typed the command.
							String[] defineArgs = new String[2];
							defineArgs[0] = "define";
							defineArgs[1] = args[2];
							plugin.getWorldGuard().onCommand(player,
									new PluginsCommand("region"),
									"region", defineArgs);

							// The region is fetched again to see whether WorldGuard really created
							// it. If it did not, nothing else happens and this code sends no
							// message.
							ProtectedRegion wgRegion = plugin
									.getWorldGuard()
									.getRegionManager(player.getWorld())
									.getRegion(args[2]);

							if (wgRegion != null) {

								if (args[1].equalsIgnoreCase("normal")) {

									// The new tradeable region is registered in the player's world
									// and focused. The session action CONNECT_REGION is set
									// alongside the PLACE_SIGN prompt.
									TradeableRegion newTradeable = plugin
											.getGlobalRegionManager()
											.getRegionManager(player.getWorld())
											.addTradeableRegion(wgRegion,
													this, player, false, true, true);
									plugin.getPlayerSessionVars(player)
											.setFocussedRegion(newTradeable);
									plugin.getPlayerSessionVars(player)
											.setCurrentAction(
													PlayerSessionVars.RfsAction.CONNECT_REGION);
									out.sendPredifinedMessage(player,
											"PLACE_SIGN");

								} else {

									// A parent region is only registered and focused; no sign step
									// follows.
									ParentRegion newParent = plugin
											.getGlobalRegionManager()
											.getRegionManager(player.getWorld())
											.addParentRegion(wgRegion, this);
									plugin.getPlayerSessionVars(player)
											.setFocussedRegion(newParent);

								}

							}

						} else {
							out.sendPredifinedMessage(player,
									"REGION_ALREADY_EXISTS");
						}

					} else {
						printUsage(player,
								"//region define < normal | parent > <region-name>");
					}

				} else {
					printUsage(player,
							"//region define < normal | parent > <region-name>");
				}

				return true;

			}

			else if (args[0].equalsIgnoreCase("addParent")) {

				if (!CommandUtil.checkAdmin(sender))
					return true;

				// With three arguments args[1] must name a world; if none matches, world stays
				// null and WORLD_NOT_FOUND is sent. Two arguments mean the player's own world,
				// which the console does not have, so the console is shown usage instead.
				if (args.length == 2 || args.length == 3) {

					String regionName = args[1];

					World world = null;

					if (args.length == 3) {

						for (World checkWorld : plugin.getServer().getWorlds()) {

							if (checkWorld.getName().equalsIgnoreCase(args[1])) {
								world = checkWorld;
								regionName = args[2];
								break;
							}

						}

					} else if (fromConsole) {
						printConsoleUsage("/region addParent <world> <region-name>");
						return true;
					} else {
						world = player.getWorld();
					}

					if (world != null) {

						ParentRegion newParent = null;

						// Only regions WorldGuard already knows in that world can become parents.
						// A missing WorldGuard region and a null result from addParentRegion both
						// end in REGION_NOT_FOUND.
						RfsRegionManager rfsRm = plugin
								.getGlobalRegionManager().getRegionManager(
										world);

						ProtectedRegion wgRegion = rfsRm
								.getWorldGuardRegionManager().getRegion(
										regionName);
						if (wgRegion != null) {
							newParent = rfsRm.addParentRegion(wgRegion, this);
						}

						if (newParent != null) {

							out.sendPredifinedMessage(sender, "REGION_ADDED");

							// The new parent becomes the sender's focus, so set commands can
							// follow straight away.
							if (fromConsole) {
								consoleRegion = newParent;
							} else {
								plugin.getPlayerSessionVars(player)
										.setFocussedRegion(newParent);
							}

							RfsLogger.info(who(sender) + " added '"
									+ newParent.getName()
									+ "' to parent-regions in world '"
									+ world.getName() + "'");

						} else {
							out.sendPredifinedMessage(sender,
									"REGION_NOT_FOUND");
						}

					} else {
						out.sendPredifinedMessage(sender, "WORLD_NOT_FOUND");
					}

				} else {
					printUsage(sender, "//region addParent [world] <region-name>");
				}

				return true;

			}

			else if (args[0].equalsIgnoreCase("list")) {

				String forPlayerName;

				// With a name argument the command lists that player's regions. Without one, a
				// player sees their own regions and the console is shown usage.
				if (args.length > 1) {
					forPlayerName = args[1];
					out.sendPredifinedMessage(sender, "REGION_LIST_OTHERS",
							forPlayerName);
				} else if (fromConsole) {
					printConsoleUsage("/region list <playername>");
					return true;
				} else {
					forPlayerName = player.getName();
					out.sendPredifinedMessage(sender, "REGION_LIST");
				}

				List<TradeableRegion> regionsOfPlayer = plugin
						.getGlobalRegionManager().getRegionsOfPlayer(
								forPlayerName);

				if (!regionsOfPlayer.isEmpty()) {

					// Entries are numbered from 1 in list order, printed as "#n [World w]"
					// followed by the region name and the localized BOUGHT or RENTED word.
					int counter = 1;
					for (TradeableRegion itRegion : regionsOfPlayer) {

						String status;
						if (itRegion.isBought())
							status = out.getPredifinedMessage("BOUGHT");
						else
							status = out.getPredifinedMessage("RENTED");

						sender.sendMessage("#" + counter + " [World "
								+ itRegion.getWorld().getName() + "]  "
								+ ChatColor.DARK_PURPLE + itRegion.getName()
								+ " " + ChatColor.GRAY + status);
						counter++;

					}

				} else
					out.sendPredifinedMessage(sender, "NONE");

				return true;

			}

			// ADMIN COMMANDS

			else if (args[0].equalsIgnoreCase("listAll")) {

				if (!CommandUtil.checkAdmin(sender))
					return true;

				// args.length is at least 1 at this point, so this branch accepts one or two
				// arguments. A world argument is resolved through the server's getWorld, not
				// through the case-insensitive loop that select uses.
				if (args.length >= 1 && args.length <= 2) {

					World world;

					if (args.length == 1) {

						if (fromConsole) {
							printConsoleUsage("/region listAll <world>");
							return true;
						} else {
							world = player.getWorld();
						}

					} else {
						world = plugin.getServer().getWorld(args[1]);

						if (world == null) {
							out.sendPredifinedMessage(sender, "WORLD_NOT_FOUND");
							return true;
						}
					}

					RfsRegionManager manager = plugin.getGlobalRegionManager()
							.getRegionManager(world);

					// Regions and parents are shown in their natural sort order; the parents are
					// first copied into a new list and then sorted.
					List<TradeableRegion> regions = manager.getRegions();
					Collections.sort(regions);

					List<ParentRegion> parents = new ArrayList<ParentRegion>(
							manager.getParentRegions());
					Collections.sort(parents);

					out.sendPredifinedMessage(sender, "REGION_LISTALL");

					if (!regions.isEmpty()) {

						StringBuilder regionsString = new StringBuilder(
								ChatColor.WHITE + " ");

						int i = 1;
						boolean foundRegionWithoutSign = false;
						// Regions without any sign are shown in gray. A single
						// REGION_LISTALL_NO_SIGNS note follows the line if at least one such
						// region was found.
						for (TradeableRegion region : regions) {

							if (region.getSigns().size() != 0) {
								regionsString.append(region.getName());
							} else {
								regionsString.append(ChatColor.GRAY)
										.append(region.getName())
										.append(ChatColor.WHITE);
								foundRegionWithoutSign = true;
							}

							// The separator is left off after the last entry by comparing the
							// running 1-based index with the list size. For example, with 3
							// regions commas follow entries 1 and 2 only.
							if (i != regions.size()) {
								regionsString.append(", ");
							}

							i++;

						}

						sender.sendMessage(regionsString.toString());

						if (foundRegionWithoutSign)
							out.sendPredifinedMessage(sender,
									"REGION_LISTALL_NO_SIGNS");

					} else
						out.sendPredifinedMessage(sender, "NONE");

					out.sendPredifinedMessage(sender, "REGION_LISTALL_PARENTS");

					if (!parents.isEmpty()) {

						StringBuilder parentRegionsString = new StringBuilder(
								ChatColor.WHITE + " ");

						int i = 1;
						for (ParentRegion parent : parents) {

							parentRegionsString.append(parent.getName());

							if (i != parents.size()) {
								parentRegionsString.append(", ");
							}

							i++;

						}

						sender.sendMessage(parentRegionsString.toString());

					} else
						out.sendPredifinedMessage(sender, "NONE");

				} else {
					printUsage(sender, "//region listAll [world]");
				}

				return true;

			}

			else if (args[0].equalsIgnoreCase("find")) {

				if (fromConsole) {
					return CommandUtil.printIngameHint();
				}

				// The "find" permission is checked after the console test, because only players
				// have a position to measure from.
				if (!PermissionHandler.playerHasPermission(sender, "find")) {
					out.sendPredifinedMessage(sender, "NO_PERMISSION");
					return true;
				}

				if (args.length == 1) {

					RfsGlobalRegionManager grm = plugin
							.getGlobalRegionManager();

					ArrayList<TradeableRegion> regionsInWorld = grm
							.getRegionManager(player.getWorld()).getRegions();
					TreeSet<RegionAndDistance> regionsByDistance = new TreeSet<RegionAndDistance>();
					Location bukkitLoc = player.getLocation();
					Vector playerPos = new Vector(bukkitLoc.getX(),
							bukkitLoc.getY(), bukkitLoc.getZ());

					// Regions the player can neither buy nor rent are skipped; a region open to
					// either stays a candidate.
					for (TradeableRegion itRegion : regionsInWorld) {

						if (grm.getCantBuyReason(itRegion, player) != null
								&& grm.getCantRentReason(itRegion, player) != null) {
							continue;
						}

						ProtectedRegion wgRegion = itRegion
								.getWorldGuardRegion();

						// Distance runs from the player's exact position to the centre of the
						// region's bounding box. For example, a box from (0,60,0) to (10,70,10)
						// has its midpoint at (5,65,5).
						Vector midPoint = BlockVector.getMidpoint(
								wgRegion.getMinimumPoint(),
								wgRegion.getMaximumPoint());

						regionsByDistance.add(new RegionAndDistance(wgRegion,
								playerPos.distance(midPoint)));

					}

					out.sendPredifinedMessage(player, "NEAREST_REGIONS");

					if (!regionsByDistance.isEmpty()) {

						// At most five entries are printed, nearest first. Each distance is cut
						// down to whole metres, so 12.9 prints as 12m.
						int limit = 5;

						for (RegionAndDistance regionEntry : regionsByDistance) {

							String regionName = regionEntry.region.getId();
							int distanceAsInt = (int) regionEntry.distance;

							player.sendMessage(regionName + ChatColor.GRAY
									+ " (" + distanceAsInt + "m)");

							limit--;
							if (limit == 0)
								break;

						}

					} else
						out.sendPredifinedMessage(sender, "NONE");

				} else {
					printUsage(sender, "//region find");
				}

				return true;

			}

			// LOCATE
			else if (args[0].equalsIgnoreCase("locate")) {

				if (fromConsole) {
					return CommandUtil.printIngameHint();
				}

				if (args.length == 1 || args.length == 2) {

					RfsGlobalRegionManager grm = plugin
							.getGlobalRegionManager();

					ProtectedRegion wgRegion = null;
					TradeableRegion rfsRegion = null;

					// With a name, the WorldGuard region must exist in the player's world. The
					// matching tradeable region is found by object identity and may stay null for
					// a region this plugin does not trade.
					if (args.length != 1) {

						wgRegion = plugin.getWorldGuard()
								.getRegionManager(player.getWorld())
								.getRegion(args[1]);

						if (wgRegion == null) {
							out.sendPredifinedMessage(sender,
									"REGION_NOT_FOUND");
							return true;
						}

						for (TradeableRegion itRegion : grm
								.getRegionManager(player.getWorld()).getRegions()) {
							if (itRegion.getWorldGuardRegion() == wgRegion) {
								rfsRegion = itRegion;
								break;
							}
						}

					} else {

						// Without a name the focused region is used, and it must be a tradeable
						// region.
						ExistingRegion defRegion = getFocusedRegion(sender);

						if (defRegion instanceof TradeableRegion) {

							rfsRegion = (TradeableRegion) defRegion;
							wgRegion = rfsRegion.getWorldGuardRegion();

						} else {

							sendRegionOfWrongType(sender);
							printUsage(sender, "//region locate [regionName]");
							return true;

						}

					}

					// check locate permissions (all, own, member or free region)
					if (!PermissionHandler.playerHasPermission(sender,
							"locate.*")

							&& !(PermissionHandler.playerHasPermission(sender,
									"locate.own") && wgRegion.getOwners()
									.contains(playerName))

							&& !(PermissionHandler.playerHasPermission(sender,
									"locate.member") && wgRegion.getMembers()
									.contains(playerName))

							&& !(PermissionHandler.playerHasPermission(sender,
									"locate.free")
									&& rfsRegion != null
									&& !(grm.getCantBuyReason(rfsRegion, player) != null && grm
										.getCantRentReason(rfsRegion, player) != null))

					) {
						// Reached only when none of the four grants applies. locate.* covers every
						// region. locate.own and locate.member apply when WorldGuard lists the
						// player as owner or member. locate.free applies to a tradeable region the
						// player could buy or rent.
						out.sendPredifinedMessage(sender, "NO_PERMISSION");
					} else {

						// The compass points at the bounding-box midpoint, in the player's current
						// world.
						Vector midPoint = Vector.getMidpoint(
								wgRegion.getMinimumPoint(),
								wgRegion.getMaximumPoint());
						player.setCompassTarget(new Location(
								player.getWorld(), midPoint.getX(), midPoint
										.getY(), midPoint.getZ()));

						out.sendPredifinedMessage(sender, "REGION_LOCATED",
								wgRegion.getId());
					}

				} else {
					printUsage(sender, "//region locate [regionName]");
				}

				return true;

			}

			// WARP

			else if (args[0].equalsIgnoreCase("warp")
					|| args[0].equalsIgnoreCase("teleport")
					|| args[0].equalsIgnoreCase("tp")
					|| args[0].equalsIgnoreCase("spawn")) {

				if (fromConsole) {
					return CommandUtil.printIngameHint();
				}

				// Without an argument the session's focused region is the target. The session is
				// read directly here, since the console was already turned away above.
				if (args.length == 1) {

					ExistingRegion region = plugin.getPlayerSessionVars(player)
							.getFocussedRegion();

					if (region != null) {

						// The teleport itself is left to the dispatched "region teleport <name>"
						// command, which runs as the sender.
						Bukkit.getServer().dispatchCommand(
								sender,
								"region teleport " + region.getName());

					} else {
						sendRegionOfWrongType(sender);
					}

					return true;

				} else if (args.length == 2) {

					// The single argument is read only as a position in the player's region list,
					// for example "warp #3" or "warp 3" for the third entry. A region name is not
					// accepted here.
					TradeableRegion region = getRegionByNumber(player, args[1]);

					if (region != null) {

						Bukkit.getServer().dispatchCommand(
								sender,
								"region teleport " + region.getName());

					} else {
						out.sendPredifinedMessage(sender, "REGION_NOT_FOUND");
					}

					return true;

				} else {
					printUsage(sender, "//region warp [#number]");
				}

				return true;

			}

			// ACCEPT OFFER

			else if (args[0].equalsIgnoreCase("accept")) {

				if (fromConsole) {
					return CommandUtil.printIngameHint();
				}

				// Offers arrive through sell or giveto, which put the same OfferForSale object
				// into both players' sessions.
				PlayerSessionVars pv = plugin.getPlayerSessionVars(player);

				OfferForSale offer = pv.getOfferForSaleIn();

				// A missing offer and one that reports itself invalid are treated the same way.
				if (offer == null || !offer.isValid()) {

					out.sendPredifinedMessage(player, "NOTHING_TO_ACCEPT");

				} else {

					double price = offer.getPrice();
					TradeableRegion region = offer.getRegion();

					// getCantAcceptReason returns null when the buyer may accept at this price;
					// otherwise it returns the text shown after CANT_BUY.
					String cantAcceptReason = plugin
							.getGlobalRegionManager()
							.getCantAcceptReason(region, player, price);

					if (cantAcceptReason == null) {

						String providerName = offer.getProvider();

						// Money is taken from the buyer and then paid to the provider named in the
						// offer, before ownership moves. An offer made by giveto has price 0.
						econ.withdrawPlayer(playerName, price);
						econ.depositPlayer(providerName, price);

						// Ownership passes to the buyer, who is then removed from the WorldGuard
						// member list by lower-cased name, so the buyer is not listed as both
						// owner and member.
						region.changeOwner(playerName);

						// remove player from members
						region.getWorldGuardRegion().getMembers()
								.removePlayer(playerName.toLowerCase());

						// send msg to previous owner
						Player provider = plugin
								.getServer()
								.getPlayer(
										providerName);

						// The previous owner is told only if online, and only in that case is
						// their outgoing offer cleared. The money messages are skipped when the
						// price is zero.
						if (provider != null) {
							if (price != 0)
								out.sendPredifinedMessage(provider, "DEPOSITION",
										Double.toString(price));
							out.sendPredifinedMessage(provider, "REGION_SOLD");

							plugin.getPlayerSessionVars(provider)
									.setOfferForSaleOut(null);
						}

						if (price != 0)
							out.sendPredifinedMessage(player,
									"COLLECTING_MONEY",
									Double.toString(price), offer.getRegion()
											.getName());

						out.sendPredifinedMessage(player, "PURCHASED");

						// The buyer's incoming offer is cleared so it cannot be accepted twice,
						// and the region becomes the buyer's focus.
						pv.setOfferForSaleIn(null);
						pv.setFocussedRegion(region);

						RfsLogger.info("World '"
								+ region.getWorld().getName() + "': Player "
								+ providerName + " sold region '"
								+ region.getName() + "' to player '"
								+ playerName + "' for " + price);

						// fire event
						listener.fire(new RegionOwnerChangeEvent(this, region,
								providerName, playerName,
								RegionOwnerChangeEvent.OwnerChangeReason.RESELL, price));

					} else

						out.sendPredifinedMessage(player, "CANT_BUY",
								cantAcceptReason);

				}

				return true;

			}

			// BUY / RENT / UNRENT /

			else {

				// AT THIS POINT ALL OTHER COMMANDS NEED A DEFINED REGION

				ExistingRegion defRegion = getFocusedRegion(sender);

				// At most one of tradeableRegion and parentRegion is set, depending on the focused
				// region's type. Both stay null when nothing is focused, so each command below
				// checks for the type it needs.
				TradeableRegion tradeableRegion = null;
				ParentRegion parentRegion = null;

				if (defRegion instanceof TradeableRegion) {
					tradeableRegion = (TradeableRegion) defRegion;
				} else if (defRegion instanceof ParentRegion) {
					parentRegion = (ParentRegion) defRegion;
				}

				if (args[0].equalsIgnoreCase("buy")) {

					if (fromConsole) {
						return CommandUtil.printIngameHint();
					}

					if (tradeableRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					// reason is null when the player may buy; otherwise it is shown after
					// CANT_BUY.
					String reason = plugin.getGlobalRegionManager()
							.getCantBuyReason(tradeableRegion, player);

					if (reason == null) {

						// The rollback snapshot is written before ownership changes, so it records
						// the region as it was offered. A write failure becomes a RuntimeException
						// and the purchase stops before any money is taken.
						if (tradeableRegion.isRollbackEnabled(true)) {
							try {
								Gardener.saveToSchematic(tradeableRegion);
							} catch (IOException | DataException e) {
								throw new RuntimeException(e);
							}
						}

						// The buyer replaces any previous owner and the region is marked bought.
						// The amount withdrawn is the integer returned by getBuyingPrice.
						tradeableRegion.resetOwnership(playerName);
						tradeableRegion.setIsBought(true);

						int price = tradeableRegion.getBuyingPrice();
						econ.withdrawPlayer(playerName, price);

						out.sendPredifinedMessage(player, "COLLECTING_MONEY",
								Integer.toString(price),
								tradeableRegion.getName());
						out.sendPredifinedMessage(player, "PURCHASED");

						RfsLogger.info("World: '"
								+ player.getWorld().getName() + "' - Player "
								+ playerName + " bought region '"
								+ tradeableRegion.getName() + "'");

						// fire event
						listener.fire(new RegionOwnerChangeEvent(this,
								tradeableRegion, null, playerName,
								RegionOwnerChangeEvent.OwnerChangeReason.BUY, price));

					} else {

						out.sendPredifinedMessage(player, "CANT_BUY", reason);

					}

					return true;

				} else if (args[0].equalsIgnoreCase("rent")) {

					if (fromConsole) {
						return CommandUtil.printIngameHint();
					}

					if (tradeableRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					// The command takes either no duration or a duration plus a unit. Two, four or
					// more arguments get the usage line.
					if (args.length == 1 || args.length == 3) {

						String cantRentReason = null;
						boolean alreadyOwner = false;

						// The current renter of a rented region skips the reason check. In that
						// case the command only changes the lease end: it takes no rent and fires
						// no event.
						if (playerName.equalsIgnoreCase(tradeableRegion
								.getOwner()) && tradeableRegion.isRented()) {

							alreadyOwner = true;

						} else // check for all other reasons not to rent the
								// region
							cantRentReason = plugin.getGlobalRegionManager()
									.getCantRentReason(tradeableRegion, player);

						if (cantRentReason == null) {

							Long expiry = null;

							// RENT WITH TIME SUPPORT

							if (args.length == 3) {

								// parseDurationToTimestamp returns an absolute time in epoch
								// seconds, or -1 for a non-number, a number of zero or less, or an
								// unknown unit.
								expiry = parseDurationToTimestamp(args[1],
										args[2]);

								if (expiry == -1) {
									printUsage(sender,
											"//region rent [<duration> <time-unit>]");
									return true;
								}

							}

							// check max-rent time
							int maxRentTime = tradeableRegion
									.getMaxRentTime(player);

							// A maximum rent time of 0 means no cap. Otherwise the value is in
							// minutes: with 60, the cap is now plus 3600 seconds, and a missing or
							// longer requested expiry is cut to that cap, so "2 h" becomes now +
							// 3600.
							if (maxRentTime != 0) {

								long maxExpiry = System.currentTimeMillis()
										/ 1000 + (maxRentTime * 60);

								if (expiry == null || expiry > maxExpiry) {
									expiry = maxExpiry;
								}

							}

							// For an extension, expiry may still be null when no duration was
							// given and no cap applies.
							if (alreadyOwner) {

								tradeableRegion.setLeaseExpiry(expiry);
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");

							} else {

								// As with buy, the snapshot is taken before ownership changes, and
								// a failure aborts before the rent is charged.
								if (tradeableRegion.isRollbackEnabled(true)) {
									try {
										Gardener.saveToSchematic(tradeableRegion);
									} catch (IOException | DataException e) {
										throw new RuntimeException(e);
									}
								}

								// The renter becomes owner, the region is marked rented and its
								// lease end is set. Then the integer from getRent is withdrawn.
								tradeableRegion.resetOwnership(playerName);
								tradeableRegion.setIsBought(false);
								tradeableRegion.setLeaseExpiry(expiry);

								int rent = tradeableRegion.getRent();
								econ.withdrawPlayer(playerName, rent);

								out.sendPredifinedMessage(player,
										"COLLECTING_MONEY",
										Integer.toString(rent),
										tradeableRegion.getName());
								out.sendPredifinedMessage(player, "PURCHASED");

								RfsLogger.info("World: '"
										+ player.getWorld().getName()
										+ "' - Player " + playerName
										+ " rented region '"
										+ tradeableRegion.getName() + "'");

								// fire event
								listener.fire(new RegionOwnerChangeEvent(this,
										tradeableRegion, null, playerName,
										RegionOwnerChangeEvent.OwnerChangeReason.RENT, rent));

							}
						} else {
							out.sendPredifinedMessage(player, "CANT_RENT",
									cantRentReason);
						}
					} else {
						printUsage(sender,
								"//region rent [<duration> <time-unit>]");
					}

					return true;

				}

				// SELL REGION

				else if (args[0].equalsIgnoreCase("sell")) {

					if (fromConsole) {
						return CommandUtil.printIngameHint();
					}

					if (tradeableRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					// The owner name is compared without case; an unowned region gets NOT_OWNER.
					if (tradeableRegion.getOwner() != null
							&& tradeableRegion.getOwner().equalsIgnoreCase(
									playerName)) {

						// Only bought regions can be sold here; rented ones are given up with
						// unrent.
						if (tradeableRegion.isBought()) {

							if (tradeableRegion
									.playerHasPermissionSell(player)) {

								int price = tradeableRegion.getSellingPrice();

								// With no further arguments the region goes back to the server,
								// and the owner receives its selling price.
								if (args.length == 1) {

									// regions with auto-rebuild or rollback
									// need a second command as confirmation

									PlayerSessionVars pv = plugin
											.getPlayerSessionVars(player);

									// When auto-rebuild or rollback applies, the first "sell" only
									// warns and stores SELL_REGION in the session. The next
									// "sell", while that action is still stored, carries out the
									// sale. Without either feature the sale happens at once.
									if (tradeableRegion.getAutoRebuild(true)
											|| tradeableRegion
													.isRollbackEnabled(true))
										if (pv.getCurrentAction() != PlayerSessionVars.RfsAction.SELL_REGION) {
											// send warning message and save
											// action in session
											out.sendPredifinedMessage(player,
													"REBUILD_WARNING",
													tradeableRegion.getName());
											pv.setCurrentAction(PlayerSessionVars.RfsAction.SELL_REGION);
											return true;
										}

									// The owner is paid, ownership is cleared, the event is fired,
									// and then Gardener rebuilds if that is enabled. The pending
									// action is cleared last, so a later sell asks for
									// confirmation again.
									econ.depositPlayer(playerName, price);
									tradeableRegion.resetOwnership(null);
									out.sendPredifinedMessage(player,
											"DEPOSITION", Integer.toString(price));
									out.sendPredifinedMessage(player,
											"REGION_SOLD");

									// fire event
									listener.fire(new RegionOwnerChangeEvent(
											this, tradeableRegion, playerName,
											null, RegionOwnerChangeEvent.OwnerChangeReason.SELL, price));

									// run auto rebuild if enabled
									Gardener.runAutoRebuild(tradeableRegion,
											this);

									pv.setCurrentAction(null);

								} else if (args.length == 3) {

									// "sell <player> <amount>" only creates an offer; nothing
									// changes until the other player runs accept. The other player
									// must be online to be found.
									Player otherPlayer = plugin.getServer()
											.getPlayer(args[1]);

									if (otherPlayer != null) {

										double amount = -1;

										try {
											amount = Double.parseDouble(args[2]);
										} catch (NumberFormatException e) {
											// amount stays negative and is reported as invalid
										}

										// A non-number keeps amount at -1, so it ends in
										// INVALID_VALUE just like a negative price. A price of 0
										// is allowed.
										if (amount >= 0) {

											// create new valid OfferForSale

											OfferForSale offer = new OfferForSale(
													tradeableRegion, amount);

											PlayerSessionVars pv = plugin
													.getPlayerSessionVars(player);
											PlayerSessionVars pv2 = plugin
													.getPlayerSessionVars(otherPlayer);

											// The same offer object goes into both sessions,
											// replacing any earlier offer either player held.
											pv.setOfferForSaleOut(offer);
											pv2.setOfferForSaleIn(offer);

											out.sendPredifinedMessage(player,
													"OUTGOING_OFFER",
													tradeableRegion.getName(),
													otherPlayer.getName(),
													Double.toString(amount));
											out.sendPredifinedMessage(
													otherPlayer,
													"INCOMING_OFFER",
													tradeableRegion.getName(),
													player.getName(),
													Double.toString(amount));

										} else

											out.sendPredifinedMessage(sender,
													"INVALID_VALUE");

									} else {
										out.sendPredifinedMessage(player,
												"PLAYER_NOT_FOUND");
									}

								} else {
									printUsage(sender,
											"//region sell [player, amount]");
								}

							} else {
								out.sendPredifinedMessage(player, "NO_PERMISSION");
							}

						} else {
							out.sendPredifinedMessage(player, "REGION_NOT_BOUGHT");
						}

					} else {
						out.sendPredifinedMessage(player, "NOT_OWNER");
					}

					return true;

				} else if (args[0].equalsIgnoreCase("unrent")) {

					if (fromConsole) {
						return CommandUtil.printIngameHint();
					}

					if (tradeableRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					if (tradeableRegion.getOwner() != null
							&& tradeableRegion.getOwner().equalsIgnoreCase(
									playerName)) {

						// Only rented regions can be given up this way, and no rent is refunded.
						if (!tradeableRegion.isBought()) {

							if (tradeableRegion
									.playerHasPermissionUnrent(player)) {

								// This uses the same two-step confirmation as sell, keyed on
								// UNRENT_REGION: the first call warns and returns, and the second
								// call proceeds.
								PlayerSessionVars pv = plugin
										.getPlayerSessionVars(player);

								// regions with auto-rebuild or rollback
								// need a second command as confirmation
								if (tradeableRegion.getAutoRebuild(true)
										|| tradeableRegion
												.isRollbackEnabled(true))
									if (pv.getCurrentAction() != PlayerSessionVars.RfsAction.UNRENT_REGION) {
										// send warning message and save
										// action in session
										out.sendPredifinedMessage(player,
												"REBUILD_WARNING",
												tradeableRegion.getName());
										pv.setCurrentAction(PlayerSessionVars.RfsAction.UNRENT_REGION);
										return true;
									}

								// Ownership is cleared, the event names no new owner, and
								// auto-rebuild runs if it is enabled. The pending action is reset
								// afterwards.
								tradeableRegion.resetOwnership(null);
								out.sendPredifinedMessage(player, "REGION_SOLD");

								// fire event
								listener.fire(new RegionOwnerChangeEvent(this,
										tradeableRegion, playerName, null,
										RegionOwnerChangeEvent.OwnerChangeReason.UNRENT));

								// run auto rebuild if enabled
								Gardener.runAutoRebuild(tradeableRegion, this);

								pv.setCurrentAction(null);

							} else {
								out.sendPredifinedMessage(player, "NO_PERMISSION");
							}

						} else {
							out.sendPredifinedMessage(player, "REGION_NOT_RENTED");
						}

					} else {
						out.sendPredifinedMessage(player, "NOT_OWNER");
					}

					return true;

				} else if (args[0].equalsIgnoreCase("giveto")) {

					if (fromConsole) {
						return CommandUtil.printIngameHint();
					}

					if (tradeableRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					if (tradeableRegion.getOwner() != null
							&& tradeableRegion.getOwner().equalsIgnoreCase(
									playerName)) {

						// The right to transfer depends on the region's state: sell permission for
						// a bought region, unrent permission for a rented one.
						boolean isBought = tradeableRegion.isBought();

						if ((isBought && tradeableRegion
								.playerHasPermissionSell(player))
								|| (!isBought && tradeableRegion
										.playerHasPermissionUnrent(player))) {

							if (args.length == 2) {

								Player otherPlayer = plugin.getServer()
										.getPlayer(args[1]);

								if (otherPlayer != null) {

									// create new valid OfferForSale (with price
									// 0)

									OfferForSale offer = new OfferForSale(
											tradeableRegion, 0);

									// giveto is an offer with price 0 stored in both sessions. The
									// receiver takes it with accept, which skips the money
									// messages for a zero price.
									PlayerSessionVars pv = plugin
											.getPlayerSessionVars(player);
									PlayerSessionVars pv2 = plugin
											.getPlayerSessionVars(otherPlayer);

									pv.setOfferForSaleOut(offer);
									pv2.setOfferForSaleIn(offer);

									// The receiver is told whether the region is bought or rented.
									String status = isBought ? out
											.getPredifinedMessage("BOUGHT") : out
											.getPredifinedMessage("RENTED");

									out.sendPredifinedMessage(player,
											"OUTGOING_GIVETO",
											tradeableRegion.getName(),
											otherPlayer.getName());
									out.sendPredifinedMessage(otherPlayer,
											"INCOMING_GIVETO",
											tradeableRegion.getName(),
											player.getName(), status);

								} else {
									out.sendPredifinedMessage(player,
											"PLAYER_NOT_FOUND");
								}

							} else {
								printUsage(sender, "//region giveto <player>");
							}

						} else {
							out.sendPredifinedMessage(player, "NO_PERMISSION");
						}

					} else {
						out.sendPredifinedMessage(player, "NOT_OWNER");
					}

					return true;

				}

				// ADMIN COMMANDS

				else if (args[0].equalsIgnoreCase("set")) {

					// Admin only. Any focused region type works, unless a setting below needs a
					// tradeable or a parent region.
					if (!CommandUtil.checkAdmin(sender))
						return true;

					if (defRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					if (args.length > 1) {

						// General Settings

						if (args[1].equalsIgnoreCase("unit-type")
								|| args[1].equalsIgnoreCase("unitType")
								|| args[1].equalsIgnoreCase("unit")) {
							// Exactly one value sets the unit type, and an unknown name, for which
							// getUnitType returns null, is refused. Any other argument count
							// clears the unit type to null.
							if (args.length == 3) {

								BasicRegion.UnitType type = RfsGlobalRegionManager
										.getUnitType(args[2]);

								if (type != null) {

									defRegion.setUnitType(type);

									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");

									// Settings that change price or availability refresh signs: a
									// tradeable region refreshes its own signs, a parent refreshes
									// those of its children.
									if (tradeableRegion != null)
										tradeableRegion.updateSigns();
									else if (parentRegion != null)
										parentRegion.updateChildrenSigns();

								} else
									out.sendPredifinedMessage(sender,
											"INVALID_VALUE");
							} else {
								defRegion.setUnitType(null);

								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
								if (tradeableRegion != null)
									tradeableRegion.updateSigns();
								else if (parentRegion != null)
									parentRegion.updateChildrenSigns();
							}
						}

						else if (args[1].equalsIgnoreCase("price")) {

							if (args.length > 2) {

								if (args[2].equalsIgnoreCase("buy")) {

									if (args.length > 3) {

										// Each price takes a decimal. Leaving the value out stores
										// null, so the price is then taken from a parent, the
										// world defaults or the global defaults, the same order
										// dump walks.
										try {

											Double d = Double.parseDouble(args[3]);

											defRegion.setBuyingPricePerUnit(d);

											out.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");

											if (tradeableRegion != null)
												tradeableRegion.updateSigns();
											else if (parentRegion != null)
												parentRegion
														.updateChildrenSigns();

										} catch (NumberFormatException e) {
											out.sendPredifinedMessage(sender,
													"INVALID_VALUE");
										}
									} else {

										defRegion
												.setBuyingPricePerUnit(null);

										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");

										if (tradeableRegion != null)
											tradeableRegion.updateSigns();
										else if (parentRegion != null)
											parentRegion.updateChildrenSigns();
									}

								} else if (args[2].equalsIgnoreCase("sell")) {

									if (args.length > 3) {

										try {

											Double d = Double.parseDouble(args[3]);

											defRegion.setSellingPricePerUnit(d);

											out.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");

											if (tradeableRegion != null)
												tradeableRegion.updateSigns();
											else if (parentRegion != null)
												parentRegion
														.updateChildrenSigns();

										} catch (NumberFormatException e) {
											out.sendPredifinedMessage(sender,
													"INVALID_VALUE");
										}
									} else {

										defRegion
												.setSellingPricePerUnit(null);

										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");

										if (tradeableRegion != null)
											tradeableRegion.updateSigns();
										else if (parentRegion != null)
											parentRegion.updateChildrenSigns();
									}

								} else if (args[2].equalsIgnoreCase("taxes")) {

									// Taxes are stored without a sign refresh, unlike the other
									// three prices.
									if (args.length > 3) {

										try {

											Double d = Double.parseDouble(args[3]);

											defRegion.setTaxesPerUnit(d);

											out.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");

										} catch (NumberFormatException e) {
											out.sendPredifinedMessage(sender,
													"INVALID_VALUE");
										}
									} else {

										defRegion.setTaxesPerUnit(null);

										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");
									}

								} else if (args[2].equalsIgnoreCase("rent")) {

									if (args.length > 3) {

										try {

											Double d = Double.parseDouble(args[3]);

											defRegion.setRentPerUnit(d);

											out.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");

											if (tradeableRegion != null)
												tradeableRegion.updateSigns();
											else if (parentRegion != null)
												parentRegion
														.updateChildrenSigns();

										} catch (NumberFormatException e) {
											out.sendPredifinedMessage(sender,
													"INVALID_VALUE");
										}
									} else {

										defRegion.setRentPerUnit(null);

										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");

										if (tradeableRegion != null)
											tradeableRegion.updateSigns();
										else if (parentRegion != null)
											parentRegion.updateChildrenSigns();
									}

								} else {
									printUsage(
											sender,
											"//region set price < buy | sell | taxes | rent > [value]");
								}

							} else {
								printUsage(
										sender,
										"//region set price < buy | sell | taxes | rent > [value]");
							}

						}

						else if (args[1].equalsIgnoreCase("buyable")) {
							if (args.length > 2) {

								// toBoolean reads only false, 0, no, disable and disabled as
								// false, so any other word, such as "maybe", turns the setting on.
								// Giving no value clears the setting.
								defRegion.setIsBuyable(toBoolean(args[2]));

							} else {
								defRegion.setIsBuyable(null);
							}

							out.sendPredifinedMessage(sender, "CHANGE_APPLIED");

							if (tradeableRegion != null)
								tradeableRegion.updateSigns();
							else if (parentRegion != null)
								parentRegion.updateChildrenSigns();

						} else if (args[1].equalsIgnoreCase("rentable")) {
							if (args.length > 2) {

								defRegion.setIsRentable(toBoolean(args[2]));

							} else {
								defRegion.setIsRentable(null);
							}
							out.sendPredifinedMessage(sender, "CHANGE_APPLIED");

							if (tradeableRegion != null)
								tradeableRegion.updateSigns();
							else if (parentRegion != null)
								parentRegion.updateChildrenSigns();

						} else if (args[1]
								.equalsIgnoreCase("permission-required-buy")
								|| args[1].equalsIgnoreCase("perm-buy")) {
							// The permission flags change nothing shown on signs, so they skip the
							// refresh.
							if (args.length > 2) {

								defRegion.setIsPermissionRequiredBuy(toBoolean(args[2]));
							} else {
								defRegion.setIsPermissionRequiredBuy(null);
							}
							out.sendPredifinedMessage(sender, "CHANGE_APPLIED");
						} else if (args[1]
								.equalsIgnoreCase("permission-required-rent")
								|| args[1].equalsIgnoreCase("perm-rent")) {
							if (args.length > 2) {

								defRegion.setIsPermissionRequiredRent(toBoolean(args[2]));
							} else {
								defRegion.setIsPermissionRequiredRent(null);
							}
							out.sendPredifinedMessage(sender, "CHANGE_APPLIED");
						}

						else if (args[1].equalsIgnoreCase("max-regions-per-player")
								|| args[1].equalsIgnoreCase("max-regions")
								|| args[1].equalsIgnoreCase("region-limit")) {

							// Limits take an integer. A parse failure reports the input back, no
							// value clears the limit, and extra arguments get usage.
							if (args.length == 3) {
								try {
									int i = Integer.parseInt(args[2]);
									defRegion.setMaxRegionsPerPlayer(i);
									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");
								} catch (Exception e) {
									out.sendPredifinedMessage(sender,
											"CMD_ERROR_INTEGER", args[2]);
								}
							} else if (args.length == 2) {
								defRegion.setMaxRegionsPerPlayer(null);
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region set max-regions [amount]");
							}

						} else if (args[1]
								.equalsIgnoreCase("max-regions-per-player-buy")
								|| args[1].equalsIgnoreCase("max-regions-buy")
								|| args[1].equalsIgnoreCase("region-limit-buy")) {

							if (args.length == 3) {
								try {
									int i = Integer.parseInt(args[2]);
									defRegion.setMaxRegionsPerPlayerBuy(i);
									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");
								} catch (Exception e) {
									out.sendPredifinedMessage(sender,
											"CMD_ERROR_INTEGER", args[2]);
								}
							} else if (args.length == 2) {
								defRegion.setMaxRegionsPerPlayerBuy(null);
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region set max-regions-buy [amount]");
							}

						} else if (args[1]
								.equalsIgnoreCase("max-regions-per-player-rent")
								|| args[1].equalsIgnoreCase("max-regions-rent")
								|| args[1]
										.equalsIgnoreCase("region-limit-rent")) {

							if (args.length == 3) {
								try {
									int i = Integer.parseInt(args[2]);
									defRegion.setMaxRegionsPerPlayerRent(i);
									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");
								} catch (Exception e) {
									out.sendPredifinedMessage(sender,
											"CMD_ERROR_INTEGER", args[2]);
								}
							} else if (args.length == 2) {
								defRegion.setMaxRegionsPerPlayerRent(null);
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region set max-regions-rent [amount]");
							}

						} else if (args[1].equalsIgnoreCase("max-rent-time")) {

							// A bare number is stored as minutes. With a unit, parseTimeUnitInput
							// converts it to seconds, which are then divided by 60 using integer
							// division: "2 h" stores 120 and "90 s" stores 1.
							if (args.length == 3 || args.length == 4) {

								try {

									int i = Integer.parseInt(args[2]);

									if (args.length == 4) {
										try {
											i = (int) (parseTimeUnitInput(i,
													args[3]) / 60);

										} catch (UnknownTimeUnitException e) {
											printUsage(sender,
													"//region set max-rent-time [time] [time-unit]");
											return true;
										}
									}

									defRegion.setMaxRentTime(i);
									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");

								} catch (NumberFormatException e) {
									out.sendPredifinedMessage(sender,
											"CMD_ERROR_INTEGER", args[2]);
								}

							} else if (args.length == 2) {
								defRegion.setMaxRentTime(null);
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region set max-rent-time [time] [time-unit]");
							}

						}

						// Group Settings

						else if (args[1].equalsIgnoreCase("group")) {
							// Group settings need a group name and a key. The value is stored in
							// the GroupSettings that the region's getGroupSettings returns for
							// that name.
							if (args.length >= 4) {

								String groupName = args[2];
								GroupSettings groupSettings = defRegion
										.getGroupSettings().get(groupName);

								if (args[3]
										.equalsIgnoreCase("max-regions-per-player")
										|| args[3].equalsIgnoreCase("max-regions")
										|| args[3]
												.equalsIgnoreCase("region-limit")) {

									if (args.length == 5) {
										try {
											int ammount = Integer
													.parseInt(args[4]);
											groupSettings
													.setMaxRegionsPerPlayer(ammount);
											out.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");
										} catch (Exception e) {
											out.sendPredifinedMessage(sender,
													"CMD_ERROR_INTEGER",
													args[4]);
										}
									} else if (args.length == 4) {
										groupSettings
												.setMaxRegionsPerPlayer(null);
										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");
									} else {
										printUsage(
												sender,
												"//region set group <group-name> max-regions [amount]");
									}

								} else if (args[3]
										.equalsIgnoreCase("max-regions-per-player-buy")
										|| args[3]
												.equalsIgnoreCase("max-regions-buy")
										|| args[3]
												.equalsIgnoreCase("region-limit-buy")) {

									if (args.length == 5) {
										try {
											int ammount = Integer
													.parseInt(args[4]);
											groupSettings
													.setMaxRegionsPerPlayerBuy(ammount);
											out.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");
										} catch (Exception e) {
											out.sendPredifinedMessage(sender,
													"CMD_ERROR_INTEGER",
													args[4]);
										}
									} else if (args.length == 4) {
										groupSettings
												.setMaxRegionsPerPlayerBuy(null);
										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");
									} else {
										printUsage(
												sender,
												"//region set group <group-name> max-regions-buy [amount]");
									}

								} else if (args[3]
										.equalsIgnoreCase("max-regions-per-player-rent")
										|| args[3]
												.equalsIgnoreCase("max-regions-rent")
										|| args[3]
												.equalsIgnoreCase("region-limit-rent")) {

									if (args.length == 5) {
										try {
											int ammount = Integer
													.parseInt(args[4]);
											groupSettings
													.setMaxRegionsPerPlayerRent(ammount);
											out.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");
										} catch (Exception e) {
											out.sendPredifinedMessage(sender,
													"CMD_ERROR_INTEGER",
													args[4]);
										}
									} else if (args.length == 4) {
										groupSettings
												.setMaxRegionsPerPlayerRent(null);
										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");
									} else {
										printUsage(
												sender,
												"//region set group <group-name> max-regions-rent [amount]");
									}

								} else if (args[3]
										.equalsIgnoreCase("max-rent-time")) {

									// This uses the same minute conversion as the region-wide
									// max-rent-time.
									if (args.length == 5 || args.length == 6) {

										try {

											int i = Integer.parseInt(args[4]);

											if (args.length == 6) {
												try {
													i = (int) (parseTimeUnitInput(
															i, args[5]) / 60);

												} catch (UnknownTimeUnitException e) {
													printUsage(
															sender,
															"//region set group <group-name> max-rent-time [time] [time-unit]");
													return true;
												}
											}

											groupSettings.setMaxRentTime(i);
											out.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");

										} catch (NumberFormatException e) {
											out.sendPredifinedMessage(sender,
													"CMD_ERROR_INTEGER",
													args[4]);
										}

									} else if (args.length == 4) {
										groupSettings.setMaxRentTime(null);
										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");
									} else {
										printUsage(
												sender,
												"//region set group <group-name> max-rent-time [time] [time-unit]");
									}

								} else
									printUsage(
											sender,
											"//region set group <group-name> < max-regions | max-regions-buy | max-regions-rent | max-rent-time > [value]");

							} else {
								printUsage(
										sender,
										"//region set group <group-name> < max-regions | max-regions-buy | max-regions-rent | | max-rent-time > [value]");

							}
						}

						// Rebuilding

						else if (args[1].equalsIgnoreCase("ground-level")
								|| args[1].equalsIgnoreCase("groundlevel")) {

							if (args.length > 2) {

								// ".me" takes the block below the player's feet, so a player
								// standing at block Y 64 stores 63. Only players can use it.
								if (args[2].equalsIgnoreCase(".me")) {

									if (!fromConsole) {

										defRegion.setGroundLevel(player
												.getLocation().getBlockY() - 1);

										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");

									} else {
										printConsoleUsage("/region set ground-level <value>");
									}

								} else {

									try {

										defRegion.setGroundLevel(Integer
												.parseInt(args[2]));

										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");

									} catch (NumberFormatException e) {
										out.sendPredifinedMessage(sender,
												"INVALID_VALUE");
									}

								}

							} else {
								printUsage(sender,
										"//region set ground-level < .me | value >");
							}

						}

						else if (args[1].equalsIgnoreCase("auto-rebuild")) {

							if (args.length == 3) {

								defRegion.setAutoRebuild(toBoolean(args[2]));
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");

							} else if (args.length == 2) {
								defRegion.setAutoRebuild(null);
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region set auto-rebuild [true|false]");
							}

						} else if (args[1]
								.equalsIgnoreCase("auto-rebuild-id")
								|| args[1]
										.equalsIgnoreCase("auto-rebuild-block-id")
								|| args[1]
										.equalsIgnoreCase("rebuild-block-id")) {

							if (args.length == 3) {

								// The argument is resolved through Vault's item lookup and must
								// name a block. Both its id and its sub-type data are stored, and
								// giving no value clears both.
								ItemInfo item = Items.itemByString(args[2]);

								if (item != null && item.isBlock()) {

									defRegion.setRebuildBlockId(item.getId());

									defRegion.setRebuildBlockData(item
											.getSubTypeId());

									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");

								} else
									out.sendPredifinedMessage(sender,
											"INVALID_VALUE");

							} else if (args.length == 2) {

								defRegion.setRebuildBlockId(null);
								defRegion.setRebuildBlockData(null);

								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region set auto-rebuild-id [block-id]");
							}

						} else if (args[1]
								.equalsIgnoreCase("auto-rebuild-operations")
								|| args[1]
										.equalsIgnoreCase("auto-rebuild-operation")
								|| args[1]
										.equalsIgnoreCase("rebuild-operations")
								|| args[1].equalsIgnoreCase("rebuild-operation")
								|| args[1].equalsIgnoreCase("rebuild+")) {

							if (args.length > 2) {

								// "clear" is accepted only with nothing after it. It sets the list
								// to null rather than to an empty list.
								if (args[2].equalsIgnoreCase("clear")
										&& args.length == 3) {

									defRegion.setRebuildPlusOperations(null);

									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");

								} else if (args[2].equals("+")) {

									if (args.length > 3) {

										// Everything after "+" forms one operation. For example,
										// "set rebuild+ + fence 3" stores the string "fence 3".
										String[] operation = new String[args.length - 3];
										for (int i = 3; i < args.length; i++) {
											operation[i - 3] = args[i];
										}

										try {

											// The operation is checked by
											// Gardener.debugRebuildPlusOperation before anything
											// is stored, so one that fails throws and leaves the
											// list unchanged. Each exception maps to its own
											// message.
											Gardener.debugRebuildPlusOperation(operation, defRegion);

											// add operation to region (only if safety checks, e.g. parse test,
											// were successful)
											
											List<String> list = defRegion
													.getRebuildPlusOperations();
											
											// On first use the list is created and attached to the
											// region; later operations are appended to the list
											// the region returns.
											if (list == null) {
												list = new ArrayList<String>();
												defRegion.setRebuildPlusOperations(list);
											}
											
											list.add(StringUtils.join(operation,
													' '));

											out.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");

											return true;

										} catch (NoSuchMethodException e) {
											out.sendPredifinedMessage(sender,
													"RBP_ERROR_OPERATION_UNKNOWN", e.getMessage());
											return true;
										} catch (ParameterAmountException e) {
											out.sendPredifinedMessage(sender,
													"RBP_ERROR_PARAMETER_AMOUNT");
											return true;
										} catch (InvalidItemException e) {
											out.sendPredifinedMessage(sender,
													"RBP_ERROR_ITEM_NOT_A_BLOCK", e.getID());
											return true;
										} catch (UnknownItemException e) {
											out.sendPredifinedMessage(sender,
													"RBP_ERROR_ITEM_UNKNOWN", e.getID());
											return true;
										} catch (LevelFormatException e) {
											out.sendPredifinedMessage(sender,
													"RBP_ERROR_INVALID_Y_VALUE", e.getMessage());
											return true;
										} catch (RegionTypeNotSupportedException e) {
											out.sendPredifinedMessage(sender,
													"CUBOID_ONLY");
											return true;
										} catch (ParseToIntegerException e) {
											out.sendPredifinedMessage(sender,
											"CMD_ERROR_INTEGER", e.getUserInput());
											return true;
										}
									} else
										printUsage(
												sender,
												"//region set rebuild-operations + <operation...>");

								} else if (args[2].equals("-")) {

									if (args.length > 3) {

										List<String> list = defRegion
												.getRebuildPlusOperations();

										if (list == null) {
											out.sendPredifinedMessage(sender,
													"RBP_ERROR_NO_HIT");
										} else {
											
											// The words after "-" are joined back with single
											// spaces, and an exact match is removed first.
											String operationStr = StringUtils.join(args, ' ', 3, args.length);
											
											if (!list.remove(operationStr)) {
												
												// no exact match, look for a unique prefix match
												int hit = -1;
												
												// Failing an exact match, a prefix match must be
												// unique. With "fence 3" and "grass" stored, "- fen"
												// removes "fence 3". With "fence 3" and "fence 5"
												// stored, it reports multiple hits and removes
												// nothing.
												for (int i = 0; i < list.size(); i++) {
													if (list.get(i)
															.startsWith(operationStr)) {
														if (hit != -1) {
															out.sendPredifinedMessage(sender,
																	"RBP_ERROR_MULTIPLE_HITS");
															return true;
														} else {
															hit = i;
														}
													}
												}

												if (hit != -1) {
													list.remove(hit);

													out.sendPredifinedMessage(sender,
															"CHANGE_APPLIED");
												} else
													out.sendPredifinedMessage(sender,
															"RBP_ERROR_NO_HIT");
																
											} else
												out.sendPredifinedMessage(sender,
														"CHANGE_APPLIED");
												

											// An emptied list is replaced by null, which is the
											// same value "clear" stores.
											if (list.isEmpty()) {
												defRegion
														.setRebuildPlusOperations(null);
											}

										}
									} else
										printUsage(
												sender,
												"//region set rebuild-operations - <operation...>");

								} else
									printUsage(
											sender,
											"//region set rebuild-operations < clear | + | - > [operation]");

							} else
								printUsage(
										sender,
										"//region set rebuild-operations < clear | + | - > [operation]");

						}

						else if (args[1].equalsIgnoreCase("rollback")
								|| args[1].equalsIgnoreCase("rollback-enabled")) {

							if (args.length == 3) {
								defRegion.setRollbackEnabled(toBoolean(args[2]));
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else if (args.length == 2) {
								defRegion.setRollbackEnabled(null);
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region set rollback [enabled|disabled]");
							}

						} else if (args[1]
								.equalsIgnoreCase("rollback-bottom-end")) {

							if (args.length == 3) {

								try {
									// The y-value is only test-resolved with zero coordinates, to
									// reject bad formats. The raw text, not the resolved number,
									// is what gets stored.
									Gardener.resolveYCoordinate(args[2], 0, 0, 0);
									defRegion.setRollbackBottomLevel(args[2]);
									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");
								} catch (LevelFormatException e) {
									out.sendPredifinedMessage(sender,
											"RBP_ERROR_INVALID_Y_VALUE", e.getMessage());
								}

							} else if (args.length == 2) {
								defRegion.setRollbackBottomLevel(null);
								out.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region set rollback-bottom-end [y-value]");
							}

						} else if (args[1].equalsIgnoreCase("warp")
								|| args[1].equalsIgnoreCase("teleport")
								|| args[1].equalsIgnoreCase("tp")
								|| args[1].equalsIgnoreCase("spawn")) {

							// Both forms dispatch a "region flag" command for the focused region's
							// teleport flag as the sender. The value is "here", or no value at all
							// when -remove or -r is given.
							if (args.length == 2) {

								Bukkit.dispatchCommand(
										sender,
										"region flag "
												+ defRegion.getName()
												+ " teleport here");

							} else if (args.length == 3) {

								if (args[2].equalsIgnoreCase("-remove")
										|| args[2].equalsIgnoreCase("-r")) {

									Bukkit.dispatchCommand(sender, "region flag "
											+ defRegion.getName()
											+ " teleport");

								} else
									printUsage(sender,
											"//region set warp [-remove]");

							} else
								printUsage(sender,
										"//region set warp [-remove]");

						}

						// Owner settings

						else if (args[1].equalsIgnoreCase("owner")) {

							if (tradeableRegion != null) {

								String previousOwner = tradeableRegion
										.getOwner();

								if (args.length > 2) {

									// The name is passed through the server's offline-player
									// lookup, and the name that lookup returns is what gets
									// stored.
									String newOwner = Bukkit.getOfflinePlayer(
											args[2]).getName();

									if (args.length == 3) {

										tradeableRegion.resetOwnership(newOwner);

										// A previously unowned region takes its state from its
										// settings: one that is rentable but not buyable becomes
										// rented, and any other becomes bought. A region that
										// already had an owner keeps its bought or rented state.
										if (previousOwner == null) {

											// if region had no owner before,
											// set isBought depending on whether
											// it can only be rented

											if (!tradeableRegion.isBuyable(true)
													&& tradeableRegion
															.isRentable(true)) {

												tradeableRegion
														.setIsBought(false);

											} else {

												tradeableRegion
														.setIsBought(true);
											}
										}

									} else if (args.length == 4) {

										// "buy"/"bought" or "rent"/"rented" set the state
										// explicitly. Anything else prints usage before any change
										// is made.
										if (args[3].equalsIgnoreCase("buy")
												|| args[3]
														.equalsIgnoreCase("bought")) {

											tradeableRegion
													.resetOwnership(newOwner);
											tradeableRegion.setIsBought(true);

										} else if (args[3]
												.equalsIgnoreCase("rent")
												|| args[3]
														.equalsIgnoreCase("rented")) {

											tradeableRegion
													.resetOwnership(newOwner);
											tradeableRegion.setIsBought(false);

										} else {
											printUsage(
													sender,
													"//region set owner <player> [buy|rent]");
											return true;
										}
									} else {
										printUsage(sender,
												"//region set owner <player> [buy|rent]");
										return true;
									}

									// save current state for a later rollback
									if (previousOwner == null
											&& tradeableRegion
													.isRollbackEnabled(true)) {
										// A snapshot for later rollback is written only when the
										// region had no owner before. If writing fails, the stack
										// trace is printed and the command still completes.
										try {
											Gardener.saveToSchematic(tradeableRegion);
										} catch (IOException | DataException e) {
											e.printStackTrace();
										}
									}

									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");

									// fire event
									listener.fire(new RegionOwnerChangeEvent(
											this, tradeableRegion,
											previousOwner, newOwner,
											RegionOwnerChangeEvent.OwnerChangeReason.ADMIN_COMMAND));

								} else {

									// Without a player name the owner is removed, and the event
									// reports null as the new owner.
									tradeableRegion.resetOwnership(null);

									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");

									// fire event
									listener.fire(new RegionOwnerChangeEvent(
											this, tradeableRegion,
											previousOwner, null,
											RegionOwnerChangeEvent.OwnerChangeReason.ADMIN_COMMAND));
								}

							} else {
								return sendRegionOfWrongType(sender);
							}

						}

						// isBought settings

						else if (args[1].equalsIgnoreCase("isBought")) {

							if (tradeableRegion != null) {

								if (args.length == 3) {
									tradeableRegion
											.setIsBought(toBoolean(args[2]));
									out.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");
								} else {
									printUsage(sender,
											"//region set isBought < true | false >");
								}

							} else
								return sendRegionOfWrongType(sender);

						}

						else if (args[1].equalsIgnoreCase("priority")) {

							if (parentRegion != null) {

								if (args.length > 2) {
									try {

										int i = Integer.parseInt(args[2]);

										// The priority must parse as an integer and applies to
										// parent regions only.
										parentRegion.setPriority(i, true);

										out.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");

									} catch (Exception e) {
										out.sendPredifinedMessage(sender,
												"INVALID_VALUE");
									}
								} else {
									printUsage(sender,
											"//region set priority <value>");
								}

							} else
								return sendRegionOfWrongType(sender);

						}

						else {
							printUsage(
									sender,
									"//region set < unit-type | price <...> | buyable | rentable "
											+ "| perm-buy | perm-rent | max-regions "
											+ " | max-regions-buy | max-regions-rent | max-rent-time | group <...> "
											+ "| auto-rebuild | auto-rebuild-id | auto-rebuild-operations "
											+ "| ground-level | rollback | rollback-bottom-end | warp "
											+ "|| owner | isBought "
											+ "|| priority > [value]");
						}

					}

					else {
						printUsage(
								sender,
								"//region set < unit-type | price <...> | buyable | rentable"
										+ " | perm-buy | perm-rent | max-regions"
										+ " | max-regions-buy | max-regions-rent | max-rent-time | group <...> "
										+ "| auto-rebuild | auto-rebuild-id | auto-rebuild-operations "
										+ "| ground-level | rollback | rollback-bottom-end | warp "
										+ "|| owner | isBought "
										+ "|| priority > [value]");
					}

					return true;

				}

				// COMMANDS THAT JUST NEED A DEFINED REGION

				else if (args[0].equalsIgnoreCase("info")) {

					if (tradeableRegion != null) {

						// Info is shown only for tradeable regions; a focused parent region gets
						// REGION_OF_WRONG_TYPE.
						out.sendRegionInfo(sender, tradeableRegion);

					} else
						return sendRegionOfWrongType(sender);

					return true;

				}

				else if (args[0].equalsIgnoreCase("dump")) {

					if (!CommandUtil.checkAdmin(sender))
						return true;

					if (defRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					// settings are inherited in this order: region, parents, world defaults, global defaults
					ArrayList<BasicRegion> rgList = new ArrayList<BasicRegion>();
					
					// rgList holds the inheritance chain in lookup order, so a value's position
					// shows where it came from. Position 1 is the region itself, the last two are
					// the world and global defaults, and anything between is a parent region.
					rgList.add(defRegion);
					
					if (tradeableRegion != null) {
						rgList.addAll(tradeableRegion.getParentRegions());
					}
					
					// World and global defaults come from the region's own manager, so the chain
					// belongs to the world the region lives in.
					RfsRegionManager rm = defRegion.getRegionManager();
					rgList.add(rm.getDefaultRegionSettings());
					rgList.add(rm.getGlobalRegionManager()
							.getDefaultRegionSettings());
					
					// countAll lets printDumpMsg tell the world entry (countAll - 1) from the
					// global entry (countAll). For example, with two parents the chain has 5
					// entries, and a value found at position 4 is labelled world.
					int countAll = rgList.size();
					int count = 1;
					
					BasicRegion.UnitType val;
					
					sender.sendMessage(ChatColor.DARK_PURPLE
							+ "|---------------- Region-Dump ----------------|");

					printDumpMsg(sender, "Name", defRegion.getName());

					// UnitType

					count = 1;
					// Each setting below is printed from the first level in the chain where it is
					// not null, and count tracks that level. count is reset before every search.
					// When no level defines a setting, nothing is printed for it.
					for (BasicRegion current : rgList) {
						val = current.getUnitType();
						if (val != null) {
							String msg = RfsGlobalRegionManager
									.unitTypeToString(val);
							printDumpMsg(sender, "Unit-Type", toString(msg), current, count,
									countAll);
							break;
						}
						count++;
					}

					// Price per unit

					printDumpMsgHeading(sender, "Price per unit");

					count = 1;
					for (BasicRegion current : rgList) {
						Double value = current.getBuyingPricePerUnit();
						if (value != null) {
							printDumpMsg(sender, "    Buy", toString(value), current, count, countAll);
							break;
						}
						count++;
					}

					count = 1;
					for (BasicRegion current : rgList) {
						Double value = current.getSellingPricePerUnit();
						if (value != null) {
							printDumpMsg(sender, "    Sell", toString(value), current, count, countAll);
							break;
						}
						count++;
					}
					
					count = 1;
					for (BasicRegion current : rgList) {
						Double value = current.getTaxesPerUnit();
						if (value != null) {
							printDumpMsg(sender, "    Taxes", toString(value), current, count, countAll);
							break;
						}
						count++;
					}
					
					count = 1;
					for (BasicRegion current : rgList) {
						Double value = current.getRentPerUnit();
						if (value != null) {
							printDumpMsg(sender, "    Rent", toString(value), current, count, countAll);
							break;
						}
						count++;
					}
					
					count = 1;
					for (BasicRegion current : rgList) {
						Boolean value = current.isBuyable();
						if (value != null) {
							printDumpMsg(sender, "Buyable", toString(value), current, count, countAll);
							break;
						}
						count++;
					}

					count = 1;
					for (BasicRegion current : rgList) {
						Boolean value = current.isRentable();
						if (value != null) {
							printDumpMsg(sender, "Rentable", toString(value), current, count, countAll);
							break;
						}
						count++;
					}

					count = 1;
					for (BasicRegion current : rgList) {
						Boolean value = current.isPermissionRequiredBuy();
						if (value != null) {
							printDumpMsg(sender, "Perm-Buy", toString(value), current, count, countAll);
							break;
						}
						count++;
					}

					count = 1;
					for (BasicRegion current : rgList) {
						Boolean value = current.isPermissionRequiredRent();
						if (value != null) {
							printDumpMsg(sender, "Perm-Rent", toString(value), current, count, countAll);
							break;
						}
						count++;
					}
					
					// max-regions

					BasicRegion stopAtLevel = null;
					count = 1;
					
					// stopAtLevel remembers where the player limit was found, so the group list
					// that follows covers only that level and the ones before it.
					for (BasicRegion current : rgList) {
						Integer value = current.getMaxRegionsPerPlayer();
						if (value != null) {
							printDumpMsg(sender, "Max-Regions", toString(value), current, count, countAll);
							stopAtLevel = current;
							break;
						}
						count++;
					}

					StringBuilder sb = new StringBuilder();
					ArrayList<String> groupNames = new ArrayList<String>();
					
					// Group limits are collected level by level. The first level that names a
					// group wins and later entries for it are skipped. After each level a dark
					// gray colour code is appended, so inherited values appear dimmer.
					for (BasicRegion current : rgList) {

						for (GroupSettings groupSettings : current
								.getGroupSettings()) {

							String currentGroupName = groupSettings
									.getGroupName();

							if (!groupNames.contains(currentGroupName)) {
								Integer value = groupSettings
										.getMaxRegionsPerPlayer();
								if (value != null) {

									groupNames.add(currentGroupName);
									sb.append(currentGroupName).append(":")
											.append(value).append("  ");

								}
							}

						}

						if (stopAtLevel == current) {
							break;
						}

						// format defaults
						sb.append(ChatColor.DARK_GRAY.toString());
					}
					if (!groupNames.isEmpty()) {
						printDumpMsg(sender, "    Groups", sb.toString());
					}

					// max-regions-buy

					stopAtLevel = null;
					count = 1;
					for (BasicRegion current : rgList) {
						Integer value = current.getMaxRegionsPerPlayerBuy();
						if (value != null) {
							printDumpMsg(sender, "Max-Regions-Buy", toString(value), current, count, countAll);
							stopAtLevel = current;
							break;
						}
						// When even the global defaults leave this limit null, "#unused" is
						// printed at the global level.
						if (count == countAll) {
							printDumpMsg(sender, "Max-Regions-Buy", "#unused", current, count, countAll);
						}
						count++;
					}

					sb = new StringBuilder();
					groupNames = new ArrayList<String>();
					for (BasicRegion current : rgList) {

						for (GroupSettings groupSettings : current
								.getGroupSettings()) {

							String currentGroupName = groupSettings
									.getGroupName();

							if (!groupNames.contains(currentGroupName)) {
								Integer value = groupSettings
										.getMaxRegionsPerPlayerBuy();
								if (value != null) {

									groupNames.add(currentGroupName);
									sb.append(currentGroupName).append(":")
											.append(value).append("  ");

								}
							}

						}

						if (stopAtLevel == current) {
							break;
						}

						// format defaults
						sb.append(ChatColor.DARK_GRAY.toString());
					}
					if (!groupNames.isEmpty()) {
						printDumpMsg(sender, "    Groups", sb.toString());
					}

					// max-regions-rent

					stopAtLevel = null;
					count = 1;
					for (BasicRegion current : rgList) {
						Integer value = current.getMaxRegionsPerPlayerRent();
						if (value != null) {
							printDumpMsg(sender, "Max-Regions-Rent", toString(value), current, count, countAll);
							stopAtLevel = current;
							break;
						}
						if (count == countAll) {
							printDumpMsg(sender, "Max-Regions-Rent", "#unused", current, count, countAll);
						}
						count++;
					}

					sb = new StringBuilder();
					groupNames = new ArrayList<String>();
					
					for (BasicRegion current : rgList) {

						for (GroupSettings groupSettings : current.getGroupSettings()) {

							String currentGroupName = groupSettings.getGroupName();

							if (!groupNames.contains(currentGroupName)) {
								Integer value = groupSettings
										.getMaxRegionsPerPlayerRent();
								if (value != null) {

									groupNames.add(currentGroupName);
									sb.append(currentGroupName).append(":")
											.append(value).append("  ");

								}
							}

						}

						if (stopAtLevel == current) {
							break;
						}

						// format defaults
						sb.append(ChatColor.DARK_GRAY.toString());
					}
					if (!groupNames.isEmpty()) {
						printDumpMsg(sender, "    Groups", sb.toString());
					}

					// max-rent-time
					count = 1;
					for (BasicRegion current : rgList) {
						Integer value = current.getMaxRentTime();
						if (value != null) {
							printDumpMsg(sender, "Max-Rent-Time", toString(value), current, count, countAll);
							break;
						}
						count++;
					}

					sb = new StringBuilder();
					groupNames = new ArrayList<String>();
					
					// This group list walks every level of the chain.
					for (BasicRegion current : rgList) {

						for (GroupSettings groupSettings : current
								.getGroupSettings()) {

							String currentGroupName = groupSettings
									.getGroupName();

							if (!groupNames.contains(currentGroupName)) {
								Integer value = groupSettings.getMaxRentTime();
								if (value != null) {

									groupNames.add(currentGroupName);
									sb.append(currentGroupName).append(":")
											.append(value).append("  ");

								}
							}

						}

						// format defaults
						sb.append(ChatColor.DARK_GRAY.toString());
					}
					if (!groupNames.isEmpty()) {
						printDumpMsg(sender, "    Groups", sb.toString());
					}

					// Rebuilding
					
					printDumpMsgHeading(sender, "Auto-rebuilding");

					count = 1;
					for (BasicRegion current : rgList) {
						Boolean value = current.getAutoRebuild();
						if (value != null) {
							printDumpMsg(sender, "    Auto-rebuild", toString(value), current, count,
									countAll);
							break;
						}
						count++;
					}

					count = 1;
					for (BasicRegion current : rgList) {
						Integer value = current.getRebuildBlockId();
						if (value != null) {

							Short blockData = current
									.getRebuildBlockData();

							// Block data is appended only when it is positive: id 5 with data 2
							// prints "5:2", and with data 0 it prints just "5".
							String s = toString(value);

							if (blockData != null && blockData > 0) {
								s += ":" + blockData;
							}

							printDumpMsg(sender, "    Block-Id", s, current, count,
									countAll);
							break;
						}
						count++;
					}
					count = 1;
					for (BasicRegion current : rgList) {
						List<String> value = current
								.getRebuildPlusOperations();
						if (value != null) {

							// A non-empty list prints a header and then one line per operation,
							// white when the region itself defines it and gray when inherited. An
							// empty list prints "[]".
							if (!value.isEmpty()) {
								printDumpMsg(sender, "    Operations", "", current, count, countAll);
								for (String operation : value) {
									printDumpMsg(sender, "     - "
											+ operation, count);
								}
							}

							else {
								printDumpMsg(sender, "    Operations", "[]", current, count, countAll);
							}

							break;
						}
						count++;
					}

					printDumpMsgHeading(sender, "    Rollback");

					count = 1;
					for (BasicRegion current : rgList) {
						Boolean value = current.isRollbackEnabled();
						if (value != null) {

							printDumpMsg(sender, "        Enabled", toString(value), current, count,
									countAll);
							break;
						}
						count++;
					}

					count = 1;
					for (BasicRegion current : rgList) {
						String value = current.getRollbackBottomLevel();
						if (value != null) {

							printDumpMsg(sender, "        Bottom-End", toString(value), current,
									count, countAll);
							break;
						}
						count++;
					}

					count = 1;
					for (BasicRegion current : rgList) {
						Integer value = current.getGroundLevel();
						if (value != null) {
							printDumpMsg(sender, "    Ground-Level", toString(value), current, count,
									countAll);
							break;
						}
						count++;
					}

					// Parent Region options
					if (parentRegion != null) {

						// Priority is shown only for parent regions, and the parent list only for
						// tradeable regions.
						printDumpMsg(sender, "Priority", Integer.toString(parentRegion.getPriority()));

					}

					// TradeableRegion options
					if (tradeableRegion != null) {

						// Parent names are joined with commas, and the running count keeps a
						// separator off the end.
						StringBuilder parentRegions = new StringBuilder();

						int ammountParents = tradeableRegion.getParentRegions()
								.size();
						int i = 0;
						
						for (ParentRegion parent : tradeableRegion.getParentRegions()) {
							i++;

							parentRegions.append(parent.getName());

							if (i != ammountParents)
								parentRegions.append(", ");

						}

						printDumpMsg(sender, "Parent-Regions", parentRegions.toString());

					}

					sender.sendMessage(ChatColor.DARK_PURPLE
							+ "|-------------------------------------------|");
					return true;

				}

				else if (args[0].equalsIgnoreCase("delete")
						|| args[0].equalsIgnoreCase("remove")) {

					if (!CommandUtil.checkAdmin(sender))
						return true;

					if (defRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					if (args.length == 1) {

						// The region is removed from its world's manager and the sender's focus is
						// cleared. RegionAddRemoveEvent is then fired with false, marking a
						// removal.
						if (tradeableRegion != null) {

							plugin.getGlobalRegionManager()
									.getRegionManager(
											tradeableRegion.getWorld()).removeRegion(tradeableRegion);

							out.sendPredifinedMessage(sender, "REGION_DELETED",
									tradeableRegion.getName());
							RfsLogger.info(who(sender)
									+ " removed region '"
									+ tradeableRegion.getName()
									+ "' in world '"
									+ tradeableRegion.getWorld().getName()
									+ "'");
							
							if (fromConsole) {
								consoleRegion = null;
							} else {
								plugin.getPlayerSessionVars(player).setFocussedRegion(null);
							}

							// fire event
							listener.fire(new RegionAddRemoveEvent(this,
									tradeableRegion, false));

						} else if (parentRegion != null) {

							plugin.getGlobalRegionManager()
									.getRegionManager(parentRegion.getWorld())
									.removeRegion(parentRegion);
							out.sendPredifinedMessage(sender, "REGION_DELETED",
									parentRegion.getName());

							RfsLogger.info(who(sender) + " removed region '"
									+ parentRegion.getName() + "' in world '"
									+ parentRegion.getWorld().getName() + "'");

							if (fromConsole) {
								consoleRegion = null;
							} else {
								plugin.getPlayerSessionVars(player)
										.setFocussedRegion(null);
							}

							// fire event
							listener.fire(new RegionAddRemoveEvent(this,
									parentRegion, false));

						}

					} else {

						printUsage(sender, "//region remove");

					}

					return true;

				}

				else if (args[0].equalsIgnoreCase("rebuild")) {

					if (!CommandUtil.checkAdmin(sender))
						return true;

					// check if target region is of correct type
					if (tradeableRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					if (args.length == 2) {
						// The ground level may come from the region or from any inherited level.
						// Because it is checked here first, the GroundLevelNotSetException catch
						// below is left empty.
						if (tradeableRegion.getGroundLevel(true) != null) {

							ItemInfo item = Items.itemByString(args[1]);

							if (item != null && item.isBlock()) {

								try {
									Gardener.simpleRebuild(tradeableRegion,
											item.getId(),
											item.getSubTypeId(), this);
								} catch (GroundLevelNotSetException e) {
								}

							} else {
								out.sendPredifinedMessage(sender, "INVALID_VALUE");
							}

						} else {
							out.sendPredifinedMessage(sender,
									"GROUNDLEVEL_NOT_SET");
							printUsage(sender,
									"//region set ground-level < .me | value >");
						}

					} else
						printUsage(sender, "//region rebuild <block-id>");

					return true;

				} else if (args[0].equalsIgnoreCase("rebuild+")) {

					if (!CommandUtil.checkAdmin(sender))
						return true;

					// check if target region is of correct type
					if (tradeableRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					if (args.length > 1) {

						// Every argument after "rebuild+" forms the operation passed to
						// Gardener.rebuildPlus. Each checked failure maps to a message, and a
						// missing ground level also shows how to set one.
						String[] operation = new String[args.length - 1];
						for (int i = 1; i < args.length; i++) {
							operation[i - 1] = args[i];
						}

						try {

							Gardener.rebuildPlus(tradeableRegion,
									operation, this);

						} catch (NoSuchMethodException e) {
							out.sendPredifinedMessage(sender,
									"RBP_ERROR_OPERATION_UNKNOWN", e.getMessage());
						} catch (ParameterAmountException e) {
							out.sendPredifinedMessage(sender,
									"RBP_ERROR_PARAMETER_AMOUNT");
						} catch (InvalidItemException e) {
							out.sendPredifinedMessage(sender,
									"RBP_ERROR_ITEM_NOT_A_BLOCK", e.getID());
						} catch (UnknownItemException e) {
							out.sendPredifinedMessage(sender,
									"RBP_ERROR_ITEM_UNKNOWN", e.getID());
						} catch (LevelFormatException e) {
							out.sendPredifinedMessage(sender,
									"RBP_ERROR_INVALID_Y_VALUE", e.getMessage());
						} catch (RegionTypeNotSupportedException e) {
							out.sendPredifinedMessage(sender,
									"CUBOID_ONLY");
						} catch (GroundLevelNotSetException e) {
							out.sendPredifinedMessage(sender, "GROUNDLEVEL_NOT_SET");
							printUsage(sender,
									"//region set ground-level < .me | value >");
						} catch (ParseToIntegerException e) {
							out.sendPredifinedMessage(sender,
							"CMD_ERROR_INTEGER", e.getUserInput());
						}

					} else {
						printUsage(sender,
								"//region rebuild+ <operations - grass | sand | fence | small_hedge | big_hedge >");
					}

					return true;

				}

				else if (args[0].equalsIgnoreCase("force-rollback")) {

					if (!CommandUtil.checkAdmin(sender))
						return true;

					// check if target region is of correct type
					if (tradeableRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					if (args.length == 1) {

						// A rollback needs the snapshot file Gardener keeps for the region. Read
						// failures become a RuntimeException.
						if (Gardener.getSchematicFile(tradeableRegion)
								.exists()) {
							try {
								Gardener.loadFromSchematic(tradeableRegion);
							} catch (IOException | DataException e) {
								throw new RuntimeException(e);
							}

							// The log line uses playerName, which is "[Console]" for the console.
							RfsLogger.info("User '" + playerName
									+ "' forced rollback of region '"
									+ defRegion.getName() + "' in world '"
									+ defRegion.getWorld().getName() + "'");

						} else {
							out.sendPredifinedMessage(sender,
									"ERROR_NO_ROLLBACK_FILE");
						}

					} else {

						printUsage(sender, "//region force-rollback");

					}

					return true;

				}

				// WORLDGUARD COMMAND-SHORTCUTS

				else if (args[0].equalsIgnoreCase("addmember")) {

					if (defRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					// All remaining arguments are passed on unchanged, so options such as -n go
					// through.
					if (args.length >= 2) {
						String members = StringUtils.join(args, ' ', 1,
								args.length);

						// A WorldGuardCommandListener is set to watch the focused region before
						// the forwarded command runs as the sender, with the region's name and its
						// world given by -w.
						new WorldGuardCommandListener(plugin).watch(defRegion);
						Bukkit.dispatchCommand(
								sender,
								"region addmember " + defRegion.getName()
										+ " -w " + defRegion.getWorld().getName()
										+ " " + members);

					} else {
						printUsage(sender,
								"//region addmember [-n] <members...>");
					}

					return true;

				}

				else if (args[0].equalsIgnoreCase("delmember")
						|| args[0].equalsIgnoreCase("removemember")
						|| args[0].equalsIgnoreCase("remmember")
						|| args[0].equalsIgnoreCase("removemem")
						|| args[0].equalsIgnoreCase("remmem")) {

					if (defRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					// "+UUID" as the first argument is handled here rather than forwarded.
					// checkAdmin is asked only when the sender is not listed as a WorldGuard
					// owner.
					if (args.length >= 2) {

						// Remove all offline members stored by UUID
						if (args[1].equalsIgnoreCase("+UUID")) {

							// Only an owner of the region or an admin may remove its members.
							if (!defRegion.getWorldGuardRegion().getOwners().contains(playerName)
									&& !CommandUtil.checkAdmin(sender)) {
								return true;
							}

							// Members stored by UUID whose player is not online on this server are
							// removed. Members listed only by name are left alone, and no
							// confirmation message is sent.
							DefaultDomain members = defRegion
									.getWorldGuardRegion().getMembers();

							// A copy is iterated, as removePlayer changes the set.
							for (UUID uuid : new ArrayList<UUID>(members.getUniqueIds())) {

								if (Bukkit.getPlayer(uuid) == null) {
									members.removePlayer(uuid);
								}

							}

							return true;

						}

						String members = StringUtils.join(args, ' ', 1,
								args.length);

						// As with addmember, the region is watched before the member command is
						// forwarded.
						new WorldGuardCommandListener(plugin).watch(defRegion);
						Bukkit.getServer().dispatchCommand(
								sender,
								"region removemember " + defRegion.getName()
										+ " -w " + defRegion.getWorld().getName()
										+ " " + members);

					} else {
						printUsage(sender,
								"//region removemember [-n] <members...>");
					}

					return true;

				}

				else if (args[0].equalsIgnoreCase("flag")
						|| args[0].equalsIgnoreCase("setflag")) {

					if (defRegion == null) {
						return sendRegionOfWrongType(sender);
					}

					// One to four words after "flag" are forwarded, enough for a flag name, an
					// optional -g group and a value.
					if (args.length >= 2 && args.length <= 5) {
						String forwardArgs = StringUtils.join(args, ' ', 1,
								args.length);

						Bukkit.getServer().dispatchCommand(
								sender,
								"region flag " + defRegion.getName() + " -w "
										+ defRegion.getWorld().getName() + " "
										+ forwardArgs);

					} else {
						printUsage(sender,
								"//region flag <flag> [-g group] [value]");
					}

					return true;

				}

			}

		}

		// NO OR UNKNOWN ARGUMENTS -> PRINT USAGE

		printUsage(
				sender,
				"//region < find | list | info | buy | sell | rent | unrent | select"
						+ " | addmember | delmember | locate | flag | warp >");

		printAdminUsage(
				sender,
				"//region < define | addParent | listall "
						+ "|| dump | set <...> | remove | rebuild | rebuild+ | force-rollback > [value]");

		return true;

	}

	/**
	 * The usage helpers only forward to CommandUtil, which keeps the many call sites short.
	 */
	private void printUsage(CommandSender sender, String usage) {
		CommandUtil.printUsage(sender, usage);
	}

	private void printConsoleUsage(String usage) {
		CommandUtil.printConsoleUsage(usage);
	}

	private void printAdminUsage(CommandSender sender, String usage) {
		CommandUtil.printAdminUsage(sender, usage);
	}

	/**
	 * Always returns true, so branches can end with "return sendRegionOfWrongType(sender)". It is
	 * used both when nothing is focused and when the focused region has the wrong type.
	 */
	private boolean sendRegionOfWrongType(CommandSender sender) {
		out.sendPredifinedMessage(sender, "REGION_OF_WRONG_TYPE");

		return true;
	}

	/**
	 * A lenient parser: only false, no, disable and disabled (in any case) and exactly "0" read as
	 * false. Everything else, including "off", reads as true.
	 */
	private boolean toBoolean(String s) {
		return !(s.equalsIgnoreCase("false") || s.equals("0")
				|| s.equalsIgnoreCase("no") || s.equalsIgnoreCase("disable") || s.equalsIgnoreCase("disabled"));
	}

	private void printDumpMsgHeading(CommandSender sender, String msg) {
		sender.sendMessage(ChatColor.DARK_PURPLE + "| " + msg);
	}

	/**
	 * Used for the items of a list setting: white when the list came from the region itself
	 * (elementNumber 1), dark gray when it was inherited.
	 */
	private void printDumpMsg(CommandSender sender, String msg, int elementNumber) {

		if (elementNumber == 1) {
			sender.sendMessage(ChatColor.DARK_PURPLE + "| " + ChatColor.WHITE
					+ msg);
		} else
			sender.sendMessage(ChatColor.DARK_PURPLE + "| " + ChatColor.DARK_GRAY + msg);

	}

	/**
	 * Prints key and value for facts that are not inherited, such as the name, the priority or the
	 * parent list.
	 */
	private void printDumpMsg(CommandSender sender, String key, String value) {
		sender.sendMessage(ChatColor.DARK_PURPLE + "| " + key
				+ ":  " + ChatColor.WHITE + value);
	}

	// inherited values are shown in GRAY with the name of
	// the region they come from appended
	private void printDumpMsg(CommandSender sender, String key, String value,
			BasicRegion region, int elementNumber, int listSize) {

		// The position in the chain picks the label: 1 is the region itself, listSize - 1 the
		// world defaults and listSize the global defaults. Anything between is cast to
		// ParentRegion, which holds because dump puts only parent regions in those positions.
		String msg = ChatColor.DARK_PURPLE + "| " + key + ":  ";

		if (elementNumber == 1) {
			msg += ChatColor.WHITE
					+ value;
		} else if (elementNumber == listSize - 1) {
			msg += ChatColor.DARK_GRAY + value
					+ " (_world_)";
		} else if (elementNumber == listSize) {
			msg += ChatColor.DARK_GRAY + value
					+ " (_global_)";
		} else {

			ParentRegion p = (ParentRegion) region;
			msg += ChatColor.DARK_GRAY + value + " ("
					+ p.getName() + ")";

		}

		sender.sendMessage(msg);
	}

	/**
	 * The toString overloads render a missing value as gray "---".
	 */
	private String toString(Double d) {
		if (d == null)
			return ChatColor.GRAY + "---";
		else
			return Double.toString(d);
	}

	private String toString(Boolean b) {
		if (b == null)
			return ChatColor.GRAY + "---";
		else
			return Boolean.toString(b);
	}

	private String toString(Integer i) {
		if (i == null)
			return ChatColor.GRAY + "---";
		else
			return Integer.toString(i);
	}

	private String toString(String s) {
		if (s == null)
			return ChatColor.GRAY + "---";
		else
			return s;
	}

	/**
	 * Describes the sender for log lines: "Player <name>" or "Console".
	 */
	private String who(CommandSender sender) {

		if (sender instanceof Player)
			return "Player " + ((Player) sender).getName();
		else
			return "Console";

	}

	/**
	 * Turns "<n> <unit>" into an absolute expiry in epoch seconds, with -1 for any bad input. For
	 * example, ("5","d") gives now + 432000, while ("0","d"), ("x","d") or ("5","weeks") give -1.
	 */
	private long parseDurationToTimestamp(String durationString,
			String timeUnit) {

		long duration = -1;

		try {
			duration = Long.parseLong(durationString);
		} catch (NumberFormatException e) {
			return -1;
		}

		// Zero and negative durations are rejected here, before the unit is applied.
		if (duration <= 0)
			return -1;

		try {
			duration = parseTimeUnitInput(duration, timeUnit);
		} catch (UnknownTimeUnitException e) {
			return -1;
		}

		// Dividing currentTimeMillis by 1000 gives seconds, the same unit as the max-rent cap that
		// the rent command compares against.
		return (System.currentTimeMillis() / 1000) + duration;

	}

	/**
	 * Converts a count in the given unit to seconds, dropping the sign first, so -2 h and 2 h both
	 * give 7200. Units are matched without case: s/sec/secs/second/seconds,
	 * m/min/mins/minute/minutes, h/hour/hours and d/day/days. Any other unit throws
	 * UnknownTimeUnitException.
	 */
	private static long parseTimeUnitInput(long time, String timeUnit)
			throws UnknownTimeUnitException {

		time = Math.abs(time);

		if (timeUnit.equalsIgnoreCase("s")
				|| timeUnit.equalsIgnoreCase("sec")
				|| timeUnit.equalsIgnoreCase("secs")
				|| timeUnit.equalsIgnoreCase("second")
				|| timeUnit.equalsIgnoreCase("seconds")) {
			// already in seconds
		} else if (timeUnit.equalsIgnoreCase("m")
				|| timeUnit.equalsIgnoreCase("min")
				|| timeUnit.equalsIgnoreCase("mins")
				|| timeUnit.equalsIgnoreCase("minute")
				|| timeUnit.equalsIgnoreCase("minutes")) {
			time *= 60;
		} else if (timeUnit.equalsIgnoreCase("h")
				|| timeUnit.equalsIgnoreCase("hour")
				|| timeUnit.equalsIgnoreCase("hours")) {
			time *= 3600;
		} else if (timeUnit.equalsIgnoreCase("d")
				|| timeUnit.equalsIgnoreCase("day")
				|| timeUnit.equalsIgnoreCase("days")) {
			time *= (24 * 60 * 60);
		} else {
			throw new UnknownTimeUnitException(timeUnit);
		}

		return time;

	}

	/**
	 * Strips an optional leading "#", reads the 1-based number and returns that entry of the
	 * player's region list, so "#2" gives index 1. Zero, a number past the end or a non-number
	 * gives null.
	 */
	private TradeableRegion getRegionByNumber(Player player, String number) {

		if (number.startsWith("#"))
			number = number.substring(1);

		try {

			int num = Integer.parseInt(number);

			List<TradeableRegion> list = plugin.getGlobalRegionManager()
					.getRegionsOfPlayer(player);
			if (num > 0 && num <= list.size())
				return list.get(num - 1);
			else
				return null;

		} catch (NumberFormatException e) {
			return null;
		}

	}

}
