/*
 * Follows single features end to end through the scripted TestServer: paying an offline seller by
 * mail, resolving a clicked buy request, and keeping the blacklist across a restart. It also
 * covers the favorite and rating clicks on the profile head, the trends period button, and
 * clearing a search with an empty sign. Results are read from chat, balances, stored data and the
 * slots of the open screen.
 */
package com.telnovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnovan.models.BuyRequest;
import com.telnovan.models.SellerProfile;
import com.telnovan.storage.DataStorage;

import java.io.File;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mended joins: each one through the command or click that reaches it. */
class JoinsTest {
    @TempDir
    File dir;

    @Test
    void offlineSellerIsPaidOnceByClaimingTheMailAndToldOnJoin() throws Exception {
        TestServer ts = new TestServer(dir, true);
        // Alice is offline when Bob buys her listing for 100, so her money waits in mail and her
        // balance stays at 0.
        ts.run("join Alice", "join Bob", "money Bob 500", "give Alice DIAMOND 5", "Alice /ah sell 100", "quit Alice",
            "Bob /ah", "click Bob 0", "click Bob 15");
        assertTrue(ts.run("balance Alice").contains("Alice: $0.00"));

        String joined = ts.run("join Alice");
        assertTrue(joined.contains("[Alice] You have 1 unclaimed mail message(s)!"), joined);

        ts.run("Alice /ah mailbox", "click Alice 0", "click Alice 0");
        // Alice gets 95, which is 100 less the default 5 percent tax, and Bob is left with 500 -
        // 100 = 400.
        assertTrue(ts.run("balance Alice").contains("Alice: $95.00"));
        assertTrue(ts.run("balance Bob").contains("Bob: $400.00"));
        // A claimed message no longer counts, so joining again brings no reminder.
        assertFalse(ts.run("quit Alice", "join Alice").contains("unclaimed"));
    }

    @Test
    void buyRequestClickResolvesAgainstTheShownOrder() throws Exception {
        TestServer ts = new TestServer(dir, false);
        DataStorage storage = ts.plugin.getDataStorage();
        ts.run("join Alice", "join Bob");
        UUID alice = ts.player("Alice").getUniqueId();
        // Ids that the store keeps in another order than the newest-first screen
        for (int i = 0; i < 6; i++) {
            // Request i has price 1 + i and time 1000 * (6 - i), so req0 is newest and
            // newest-first places req2, price 3, in slot 2.
            storage.addBuyRequest(new BuyRequest("req" + i, alice, "Alice", Material.DIRT, 1, 1 + i, 1000L * (6 - i), false));
        }
        ts.run("Bob /ah buyrequests");
        String shown = ts.player("Bob").getOpenInventory().getTopInventory().getItem(2).getItemMeta().getLore().get(0);

        // Selling the one dirt into slot 2 removes exactly req2 and leaves the other 5.
        ts.run("give Bob DIRT 1", "click Bob 2");

        assertEquals("§7Price per unit: §e3", shown);
        assertNull(storage.getBuyRequest("req2"));
        assertEquals(5, storage.getBuyRequests().size());
    }

    @Test
    void blacklistChangeIsSavedAndRefusesTheItem() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Lower-case input is upper-cased to DIAMOND.
        assertTrue(ts.run("/ahadmin blacklist diamond").contains("Added DIAMOND to blacklist!"));
        ts.run("join Alice", "give Alice DIAMOND 1");
        assertTrue(ts.run("Alice /ah sell 100").contains("[Alice] This item is blacklisted!"));

        // After the restart the blacklist is read back from the saved config, and blacklisting the
        // same material again removes it.
        ts.restart();
        assertTrue(ts.run("/ahadmin blacklist").contains("[Console] - DIAMOND"));
        assertTrue(ts.run("/ahadmin blacklist DIAMOND").contains("Removed DIAMOND from blacklist!"));
        assertTrue(ts.run("join Alice", "give Alice DIAMOND 1", "Alice /ah sell 100").contains("Item Listed!"));
    }

    @Test
    void profileHeadFavoritesAndRatesTheSeller() throws Exception {
        TestServer ts = new TestServer(dir, false);
        DataStorage storage = ts.plugin.getDataStorage();
        // A left click on the head at slot 13 makes Alice a favorite, so Bob is alerted when she
        // lists.
        ts.run("join Alice", "join Bob", "Bob /ah profile Alice", "click Bob 13");
        UUID alice = ts.player("Alice").getUniqueId();
        UUID bob = ts.player("Bob").getUniqueId();
        SellerProfile profile = storage.getProfile(alice);

        assertTrue(storage.isFavoriteSeller(bob, alice));
        assertTrue(profile.isFavoritedBy(bob));
        assertEquals("Seller Profile", ts.screen("Bob"));
        assertTrue(ts.player("Bob").getOpenInventory().getTopInventory().getItem(13).getItemMeta().getLore()
            .contains("§e★ Favorited Seller"));
        assertTrue(ts.run("give Alice STONE 1", "Alice /ah sell 5").contains("[Bob] ⭐ Alice listed:"));

        // These five clicks leave 2 positive and 1 negative rating, and the closing left click
        // clears the favorite.
        ts.run("click Bob 13 right", "click Bob 13 right", "click Bob 13 shift_right", "click Bob 13 middle", "click Bob 13");
        assertEquals(2, profile.getPositiveRatings());
        assertEquals(1, profile.getNegativeRatings());
        assertFalse(storage.isFavoriteSeller(bob, alice));
        assertFalse(profile.isFavoritedBy(bob));

        // On her own profile Alice can neither favorite nor rate herself, so the counts stay as
        // they were.
        ts.run("Alice /ah profile Alice", "click Alice 13", "click Alice 13 right");
        assertFalse(storage.isFavoriteSeller(alice, alice));
        assertEquals(2, profile.getPositiveRatings());
    }

    @Test
    void trendsButtonSwitchesThePeriod() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.run("join Alice", "Alice /ah trends");
        // Starting at 24 hours, three clicks on slot 49 go to 7 days, then 1 hour, then back to 24
        // hours, and each click stays on the trends screen.
        String[] periods = {"Last 7 Days", "Last Hour", "Last 24 Hours"};
        assertEquals("§eLast 24 Hours", slotName(ts, 49));
        for (String period : periods) {
            ts.run("click Alice 49");
            assertEquals("Market Trends", ts.screen("Alice"));
            assertEquals("§e" + period, slotName(ts, 49));
        }
        // Slot 53 returns to the main menu.
        ts.run("click Alice 53");
        assertEquals("Auction House++", ts.screen("Alice"));
    }

    @Test
    void emptySignClearsTheSearch() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // A sign search for diamond leaves one match in slot 0 and a filler pane in slot 1.
        ts.run("join Alice", "join Bob", "give Alice DIAMOND 1", "Alice /ah sell 10", "give Alice STONE 1", "Alice /ah sell 10",
            "Bob /ah", "click Bob 50", "sign Bob diamond");
        assertEquals(Material.DIAMOND, ts.player("Bob").getOpenInventory().getTopInventory().getItem(0).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, ts.player("Bob").getOpenInventory().getTopInventory().getItem(1).getType());

        // An empty sign closes the screen; reopening shows both listings again, and no sign block
        // is left where Bob stands.
        ts.run("click Bob 50", "sign Bob");
        assertNull(ts.screen("Bob"));
        ts.run("Bob /ah");
        assertEquals(Material.AIR, ts.player("Bob").getLocation().getBlock().getType());
        assertTrue(ts.player("Bob").getOpenInventory().getTopInventory().getItem(1).getType() != Material.GRAY_STAINED_GLASS_PANE);
    }

    /**
     * Reads the display name of a slot on Alice's open screen, the only player this helper is used
     * for.
     */
    private static String slotName(TestServer ts, int slot) {
        return ts.player("Alice").getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName();
    }
}
