/*
 * Handles the player-facing auction command. onCommand rejects senders that are not players, then
 * either opens a GUI through GuiManager or runs a chat-based handler chosen by the first argument;
 * an unknown subcommand falls back to the main GUI. The selling and buy-request handlers check
 * input against PluginConfig limits and the economy handler. They then create a record with an id
 * from storage.generateId, add it to DataStorage and call plugin.saveAllData. Several handlers
 * check their own permission node, because onCommand itself checks none.
 */
package com.telnovan.commands;

import com.telnovan.TelnoVan;
import com.telnovan.config.PluginConfig;
import com.telnovan.gui.GuiManager;
import com.telnovan.models.AuctionItem;
import com.telnovan.models.BuyRequest;
import com.telnovan.storage.DataStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AuctionCommand implements CommandExecutor, TabCompleter {

    private final TelnoVan plugin;
    private final DataStorage storage;
    private final GuiManager guiManager;
    private final PluginConfig config;
    /**
     * Names offered by tab completion. The switch also accepts "buyrequest", which creates a
     * request, while "buyrequests" opens the GUI; only the latter is in this list.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "sell", "search", "history", "trends", "wishlist", "profile", "mailbox", 
            "stats", "buyrequests", "listings", "reload"
    );

    public AuctionCommand(TelnoVan plugin, DataStorage storage, GuiManager guiManager, PluginConfig config) {
        this.plugin = plugin;
        this.storage = storage;
        this.guiManager = guiManager;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }

        // No arguments and an unrecognised subcommand both open the main GUI rather than printing
        // usage.
        if (args.length == 0) {
            guiManager.openMain(player);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "sell":
                handleSell(player, args);
                break;
            case "search":
                handleSearch(player, args);
                break;
            case "history":
                handleHistory(player, args);
                break;
            case "trends":
                handleTrends(player);
                break;
            case "wishlist":
                handleWishlist(player, args);
                break;
            case "profile":
                handleProfile(player, args);
                break;
            case "mailbox":
                handleMailbox(player);
                break;
            case "stats":
                handleStats(player);
                break;
            case "buyrequests":
                handleBuyRequests(player, args);
                break;
            case "listings":
                handleListings(player);
                break;
            case "reload":
                handleReload(player);
                break;
            case "buyrequest":
                handleCreateBuyRequest(player, args);
                break;
            default:
                guiManager.openMain(player);
        }

        return true;
    }

    /**
     * Lists the item in the main hand. Checks run in a fixed order: permission, a non-air held
     * item, blacklist, the per-player listing cap, then the price argument. A player already at
     * the cap is therefore refused before the price is parsed.
     */
    private void handleSell(Player player, String[] args) {
        if (!player.hasPermission("auctionhouse.sell")) {
            player.sendMessage("§cYou don't have permission to sell items!");
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType() == Material.AIR) {
            player.sendMessage("§cHold an item in your hand to sell!");
            return;
        }

        if (config.isBlacklisted(held.getType())) {
            player.sendMessage("§cThis item is blacklisted!");
            return;
        }

        // The cap is reached when the active count equals the configured maximum; with a maximum
        // of 5, the sixth listing is refused.
        if (storage.getActiveCount(player.getUniqueId()) >= config.getMaxListingsPerPlayer()) {
            player.sendMessage("§cYou have reached the maximum of " + config.getMaxListingsPerPlayer() + " active listings!");
            return;
        }

        if (args.length < 2) {
            player.sendMessage("§cUsage: /ah sell <price>");
            player.sendMessage("§7Examples: /ah sell 1000, /ah sell 1.5k, /ah sell 2m");
            return;
        }

        double price;
        try {
            // parsePrice accepts suffixed forms like those in the usage hint (1.5k, 2m) and throws
            // NumberFormatException on anything it cannot read.
            price = GuiManager.parsePrice(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage("§cInvalid price! Usage: /ah sell <price>");
            return;
        }

        // Both bounds are inclusive: a price exactly at the minimum or maximum is accepted.
        if (price < config.getMinPrice()) {
            player.sendMessage("§cMinimum price is " + plugin.getEconomyHandler().format(config.getMinPrice()));
            return;
        }

        if (price > config.getMaxPrice()) {
            player.sendMessage("§cMaximum price is " + plugin.getEconomyHandler().format(config.getMaxPrice()));
            return;
        }

        String id = storage.generateId();
        AuctionItem item = new AuctionItem(id, player.getUniqueId(), player.getName(), 
                held.clone(), price, config.getAuctionDuration());
        storage.addActiveAuction(item);
        player.getInventory().setItemInMainHand(null);

        player.sendMessage("§a§lItem Listed!");
        player.sendMessage("§fYou listed §a" + getItemName(held) + " §ffor §6" + plugin.getEconomyHandler().format(price));
        
        // Notify wishlist users
        plugin.getNotificationManager().checkWishlist(item);
        // Notifications are sent only after the listing has been stored and the hand cleared.
        plugin.getNotificationManager().checkFavoriteSellers(item);
        
        plugin.saveAllData();
    }

    /**
     * Matches by substring on material names with underscores removed, against the query with
     * spaces removed. So "diamond sword" becomes "diamondsword" and matches DIAMOND_SWORD, while
     * "sword" matches every sword material. Display names are not searched.
     */
    private void handleSearch(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§cUsage: /ah search <item name>");
            return;
        }

        String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).toLowerCase();
        List<AuctionItem> results = new ArrayList<>();

        for (AuctionItem item : storage.getActiveAuctions()) {
            String itemName = item.getMaterial().name().toLowerCase().replace("_", "");
            if (itemName.contains(query.replace(" ", ""))) {
                results.add(item);
            }
        }

        if (results.isEmpty()) {
            player.sendMessage("§cNo results found for '" + query + "'");
            return;
        }

        player.sendMessage("§6§l══════════════════════════════");
        player.sendMessage("§e§lSearch Results for: " + query);
        
        // At most ten results are printed, in storage order; with 13 matches the last line reads
        // "... and 3 more results".
        for (int i = 0; i < Math.min(10, results.size()); i++) {
            AuctionItem item = results.get(i);
            player.sendMessage("§7" + (i + 1) + ". §f" + getItemName(item.getItem()) + 
                    " §7- §6" + plugin.getEconomyHandler().format(item.getPrice()) +
                    " §7by §f" + item.getSellerName());
        }

        if (results.size() > 10) {
            player.sendMessage("§7... and " + (results.size() - 10) + " more results");
        }
        
        player.sendMessage("§6§l══════════════════════════════");
    }

    private void handleHistory(Player player, String[] args) {
        if (!player.hasPermission("auctionhouse.history")) {
            player.sendMessage("§cNo permission!");
            return;
        }

        if (args.length < 2) {
            player.sendMessage("§cUsage: /ah history <item>");
            return;
        }

        // The item is found in two steps: an exact Material name after uppercasing, then a scan of
        // all materials comparing names with underscores removed, case-insensitively, so
        // "diamondsword" finds DIAMOND_SWORD. Only args[1] is read.
        String itemName = args[1].toUpperCase();
        Material material = Material.getMaterial(itemName);
        if (material == null) {
            // Try to find by name
            for (Material mat : Material.values()) {
                if (mat.name().replace("_", "").equalsIgnoreCase(itemName.replace("_", ""))) {
                    material = mat;
                    break;
                }
            }
            if (material == null) {
                player.sendMessage("§cItem not found! Usage: /ah history <item>");
                return;
            }
        }

        guiManager.openHistory(player, material);
    }

    private void handleTrends(Player player) {
        guiManager.openTrends(player);
    }

    private void handleWishlist(Player player, String[] args) {
        if (!player.hasPermission("auctionhouse.wishlist")) {
            player.sendMessage("§cNo permission!");
            return;
        }
        guiManager.openWishlist(player);
    }

    private void handleProfile(Player player, String[] args) {
        if (!player.hasPermission("auctionhouse.profile")) {
            player.sendMessage("§cNo permission!");
            return;
        }

        if (args.length < 2) {
            // Without a name argument the player's own profile opens; a given name is passed to
            // the GUI as typed.
            guiManager.openProfile(player, player.getName());
            return;
        }

        guiManager.openProfile(player, args[1]);
    }

    private void handleMailbox(Player player) {
        if (!player.hasPermission("auctionhouse.mailbox")) {
            player.sendMessage("§cNo permission!");
            return;
        }
        guiManager.openMailbox(player);
    }

    private void handleStats(Player player) {
        if (!player.hasPermission("auctionhouse.stats")) {
            player.sendMessage("§cNo permission!");
            return;
        }
        guiManager.openStats(player);
    }

    private void handleBuyRequests(Player player, String[] args) {
        // Opens the buy-requests GUI; no permission node is checked and args is not read.
        guiManager.openBuyRequests(player);
    }

    /**
     * Creates a buy request from "/ah buyrequest <item> <amount> <price_per_unit>", finding the
     * material in the same two steps as handleHistory.
     */
    private void handleCreateBuyRequest(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage("§cUsage: /ah buyrequest <item> <amount> <price_per_unit>");
            return;
        }

        String itemName = args[1].toUpperCase();
        Material material = Material.getMaterial(itemName);
        if (material == null) {
            for (Material mat : Material.values()) {
                if (mat.name().replace("_", "").equalsIgnoreCase(itemName.replace("_", ""))) {
                    material = mat;
                    break;
                }
            }
            if (material == null) {
                player.sendMessage("§cInvalid item!");
                return;
            }
        }

        int amount;
        try {
            // The amount must be a positive int; zero, negatives and non-numbers all get the same
            // message.
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage("§cInvalid amount!");
            return;
        }

        if (amount <= 0) {
            player.sendMessage("§cInvalid amount!");
            return;
        }

        double pricePerUnit;
        try {
            // The price is read with Double.parseDouble rather than GuiManager.parsePrice, so
            // suffixes like 1.5k are not accepted here. "NaN" and "Infinity" parse without error,
            // which is why isFinite is checked next.
            pricePerUnit = Double.parseDouble(args[3]);
        } catch (NumberFormatException e) {
            player.sendMessage("§cInvalid price!");
            return;
        }

        if (!Double.isFinite(pricePerUnit) || pricePerUnit <= 0) {
            player.sendMessage("§cInvalid price!");
            return;
        }

        // The int amount is widened to double, so 64 at 2.5 each gives 160.0. A huge unit price
        // can push the product to Infinity, which the next check rejects.
        double totalPrice = amount * pricePerUnit;

        if (!Double.isFinite(totalPrice)) {
            player.sendMessage("§cInvalid price!");
            return;
        }

        // The player must hold at least the full total, while the request itself stores the amount
        // and the per-unit price.
        if (!plugin.getEconomyHandler().hasBalance(player.getUniqueId(), totalPrice)) {
            player.sendMessage("§cYou don't have enough money! You need " + 
                    plugin.getEconomyHandler().format(totalPrice));
            return;
        }

        String id = storage.generateId();
        BuyRequest br = new BuyRequest(id, player.getUniqueId(), player.getName(), material, amount, pricePerUnit);
        storage.addBuyRequest(br);

        player.sendMessage("§a§lBuy Request Created!");
        player.sendMessage("§fLooking for §e" + amount + "x " + formatMaterial(material) + 
                " §ffor §6" + plugin.getEconomyHandler().format(totalPrice));
        player.sendMessage("§7Other players can now fulfill this request");
        
        plugin.saveAllData();
    }

    private void handleListings(Player player) {
        List<AuctionItem> listings = storage.getActiveAuctionsForPlayer(player.getUniqueId());
        
        if (listings.isEmpty()) {
            player.sendMessage("§cYou have no active listings!");
            return;
        }

        player.sendMessage("§6§l══════════════════════════════");
        player.sendMessage("§e§lYour Active Listings (" + listings.size() + ")");
        
        for (AuctionItem item : listings) {
            // Each line shows the display name or formatted material, the price, and the time left
            // from getTimeRemaining as formatted by GuiManager.getTimeLeft.
            player.sendMessage("§f" + getItemName(item.getItem()) + " §7- " +
                    "§6" + plugin.getEconomyHandler().format(item.getPrice()) +
                    " §7- " + GuiManager.getTimeLeft(item.getTimeRemaining()));
        }
        
        player.sendMessage("§6§l══════════════════════════════");
    }

    private void handleReload(Player player) {
        // The player command has no overall admin gate, so reload checks the admin node itself.
        if (!player.hasPermission("auctionhouse.admin")) {
            player.sendMessage("§cNo permission!");
            return;
        }
        plugin.reloadPluginConfig();
        player.sendMessage("§aConfiguration reloaded!");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the first argument by lowercase prefix; for example, "s" gives sell,
        // search and stats.
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Prefers the item's custom display name, and falls back to the formatted material name when
     * there is no meta or no display name.
     */
    private String getItemName(ItemStack item) {
        if (item.getItemMeta() != null && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        return formatMaterial(item.getType());
    }

    /**
     * Capitalises the first letter of each underscore-separated word of the enum name and
     * lowercases the rest, so DIAMOND_SWORD becomes "Diamond Sword".
     */
    private String formatMaterial(Material material) {
        String[] parts = material.name().split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase()).append(" ");
        }
        return sb.toString().trim();
    }
}
