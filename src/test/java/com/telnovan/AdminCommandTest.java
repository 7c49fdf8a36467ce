/*
 * Drives the /ahadmin command through a scripted TestServer and checks chat lines, open screens
 * and stored auctions. Each test starts a fresh server in a JUnit temporary folder. The strings
 * passed to run are script steps: a bare command runs as the console, a player name before a
 * command runs it as that player, and join, op, give and click act on players and slots. The tests
 * cover permission and usage replies, removing listings by id or by player and index, sales
 * history, force-expiry, logs, reload and the dashboard buttons.
 */
package com.telnovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnovan.models.AuctionItem;
import com.telnovan.models.SaleRecord;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ahadmin. */
class AdminCommandTest {
    @TempDir
    File dir;

    @Test
    void dashboardForAdminsWhileConsoleMustNameASubcommand() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Bob is not op yet, so he is refused; the console passes the permission check but must
        // still name a subcommand.
        assertTrue(ts.run("join Bob", "Bob /ahadmin logs").contains("[Bob] You don't have permission to use admin commands!"));
        assertTrue(ts.run("/ahadmin").contains("[Console] Console must specify a subcommand!"));
        assertTrue(ts.run("/ahadmin what").contains("[Console] Unknown subcommand!"));

        // Once Bob is op, the bare command opens the dashboard screen instead of replying in chat.
        ts.run("op Bob", "Bob /ahadmin");
        assertEquals("Admin Dashboard", ts.screen("Bob"));
    }

    @Test
    void removeEndsAListingByIdOrByPlayerAndIndex() throws Exception {
        TestServer ts = new TestServer(dir, false);
        AuctionItem first = ts.list("Alice", Material.DIAMOND, 10);
        ts.list("Alice", Material.STONE, 10);
        ts.run("join Alice");

        // Removing by id tells the online seller, puts the item back in her first slot and keeps
        // the listing in expired storage.
        String out = ts.run("/ahadmin remove " + first.getId());
        assertTrue(out.contains("[Alice] An admin removed your listing: DIAMOND") && out.contains("[Console] Removed listing!"), out);
        assertEquals(Material.DIAMOND, ts.player("Alice").getInventory().getItem(0).getType());
        assertTrue(ts.storage().getExpiredAuction(first.getId()).isExpired());

        // Index 1 fails because Alice has only one listing left, at index 0, and a word that
        // matches no listing id falls through to the player-and-index usage reply.
        assertTrue(ts.run("/ahadmin remove Alice 1").contains("Invalid index!"));
        assertTrue(ts.run("/ahadmin remove Alice x").contains("Invalid index!"));
        assertTrue(ts.run("/ahadmin remove Nobody 0").contains("Player not found!"));
        assertTrue(ts.run("/ahadmin remove nosuchid").contains("Usage: /ahadmin remove <player> <index>"));
        assertTrue(ts.run("/ahadmin remove Alice 0").contains("Removed listing!"));
        assertTrue(ts.storage().getActiveAuctions().isEmpty());
        assertEquals(Material.STONE, ts.player("Alice").getInventory().getItem(1).getType());

        // Only what does not fit into a nearly full inventory is dropped.
        ts.run("join Carol", "give Carol DIAMOND 2", "Carol /ah sell 10", "give Carol DIAMOND 63", "give Carol STONE 2240");
        // After the sale, the gives fill Carol's 36 main slots, with the stone alone taking 35
        // stacks of 64, so whatever part of the returned listing does not fit is dropped into the
        // world.
        assertTrue(ts.run("/ahadmin remove Carol 0").contains("[world] dropped 1 DIAMOND"));
    }

    @Test
    void historyForceExpireLogsAndReload() throws Exception {
        TestServer ts = new TestServer(dir, false);
        for (int i = 0; i < 25; i++) {
            ts.storage().addSaleRecord(new SaleRecord("s" + i, "a" + i, Material.DIAMOND, new ItemStack(Material.DIAMOND),
                i, TestServer.uuid("Alice"), "Alice", TestServer.uuid("Bob"), "Bob", 1000L * i));
        }
        String history = ts.run("/ahadmin history");
        // Twenty-five records exist but only 20 are printed; the split with limit -1 counts every
        // match, and the newest sale at price 24 appears while price 4, among the oldest five,
        // does not.
        assertEquals(20, history.split("Alice -> Bob", -1).length - 1);
        assertTrue(history.contains("DIAMOND - $24 - Alice -> Bob") && !history.contains("DIAMOND - $4 -"), history);

        AuctionItem listing = ts.list("Alice", Material.STONE, 10);
        ts.list("Bob", Material.EMERALD, 10);
        ts.run("join Carol", "give Carol DIAMOND 2", "Carol /ah sell 10", "give Carol DIAMOND 63", "give Carol STONE 2240");
        // Three listings are active here, Alice's, Bob's and Carol's, and Carol's full inventory
        // makes one diamond drop again.
        String out = ts.run("join Alice", "/ahadmin forceexpire");
        assertTrue(out.contains("[Alice] Your listing for STONE was force-expired by an admin!"), out);
        assertTrue(out.contains("[Console] Force-expired 3 listings!") && out.contains("[world] dropped 1 DIAMOND"), out);
        assertTrue(ts.storage().getExpiredAuction(listing.getId()).isExpired());

        String logs = ts.run("/ahadmin logs");
        // The 3 force-expired listings now count as expired, and the 25 records from the start
        // count as sales.
        assertTrue(logs.contains("Active Listings: 0\n[Console] Expired Listings: 3\n[Console] Total Sales: 25"), logs);
        assertTrue(ts.run("/ahadmin reload").contains("[Console] Configuration reloaded!"));
    }

    @Test
    void dashboardButtonsRunTheSubcommands() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.list("Alice", Material.STONE, 10);
        ts.run("join Admin", "op Admin");
        // Each pair is a dashboard slot and the reply its click must give; force-expire comes last
        // and ends Alice's single listing.
        String[][] buttons = {{"28", "Usage: /ahadmin remove"}, {"29", "Current blacklisted items:"},
            {"30", "Recent Sales History"}, {"32", "Admin Logs"}, {"33", "Configuration reloaded!"},
            {"31", "Force-expired 1 listings!"}};
        for (String[] button : buttons) {
            assertTrue(ts.run("Admin /ahadmin", "click Admin " + button[0]).contains("[Admin] " + button[1]), button[1]);
        }
        assertFalse(ts.storage().getExpiredAuctions().isEmpty());
    }
}
