/*
 * Bootstraps the auction plugin: onEnable builds the config, storage, economy, analytics,
 * notification and GUI objects, wires the two commands and two listeners to them, then schedules
 * repeating jobs on the main server thread. Those jobs move expired unsold listings out of the
 * active set and hand items back to online sellers, fire expiration alerts, save storage every
 * five minutes and broadcast a market summary. onDisable saves storage once more, and the getters
 * expose the shared component instances to the rest of the plugin.
 */
package com.telnovan;

import com.telnovan.analytics.MarketAnalytics;
import com.telnovan.commands.AdminCommand;
import com.telnovan.commands.AuctionCommand;
import com.telnovan.config.PluginConfig;
import com.telnovan.economy.EconomyHandler;
import com.telnovan.gui.GuiManager;
import com.telnovan.listeners.AuctionListener;
import com.telnovan.listeners.GuiListener;
import com.telnovan.models.AuctionItem;
import com.telnovan.notifications.NotificationManager;
import com.telnovan.storage.DataStorage;

import java.util.HashMap;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class TelnoVan extends JavaPlugin {

    /**
     * Each component below is created once in onEnable and shared by reference with the commands,
     * listeners and scheduled tasks; all stay null until onEnable runs.
     */
    private DataStorage storage;
    private PluginConfig pluginConfig;
    private EconomyHandler economyHandler;
    private MarketAnalytics marketAnalytics;
    private NotificationManager notificationManager;
    private GuiManager guiManager;

    @Override
    public void onEnable() {
        getLogger().info("§a§lAuction House++ is starting...");

        // Initialize components
        pluginConfig = new PluginConfig(this);
        // Construction order matters: pluginConfig comes first because the notification and GUI
        // managers take it, and storage must exist before analytics, notifications and the GUI
        // manager, which all receive it.
        storage = new DataStorage(this);
        economyHandler = new EconomyHandler(this);
        marketAnalytics = new MarketAnalytics(storage);
        notificationManager = new NotificationManager(this, storage, pluginConfig);
        guiManager = new GuiManager(this, storage, pluginConfig);

        // Register commands
        registerCommands();

        // Register listeners
        registerListeners();

        // Start scheduled tasks
        startTasks();

        // Check economy
        if (economyHandler.hasEconomy()) {
            getLogger().info("§aEconomy hooked successfully!");
        } else {
            getLogger().warning("§eNo economy plugin found! Using internal balance system.");
        }

        getLogger().info("§a§lAuction House++ is now enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("§cSaving data...");
        // storage can still be null here if onEnable failed before creating it, so the final save
        // is skipped instead of throwing.
        if (storage != null) {
            storage.saveAll();
        }
        getLogger().info("§cAuction House++ disabled!");
    }

    /**
     * Must run after guiManager is built since both commands receive it; getCommand returns null
     * when a name is not declared in plugin.yml, and that command is then left without an executor
     * or tab completer.
     */
    private void registerCommands() {
        AuctionCommand auctionCommand = new AuctionCommand(this, storage, guiManager, pluginConfig);
        AdminCommand adminCommand = new AdminCommand(this, storage, guiManager);

        PluginCommand ahCommand = getCommand("ah");
        if (ahCommand != null) {
            ahCommand.setExecutor(auctionCommand);
            ahCommand.setTabCompleter(auctionCommand);
        }

        PluginCommand ahaCommand = getCommand("ahadmin");
        if (ahaCommand != null) {
            ahaCommand.setExecutor(adminCommand);
            ahaCommand.setTabCompleter(adminCommand);
        }
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(
            new GuiListener(this, storage, guiManager), this);
        getServer().getPluginManager().registerEvents(
            new AuctionListener(this, storage, notificationManager), this);
    }

    /**
     * All delays and periods are in server ticks at 20 per second: the expiry sweep starts after
     * 200 ticks (10 s) and repeats every 600 (30 s), alerts repeat every 1200 (1 min), and saves
     * start and repeat at 6000 (5 min).
     */
    private void startTasks() {
        // Check for expired auctions
        getServer().getScheduler().runTaskTimer(this, () -> {
            for (AuctionItem item : storage.getActiveAuctions()) {
                // Sold listings are left in place even after their time runs out; only unsold
                // expired ones are moved from the active set to the expired set, whether or not
                // the seller is online.
                if (item.isExpired() && !item.isSold()) {
                    storage.removeActiveAuction(item.getId());
                    storage.addExpiredAuction(item);

                    // Return item to player if online
                    Player seller = getServer().getPlayer(item.getSellerUuid());
                    // Only a seller who is online gets the item back at once; for an offline
                    // seller the listing simply stays in the expired set.
                    if (seller != null && seller.isOnline()) {
                        // addItem returns the stacks that did not fit; each is dropped at the
                        // seller's location so nothing vanishes when the inventory is full.
                        HashMap<Integer, ItemStack> leftover =
                            seller.getInventory().addItem(item.getItem());
                        for (ItemStack rest : leftover.values()) {
                            seller.getWorld().dropItemNaturally(
                                seller.getLocation(), rest);
                        }
                        seller.sendMessage("§c§lYour auction has expired!");
                        seller.sendMessage("§fYour §a" + item.getMaterial().name() +
                                          " §fhas been returned to your inventory.");
                    }
                }
            }
        }, 200L, 600L); // Every 30 seconds

        // Check expiration alerts every minute
        getServer().getScheduler().runTaskTimer(this, () -> {
            notificationManager.checkExpirationAlerts();
        }, 200L, 1200L);

        // Auto-save every 5 minutes
        getServer().getScheduler().runTaskTimer(this, () -> {
            storage.saveAll();
        }, 6000L, 6000L);

        // Market summary at the configured interval (in minutes)
        long reportTicks = pluginConfig.getMarketReportInterval() * 1200L;
        // reportTicks converts the configured minutes to ticks at 1200 per minute, e.g. an
        // interval of 60 gives 72000 ticks, used as both the first delay and the period.
        getServer().getScheduler().runTaskTimer(this, () -> {
            // The report covers a rolling 24 hours ending now, not a calendar day.
            MarketAnalytics.MarketReport report = marketAnalytics.generateDailyReport();
            getLogger().info("§6§lDaily Market Report Generated");
            getLogger().info("§7Most Sold: §e" + report.getMostSoldItem() +
                           " (" + report.getMostSoldCount() + ")");
            getLogger().info("§7Total Volume: §e" + economyHandler.format(report.getTotalVolume()));

            // Broadcast to online players
            getServer().getOnlinePlayers().forEach(player -> {
                // Only players holding auctionhouse.use get the broadcast; the console log above
                // is written regardless.
                if (player.hasPermission("auctionhouse.use")) {
                    player.sendMessage("§6§l══════════════════════════════");
                    player.sendMessage("§e§l📊 Daily Market Report");
                    player.sendMessage("§7Most Sold: §e" + report.getMostSoldItem() +
                                     " §7(" + report.getMostSoldCount() + " sales)");
                    player.sendMessage("§7Highest Demand: §e" + report.getHighestDemandItem());
                    player.sendMessage("§7Most Expensive Sale: §e" + report.getMostExpensiveSaleItem() +
                                     " §7- §6" + economyHandler.format(report.getMostExpensiveSalePrice()));
                    player.sendMessage("§7Total Sales: §e" + report.getTotalSales() +
                                     " §7- Volume: §6" + economyHandler.format(report.getTotalVolume()));
                    player.sendMessage("§e§lType §a/ah §eto view the auction house!");
                    player.sendMessage("§6§l══════════════════════════════");
                }
            });
        }, reportTicks, reportTicks);
    }

    // ─── Public API ─────────────────────────────────────────────────────────

    public void saveAllData() {
        // Same null guard as onDisable, so a save requested before storage exists does nothing.
        if (storage != null) storage.saveAll();
    }

    public void reloadPluginConfig() {
        // The market report period was computed once in startTasks, so reloading here does not
        // reschedule that task.
        if (pluginConfig != null) pluginConfig.load();
    }

    public DataStorage getDataStorage() { return storage; }
    public PluginConfig getPluginConfig() { return pluginConfig; }
    public EconomyHandler getEconomyHandler() { return economyHandler; }
    public MarketAnalytics getMarketAnalytics() { return marketAnalytics; }
    public NotificationManager getNotificationManager() { return notificationManager; }
    public GuiManager getGuiManager() { return guiManager; }
}
