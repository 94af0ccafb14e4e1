package de.pelmelix.regionforsale.regions;

import de.pelmelix.regionforsale.ConfigHandler;
import de.pelmelix.regionforsale.OutputHandler;
import de.pelmelix.regionforsale.RegionForSale;
import de.pelmelix.regionforsale.RfsLogger;
import de.pelmelix.regionforsale.exceptions.FileException;
import de.pelmelix.regionforsale.exceptions.NoDefaultSettingException;
import de.pelmelix.regionforsale.rebuilding.Gardener;
import de.pelmelix.regionforsale.rebuilding.LevelFormatException;
import de.pelmelix.regionforsale.regions.data.GroupSettings;
import de.pelmelix.regionforsale.regions.data.MaxRegionsInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Distributes the regions in multiple {@link RfsRegionManager} in order to separate them by
 * worlds.
 */
public class RfsGlobalRegionManager {

    private RegionForSale plugin;
    private OutputHandler out;

    private BasicRegion defaultRegion;
    private ArrayList<RfsRegionManager> regionManagers;

    /**
     * Constructs a new RfsGlobalRegionManager-instance for the given plugin.
     */
    public RfsGlobalRegionManager(RegionForSale plugin) {
        this.regionManagers = new ArrayList<RfsRegionManager>();
        this.plugin = plugin;
        this.out = plugin.getOutputHandler();
    }

    /**
     * Loads the default region settings and then loads the region settings.
     */
    public void load() throws FileException {
        // The defaults are read before the managers are rebuilt, so every reload starts from the
        // current main config.
        this.loadDefaultRegionSettings();
        // Clearing first makes a reload drop managers of worlds that no longer exist.
        // addRegionManager would otherwise hand back the old manager instead of a freshly loaded
        // one.
        this.regionManagers.clear();

        List<World> worlds = this.plugin.getServer().getWorlds();
        RfsRegionManager rm;

        for (World world : worlds) {
            rm = this.addRegionManager(world);
            rm.load();
        }

        for (RfsRegionManager manager : this.regionManagers) {
            // Check for custom parent region priorities
            for (ParentRegion parent : manager.getParentRegions()) {
                // Only the first parent region with a non-zero priority is reported, because the
                // method returns right after the announcement. This return also ends load(), so it
                // must stay the last step.
                if (parent.getPriority() != 0) {

                    RfsLogger.info("------------------- Announcement -------------------");
                    RfsLogger.info("Parent-region priorities are likely about to be removed "
                            + "in one of the next versions. RegionForSale has detected that you "
                            + "have a custom priority set for region '" + parent.getName()
                            + "' in world '" + parent.getWorld().getName() + "'. "
                            + "If you need this feature please leave a reply at "
                            + "http://forward.example/rfs/parent-priorities");
                    RfsLogger.info("----------------------------------------------------");

                    return;
                }
            }
        }
    }

    /**
     * Loads and initializes the default region settings from the main config.yml file.
     */
    private void loadDefaultRegionSettings() {
        this.defaultRegion = new BasicRegion();
        ConfigHandler cfgHandler = this.plugin.getConfigHandler();

        // Set unit-type
        String unitType = cfgHandler.getMainConfigString("economic-settings.unit-type");

        if (!isValidUnitType(unitType)) {
            RfsLogger.log(Level.WARNING,
                    "The unit-type set in the main config.yml contains an invalid value"
                    + "  -> using default");

            // On an invalid value, the setting falls back to the value in the bundled resource
            // config.
            unitType = cfgHandler.getResourceMainConfig().getString("economic-settings.unit-type");
        }
        this.defaultRegion.setUnitType(getUnitType(unitType));

        // Set rollback.bottom-end (check settings)
        String rollbackBottomEnd = cfgHandler
                .getMainConfigString("region-rebuilding.rollback.bottom-end");
        try {
            // This call only validates the setting. The dummy coordinates are irrelevant, and the
            // result is discarded.
            Gardener.resolveYCoordinate(rollbackBottomEnd, 0, 0, 0);
        } catch (LevelFormatException e) {
            RfsLogger.warning("The setting \"region-rebuilding.rollback.bottom-end\" in "
                    + "the main config.yml contains an invalid value  -> using default");
            // Like the unit-type, an invalid value falls back to the bundled resource config
            // value.
            rollbackBottomEnd = cfgHandler.getResourceMainConfig().getString(
                                "region-rebuilding.rollback.bottom-end");
        }
        this.defaultRegion.setRollbackBottomLevel(rollbackBottomEnd);

        // Set other settings
        this.defaultRegion.setBuyingPricePerUnit(
                cfgHandler.getMainConfigDouble("economic-settings.costs-per-unit.buying-price"));
        this.defaultRegion.setSellingPricePerUnit(
                cfgHandler.getMainConfigDouble("economic-settings.costs-per-unit.selling-price"));
        this.defaultRegion.setTaxesPerUnit(
                cfgHandler.getMainConfigDouble("economic-settings.costs-per-unit.taxes"));
        this.defaultRegion.setRentPerUnit(
                cfgHandler.getMainConfigDouble("economic-settings.costs-per-unit.rent"));
        this.defaultRegion
            .setIsBuyable(cfgHandler.getMainConfigBoolean("economic-settings.buyable"));
        this.defaultRegion
            .setIsRentable(cfgHandler.getMainConfigBoolean("economic-settings.rentable"));

        this.defaultRegion.setIsPermissionRequiredBuy(
                cfgHandler.getMainConfigBoolean("permissions.permission-required-buy"));
        this.defaultRegion.setIsPermissionRequiredRent(
                cfgHandler.getMainConfigBoolean("permissions.permission-required-rent"));

        this.defaultRegion.setMaxRegionsPerPlayer(
                cfgHandler.getMainConfigInt("permissions.max-regions-per-player"));
        this.defaultRegion.setMaxRegionsPerPlayerBuy(
                cfgHandler.getMainConfigInt("permissions.max-regions-per-player-buy"));
        this.defaultRegion.setMaxRegionsPerPlayerRent(
                cfgHandler.getMainConfigInt("permissions.max-regions-per-player-rent"));
        this.defaultRegion
            .setMaxRentTime(cfgHandler.getMainConfigInt("permissions.max-rent-time"));

        this.defaultRegion
            .setGroundLevel(cfgHandler.getMainConfigInt("region-rebuilding.ground-level"));
        this.defaultRegion
            .setAutoRebuild(cfgHandler.getMainConfigBoolean("region-rebuilding.auto-rebuild"));

        this.defaultRegion
            .setRebuildBlockId(cfgHandler.getMainConfigInt("region-rebuilding.block-id"));
        this.defaultRegion
            .setRebuildBlockData(cfgHandler.getMainConfigShort("region-rebuilding.block-data"));
        this.defaultRegion.setRebuildPlusOperations(
                cfgHandler.getMainConfigStringList("region-rebuilding.rebuildPlus-operations"));

        this.defaultRegion
            .setRollbackEnabled(cfgHandler.getMainConfigBoolean("region-rebuilding.rollback.enabled"));

        // Set groupSettings
        ConfigHandler.readGroupSettings(this.defaultRegion.getGroupSettings(),
                cfgHandler.getMainConfig(), "Default config: ");
    }

    /**
     * Saves the regions of all region managers.
     */
    public void save() throws IOException {
        // An IOException from one manager stops the loop, so the managers after it are not saved.
        for (RfsRegionManager manager : this.regionManagers) {
            manager.saveRegions();
        }
    }

    /**
     * Returns the default region settings.
     */
    public BasicRegion getDefaultRegionSettings() {
        return this.defaultRegion;
    }

    /**
     * Adds a new region manager for the given world and returns it. If there is a region manager
     * for this world already it is returned as well and nothing is added.
     */
    public RfsRegionManager addRegionManager(World world) {
        for (RfsRegionManager manager : this.regionManagers) {
            // Worlds are matched by identity, so at most one manager exists per World object.
            if (manager.getWorld() == world) {
                return manager;
            }
        }

        RfsRegionManager newManager = new RfsRegionManager(this.plugin, world);
        this.regionManagers.add(newManager);

        return newManager;
    }

    /**
     * Removes the region manager for the given world and returns it. If there is no
     * region manager for the given world, null is returned.
     */
    public RfsRegionManager removeRegionManager(World world) throws IOException {
        RfsRegionManager manager = this.getRegionManager(world);

        if (manager != null) {
            // The regions are saved before removal. If saving throws, the manager stays in the
            // list.
            manager.saveRegions();
            this.regionManagers.remove(manager);
        }

        return manager;
    }

    /**
     * Returns the region manager for the given world. If there is no region manager
     * for the given world, null is returned.
     */
    public RfsRegionManager getRegionManager(World world) {
        // Linear search. Null is returned when no manager exists for the world, for example after
        // removeRegionManager.
        for (RfsRegionManager manager : this.regionManagers) {
            if (manager.getWorld() == world) {
                return manager;
            }
        }
        return null;
    }

    /**
     * Returns true, if the given string is a valid region unit-type ("m1", "region", "m2" or "m3")
     * and false, if not.
     */
    public static boolean isValidUnitType(String type) {
        // A null type is invalid, because getUnitType returns null for it.
        if (getUnitType(type) != null) {
            return true;
        } else return false;
    }

    /**
     * Converts the given String to a BasicRegion.UnitType-value.
     * Returns null if the given String is not a valid UnitType (one of the strings
     * "m1", "region", "m2" or "m3") or if it's null.
     */
    public static BasicRegion.UnitType getUnitType(String type) {
        if (type == null) {
            return null;

        } else if (type.equalsIgnoreCase("m1") || type.equalsIgnoreCase("region")) {
            return BasicRegion.UnitType.REGION;

        } else if (type.equalsIgnoreCase("m2")) {
            return BasicRegion.UnitType.M2;

        } else if (type.equalsIgnoreCase("m3")) {
            return BasicRegion.UnitType.M3;

        } else return null;
    }

    /**
     * Converts the given BasicRegion.UnitType-value to a String.
     *
     * @returns One of the Strings "region", "m2" and "m3" or null
     */
    public static String unitTypeToString(BasicRegion.UnitType type) {
        // A null type yields null.
        if (type == BasicRegion.UnitType.REGION) {
            return "region";

        } else if (type == BasicRegion.UnitType.M2) {
            return "m2";

        } else if (type == BasicRegion.UnitType.M3) {
            return "m3";

        } else return null;
    }


    /**
     * Returns the reason, why the given player cannot buy the given region, or null if it's
     * for sale and buyable.
     *
     * @param region The region.
     * @param player The player.
     * @returns a string with the reason or null if the player can buy a region.
     */
    public String getCantBuyReason(TradeableRegion region, Player player) {
        // The checks run in a fixed order, and the first failing one picks the message. A region
        // that is taken and also too expensive reports R_INFO_CANNOT_TAKEN, and the money check
        // runs last.
        if (region.getOwner() == null) {
            if (region.isBuyable(true)) {
                if (region.playerHasPermissionBuy(player)) {
                    if (!this.getMaxRegionsInfo(player, region, true).isLimitReached()) {
                        if (this.plugin.getEconomy().has(player.getName(), region.getBuyingPrice())) {
                            return null;
                        } else return this.out.getPredifinedMessage("R_INFO_CANNOT_PRICE");
                    } else return this.out.getPredifinedMessage("R_INFO_CANNOT_MAX_REACHED");
                } else return this.out.getPredifinedMessage("R_INFO_CANNOT_PERMISSION");
            } else return this.out.getPredifinedMessage("R_INFO_CANNOT_DISABLED");
        } else return this.out.getPredifinedMessage("R_INFO_CANNOT_TAKEN");
    }

    /**
     * Returns the reason, why the given player cannot rent the given region, or null if it's
     * for sale and rentable.
     *
     * @param region The region.
     * @param player The player.
     * @returns a string with the reason or null if the player can rent a region.
     */
    public String getCantRentReason(TradeableRegion region, Player player) {
        if (region.getOwner() == null) {
            if (region.isRentable(true)) {
                if (region.playerHasPermissionRent(player)) {
                    if (!this.getMaxRegionsInfo(player, region, false).isLimitReached()) {
                        if (this.plugin.getEconomy().has(player.getName(), region.getRent())) {
                            return null;
                        } else return this.out.getPredifinedMessage("R_INFO_CANNOT_PRICE");
                    } else return this.out.getPredifinedMessage("R_INFO_CANNOT_MAX_REACHED");
                } else return this.out.getPredifinedMessage("R_INFO_CANNOT_PERMISSION");
            } else return this.out.getPredifinedMessage("R_INFO_CANNOT_DISABLED");
        } else return this.out.getPredifinedMessage("R_INFO_CANNOT_TAKEN");
    }

    /**
     * Returns the reason, why the given player cannot yet accept the given region, or null if
     * the player can accept it.
     *
     * @param region The region.
     * @param player The player.
     * @param price The set buying/rent price.
     * @returns a string with the reason or null if the player can buy/rent a region.
     */
    public String getCantAcceptReason(TradeableRegion region, Player player, double price) {
        // Unlike the buy and rent checks, ownership is not tested here. Whether buy or rent rules
        // apply comes from region.isBought(), and the price is the one passed in rather than the
        // region's own price.
        boolean buy = region.isBought();
        boolean continu = (buy && region.isBuyable(true)) || (!buy && region.isRentable(true));

        if (continu) {
            continu = (buy && region.playerHasPermissionBuy(player))
                    || (!buy && region.playerHasPermissionRent(player));

            if (continu) {
                if (!this.getMaxRegionsInfo(player, region, region.isBought()).isLimitReached()) {
                    if (this.plugin.getEconomy().has(player.getName(), price)) {
                        return null;

                    } else return this.out.getPredifinedMessage("R_INFO_CANNOT_PRICE");
                } else return this.out.getPredifinedMessage("R_INFO_CANNOT_MAX_REACHED");
            } else return this.out.getPredifinedMessage("R_INFO_CANNOT_PERMISSION");
        } else return this.out.getPredifinedMessage("R_INFO_CANNOT_DISABLED");
    }

    /**
     * Returns the max-regions-per-player limit info the given player has on the given BasicRegion.
     *
     * @param player The player.
     * @param region The region.
     * @param buy true if the player want to buy/bought, or false if he wants to/already rent the
     * region.
     * @return A MaxRegionsInfo-object containing the max-regions-per-player limit and the current amount
     * of regions the player has.
     * @throws NoDefaultSettingException if there is no max-regions-per-player limit defined
     * (check with isRegionLimitDefined())
     */
    public MaxRegionsInfo getMaxRegionsInfo(Player player, TradeableRegion region, boolean buy) {
        if (isRegionLimitDefined(region, player, buy)) {
            return new MaxRegionsInfo(1, 0);
        }

        RegionInheritanceIterator it = region.iterator();
        it.next(); // Move to the first region

        Integer limit;
        int playerCanMaxHave;
        Boolean buyLimit;

        while (it.hasNext()) {
            BasicRegion limitingRegion = it.next();

            playerCanMaxHave = -1;
            buyLimit = null;

            for (GroupSettings groupSettings : limitingRegion.getGroupSettings()) {
                if (groupSettings.playerIsInGroup(player)) {
                    limit = null;
                    Boolean itBuyLimit = null;

                    if (buy) {
                        limit = groupSettings.getMaxRegionsPerPlayerBuy();
                    } else {
                        limit = groupSettings.getMaxRegionsPerPlayerRent();
                    }

                    // A buy- or rent-specific limit takes precedence over the general one.
                    // buyLimit stays null for a general limit, so the count then covers both
                    // bought and rented regions.
                    if (limit != null) {
                        itBuyLimit = buy;
                    } else {
                        limit = groupSettings.getMaxRegionsPerPlayer();
                    }

                    // Among the groups the player belongs to, a limit of 0 wins at once, even if
                    // another group allows more. Otherwise the highest limit wins. For example,
                    // groups with 3 and 5 give 5, but groups with 0 and 5 give 0.
                    if (limit != null) {
                        if (limit == 0) {
                            return new MaxRegionsInfo(0, 0);

                        } else if (limit > playerCanMaxHave) {
                            playerCanMaxHave = limit;
                            buyLimit = itBuyLimit;
                        }
                    }
                }
            }

            // The region's own limits are read only when none of the player's groups set one. The
            // value -1 means no limit has been found yet on this level.
            if (playerCanMaxHave == -1) {
                limit = null;
                if (buy) {
                    limit = limitingRegion.getMaxRegionsPerPlayerBuy();
                } else {
                    limit = limitingRegion.getMaxRegionsPerPlayerRent();
                }

                if (limit != null) {
                    buyLimit = buy;
                } else {
                    limit = limitingRegion.getMaxRegionsPerPlayer();
                }

                if (limit != null) {
                    playerCanMaxHave = limit;
                }
            }


            if (playerCanMaxHave != -1) {
                // Value was set; figure out, if this is the lowest limit
                switch (it.getState()) {

                // The limit comes from the first level, walking outward, that defines one for this
                // player, and the player's regions are counted over that level's scope only. A
                // parent-region limit counts regions under that parent, a world limit counts
                // regions in that world, and a global limit counts regions in all worlds.
                case 2:// Parent region: the currently defined limit will overwrite the previous
                    return new MaxRegionsInfo(playerCanMaxHave,
                            region.getRegionManager().countRegionsOfPlayer(player,
                                    (ParentRegion) limitingRegion, buyLimit));

                case 3:// World: the currently defined limit will overwrite the previous
                    return new MaxRegionsInfo(playerCanMaxHave,
                            region.getRegionManager().countRegionsOfPlayer(player, buyLimit));

                case 4:// Global: the currently defined limit will overwrite the previous
                    return new MaxRegionsInfo(playerCanMaxHave, this.countRegionsOfPlayer(player, buyLimit));

                default:
                    continue;// The loop over the iterator will limit this limit
                }
            }
        }

        // Reached only when no level in the inheritance chain defines any limit for this player.
        throw new NoDefaultSettingException();
    }

    /**
     * Returns a list containing all regions in this RegionMaganger, of which the player
     * is the owner.
     */
    public List<TradeableRegion> getRegionsOfPlayer(Player player) {
        return this.getRegionsOfPlayer(player.getName());
    }

    /**
     * Returns a list containing all regions in this RegionMaganger, of which the player
     * is the owner.
     */
    public List<TradeableRegion> getRegionsOfPlayer(String playerName) {
        ArrayList<TradeableRegion> list = new ArrayList<TradeableRegion>();

        for (RfsRegionManager manager : this.regionManagers) {
            try { // May throw a NPE, if the world was removed:
                list.addAll(manager.getRegionsOfPlayer(playerName));
            } catch (NullPointerException e) {}
        }

        return list;
    }

    /**
     * Counts all regions in all worlds that the given player owns.
     *
     * @param player The player.
     * @param bought true if the regions are bought, false if they are rented.
     * @return The amount of regions.
     */
    public int countRegionsOfPlayer(Player player, Boolean bought) {
        int amount = 0;

        for (RfsRegionManager rm : this.regionManagers) {
            // If there is a define limit, the calculated regions wouldn't be correct
            if (!isRegionLimitDefined(rm.getDefaultRegionSettings(), player, bought)) {
                amount += rm.countRegionsOfPlayer(player, bought);
            }
        }

        return amount;
    }

    /**
     * Returns true if there is a max-regions-per-player limit defined in one of the
     * following spots: On the given BasicRegion, on it's GroupSettings for the given player.
     *
     * @param settings The region settings.
     * @param player The player.
     * @param buy true for the buy, false for the rent limit or null for both of them.
     * @return true if there is a limit defined..
     */
    static boolean isRegionLimitDefined(BasicRegion settings, Player player, Boolean buy) {
        // The general limit counts whatever buy is. A buy- or rent-specific limit counts only when
        // buy is non-null, so a null buy checks the general limit alone.
        if (settings.getMaxRegionsPerPlayer() != null
                || (buy != null
                    && ((buy && settings.getMaxRegionsPerPlayerBuy() != null)
                        || (!buy && settings.getMaxRegionsPerPlayerRent() != null)))) {

            return true;

        } else {
            // Only group settings of groups the player is in are considered.
            for (GroupSettings s : settings.getGroupSettings()) {
                if (s.playerIsInGroup(player)) {

                    if (s.getMaxRegionsPerPlayer() != null
                            || (buy != null
                                && ((buy && s.getMaxRegionsPerPlayerBuy() != null)
                                    || (!buy && s.getMaxRegionsPerPlayerRent() != null)))) {

                        return true;
                    }

                }
            }
        }

        return false;
    }

    /**
     * Reloads the signs of all regions in all worlds
     */
    public void reloadAllSigns() {

        for (RfsRegionManager manager : this.regionManagers) {
            manager.reloadAllSigns();
        }

    }

}
