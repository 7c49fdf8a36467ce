package com.telnovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnovan.models.AuctionItem;
import com.telnovan.models.WishlistItem;
import com.telnovan.storage.DataStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, data, economy and timers. */
class TelnoVanTest {
    @TempDir
    File dir;

    @Test
    void enablesAndListsTheHeldItem() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // With no Vault economy registered, the plug-in falls back to its own balances and says so
        // in the log.
        assertTrue(ts.log().contains("[TelnoVan] WARNING: No economy plugin found! Using internal balance system."));
        // Enabling writes all four data files before anything has been traded.
        for (String file : new String[] {"config.yml", "listings.yml", "sales.yml", "data.yml"}) {
            assertTrue(new File(dir, "plugins/TelnoVan/" + file).isFile(), file);
        }
        assertNotNull(ts.plugin.getCommand("ahadmin"));

        String out = ts.run("join Alice", "give Alice DIAMOND 5", "Alice /ah sell 100");

        assertTrue(out.contains("[Alice] Item Listed!"), out);
        AuctionItem listing = ts.storage().getActiveAuctions().iterator().next();
        assertEquals(Material.DIAMOND, listing.getMaterial());
        assertEquals(5, listing.getItem().getAmount());
        assertEquals(100.0, listing.getPrice());
        // Listing takes the whole held stack, leaving the main hand empty.
        assertEquals(Material.AIR, ts.player("Alice").getInventory().getItemInMainHand().getType());
    }

    @Test
    void restartLoadsEverythingBack() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Alice sells diamonds; Bob wishlists them with a right click, favours her from her
        // profile with slot 13, then buys while she is offline. Later she lists stone and iron,
        // and Bob posts a buy request and picks a sort.
        ts.run("join Alice", "join Bob", "give Alice DIAMOND 5", "Alice /ah sell 100", "Bob /ah", "click Bob 0 right",
            "Bob /ah profile Alice", "click Bob 13", "quit Alice", "Bob /ah", "click Bob 0", "click Bob 15",
            "join Alice", "give Alice STONE 1", "Alice /ah sell 5", "give Alice IRON_INGOT 1", "Alice /ah sell 7",
            "Bob /ah buyrequest dirt 2 3", "Bob /ah", "click Bob 49");
        AuctionItem stone = ts.storage().getActiveAuctions().stream()
            .filter(a -> a.getMaterial() == Material.STONE).findFirst().orElseThrow();
        // Removing the stone leaves iron as the only active listing.
        ts.run("/ahadmin remove " + stone.getId());

        ts.restart();

        DataStorage storage = ts.storage();
        UUID alice = TestServer.uuid("Alice");
        UUID bob = TestServer.uuid("Bob");
        assertEquals(Material.IRON_INGOT, storage.getActiveAuctions().iterator().next().getMaterial());
        assertEquals(1, storage.getActiveAuctions().size());
        // The expired set holds both the sold diamond listing and the removed stone.
        assertEquals(2, storage.getExpiredAuctions().size());
        assertEquals(1, storage.getSaleRecords().size());
        assertEquals(Material.DIAMOND, storage.getWishlist(bob).get(0).getMaterial());
        // Alice was offline at the sale, so her 95 after tax waits as mail.
        assertEquals(95.0, storage.getMail(alice).get(0).getAmount());
        assertEquals(1, storage.getProfile(alice).getItemsSold());
        assertEquals(1, storage.getProfile(bob).getItemsBought());
        assertTrue(storage.getProfile(alice).isFavoritedBy(bob));
        assertTrue(storage.isFavoriteSeller(bob, alice));
        assertEquals(1, storage.getBuyRequests().size());
        // Bob's one click on slot 49 stored Ending Soon as his sort.
        assertEquals("ENDING_SOON", storage.getPlayerSortPref(bob));
        assertEquals(100.0, storage.getPriceHistoryForMaterial(Material.DIAMOND).getAveragePrice());
    }

    @Test
    void vaultEconomyTakesEveryBalanceCall() throws Exception {
        TestServer ts = new TestServer(dir, true);
        assertTrue(ts.log().contains("[TelnoVan] Economy hooked successfully!"));

        // Under Vault, Bob has less than 5, so this first purchase fails and the request worth 5
        // is refused.
        ts.run("join Alice", "join Bob", "give Alice DIAMOND 1", "Alice /ah sell 100", "Bob /ah", "click Bob 0", "click Bob 15");
        assertTrue(ts.run("Bob /ah buyrequest dirt 1 5").contains("You don't have enough money! You need $5.00"));
        // With 150 from the economy Bob buys: 150 - 100 = 50 remains, and Alice gets 100 less 5
        // tax = 95, both read back from Vault.
        ts.run("money Bob 150", "Bob /ah", "click Bob 0", "click Bob 15");

        assertTrue(ts.run("balance Bob", "balance Alice").contains("[economy] Bob: $50.00\n[economy] Alice: $95.00"));
        // No balances file is written while Vault holds the money.
        assertFalse(new File(dir, "plugins/TelnoVan/balances.yml").exists());
    }

    @Test
    void internalBalancesStartFromTheConfigAndLastAcrossRestarts() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // The listing goes straight into storage, so Alice never joins and is offline when Bob
        // buys.
        ts.list("Alice", Material.DIAMOND, 100);
        ts.run("join Bob", "Bob /ah", "click Bob 0", "click Bob 15");
        ts.restart();

        assertTrue(ts.has("Bob", 900) && !ts.has("Bob", 900.01));
        // Offline Alice is paid by mail, so her balance stays at the starting 1000, the same
        // figure Carol has without ever joining.
        assertTrue(ts.has("Alice", 1000) && !ts.has("Alice", 1000.01));
        assertTrue(ts.has("Carol", 1000) && !ts.has("Carol", 1000.01));
        assertEquals(1, ts.storage().getMail(TestServer.uuid("Alice")).size());
    }

    @Test
    void expiredUnsoldListingsLeaveTheMarketAndReturnToOnlineSellers() throws Exception {
        TestServer ts = new TestServer(dir, false);
        AuctionItem alices = ts.list("Alice", Material.DIAMOND, 10);
        AuctionItem bobs = ts.list("Bob", Material.STONE, 10);
        AuctionItem fresh = ts.list("Alice", Material.EMERALD, 10);
        AuctionItem sold = ts.list("Alice", Material.IRON_INGOT, 10);
        sold.setSold(true);
        // Three listings are set one millisecond past their end; the iron one is also marked sold,
        // and the emerald one still ends an hour from now.
        for (AuctionItem item : new AuctionItem[] {alices, bobs, sold}) {
            item.setExpirationTime(System.currentTimeMillis() - 1);
        }

        String out = ts.run("join Alice", "tick 600");

        assertTrue(out.contains("[Alice] Your auction has expired!"), out);
        assertEquals(Material.DIAMOND, ts.player("Alice").getInventory().getItem(0).getType());
        // The sold iron stays active despite its past end time, and the fresh emerald is
        // untouched.
        assertTrue(ts.storage().getActiveAuctions().containsAll(List.of(fresh, sold)));
        assertEquals(2, ts.storage().getActiveAuctions().size());
        // Bob is offline, so his stone moves to the expired set instead of going back to him.
        assertNotNull(ts.storage().getExpiredAuction(bobs.getId()));

        // Selling the 2 held diamonds empties slot 0; 63 refill it and 2240 stone fill 35 stacks,
        // leaving room for one of the 2 returned diamonds, so the other is dropped.
        ts.run("join Carol", "give Carol DIAMOND 2", "Carol /ah sell 10", "give Carol DIAMOND 63", "give Carol STONE 2240");
        ts.storage().getActiveAuctionsForPlayer(TestServer.uuid("Carol")).get(0).setExpirationTime(System.currentTimeMillis() - 1);
        assertTrue(ts.run("tick 600").contains("[world] dropped 1 DIAMOND"));
    }

    @Test
    void expirationWarningInTheLastFiveMinutesOnceAMinute() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Diamond ends in 4 min 30 s and stone in 2 min 30 s, both inside five minutes, while
        // Bob's emerald at six minutes is outside.
        ts.list("Alice", Material.DIAMOND, 10).setExpirationTime(System.currentTimeMillis() + 4 * 60000 + 30000);
        ts.list("Alice", Material.STONE, 10).setExpirationTime(System.currentTimeMillis() + 2 * 60000 + 30000);
        ts.list("Bob", Material.EMERALD, 10).setExpirationTime(System.currentTimeMillis() + 6 * 60000);

        String out = ts.run("join Alice", "join Bob", "tick 1500");

        // Over 1500 ticks (75 seconds) the warning header appears exactly once, and 4.5 and 2.5
        // minutes left show as 5 and 3.
        assertEquals(1, out.split("Auction Expiration Warning!", -1).length - 1, out);
        assertTrue(out.matches("(?s).*\\[Alice] Your listing of (diamond expires in 5|stone expires in 3) minutes.*"), out);
        assertFalse(out.contains("[Bob]"));
    }

    @Test
    void autoSaveEveryFiveMinutes() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.storage().addWishlistItem(TestServer.uuid("Bob"), new WishlistItem(Material.DIAMOND, "", Map.of()));
        File data = new File(dir, "plugins/TelnoVan/data.yml");

        // 5990 ticks is ten short of five minutes, so nothing is saved yet; the next 10 ticks
        // trigger the save that writes the wishlist key.
        ts.run("tick 5990");
        assertFalse(Files.readString(data.toPath()).contains("wishlist_"));
        ts.run("tick 10");
        assertTrue(Files.readString(data.toPath()).contains("wishlist_" + TestServer.uuid("Bob")));
    }

    @Test
    void marketReportBroadcastAtTheConfiguredInterval() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.list("Alice", Material.DIAMOND, 100);
        ts.run("join Bob", "Bob /ah", "click Bob 0", "click Bob 15");

        // 71000 ticks stays short of the hour; the next 1000 reach 72000, when the report goes to
        // online players and to the log.
        assertFalse(ts.run("tick 71000").contains("Daily Market Report"));
        String out = ts.run("tick 1000");

        assertTrue(out.contains("[Bob] Most Sold: DIAMOND (1 sales)"), out);
        assertTrue(out.contains("[Bob] Total Sales: 1 - Volume: $100"), out);
        assertTrue(out.contains("[TelnoVan] Daily Market Report Generated"), out);
    }
}
