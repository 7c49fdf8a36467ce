/*
 * Sends chat alerts and a sound to online players about auction listings. Wishlist matches and
 * favorite-seller listings are checked for one given item, and expiring listings are checked by a
 * separate call over all active auctions. Each check first reads its on/off switch from
 * PluginConfig and then scans maps held by DataStorage. Only checkExpirationAlerts keeps state: an
 * in-memory per-seller timestamp that limits how often warnings repeat across calls. Offline
 * players are skipped and nothing is queued for them.
 */
package com.telnovan.notifications;

import com.telnovan.TelnoVan;
import com.telnovan.config.PluginConfig;
import com.telnovan.models.AuctionItem;
import com.telnovan.models.WishlistItem;
import com.telnovan.storage.DataStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class NotificationManager {

    private final TelnoVan plugin;
    private final DataStorage storage;
    private final PluginConfig config;
    /**
     * Time in epoch milliseconds of the last expiration warning sent to each seller. It is keyed
     * by seller, not by listing, and is only written when a warning is actually delivered.
     */
    private final Map<UUID, Long> lastExpirationWarning;

    public NotificationManager(TelnoVan plugin, DataStorage storage, PluginConfig config) {
        this.plugin = plugin;
        this.storage = storage;
        this.config = config;
        this.lastExpirationWarning = new HashMap<>();
    }

    /**
     * Walks every player's wishlist for the given listing, and the seller is never alerted about
     * their own item. The inner break stops after the first matching entry, so a player gets at
     * most one alert per listing even if several entries match. It also stops there when that
     * player is offline.
     */
    public void checkWishlist(AuctionItem item) {
        if (!config.isWishlistAlerts()) return;

        for (Map.Entry<UUID, List<WishlistItem>> entry : storage.getAllWishlists().entrySet()) {
            UUID uuid = entry.getKey();
            if (uuid.equals(item.getSellerUuid())) continue;

            for (WishlistItem wl : entry.getValue()) {
                if (wl.matches(item.getItem())) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null && player.isOnline()) {
                        player.sendMessage("§6§l══════════════════════════════");
                        player.sendMessage("§e§l⭐ Wishlist Alert!");
                        player.sendMessage("§fSomeone listed: §a" + formatItemName(item));
                        player.sendMessage("§fPrice: §6" + plugin.getEconomyHandler().format(item.getPrice()));
                        player.sendMessage("§fSeller: §7" + item.getSellerName());
                        player.sendMessage("§e§lClick here to view");
                        player.sendMessage("§6§l══════════════════════════════");
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Alerts each online player whose favorite set contains this listing's seller, once per
     * follower. The seller's own entry is not excluded.
     */
    public void checkFavoriteSellers(AuctionItem item) {
        if (!config.isFavoriteAlerts()) return;

        for (Map.Entry<UUID, Set<UUID>> entry : storage.getFavoriteSellersMap().entrySet()) {
            if (entry.getValue().contains(item.getSellerUuid())) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null && player.isOnline()) {
                    player.sendMessage("§6§l══════════════════════════════");
                    player.sendMessage("§e§l⭐ " + item.getSellerName() + " listed:");
                    player.sendMessage("§a" + formatItemName(item));
                    player.sendMessage("§fPrice: §6" + plugin.getEconomyHandler().format(item.getPrice()));
                    player.sendMessage("§e§lClick to open");
                    player.sendMessage("§6§l══════════════════════════════");
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                }
            }
        }
    }

    /**
     * Warns sellers whose listing has more than 0 ms and at most 5 minutes left. Because the rate
     * limit is per seller, a seller with two listings inside the window gets one warning per call.
     * After the first warning, now - lastWarn is 0, so the second is skipped until more than 60000
     * ms have passed.
     */
    public void checkExpirationAlerts() {
        if (!config.isExpirationAlerts()) return;

        long now = System.currentTimeMillis();
        for (AuctionItem item : storage.getActiveAuctions()) {
            if (item.isSold() || item.isExpired()) continue;

            long remaining = item.getTimeRemaining();
            // 5 * 60 * 1000 = 300000 ms, and a remaining time of 0 or less gets no warning.
            if (remaining <= 5 * 60 * 1000 && remaining > 0) { // 5 minutes warning
                UUID seller = item.getSellerUuid();
                Long lastWarn = lastExpirationWarning.get(seller);
                // A warning sent exactly 60000 ms ago still blocks this one, while one sent 60001
                // ms ago lets it through.
                if (lastWarn != null && (now - lastWarn) <= 60000) continue; // only warn once per minute

                Player player = Bukkit.getPlayer(seller);
                if (player != null && player.isOnline()) {
                    // Rounds up to whole minutes. For example, 299999 ms and 300000 ms give 5, and
                    // 60000 ms gives 1.
                    int minutes = (int)((remaining + 59999) / 60000);
                    player.sendMessage("§c§l⚠ Auction Expiration Warning!");
                    player.sendMessage("§fYour listing of §a" + formatItemName(item) + " §fexpires in §e" + minutes + " minutes");
                    player.sendMessage("§e§lClick here to renew");
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
                    // Recorded only after delivery, so an offline seller is warned on a later call
                    // once they are online.
                    lastExpirationWarning.put(seller, now);
                }
            }
        }
    }

    /**
     * Prefers the item's custom display name. Otherwise it turns the material constant into
     * lower-case words, e.g. DIAMOND_SWORD becomes "diamond sword".
     */
    private String formatItemName(AuctionItem item) {
        if (item.getItem().getItemMeta() != null && item.getItem().getItemMeta().hasDisplayName()) {
            return item.getItem().getItemMeta().getDisplayName();
        }
        return item.getMaterial().name().replace("_", " ").toLowerCase();
    }
}
