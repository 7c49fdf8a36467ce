/*
 * Handles the admin auction command. After a permission check, onCommand picks a private handler
 * from the first argument. The handlers read and change the shared DataStorage, the plugin config
 * and online players' inventories. The two handlers that move listings from the active set to the
 * expired set end by calling plugin.saveAllData, while the blacklist toggle writes back through
 * the config setter instead. Tab completion offers only the first-level subcommand names.
 */
package com.telnovan.commands;

import com.telnovan.TelnoVan;
import com.telnovan.gui.GuiManager;
import com.telnovan.models.AuctionItem;
import com.telnovan.models.SaleRecord;
import com.telnovan.storage.DataStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AdminCommand implements CommandExecutor, TabCompleter {

    private final TelnoVan plugin;
    private final DataStorage storage;
    private final GuiManager guiManager;
    /**
     * Names offered by tab completion; they match the switch cases in onCommand one for one.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "remove", "blacklist", "history", "forceexpire", "logs", "reload"
    );

    public AdminCommand(TelnoVan plugin, DataStorage storage, GuiManager guiManager) {
        this.plugin = plugin;
        this.storage = storage;
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The admin permission is checked before any argument is parsed, so every subcommand,
        // reload included, sits behind it.
        if (!sender.hasPermission("auctionhouse.admin")) {
            sender.sendMessage("§cYou don't have permission to use admin commands!");
            return true;
        }

        if (args.length == 0) {
            // With no arguments a player gets the admin dashboard GUI; the console has no
            // inventory to open, so it is told to give a subcommand.
            if (sender instanceof Player player) {
                guiManager.openAdminDashboard(player);
            } else {
                sender.sendMessage("§cConsole must specify a subcommand!");
            }
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "remove":
                handleRemove(sender, args);
                break;
            case "blacklist":
                handleBlacklist(sender, args);
                break;
            case "history":
                handleHistory(sender, args);
                break;
            case "forceexpire":
                handleForceExpire(sender, args);
                break;
            case "logs":
                handleLogs(sender, args);
                break;
            case "reload":
                handleReload(sender);
                break;
            default:
                sender.sendMessage("§cUnknown subcommand! Usage: /ahadmin <remove|blacklist|history|forceexpire|logs|reload>");
        }

        // Always returns true, so Bukkit never prints the command's own usage text; unknown input
        // is answered by the default message instead.
        return true;
    }

    /**
     * Accepts either an auction id, or a player name plus a zero-based index into that player's
     * active listings. args[1] is first looked up as an id, and only if that fails is it treated
     * as a player name, which must belong to an online player. For example, "/ahadmin remove
     * somePlayer 0" removes the first listing that getActiveAuctionsForPlayer returns for that
     * player.
     */
    private void handleRemove(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ahadmin remove <player> <index>");
            sender.sendMessage("§cOr: /ahadmin remove <auction_id>");
            return;
        }

        String id = args[1];
        AuctionItem item = storage.getActiveAuction(id);
        if (item == null) {
            if (args.length < 3) {
                sender.sendMessage("§cUsage: /ahadmin remove <player> <index>");
                sender.sendMessage("§cOr: /ahadmin remove <auction_id>");
                return;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cPlayer not found!");
                return;
            }
            try {
                // A non-numeric index throws NumberFormatException and gets the same message as an
                // out-of-range one.
                int index = Integer.parseInt(args[2]);
                List<AuctionItem> listings = storage.getActiveAuctionsForPlayer(target.getUniqueId());
                if (index < 0 || index >= listings.size()) {
                    sender.sendMessage("§cInvalid index!");
                    return;
                }
                item = listings.get(index);
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid index!");
                return;
            }
        }

        if (item != null) {
            // The listing leaves the active set and goes to the expired set whether or not the
            // seller is online, flagged expired so it loads back as ended after a restart.
            item.setExpired(true);
            storage.removeActiveAuction(item.getId());
            storage.addExpiredAuction(item);
            
            // Return item to seller
            Player seller = Bukkit.getPlayer(item.getSellerUuid());
            if (seller != null && seller.isOnline()) {
                // addItem returns the stacks that did not fit, and each one is dropped at the
                // seller's location, so nothing is lost when the inventory is full. An offline
                // seller gets nothing back here, and the listing stays in the expired set.
                Map<Integer, ItemStack> leftover = seller.getInventory().addItem(item.getItem());
                for (ItemStack rest : leftover.values()) {
                    seller.getWorld().dropItemNaturally(seller.getLocation(), rest);
                }
                seller.sendMessage("§cAn admin removed your listing: " + item.getMaterial().name());
            }

            sender.sendMessage("§aRemoved listing!");
            plugin.saveAllData();
        } else {
            sender.sendMessage("§cListing not found!");
        }
    }

    /**
     * Without an item argument this prints the current blacklist. With one, the name is uppercased
     * and must match a Material constant exactly, so "diamond_sword" becomes DIAMOND_SWORD.
     */
    private void handleBlacklist(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /ahadmin blacklist <item>");
            sender.sendMessage("§cCurrent blacklisted items:");
            for (Material mat : plugin.getPluginConfig().getBlacklistedItems()) {
                sender.sendMessage("§7- " + mat.name());
            }
            return;
        }

        String itemName = args[1].toUpperCase();
        Material material = Material.getMaterial(itemName);

        if (material == null) {
            sender.sendMessage("§cInvalid item!");
            return;
        }

        // Works on a copy of the configured set and toggles membership: a listed material is
        // removed, any other is added, and the whole set is handed back to setBlacklistedItems.
        Set<Material> blacklist = new HashSet<>(plugin.getPluginConfig().getBlacklistedItems());
        if (blacklist.contains(material)) {
            blacklist.remove(material);
            sender.sendMessage("§aRemoved " + material.name() + " from blacklist!");
        } else {
            blacklist.add(material);
            sender.sendMessage("§aAdded " + material.name() + " to blacklist!");
        }

        plugin.getPluginConfig().setBlacklistedItems(blacklist);
    }

    private void handleHistory(CommandSender sender, String[] args) {
        sender.sendMessage("§6§l══════════════════════════════");
        sender.sendMessage("§e§lRecent Sales History");
        
        // Sales are requested with a limit of 20 and printed in the order storage returns them.
        // Each line shows the price formatted by the economy handler and the age from
        // GuiManager.getTimeAgo. The args parameter is not read.
        List<SaleRecord> sales = storage.getRecentSales(20);
        for (SaleRecord sale : sales) {
            sender.sendMessage("§7" + sale.getMaterial().name() + " §f- §6" + 
                    plugin.getEconomyHandler().format(sale.getPrice()) + 
                    " §7- §f" + sale.getSellerName() + " §7-> §f" + sale.getBuyerName() +
                    " §7(" + GuiManager.getTimeAgo(sale.getSaleTime()) + ")");
        }
        
        sender.sendMessage("§6§l══════════════════════════════");
    }

    /**
     * Ends every active listing at once and reports how many were moved.
     */
    private void handleForceExpire(CommandSender sender, String[] args) {
        int count = 0;
        // Iterates over a copy, so the removeActiveAuction calls inside the loop cannot change the
        // collection being walked.
        List<AuctionItem> toExpire = new ArrayList<>(storage.getActiveAuctions());
        
        for (AuctionItem item : toExpire) {
            item.setExpired(true);
            storage.addExpiredAuction(item);
            storage.removeActiveAuction(item.getId());
            count++;

            // Same return path as handleRemove: online sellers get the item back, with any
            // overflow dropped where they stand, and offline sellers' items remain in the expired
            // set.
            Player seller = Bukkit.getPlayer(item.getSellerUuid());
            if (seller != null && seller.isOnline()) {
                Map<Integer, ItemStack> leftover = seller.getInventory().addItem(item.getItem());
                for (ItemStack rest : leftover.values()) {
                    seller.getWorld().dropItemNaturally(seller.getLocation(), rest);
                }
                seller.sendMessage("§cYour listing for " + item.getMaterial().name() + " was force-expired by an admin!");
            }
        }

        sender.sendMessage("§aForce-expired " + count + " listings!");
        plugin.saveAllData();
    }

    private void handleLogs(CommandSender sender, String[] args) {
        sender.sendMessage("§6§l══════════════════════════════");
        sender.sendMessage("§e§lAdmin Logs");
        sender.sendMessage("§7Active Listings: §f" + storage.getActiveAuctions().size());
        sender.sendMessage("§7Expired Listings: §f" + storage.getExpiredAuctions().size());
        sender.sendMessage("§7Total Sales: §f" + storage.getSaleRecords().size());
        sender.sendMessage("§7Buy Requests: §f" + storage.getBuyRequests().size());
        // Sums list sizes across every player's wishlist; for example, two players with 3 and 2
        // entries give 5.
        sender.sendMessage("§7Total Wishlist Items: §f" + storage.getAllWishlists().values().stream().mapToInt(List::size).sum());
        sender.sendMessage("§6§l══════════════════════════════");
    }

    private void handleReload(CommandSender sender) {
        plugin.reloadPluginConfig();
        sender.sendMessage("§aConfiguration reloaded!");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by lowercase prefix: "f" yields forceexpire and
        // "re" yields remove and reload. Any later argument gets an empty list.
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
