/*
 * Registered as a Bukkit listener, its single handler runs on each player join and reads that
 * player's mail from DataStorage. Only claimable money counts toward the reminder, and a player
 * with nothing to claim gets no message.
 */
package com.telnovan.listeners;

import com.telnovan.TelnoVan;
import com.telnovan.models.MailMessage;
import com.telnovan.notifications.NotificationManager;
import com.telnovan.storage.DataStorage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells a joining player how many unclaimed mail messages with money wait in the mailbox.
 */
public class AuctionListener implements Listener {
    private final DataStorage storage;

    public AuctionListener(TelnoVan plugin, DataStorage storage, NotificationManager notificationManager) {
        this.storage = storage;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        int unclaimed = 0;
        for (MailMessage msg : storage.getMail(player.getUniqueId())) {
            // Three messages, one already claimed and one with amount 0, give a count of 1.
            if (!msg.isClaimed() && msg.getAmount() > 0) unclaimed++;
        }
        if (unclaimed > 0) {
            player.sendMessage("§e§lYou have " + unclaimed + " unclaimed mail message(s)!");
            player.sendMessage("§7Type §a/ah mailbox §7to claim them.");
        }
    }
}
