/*
 * Handles every subcommand of the "/region" command. onCommand first works out whether the sender
 * is a player. It then handles the subcommands that need no focused region: select, define,
 * addParent, list, listAll and warp. For all other subcommands it resolves the sender's focused
 * region and branches on the first argument, covering trading (buy, rent, sell, unrent, giveto,
 * accept), admin settings (set), inspection (info, dump), removal, rebuilding, members and flags.
 * A player's focus lives in that player's PlayerVars, while the console's focus lives in the
 * consoleRegion field. The economy handle is only assigned by load(), so load() must run before
 * any trading subcommand is used.
 */
package de.pelmelix.regionforsale;

import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import de.pelmelix.regionforsale.exceptions.GroundLevelNotSetException;
import de.pelmelix.regionforsale.exceptions.RegionTypeNotSupportedException;
import de.pelmelix.regionforsale.integrations.LwcIntegration;
import de.pelmelix.regionforsale.regions.DefaultRegion;
import de.pelmelix.regionforsale.regions.ExistingRegion;
import de.pelmelix.regionforsale.regions.OfferForSale;
import de.pelmelix.regionforsale.regions.ParentRegion;
import de.pelmelix.regionforsale.regions.ParentRegionNameComperator;
import de.pelmelix.regionforsale.regions.RfsGlobalRegionManager;
import de.pelmelix.regionforsale.regions.RfsRegionManager;
import de.pelmelix.regionforsale.regions.TradeableRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.PluginsCommand;
import org.bukkit.entity.Player;

/**
 * Handles /region. The command is registered as "/region", so players type
 * "//region" and the console types "/region".
 */
public class CommandHandler {
	private RegionForSale plugin;
	private OutputHandler logger;
	private PermissionHandler perms;
	private EconomyHandler econ;
	/**
	 * Focused region for console senders, which have no PlayerVars. It is set by the
	 * three-argument forms of select and addParent and cleared by delete. One value is shared by
	 * every console invocation.
	 */
	private ExistingRegion consoleRegion = null;

	/**
	 * Only the output and permission handlers are captured here. econ stays null until load()
	 * runs, so buy, rent, sell and accept would throw on a null econ if load() has not been
	 * called.
	 */
	public CommandHandler(RegionForSale plugin) {
		this.plugin = plugin;
		this.logger = plugin.getOutputHandler();
		this.perms = plugin.getPermissionHandler();
	}

	/**
	 * Assigns the economy handle that the money-moving branches (buy, rent, sell to free, accept)
	 * call withdrawPlayer and depositPlayer on.
	 */
	public void load() {
		econ = plugin.getEconomy();

	}
	
	/**
	 * Returns true for every invocation of the "/region" command, including usage and error
	 * replies, and false only for other command names. Subcommands are matched case-insensitively
	 * against args[0]. The first branch that matches returns, so the order of the checks decides
	 * which branch handles a word.
	 */
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {

		Player player = null;
		String pname = null;
		// true unless the sender is a player (i.e. the command comes from the console)
		boolean fromConsole = true;
		if (sender instanceof Player) {
			fromConsole = false;
			player = (Player) sender;
			pname = player.getName();
		}

		// The name compared includes the leading slash, which matches the registration described
		// in the class comment.
		if (cmd.getName().equalsIgnoreCase("/region")) {
			// With no arguments at all, control skips every branch and reaches the general usage
			// output at the end.
			if (args.length > 0) {
				// region select
				if (args[0].equalsIgnoreCase("select")) {
					// The one-name form is only for players, because it looks the region up in the
					// player's current world. A console sender with two arguments drops to the
					// final else branch and gets console usage.
					if (args.length == 2 && fromConsole == false) {
						ExistingRegion region = plugin.getGlobalRegionManager().getRegionManager(player.getWorld()).getRegion(args[1]);
						if (region == null) {
							// The name lookup takes precedence, so a region literally named "2"
							// wins over list entry #2. getRegionByNumber only returns the sender's
							// own tradeable regions, so numbers can never select a parent region.
							region = getRegionByNumber(player, args[1]);
						}
						if (region != null) {
							plugin.getPlayerVars(player).setFocussedRegion(region);
							logger.sendPredifinedMessage(player, "REGION_SELECTED", region.getName());
						} else {
							logger.sendPredifinedMessage(player, "REGION_NOT_FOUND");
						}
						
					} else if (args.length == 3) {
						// get world
						World currentWorld = null;
						// World names are compared case-insensitively and the whole list is
						// scanned, so the last matching world wins. This differs from listAll,
						// which uses the server's getWorld lookup.
						for (World world : plugin.getServer().getWorlds()) {
							if (world.getName().equalsIgnoreCase(args[1])) {
								currentWorld = world;
							}
						}
						if (currentWorld != null) {
							ExistingRegion rg = plugin.getGlobalRegionManager().getRegionManager(currentWorld).getRegion(args[2]);
							if (rg != null) {
								if (fromConsole == false) {
									plugin.getPlayerVars(player).setFocussedRegion(rg);
								} else {
									// The console keeps its selection in the shared field instead
									// of in PlayerVars.
									consoleRegion = rg;
								}
								logger.sendPredifinedMessage(sender, "REGION_SELECTED", rg.getName());
							} else {
								logger.sendPredifinedMessage(sender, "REGION_NOT_FOUND");
							}
							
						} else {
							logger.sendPredifinedMessage(sender, "WORLD_NOT_FOUND");
						}
					} else {
						if (fromConsole == false) {
							printUsage(player, "//region select <region-name>");
							printUsage(player, "//region select <world> <region-name>");
						} else {
							printConsoleUsage("/region select <world> <region-name>");
						}
					}
					return true;
				}

				// region define
				if (args[0].equalsIgnoreCase("define")) {
					// When checkAdmin refuses, the branch still returns true, so Bukkit does not
					// print its own usage text.
					if (!checkAdmin(sender))
						return true;

					// define reads the player's world and location, so the console is turned away
					// before any lookup.
					if (fromConsole == true)
						return printIngameHint();

					// The branch first requires the WorldGuard region name to be free. It then
					// runs WorldGuard's own "region define" as the player and looks the region up
					// again. If WorldGuard did not create it, the lookup stays null and this
					// branch ends without a message of its own.
					if (args.length == 3) {
						if (args[1].equalsIgnoreCase("normal")
								|| args[1].equalsIgnoreCase("parent")) {
							// check if region exists
							if (plugin.getWorldGuard()
									.getRegionManager(player.getWorld())
									.getRegion(args[2]) == null) {

								plugin.getWorldGuard().onCommand(player, new PluginsCommand("region"), "region", new String[]{"define", args[2]});

								// Get region
								ProtectedRegion WorldGuardRegion = plugin
										.getWorldGuard()
										.getRegionManager(player.getWorld())
										.getRegion(args[2]);

								if (WorldGuardRegion != null) {
									// A "normal" region becomes a tradeable region and is focused.
									// CONNECT_REGION is stored as the player's pending action, and
									// the PLACE_SIGN message prompts the next step.
									if (args[1].equalsIgnoreCase("normal")) {
										// create region
										final TradeableRegion newTradeable = plugin
												.getGlobalRegionManager()
												.getRegionManager(
														player.getWorld())
												.createTradeableRegion(
														WorldGuardRegion);
										// select the new region
										plugin.getPlayerVars(player).setFocussedRegion(newTradeable);
										
										// set pending action
										plugin.getPlayerVars(player).setCurrentAction(PlayerVars.RfsAction.CONNECT_REGION);
										
										// set flag and ground-level automatically
										final ConfigHandler cfg = plugin.getConfigHandler();
										// The warp is set by dispatching the "region flag <name>
										// teleport here" command as the sender, so it uses the
										// sender's current position.
										if ( cfg.getGeneralConfigBoolean("auto-set.warp") ) {
											Bukkit.dispatchCommand(sender, "region flag " + args[2] + " teleport here");
										}
										if ( cfg.getGeneralConfigBoolean("auto-set.ground-level")) {
											// The ground level is one block below the block the
											// player stands in. A player at block Y 65 sets ground
											// level 64.
											final int yLoc = player.getLocation().getBlockY()-1;
											newTradeable.setGroundLevel(yLoc);
											logger.sendPredifinedMessage(player, "GROUND_LEVEL_SET", Integer.toString(yLoc));
										}
										
										// output msgs
										logger.sendPredifinedMessage(player,
												"PLACE_SIGN");

									} else { // parent
										// create region
										final ParentRegion newParent = plugin
												.getGlobalRegionManager()
												.getRegionManager(
														player.getWorld())
												.addParentRegion(
														WorldGuardRegion);
										// select the new region
										plugin.getPlayerVars(player).setFocussedRegion(newParent);
									}

								}

							} else {
								// Reached when WorldGuard already knows a region of that name,
								// whether or not it is tracked here.
								logger.sendPredifinedMessage(player,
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
				
				// region addParent
				if (args[0].equalsIgnoreCase("addParent")) {
					// addParent takes either "<name>", which uses the player's world, or "<world>
					// <name>", which the console must use. The new parent region becomes the
					// sender's focus.
					if (!checkAdmin(sender))
						return true;

					if (args.length == 2) {
						// region addParent <name>
						
						if (fromConsole == false) {
							ParentRegion newParent = plugin.getGlobalRegionManager()
									.getRegionManager(player.getWorld())
									.addParentRegion((args[1]));
							// A null result means the named region could not be turned into a
							// parent region, which is reported as REGION_NOT_FOUND.
							if (newParent != null) {
								logger.sendPredifinedMessage(sender, "REGION_ADDED");
	
								// select the new region
								plugin.getPlayerVars(player).setFocussedRegion(newParent);
								logger.outputToConsole("Player " + pname + " added '" + newParent.getName() + "' to parent-regions in world '" + player.getWorld().getName() + "'");
							} else {
								logger.sendPredifinedMessage(sender, "REGION_NOT_FOUND");
							}
						} else {
							// A console sender has no current world, so the one-argument form only
							// prints the console usage.
							printConsoleUsage("/region addParent <world> <region-name>");
						}
						
					} else if (args.length == 3) {
						// region addParent <world> <name>
						// get world
						World currentWorld = null;
						// This uses the same case-insensitive, last-match-wins world scan as
						// select.
						for (World world : plugin.getServer().getWorlds()) {
							if (world.getName().equalsIgnoreCase(args[1])) {
								currentWorld = world;
							}
						}
						
						if (currentWorld != null) {
							ParentRegion newParent = plugin.getGlobalRegionManager()
									.getRegionManager(currentWorld)
									.addParentRegion((args[2]));
							if (newParent != null) {
								logger.sendPredifinedMessage(sender, "REGION_ADDED");

								// select the new region
								if (fromConsole == false) {
									plugin.getPlayerVars(player).setFocussedRegion(newParent);
								} else {
									consoleRegion = newParent;
								}
								// who() labels the log line "Player <name>" or "Console".
								logger.outputToConsole(who(sender) + " added '" + newParent.getName() + "' to parent-regions in world '" + currentWorld.getName() + "'");
							} else {
								logger.sendPredifinedMessage(sender, "REGION_NOT_FOUND");
							}
						} else {
							logger.sendPredifinedMessage(sender,
									"WORLD_NOT_FOUND");
						}
					} else {
						// Reached with zero extra arguments or with more than two.
						printUsage(sender,
								"//region addParent [world] <region-name>");
					}
					return true;
				}

				// region list
				if (args[0].equalsIgnoreCase("list")) {
					// Any sender may list another player's regions by naming them, with no
					// permission check. The console must always name a player.
					String forPlayerName = null;
					if (args.length > 1) {
						// other player
						forPlayerName = args[1];
						logger.sendPredifinedMessage(sender, "REGION_LIST_OTHERS", forPlayerName);
					} else if (fromConsole == false) {
						// sender
						forPlayerName = player.getName();
						logger.sendPredifinedMessage(sender, "REGION_LIST");
					} else {
						// console
						printConsoleUsage("/region list <playername>");
						return true;
					}
					
					String status;
					// Numbering starts at 1, the same scheme getRegionByNumber expects for "#n" in
					// select and warp. That method reads the list through the Player overload of
					// getRegionsOfPlayer, while this loop uses the String overload.
					int counter = 1;
					for (TradeableRegion region : plugin
							.getGlobalRegionManager().getRegionsOfPlayer(
									forPlayerName)) {
						// A region is listed as bought when isBought() is true and as rented
						// otherwise.
						if (region.isBought())
							status = logger.getPredifinedMessage("BOUGHT");

						else
							status = logger.getPredifinedMessage("RENTED");

						sender.sendMessage("#" + counter + " [World "
								+ region.getWorld().getName() + "]" + "  "
								+ ChatColor.DARK_PURPLE + region.getName() + " "
								+ ChatColor.GRAY + status);
						counter++;

					}
					return true;
				}
				
				// region listAll
				if (args[0].equalsIgnoreCase("listAll")) {
					if (!checkAdmin(sender)) {
						return true;
					}
					
					// args.length is at least 1 in this block, so the check effectively limits the
					// command to at most one world argument.
					if (args.length >= 1 && args.length <= 2) {
						// get current world
						World currentWorld;
						
						// Without a world argument the player's current world is used. The console
						// has no world, so it must name one.
						if (args.length == 1) {
							if (fromConsole == true) {
								printConsoleUsage("/region listAll <world>");
								return true;
							}
							
							currentWorld = player.getWorld();
						} else {
							// world was specified
							currentWorld = plugin.getServer().getWorld(args[1]);
							if (currentWorld == null) {
								logger.sendPredifinedMessage(sender, "WORLD_NOT_FOUND");
								return true;
							}
						}
						
						// list data
						RfsRegionManager manager = plugin.getGlobalRegionManager().getRegionManager(currentWorld);
						List<TradeableRegion> regions = manager.getRegions();
						// The returned list is sorted in place by TradeableRegion's natural order.
						// The parent regions are first copied into a new ArrayList and then sorted
						// by name with ParentRegionNameComperator.
						Collections.sort(regions);
						List<ParentRegion> parents = new ArrayList<ParentRegion>(manager.getParentRegions());
						ParentRegionNameComperator pComp = new ParentRegionNameComperator();
						Collections.sort(parents, pComp);
						
						// print info
						logger.sendPredifinedMessage(sender, "REGION_LISTALL");
						// Builds a single chat line. Regions without any sign are shown in gray
						// and the colour is then reset to white. A separator follows every name
						// except the last, so for three regions ", " is appended after entries 1
						// and 2 only.
						StringBuilder regionsString = new StringBuilder(ChatColor.WHITE + " ");
						int i = 1;
						boolean foundRegionWithoutSign = false;
						for (TradeableRegion region : regions) {
							if (region.getSigns().size() != 0) {
								regionsString.append(region.getName());
							} else {
								regionsString.append(ChatColor.GRAY).append(region.getName()).append(ChatColor.WHITE);
								foundRegionWithoutSign = true;
							}
							
							if (i != regions.size()) {
								regionsString.append(", ");
							}
							i++;
						}
						sender.sendMessage(regionsString.toString());
						// The explanatory note is only sent when at least one region was shown in
						// gray.
						if (foundRegionWithoutSign) {
							logger.sendPredifinedMessage(sender, "REGION_LISTALL_NO_SIGNS");
						}
						
						logger.sendPredifinedMessage(sender, "REGION_LISTALL_PARENTS");
						// Parent names are joined the same way, but all of them stay in white.
						StringBuilder parentRegionsString = new StringBuilder(ChatColor.WHITE + " ");
						i = 1;
						for (ParentRegion parent : parents) {
							parentRegionsString.append(parent.getName());
							
							if (i != parents.size()) {
								parentRegionsString.append(", ");
							}
							i++;
						}
						sender.sendMessage(parentRegionsString.toString());
						
					} else {
						printUsage(sender, "//region listAll [world]");
					}
					return true;
				}
				
				// region warp
				if (args[0].equalsIgnoreCase("warp")
						|| args[0].equalsIgnoreCase("teleport")
						|| args[0].equalsIgnoreCase("tp")
						|| args[0].equalsIgnoreCase("spawn")) {
					// warp, teleport, tp and spawn are aliases. Teleporting needs a player, so the
					// console only gets the in-game hint.
					if (fromConsole == true)
						return printIngameHint();

					// With no number, the focused region is used, whatever its kind. The teleport
					// itself is delegated by dispatching "region teleport <name>" as the sender.
					if (args.length == 1) {
						// get focussed region
						ExistingRegion region = plugin.getPlayerVars(player).getFocussedRegion();
						if (region != null) {
							// execute warp cmd
							Bukkit.getServer().dispatchCommand(sender,"region teleport " + region.getName());
						} else {
							// Having no focused region at all is reported with the wrong-type
							// message.
							sendRegionOfWrongType(sender);

						}
					} else if (args.length == 2) {
						// region nr. was specified
						TradeableRegion region = getRegionByNumber(player, args[1]);
						if (region != null) {
							// execute warp cmd
							Bukkit.getServer().dispatchCommand(sender,"region teleport " + region.getName());
						} else {
							logger.sendPredifinedMessage(sender, "REGION_NOT_FOUND");
						}
					} else {
						printUsage(sender, "//region warp [#number]");
					}
					return true;
				}
				
				
				// gather focus-region info
				ExistingRegion defRegion = null;
				TradeableRegion region = null;
				ParentRegion parentRegion = null;
				
				if (fromConsole == false) {
					defRegion = plugin.getPlayerVars(player).getFocussedRegion();
					if (plugin.getPlayerVars(player).getFocussedRegion() instanceof TradeableRegion) {
						region = (TradeableRegion) plugin.getPlayerVars(player).getFocussedRegion();
					} else if (plugin.getPlayerVars(player).getFocussedRegion() instanceof ParentRegion) {
						parentRegion = (ParentRegion) plugin.getPlayerVars(player).getFocussedRegion();
					}
				} else {
					defRegion = consoleRegion;
					if (consoleRegion instanceof TradeableRegion) {
						region = (TradeableRegion) consoleRegion;
					} else if (consoleRegion instanceof ParentRegion) {
						parentRegion = (ParentRegion) consoleRegion;
					}
				}
				// Without a focused region, even an unknown subcommand gets the wrong-type message
				// here instead of the usage text at the end.
				if (defRegion == null)
					return sendRegionOfWrongType(sender);
				
				
				// TRADING COMMANDS
				
				// region buy
				if (args[0].equalsIgnoreCase("buy")) {
					if (fromConsole == true)
						return printIngameHint();

					// Buying, renting, selling and giving away only apply to tradeable regions. A
					// focused parent region stops here.
					if (region == null)
						return sendRegionOfWrongType(sender);

					// A null reason means the purchase may proceed. Any other value is shown to
					// the player inside the CANT_BUY message.
					String reason = plugin.getGlobalRegionManager().getCantBuyReason(region, player);
					if (reason == null) {
						// Ownership and the bought flag are updated first. The buying price is
						// then withdrawn once and the withdrawal is recorded on the region with
						// updateLastWithdrawal.
						region.changeOwner(pname);
						region.setIsBought(true);

						// collect money
						final int price = region.getBuyingPrice();
						econ.withdrawPlayer(pname, price);
						region.updateLastWithdrawal();

						logger.sendPredifinedMessage(player, "COLLECTING_MONEY", Integer.toString(price),region.getName());
						logger.sendPredifinedMessage(player, "PURCHASED");
						logger.outputToConsole("World: '"+player.getWorld().getName()+"' - Player " + pname + " bought region '" + region.getName() +"'");
					} else {
						logger.sendPredifinedMessage(player, "CANT_BUY", reason);
					}
					return true;
				}

				// region rent
				if (args[0].equalsIgnoreCase("rent")) {
					if (fromConsole == true)
						return printIngameHint();
					
					if (region == null)
						return sendRegionOfWrongType(sender);
					
					// rent takes either no arguments or "<duration> <unit>". Two or four and more
					// arguments only print the usage.
					if (args.length == 1 || args.length == 3) {
						// If the sender already owns the region (compared case-insensitively),
						// rent changes the lease of a rented region instead of taking a new one,
						// and no money is charged.
						if (pname.equalsIgnoreCase(region.getOwner())) { // change rental-time
							
							if (!region.isBought()) {
								// A bare "rent" by the owner sets the expiry to null. "rent 2 d"
								// instead replaces it with now plus two days.
								if ( args.length == 1) { // remove rental-time
									region.setLeaseExpiry(null);
									logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
									
								} else { // change rental-time
									// parseDurationToTimestamp returns -1 for a non-numeric or
									// non-positive count and for an unknown unit.
									long expiry = parseDurationToTimestamp(args[1], args[2]);
									if (expiry != -1) {
										region.setLeaseExpiry(expiry);
										logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
										
									} else {
										printUsage(sender, "//region rent [<duration> <time-unit>]");
									}
								}
								
							} else {
								// region is bought and can't be rented
								logger.sendPredifinedMessage(player, "CANT_RENT", logger.getPredifinedMessage("R_INFO_CANNOT_TAKEN"));
							}
							
						} else { // rent a new region
							// Renting a region the sender does not own is checked by
							// getCantRentReason, where null means allowed.
							String reason = plugin.getGlobalRegionManager().getCantRentReason(region, player);
							if (reason == null) {
								
								// parse duration if defined
								Long expiry = null;
								// Without a duration, expiry stays null. With one, the boxed value
								// is checked against -1 before any state changes, so a bad
								// duration leaves the region untouched.
								if (args.length == 3) {
									expiry = parseDurationToTimestamp(args[1], args[2]);
									if (expiry == -1) {
										// problem while parsing duration
										printUsage(sender, "//region rent [<duration> <time-unit>]");
										return true;
									}
								}
								
								// Owner, rented status and expiry are all set before the first
								// rent payment is withdrawn and recorded.
								region.changeOwner(pname);
								region.setIsBought(false);
								region.setLeaseExpiry(expiry);
								
								// collect money
								final int rent = region.getRent();
								econ.withdrawPlayer(pname, rent);
								region.updateLastWithdrawal();
								
								logger.sendPredifinedMessage(player,
										"COLLECTING_MONEY",
										Integer.toString(rent),region.getName());
								logger.sendPredifinedMessage(player, "PURCHASED");
								logger.outputToConsole("World: '"+player.getWorld().getName()+"' - Player " + pname + " rented region '" + region.getName() +"'");
							} else {
								logger.sendPredifinedMessage(player, "CANT_RENT", reason);
							}
						}
						
					} else {
						printUsage(sender, "//region rent [<duration> <time-unit>]");
					}
					return true;
				}

				// region sell
				if (args[0].equalsIgnoreCase("sell")) {
					if (fromConsole == true)
						return printIngameHint();

					if (region == null)
						return sendRegionOfWrongType(sender);

					// Only the current owner may sell. The null check keeps an unowned region from
					// matching.
					if (region.getOwner() != null
							&& region.getOwner().equalsIgnoreCase(pname)) {
						// Only bought regions can be sold. Rented regions go through unrent
						// instead.
						if (region.isBought()) {
							// check permission
							if (region.playerHasPermissionSell(player)) {

								final int price = region.getSellingPrice();

								// A bare "sell" returns the region for its selling price. When
								// getAutoRebuild(true) is on, the first call only warns and stores
								// SELL_REGION as the pending action. A second "sell" while that
								// action is still pending pays out, clears the owner, runs the
								// rebuild and clears the action.
								if (args.length == 1) {
									// sell to free
									PlayerVars pv = plugin.getPlayerVars(player);
									
									if (region.getAutoRebuild(true) && pv.getCurrentAction() != PlayerVars.RfsAction.SELL_REGION) {
										// ask for confirmation first
										logger.sendPredifinedMessage(player, "REBUILD_WARNING", region.getName());
										pv.setCurrentAction(PlayerVars.RfsAction.SELL_REGION);
									} else {
										// force sell
										econ.depositPlayer(pname, price);
										region.changeOwner(null);
										logger.sendPredifinedMessage(player, "DEPOSITION",
												Integer.toString(price));
										logger.sendPredifinedMessage(player,
												"REGION_SOLD");
										plugin.getGardener().runAutoRebuild(region);
										pv.setCurrentAction(null);
									}
								} else if (args.length == 3) {
									// sell to specific player

									Player soldto = plugin.getServer().getPlayer(args[1]);

									if (soldto != null) {

										// The amount starts at -1, so unparsable text and negative
										// amounts both end up in the INVALID_VALUE branch. An
										// amount of 0 is accepted.
										double amount = -1;
										try {
											amount = Double.parseDouble(args[2]);
										} catch (NumberFormatException e) {
										}

										if (amount >= 0) {
											// Nothing changes hands yet. The offer is stored as
											// the seller's outgoing offer and the buyer's incoming
											// offer, replacing any earlier ones, and the buyer
											// completes it with accept.
											OfferForSale offer = new OfferForSale(region, amount);
											PlayerVars pv = plugin.getPlayerVars(player);
											PlayerVars pv2 = plugin.getPlayerVars(soldto);
											pv.setOfferForSaleOut(offer);
											pv2.setOfferForSaleIn(offer);
											logger.sendPredifinedMessage(player, "OUTGOING_OFFER", region.getName(), soldto.getName(), Double.toString(amount));
											logger.sendPredifinedMessage(soldto, "INCOMING_OFFER", region.getName(), player.getName(), Double.toString(amount));

										} else {
											// input not allowed
											logger.sendPredifinedMessage(sender, "INVALID_VALUE");
										}

									} else {
										// player not found
										logger.sendPredifinedMessage(player, "PLAYER_NOT_FOUND");
									}

								} else {
									printUsage(sender, "//region sell [player, amount]");
								}

							} else {
								// no permission
								logger.sendPredifinedMessage(player, "NO_PERMISSION");
							}
						} else {
							// region not bought -> region can't be sold
							logger.sendPredifinedMessage(player,
									"REGION_NOT_BOUGHT");
						}

					} else {
						logger.sendPredifinedMessage(player, "NOT_OWNER");
					}
					return true;
				}

				// region unrent
				if (args[0].equalsIgnoreCase("unrent")) {
					// unrent mirrors the sell-to-free path for rented regions, using UNRENT_REGION
					// as the confirmation action. It pays nothing back and reuses the REGION_SOLD
					// message.
					if (fromConsole == true)
						return printIngameHint();

					if (region == null)
						return sendRegionOfWrongType(sender);

					if (region.getOwner() != null
							&& region.getOwner().equalsIgnoreCase(pname)) {
						if (!region.isBought()) {
							// check permission
							if (region.playerHasPermissionUnrent(player)) {
								PlayerVars pv = plugin.getPlayerVars(player);
								
								// The same two-step confirmation as sell: the first call only
								// warns when auto-rebuild is on, and a repeated call performs the
								// unrent.
								if (region.getAutoRebuild(true) && pv.getCurrentAction() != PlayerVars.RfsAction.UNRENT_REGION) {
									// confirm to unrent
									logger.sendPredifinedMessage(player, "REBUILD_WARNING", region.getName());
									pv.setCurrentAction(PlayerVars.RfsAction.UNRENT_REGION);
								} else {
									// unrent
									region.changeOwner(null);
									logger.sendPredifinedMessage(player, "REGION_SOLD");
									plugin.getGardener().runAutoRebuild(region);
									pv.setCurrentAction(null);
								}
							} else {
								// no permission
								logger.sendPredifinedMessage(player, "NO_PERMISSION");
							}
						} else {
							logger.sendPredifinedMessage(player,
									"REGION_NOT_RENTED");
						}
					} else {
						logger.sendPredifinedMessage(player, "NOT_OWNER");
					}
					return true;
				}

				// region giveto
				if (args[0].equalsIgnoreCase("giveto")) {
					if (fromConsole == true)
						return printIngameHint();

					if (region == null)
						return sendRegionOfWrongType(sender);

					// giveto also requires the caller to be the owner, compared
					// case-insensitively.
					if (region.getOwner() != null
							&& region.getOwner().equalsIgnoreCase(pname)) {
						// check permission
						boolean isBought = region.isBought();

						// The permission needed depends on how the region is held. A bought region
						// needs the sell permission and a rented one needs the unrent permission.
						if ((isBought && region.playerHasPermissionSell(player)) ||
								(!isBought && region.playerHasPermissionUnrent(player))) {

							if (args.length == 2) {

								Player newplayer = plugin.getServer()
										.getPlayer(args[1]);

								if (newplayer != null) {

									// A giveto is an offer with price 0.0. The recipient completes
									// it with accept like any sale, and the money calls there then
									// move 0.
									OfferForSale offer = new OfferForSale(region, 0.0);
									PlayerVars pv = plugin.getPlayerVars(player);
									PlayerVars pv2 = plugin.getPlayerVars(newplayer);
									pv.setOfferForSaleOut(offer);
									pv2.setOfferForSaleIn(offer);
									// The status word tells the recipient whether they would
									// receive a bought or a rented region.
									String status = isBought ? logger.getPredifinedMessage("BOUGHT") : logger.getPredifinedMessage("RENTED");
									logger.sendPredifinedMessage(player, "OUTGOING_GIVETO", region.getName(), newplayer.getName());
									logger.sendPredifinedMessage(newplayer, "INCOMING_GIVETO", region.getName(), player.getName(), status);

								} else {

									// player not found
									logger.sendPredifinedMessage(player,
											"PLAYER_NOT_FOUND");
								}
							} else {
								printUsage(sender, "//region giveto <player>");
							}
						} else {
							// no permission!
							logger.sendPredifinedMessage(player, "NO_PERMISSION");
						}
					} else {
						logger.sendPredifinedMessage(player, "NOT_OWNER");
					}
					return true;
				}

				// region accept
				if (args[0].equalsIgnoreCase("accept")) {
					// accept completes the incoming offer stored by sell or giveto.
					if (fromConsole == true)
						return printIngameHint();

					PlayerVars pv = plugin.getPlayerVars(player);
					OfferForSale offer = pv.getOfferForSaleIn();
					
					// Only a present offer that passes isValid() can be accepted. Anything else
					// gets NOTHING_TO_ACCEPT.
					if (offer != null && offer.isValid()) {
						
						// This overload of getCantBuyReason also receives the offer price.
						String cantBuyReason = plugin.getGlobalRegionManager().getCantBuyReason(offer.getRegion(), player, offer.getPrice());
						if (cantBuyReason == null) {
						
							// The price is withdrawn from the acceptor and deposited to the
							// provider by name, and then ownership moves. The bought or rented
							// flag is never touched here, so a rented region given away stays
							// rented.
							econ.withdrawPlayer(pname, offer.getPrice());
							econ.depositPlayer(offer.getProvider(),	offer.getPrice());
									
							offer.getRegion().changeOwner(pname);
								
								
							// notify provider
							Player provider = plugin.getServer().getPlayer(offer.getProvider()); 
							// The provider is only notified while online, and only then is their
							// outgoing offer cleared. An offline provider keeps it.
							if (provider != null) {
								if (offer.getPrice() != 0) logger.sendPredifinedMessage(provider, "DEPOSITION", Double.toString(offer.getPrice()));
								logger.sendPredifinedMessage(provider, "REGION_SOLD");
								// remove latest offer
								plugin.getPlayerVars(provider).setOfferForSaleOut(null);
							}
								
							// collect money
							if (offer.getPrice() != 0) logger.sendPredifinedMessage(player, "COLLECTING_MONEY", Double.toString(offer.getPrice()), offer.getRegion().getName());
							// The acceptor's incoming offer is cleared and the acquired region
							// becomes their focus.
							logger.sendPredifinedMessage(player, "PURCHASED");
									
							// unassign offer
							pv.setOfferForSaleIn(null);
								
							// select the new region
							pv.setFocussedRegion(offer.getRegion());
							logger.outputToConsole("World '"+offer.getRegion().getWorld().getName()+"': Player " + offer.getProvider() + " sold region '" + offer.getRegion().getName() + "' to player '" + pname + "' for " + offer.getPrice());
						} else {
							logger.sendPredifinedMessage(player, "CANT_BUY", cantBuyReason);
						}
					} else {
						logger.sendPredifinedMessage(player, "NOTHING_TO_ACCEPT");
					}
					return true;
				}

				// region set
				if (args[0].equalsIgnoreCase("set")) {
					// Every set property is admin-only. Leaving out the value usually stores null,
					// which clears the setting on this region.
					if (!checkAdmin(sender))
						return true;

					if (args.length > 1) {

						// possible values
						if (args[1].equalsIgnoreCase("unit-type")
								|| args[1].equalsIgnoreCase("unitType")
								|| args[1].equalsIgnoreCase("unit")) {

							// Only exactly three arguments set a unit type. Two arguments, or four
							// and more, clear it.
							if (args.length == 3) {

								// getUnitType returns null for text it does not recognise, and
								// that is reported as INVALID_VALUE.
								DefaultRegion.UnitType type = RfsGlobalRegionManager
										.getUnitType(args[2]);
								if (type != null) {

									defRegion.setUnitType(type);
									logger.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");

									// Prices depend on the unit type, so signs are refreshed. A
									// tradeable region updates its own signs and a parent region
									// updates its children's signs.
									if (region != null) {
										region.updateSigns();
									} else if (parentRegion != null) {
										parentRegion.updateChildrenSigns();
									}

								} else {
									// invalid value
									logger.sendPredifinedMessage(sender,
											"INVALID_VALUE");
								}

							} else {
								defRegion.setUnitType(null);
								logger.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");

								if (region != null) {
									region.updateSigns();
								} else if (parentRegion != null) {
									parentRegion.updateChildrenSigns();
								}
							}

						} else if (args[1].equalsIgnoreCase("price")) {

							// The price sub-key picks which per-unit value to set. The value is
							// parsed with Double.parseDouble, and a missing value clears that
							// price.
							if (args.length > 2) {

								if (args[2].equalsIgnoreCase("buy")) {

									if (args.length > 3) {
										try {
											Double d = Double
													.parseDouble(args[3]);
											defRegion.setBuyingPricePerUnit(d);
											logger.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");

											if (region != null) {
												region.updateSigns();
											} else if (parentRegion != null) {
												parentRegion
														.updateChildrenSigns();
											}

										} catch (NumberFormatException e) {
											logger.sendPredifinedMessage(sender,
													"INVALID_VALUE");
										}
									} else {
										defRegion.setBuyingPricePerUnit(null);
										logger.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");

										if (region != null) {
											region.updateSigns();
										} else if (parentRegion != null) {
											parentRegion.updateChildrenSigns();
										}
									}

								} else if (args[2].equalsIgnoreCase("sell")) {

									if (args.length > 3) {
										try {
											Double d = Double
													.parseDouble(args[3]);
											defRegion.setSellingPricePerUnit(d);
											logger.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");

											if (region != null) {
												region.updateSigns();
											} else if (parentRegion != null) {
												parentRegion
														.updateChildrenSigns();
											}
										} catch (NumberFormatException e) {
											logger.sendPredifinedMessage(sender,
													"INVALID_VALUE");
										}

									} else {
										defRegion.setSellingPricePerUnit(null);
										logger.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");

										if (region != null) {
											region.updateSigns();
										} else if (parentRegion != null) {
											parentRegion.updateChildrenSigns();
										}
									}

								} else if (args[2].equalsIgnoreCase("taxes")) {

									// Unlike the other prices, changing taxes does not refresh any
									// signs.
									if (args.length > 3) {
										try {
											Double d = Double
													.parseDouble(args[3]);
											defRegion.setTaxesPerUnit(d);
											logger.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");
										} catch (NumberFormatException e) {
											logger.sendPredifinedMessage(sender,
													"INVALID_VALUE");
										}

									} else {
										defRegion.setTaxesPerUnit(null);
										logger.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");
									}

								} else if (args[2].equalsIgnoreCase("rent")) {

									if (args.length > 3) {
										try {
											Double d = Double
													.parseDouble(args[3]);
											defRegion.setRentPerUnit(d);
											logger.sendPredifinedMessage(sender,
													"CHANGE_APPLIED");

											if (region != null) {
												region.updateSigns();
											} else if (parentRegion != null) {
												parentRegion
														.updateChildrenSigns();
											}

										} catch (NumberFormatException e) {
											logger.sendPredifinedMessage(sender,
													"INVALID_VALUE");
										}

									} else {

										defRegion.setRentPerUnit(null);
										logger.sendPredifinedMessage(sender,
												"CHANGE_APPLIED");
										if (region != null) {
											region.updateSigns();
										} else if (parentRegion != null) {
											parentRegion.updateChildrenSigns();
										}
									}

								} else {
									printUsage(sender, "//region set price < buy | sell | taxes | rent > [value]");
								}
							} else {
								printUsage(sender, "//region set price < buy | sell | taxes | rent > [value]");
							}
						} else if (args[1].equalsIgnoreCase("buyable")) {

							// Any word outside isFalse's list counts as true, so "maybe" makes the
							// region buyable. With no word at all, the setting is cleared.
							if (args.length > 2) {
								if (isFalse(args[2]))
									defRegion.setIsBuyable(false);
								else
									defRegion.setIsBuyable(true);
							} else {
								defRegion.setIsBuyable(null);
							}

							logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
							if (region != null) {
								region.updateSigns();
							} else if (parentRegion != null) {
								parentRegion.updateChildrenSigns();
							}
						} else if (args[1].equalsIgnoreCase("rentable")) {

							// This follows the same true/false/clear rule as buyable and also
							// refreshes the signs.
							if (args.length > 2) {

								if (isFalse(args[2]))
									defRegion.setIsRentable(false);
								else
									defRegion.setIsRentable(true);
							} else {
								defRegion.setIsRentable(null);
							}

							logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
							if (region != null) {
								region.updateSigns();
							} else if (parentRegion != null) {
								parentRegion.updateChildrenSigns();
							}
						} else if (args[1].equalsIgnoreCase("permission-required-buy") 
								|| args[1].equalsIgnoreCase("perm-buy")) {

							// The permission-required flags change no signs, so no refresh follows
							// them.
							if (args.length > 2) {

								if (isFalse(args[2]))
									defRegion.setIsPermissionRequiredBuy(false);
								else
									defRegion.setIsPermissionRequiredBuy(true);
							} else {
								defRegion.setIsPermissionRequiredBuy(null);
							}

							logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");

						} else if (args[1]
								.equalsIgnoreCase("permission-required-rent") 
								|| args[1]
								.equalsIgnoreCase("perm-rent")) {

							if (args.length > 2) {

								if (isFalse(args[2]))
									defRegion.setIsPermissionRequiredRent(false);
								else
									defRegion.setIsPermissionRequiredRent(true);
							} else {
								defRegion.setIsPermissionRequiredRent(null);
							}

							logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");

						} else if (args[1].equalsIgnoreCase("priority")) {
							// Priority only exists on parent regions. Any other focus gets the
							// wrong-type message.
							if (parentRegion == null) {
								return sendRegionOfWrongType(sender);
							}

							if (args.length > 2) {
								// A non-integer value throws out of parseInt and is reported as
								// INVALID_VALUE. The meaning of setPriority's second argument is
								// not defined in this class.
								try {
									int i = Integer.parseInt(args[2]);
									parentRegion.setPriority(i, true);
									
									logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");

								} catch (Exception e) {
									logger.sendPredifinedMessage(sender, "INVALID_VALUE");
								}

							} else {

								printUsage(sender, "//region set priority <value>");
							}
							
						} else if (args[1].equalsIgnoreCase("max-regions")
								|| args[1].equalsIgnoreCase("region-limit")) {

							// The per-player region limit takes an integer. Leaving it out clears
							// the limit.
							if (args.length > 2) {
								try {
									int i = Integer.parseInt(args[2]);
									defRegion.setMaxRegionsPerPlayer(i);
									
									logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");

								} catch (Exception e) {
									logger.sendPredifinedMessage(sender, "INVALID_VALUE");
								}

							} else {
								defRegion.setMaxRegionsPerPlayer(null);
								logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
							}

						} else if (args[1].equalsIgnoreCase("max-regions-group")
								|| args[1].equalsIgnoreCase("region-limit-group")) {

							// "<group> <limit>" writes into the map returned by
							// getMaxRegionsPerPlayerGroups. "<group>" alone removes that group's
							// entry, and any other count prints the usage.
							if (args.length == 4) {
								try {

									int ammount = Integer.parseInt(args[3]);
									defRegion.getMaxRegionsPerPlayerGroups().put(args[2],ammount);

									logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");

								} catch (Exception e) {
									logger.sendPredifinedMessage(sender, "INVALID_VALUE");
								}
							} else if (args.length == 3) {

								defRegion.getMaxRegionsPerPlayerGroups().remove(args[2]);
								logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");

							} else {
								printUsage(sender, "//region set max-regions-group <group-name> [region-limit]");
							}

						} else if (args[1].equalsIgnoreCase("auto-rebuild")) {

							// Exactly one value sets the flag through isFalse, no value clears it,
							// and more values print the usage.
							if (args.length == 3) {

								if (isFalse(args[2])) {
									defRegion.setAutoRebuild(false);
								} else {
									defRegion.setAutoRebuild(true);
								}
								logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
							} else if (args.length == 2) {

								defRegion.setAutoRebuild(null); // means absent
								logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");

							} else {
								printUsage(sender, "//region set auto-rebuild [true|false]");
							}

						} else if (args[1].equalsIgnoreCase("auto-rebuild-id")
								|| args[1]
										.equalsIgnoreCase("auto-rebuild-block-id")
								|| args[1].equalsIgnoreCase("rebuild-block-id")) {

							if (args.length == 3) {
								// Vault's Items.itemByString resolves the text to an item, which
								// must be a block. Both its id and its sub-type are stored.
								ItemInfo item = Items.itemByString(args[2]);
								if (item != null && item.isBlock()) {
									defRegion.setRebuildBlockId(item.getId());
									defRegion.setRebuildBlockData(item.getSubTypeId());
									logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
								} else {
									logger.sendPredifinedMessage(sender, "INVALID_VALUE");
								}
							} else if (args.length == 2) {

								// Clearing only nulls the block id. The stored data value remains,
								// but dump shows it only while an id is set.
								defRegion.setRebuildBlockId(null); // means absent
								logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");

							} else {
								printUsage(sender, "//region set auto-rebuild-id [block-id]");
							}

						} else if (args[1]
								.equalsIgnoreCase("auto-rebuild-operations")
								|| args[1].equalsIgnoreCase("rebuild-operations")) {

							if (args.length > 2) {

								// Two double-quote characters typed as the only value store an
								// empty string, which differs from the null that "no value"
								// stores.
								if (args.length == 3 && args[2].equals("\"\"")) {
									defRegion.setRebuildPlusOperations("");
								} else {
									// The remaining arguments are joined with single spaces, so
									// "rebuild-operations grass fence" stores "grass fence".
									StringBuilder operations = new StringBuilder();
									for (int i = 2; i < args.length; i++) {
										operations.append(args[i]);
										if (i != args.length - 1) {
											operations.append(' ');
										}
									}
									defRegion.setRebuildPlusOperations(operations.toString());
								}

							} else {
								defRegion.setRebuildPlusOperations(null); // means
																			// absent
							}
							logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");

						} else if (args[1].equalsIgnoreCase("owner")) {

							// Admins can set an owner directly without any money moving. Three
							// arguments keep the bought flag, a fourth argument of buy/bought or
							// rent/rented also sets it, and no name clears the owner without
							// stamping the withdrawal time.
							if (region != null) {
								if (args.length > 2) {
									
									if (args.length == 3) {
										region.changeOwner(args[2]);
										region.updateLastWithdrawal();
										
									} else if (args.length == 4) {
										if (args[3].equalsIgnoreCase("buy") || args[3].equalsIgnoreCase("bought")) {
											region.changeOwner(args[2]);
											region.updateLastWithdrawal();
											region.setIsBought(true);
											
										} else if (args[3].equalsIgnoreCase("rent") || args[3].equalsIgnoreCase("rented")) {
											region.changeOwner(args[2]);
											region.updateLastWithdrawal();
											region.setIsBought(false);
										
										} else {
											printUsage(sender, "//region set owner <player> [buy|rent]");
											return true;
										}
										
									} else {
										printUsage(sender, "//region set owner <player> [buy|rent]");
										return true;
									}
									
									logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
								} else {
									region.changeOwner(null);
									logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
								}
							} else {
								return sendRegionOfWrongType(sender);
							}

						} else if (args[1].equalsIgnoreCase("ground-level")
								|| args[1].equalsIgnoreCase("groundlevel")) {
							
							if (region != null) {
								if (args.length > 2) {
									// ".me" uses one block below the player's feet, as define
									// does. The console has no position and must give a number.
									if (args[2].equalsIgnoreCase(".me")) {
										if (fromConsole == false) {
											region.setGroundLevel(player.getLocation().getBlockY() - 1);
											logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
										} else {
											printConsoleUsage("/region set ground-level <value>");
										}
									} else {
										try {
											region.setGroundLevel(Integer.parseInt(args[2]));
											logger.sendPredifinedMessage(sender, "CHANGE_APPLIED");
										} catch (NumberFormatException e) {
											logger.sendPredifinedMessage(sender, "INVALID_VALUE");
										}
									}
								} else {
									printUsage(sender, "//region set ground-level < .me | value >");
								}
							} else {
								return sendRegionOfWrongType(sender);
							}

						} else if (args[1].equalsIgnoreCase("warp")
								|| args[1].equalsIgnoreCase("teleport")
								|| args[1].equalsIgnoreCase("tp")
								|| args[1].equalsIgnoreCase("spawn")) {

							if (region == null)
								return sendRegionOfWrongType(sender);

							// The warp is set by dispatching "region flag <name> teleport here" as
							// the sender. "-remove" or "-r" dispatches the flag command without a
							// value.
							if (args.length == 2) {
								// execute warp cmd
								Bukkit.dispatchCommand(sender,
										"region flag " + region.getName() + " teleport here");
							} else if (args.length == 3) {
								if (args[2].equalsIgnoreCase("-remove") || args[2].equalsIgnoreCase("-r")) {
									// execute warp cmd
									Bukkit.dispatchCommand(sender,
											"region flag " + region.getName() + " teleport");
								} else {
									printUsage(sender, "//region set warp [-remove]");
								}
							} else {
								printUsage(sender, "//region set warp [-remove]");
							}

						} else if (args[1].equalsIgnoreCase("isBought")) {

							if (region != null) {
								if (args.length == 3) {

									// Uses the same isFalse rule as the other flags, but a value
									// is required here.
									if (isFalse(args[2]))
										region.setIsBought(false);
									else
										region.setIsBought(true);

									logger.sendPredifinedMessage(sender,
											"CHANGE_APPLIED");

								} else {
									printUsage(sender, "//region set isBought < true | false >");
								}
							} else {
								return sendRegionOfWrongType(sender);
							}
						
						} else {
							printUsage(
									sender,
									"//region set < unit-type | price <...> | buyable | rentable | perm-buy | perm-rent | max-regions | max-regions-group <...> | auto-rebuild | auto-rebuild-id | auto-rebuild-operations | warp | owner | ground-level | priority > [value]");
						}

					} else {
						printUsage(
								sender,
								"//region set < unit-type | price <...> | buyable | rentable | perm-buy | perm-rent | max-regions | max-regions-group <...> | auto-rebuild | auto-rebuild-id | auto-rebuild-operations | warp | owner | ground-level | priority > [value]");
					}
					return true;
				}

				// region info
				if (args[0].equalsIgnoreCase("info")) {
					// info works only for a tradeable focus and has no permission check.
					if (region != null) {
						logger.sendRegionInfo(sender, region);
					} else {
						return sendRegionOfWrongType(sender);
					}

					return true;
				}

				// region dump
				if (args[0].equalsIgnoreCase("dump")) {
					if (!checkAdmin(sender))
						return true;

					sender.sendMessage(ChatColor.DARK_PURPLE + "|---------------- Region-Info ----------------|");

					// When the focus is not tradeable, the name comes from the parent region.
					if (region != null) {
						printDumpMsg(sender, "Name", region.getName());
					} else {
						printDumpMsg(sender, "Name", parentRegion.getName());
					}
					// Each toString overload turns null, meaning not set on this region, into a
					// gray "---", so unset values stand out from real values.
					final String unitType = RfsGlobalRegionManager.unitTypeToString(defRegion.getUnitType());
					printDumpMsg(sender, "Unit-Type", toString(unitType));
					printDumpMsg(sender, "Price per unit", "");
					printDumpMsg(sender, "    Buy", toString(defRegion.getBuyingPricePerUnit()));
					printDumpMsg(sender, "    Sell", toString(defRegion.getSellingPricePerUnit()));
					printDumpMsg(sender, "    Taxes", toString(defRegion.getTaxesPerUnit()));
					printDumpMsg(sender, "    Rent", toString(defRegion.getRentPerUnit()));
					printDumpMsg(sender, "Buyable", toString(defRegion.isBuyable()));
					printDumpMsg(sender, "Rentable", toString(defRegion.isRentable()));
					printDumpMsg(sender, "Perm-Buy", toString(defRegion.isPermissionRequiredBuy()));
					printDumpMsg(sender, "Perm-Rent", toString(defRegion.isPermissionRequiredRent()));
					printDumpMsg(sender, "Max-Regions", toString(defRegion.getMaxRegionsPerPlayer()));
					// Group limits are printed as "name:limit" pairs, each followed by two spaces.
					StringBuilder groups = new StringBuilder();
					for (Map.Entry<String, Integer> entry : defRegion.getMaxRegionsPerPlayerGroups().entrySet()) {
						groups.append(entry.getKey());
						groups.append(":");
						groups.append(entry.getValue());
						groups.append("  ");
					}
					printDumpMsg(sender, "    Groups", groups.toString());
					printDumpMsg(sender, "Auto-rebuilding", "");
					printDumpMsg(sender, "    Auto-rebuild", toString(defRegion.getAutoRebuild()));
					final Integer blockId = defRegion.getRebuildBlockId();
					String s = toString(blockId);
					// The block data is appended only when it is positive, so id 5 with data 2
					// prints "5:2" and data 0 prints just "5".
					if (blockId != null) {
						final Short blockData = defRegion.getRebuildBlockData();
						if (blockData != null && blockData > 0) {
							s += ":" + blockData;
						}
					}
					printDumpMsg(sender, "    Block-Id", s);
					printDumpMsg(sender, "    Operations", toString(defRegion.getRebuildPlusOperations()));
					if (parentRegion != null) {
						printDumpMsg(sender, "Priority", Integer.toString(parentRegion.getPriority()));
					}
					if (region != null) {
						StringBuilder parentRegions = new StringBuilder();
						// The size is read first so that no separator follows the last parent
						// name.
						int ammountParents = region.getParentRegions().size();
						int i = 0;
						for (ParentRegion parent : region.getParentRegions() ) {
							i++;
							parentRegions.append(parent.getName());
							if ( i != ammountParents) {
								parentRegions.append(", ");
							}
						}
						printDumpMsg(sender, "Parent-Regions", parentRegions.toString());
					}
					sender.sendMessage(ChatColor.DARK_PURPLE + "|-------------------------------------------|");
					return true;
				}

				// region delete/remove
				if (args[0].equalsIgnoreCase("delete")
						|| args[0].equalsIgnoreCase("remove")) {
					if (!checkAdmin(sender))
						return true;

					// The focused region is removed from the manager of its own world, not
					// necessarily the sender's world. Afterwards only the sender's focus is
					// cleared.
					if (args.length == 1) {
						if (region != null) {
							plugin.getGlobalRegionManager()
									.getRegionManager(region.getWorld())
									.removeRegion(
											region);
							logger.sendPredifinedMessage(sender,
									"REGION_DELETED", region.getName());
							logger.outputToConsole(who(sender) + " removed region '" + region.getName() + "' in world '" + region.getWorld().getName() + "'");
							if (fromConsole) {
								consoleRegion = null;
							} else {
								plugin.getPlayerVars(player).setFocussedRegion(null);
							}
						} else if (parentRegion != null) {
							plugin.getGlobalRegionManager()
									.getRegionManager(parentRegion.getWorld())
									.removeRegion(
											parentRegion);
							logger.sendPredifinedMessage(sender,
									"REGION_DELETED", parentRegion.getName());
							logger.outputToConsole(who(sender) + " removed region '" + parentRegion.getName() + "' in world '" + parentRegion.getWorld().getName() + "'");
							if (fromConsole) {
								consoleRegion = null;
							} else {
								plugin.getPlayerVars(player).setFocussedRegion(null);
							}
						}
					} else {
						printUsage(sender, "//region remove");
					}
					return true;
				}

				// region rebuild
				if (args[0].equalsIgnoreCase("rebuild")) {
					if (!checkAdmin(sender))
						return true;

					// A one-block rebuild needs a tradeable focus, a ground level and a block
					// item. The GroundLevelNotSetException is caught silently, since the ground
					// level was checked just before.
					if (region != null) {
						if (args.length == 2) {
							if (region.getGroundLevel(true) != null) {
								ItemInfo item = Items.itemByString(args[1]);
								if (item != null && item.isBlock()) {
									try {
										plugin.getGardener()
											.go(region, item.getId(),Short.valueOf(item.getSubTypeId()));
									} catch (GroundLevelNotSetException e) {
									}
								} else {
									logger.sendPredifinedMessage(sender,
											"INVALID_VALUE");
								}
							} else {
								logger.sendPredifinedMessage(sender,
										"GROUNDLEVEL_NOT_SET");
								printUsage(sender,
										"//region set ground-level < .me | value >");
							}
						} else {
							printUsage(sender, "//region rebuild <block-id>");
						}
					} else {
						return sendRegionOfWrongType(sender);
					}
					return true;
				}
				
				// region rebuild+
				if (args[0].equalsIgnoreCase("rebuild+")) {
					if (!checkAdmin(sender))
						return true;

					if (region != null) {
						if (args.length > 1) {
							if (region.getGroundLevel(true) != null) {
								// Each argument after "rebuild+" is passed to the gardener as a
								// separate operation, in the order typed. A non-cuboid region
								// sends CUBOID_ONLY for each failing operation and the loop
								// continues.
								for (int i = 1; i < args.length; i++) {
									try {
										plugin.getGardener()
												.go(region, args[i]);
									} catch (GroundLevelNotSetException e) {
									} catch (RegionTypeNotSupportedException e) {
										logger.sendPredifinedMessage(sender, "CUBOID_ONLY");
									}
								}
							} else {
								logger.sendPredifinedMessage(sender,
										"GROUNDLEVEL_NOT_SET");
								printUsage(sender,
										"//region set ground-level < .me | value >");
							}
						} else {
							printUsage(
									sender,
									"//region rebuild+ <operations - grass | sand | fence | small_hedge | big_hedge >");
						}
					} else {
						return sendRegionOfWrongType(sender);
					}
					return true;
				}

				// region addmember
				if (args[0].equalsIgnoreCase("addmember")) {
					// Admins may always manage members. A player may also do it when they own the
					// focused tradeable region and hold the addmember permission. The !fromConsole
					// test comes first, so player is never dereferenced for the console.
					if (perms.playerHasPermission(sender, "admin")
							|| (!fromConsole && region != null && player.getName().equalsIgnoreCase(
									region.getOwner()) && perms
									.playerHasPermission(player, "addmember"))) {
						if (region != null) {
							// The owner's own name is refused and only prints the usage. The
							// contains check keeps an existing member from being added twice.
							if (args.length == 2
									&& !args[1].equalsIgnoreCase(region
											.getOwner())) {
								if (!region.getWorldGuardRegion().getMembers()
										.contains(args[1]))
									region.getWorldGuardRegion().getMembers()
											.addPlayer(args[1]);
								logger.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region addmember <player-name>");
							}
						} else {
							sendRegionOfWrongType(sender);
						}
					} else {
						logger.sendPredifinedMessage(sender, "NO_PERMISSION");
					}
					return true;
				}

				// region delmember
				if (args[0].equalsIgnoreCase("delmember")) {
					// Removing members checks the same addmember permission as adding them.
					if (perms.playerHasPermission(sender, "admin")
							|| (!fromConsole && region != null && player.getName().equalsIgnoreCase(
									region.getOwner()) && perms
									.playerHasPermission(player, "addmember"))) {
						if (region != null) {
							if (args.length == 2
									&& !args[1].equalsIgnoreCase(region
											.getOwner())) {
								DefaultDomain members = region
										.getWorldGuardRegion().getMembers();
								// Only an existing member is removed. Their LWC protections inside
								// the region are removed along with them, while CHANGE_APPLIED is
								// reported in either case.
								if (members.contains(args[1])) {
									// remove
									members.removePlayer(args[1]);
									/* remove lwc access */
									LwcIntegration.removeProtections(region, args[1]);
								}

								logger.sendPredifinedMessage(sender,
										"CHANGE_APPLIED");
							} else {
								printUsage(sender,
										"//region delmember <player-name>");
							}
						} else {
							sendRegionOfWrongType(sender);
						}
					} else {
						logger.sendPredifinedMessage(sender, "NO_PERMISSION");
					}
					return true;
				}
				
				// flag command
				if (args[0].equalsIgnoreCase("flag")
						|| args[0].equalsIgnoreCase("setflag")) {
					
					if (region == null)
						return sendRegionOfWrongType(sender);

					// Everything after the subcommand is forwarded with the focused region's name
					// inserted. With region plot1, "flag greeting Hello" dispatches "region flag
					// plot1 greeting Hello", and a bare "flag" dispatches with a trailing space.
					String forwardArgs = "";
					if (args.length != 1) forwardArgs = StringUtils.join(args, ' ', 1, args.length);
					Bukkit.getServer().dispatchCommand(sender,"region flag " + region.getName() + ' ' + forwardArgs);
					return true;

				}

			}

			// unknown command
			printUsage(
					sender,
					"//region < list | select | info | buy | sell | rent | unrent | addmember | delmember | flag | warp >");

			printAdminUsage(sender,
					"//region < define | addParent | listall || dump | set <...> | remove | rebuild | rebuild+ > [value]");
			return true;
		}

		// Returning false for another command name tells Bukkit that this handler did not process
		// it.
		return false;
	}

	/**
	 * Returns true so that callers can write "return sendRegionOfWrongType(sender)" and still mark
	 * the command as handled.
	 */
	private boolean sendRegionOfWrongType(CommandSender sender) {
		logger.sendPredifinedMessage(sender, "REGION_OF_WRONG_TYPE");
		return true;
	}

	/**
	 * Treats false, no, disable and disabled (any case) and the exact text "0" as false. Every
	 * other string is true, for example "off" or "nope".
	 */
	private boolean isFalse(String s) {
		if (s.equalsIgnoreCase("false") || s.equals("0")
				|| s.equalsIgnoreCase("no") || s.equalsIgnoreCase("disable")
				|| s.equalsIgnoreCase("disabled")) {
			return true;
		}
		return false;

	}
	
	/**
	 * Each dump line is a purple key followed by a white value.
	 */
	private void printDumpMsg(CommandSender sender, String key, String value) {
		sender.sendMessage(ChatColor.DARK_PURPLE + "| " + key + ":  " + ChatColor.WHITE + value);
	}
	
	/**
	 * Which overload runs is chosen by the argument's static type. All four turn null into the
	 * same gray placeholder.
	 */
	private String toString(Double d) {
		if (d == null) {
			return ChatColor.GRAY + "---";
		}
		return Double.toString(d);
	}
	private String toString(Boolean b) {
		if (b == null) {
			return ChatColor.GRAY + "---";
		}
		return Boolean.toString(b);
	}
	private String toString(Integer i) {
		if (i == null) {
			return ChatColor.GRAY + "---";
		}
		return Integer.toString(i);
	}
	private String toString(String s) {
		if (s == null) {
			return ChatColor.GRAY + "---";
		}
		return s;
	}
	
	/**
	 * Produces the actor prefix for console log lines.
	 */
	private String who(CommandSender sender) {
		if (sender instanceof Player) {
			return "Player " + ((Player) sender).getName();
		} else {
			return "Console";
		}
	}
	
	// if an error occurs, it returns -1
	private long parseDurationToTimestamp(String durationString, String timeUnit) {
		long duration = -1;
		try {
			duration = Long.parseLong(durationString);
		} catch (NumberFormatException e) {
			return -1;
		}
		if (duration <= 0) return -1;
		
		if (timeUnit.equalsIgnoreCase("s")
				|| timeUnit.equalsIgnoreCase("sec")
				|| timeUnit.equalsIgnoreCase("secs")
				|| timeUnit.equalsIgnoreCase("second")
				|| timeUnit.equalsIgnoreCase("seconds")) {
			// is seconds
		} else if (timeUnit.equalsIgnoreCase("m")
				|| timeUnit.equalsIgnoreCase("min")
				|| timeUnit.equalsIgnoreCase("mins")
				|| timeUnit.equalsIgnoreCase("minute")
				|| timeUnit.equalsIgnoreCase("minutes")) {
			// is minutes
			duration *= 60;
			
		} else if (timeUnit.equalsIgnoreCase("h")
				|| timeUnit.equalsIgnoreCase("hour")
				|| timeUnit.equalsIgnoreCase("hours")) {
			// is hours
			duration *= 60 * 60;
			
		} else if (timeUnit.equalsIgnoreCase("d")
				|| timeUnit.equalsIgnoreCase("day")
				|| timeUnit.equalsIgnoreCase("days")) {
			// is days
			duration *= 24 * 60 * 60;
						
		} else {
			// invalid time-unit
			return -1;
		}
		// Milliseconds are divided by 1000 so that the result is in the same seconds scale as the
		// duration.
		return System.currentTimeMillis() / 1000 + duration;
	}
	
	// it returns null if the specified region wasn't found
	private TradeableRegion getRegionByNumber(Player player, String number) {
		if (number.startsWith("#")) number = number.substring(1);
		
		try {
			int num = Integer.parseInt(number);
			// Uses the Player overload of getRegionsOfPlayer, so the number refers to the sender's
			// own list.
			List<TradeableRegion> list = plugin.getGlobalRegionManager().getRegionsOfPlayer(player);
			// num-1 because region-list starts with 1 and actual lists start with 0
			// only allow specified numbers from 1 <= n <= list.size()
			if ( num <= 0 || num > list.size() ) return null;

			return list.get(num-1);
			
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
