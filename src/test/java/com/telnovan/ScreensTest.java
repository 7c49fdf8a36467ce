package com.telnovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnovan.models.AuctionItem;
import com.telnovan.models.SaleRecord;
import com.telnovan.models.WishlistItem;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's screens, driven by clicks. */
class ScreensTest {
    /**
     * JUnit gives each test method a new empty folder, so listings and balances saved by one test
     * never show up in another.
     */
    @TempDir
    File dir;

    @Test
    void confirmPurchaseMovesMoneyItemAndRecords() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Alice's five diamonds are listed for 100 by command, and Bob's click on slot 0 opens the
        // confirm screen for that first listing rather than buying at once.
        ts.run("join Alice", "join Bob", "give Alice DIAMOND 5", "Alice /ah sell 100", "Bob /ah", "click Bob 0");
        assertEquals("Confirm Purchase", ts.screen("Bob"));

        String out = ts.run("click Bob 15");

        // With tax on, 5 of the 100 is kept and Alice receives 95; the two lines must follow each
        // other directly.
        assertTrue(out.contains("[Alice] You earned: $95\n[Alice] (Tax deducted: $5)"), out);
        assertTrue(out.contains("[Bob] You bought Diamond for 100"), out);
        assertEquals(5, ts.player("Bob").getInventory().getItem(0).getAmount());
        // Checking has at the amount and one cent above pins the balance: both start at 1000, so
        // Bob pays 100 to reach 900 and Alice gains 95 to reach 1095.
        assertTrue(ts.has("Bob", 900) && !ts.has("Bob", 900.01));
        assertTrue(ts.has("Alice", 1095) && !ts.has("Alice", 1095.01));
        SaleRecord sale = ts.storage().getSaleRecords().iterator().next();
        assertEquals("Alice", sale.getSellerName());
        assertEquals("Bob", sale.getBuyerName());
        assertEquals(1, ts.storage().getPriceHistoryForMaterial(Material.DIAMOND).getNumberSold());
        // Revenue and spending record the full price of 100, not the 95 Alice was paid after tax.
        assertEquals(100.0, ts.storage().getProfile(TestServer.uuid("Alice")).getRevenue());
        assertEquals(100.0, ts.storage().getProfile(TestServer.uuid("Bob")).getSpent());
        // The sold listing leaves the active set, and the confirm screen closes after the
        // purchase.
        assertTrue(ts.storage().getActiveAuctions().isEmpty());
        assertNull(ts.screen("Bob"));

        // Bob's slot 0 already holds the 5 diamonds bought above, so 58 more make 63, and 2240
        // stone fill 35 stacks of 64 in the other slots; with room for one diamond, one of the two
        // bought is dropped into the world.
        ts.run("give Alice DIAMOND 2", "Alice /ah sell 100", "give Bob DIAMOND 58", "give Bob STONE 2240", "Bob /ah", "click Bob 0");
        assertTrue(ts.run("click Bob 15").contains("[world] dropped 1 DIAMOND"));
    }

    @Test
    void purchaseIsRefusedForOwnItemTooLittleMoneyAndAListingGone() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Listed straight into the store at 2000, twice Bob's starting 1000, so Bob can open the
        // confirm screen but cannot pay.
        AuctionItem dear = ts.list("Alice", Material.DIAMOND, 2000);
        ts.run("join Alice", "join Bob");
        // The seller's own click is refused before any confirm screen opens, leaving Alice on the
        // main menu.
        assertTrue(ts.run("Alice /ah", "click Alice 0").contains("[Alice] You cannot buy your own item!"));
        assertEquals("Auction House++", ts.screen("Alice"));

        assertTrue(ts.run("Bob /ah", "click Bob 0", "click Bob 15").contains("[Bob] You don't have enough money!"));
        // A refused payment leaves the listing active.
        assertNotNull(ts.storage().getActiveAuction(dear.getId()));
        // Slot 13 on the confirm screen cancels and returns to the main menu.
        ts.run("Bob /ah", "click Bob 0", "click Bob 13");
        assertEquals("Auction House++", ts.screen("Bob"));

        // The console removes the listing while Bob's confirm screen is already open, so the
        // confirm click finds it gone.
        ts.run("click Bob 0", "/ahadmin remove " + dear.getId());
        assertTrue(ts.run("click Bob 15").contains("[Bob] This item is no longer available!"));
        // No money moved: Bob still has at least 1000 and Alice has no more than her starting
        // 1000.
        assertTrue(ts.has("Bob", 1000) && !ts.has("Alice", 1000.01));
    }

    @Test
    void noTaxIsKeptWhenTaxIsOff() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.config("tax-enabled", false);
        ts.list("Alice", Material.DIAMOND, 100);
        String out = ts.run("join Alice", "join Bob", "Bob /ah", "click Bob 0", "click Bob 15");
        // With tax off Alice gets the full 100, ending at 1100, and no tax line is printed.
        assertTrue(out.contains("[Alice] You earned: $100") && !out.contains("Tax deducted"), out);
        assertTrue(ts.has("Alice", 1100));
    }

    @Test
    void rightClickAddsToTheWishlistUpToTheCap() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // A cap of one makes the second right click hit the limit.
        ts.config("max-wishlist-items", 1);
        ts.list("Alice", Material.DIAMOND, 100);

        assertTrue(ts.run("join Bob", "Bob /ah", "click Bob 0 right").contains("[Bob] Added Diamond to your wishlist!"));
        // Right clicking the same listing again reports the full wishlist, so the cap is checked
        // even for an item already on it.
        assertTrue(ts.run("click Bob 0 right").contains("[Bob] Wishlist is full! Max 1 items."));
        assertEquals(1, ts.storage().getWishlist(TestServer.uuid("Bob")).size());
    }

    @Test
    void middleClickComparesThePriceWithTheMarketAverage() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.list("Alice", Material.DIAMOND, 100);
        ts.run("join Bob", "Bob /ah");
        // With no diamond sales recorded there is no average, so the comparison line is left out.
        assertFalse(ts.run("click Bob 0 middle").contains("market average"));

        // One sale at 50 makes the average 50, and the listing's 100 is (100 - 50) / 50 = 100%
        // above it.
        ts.storage().getPriceHistoryForMaterial(Material.DIAMOND).addSale(50);
        String out = ts.run("click Bob 0 middle");
        assertTrue(out.contains("[Bob] Seller: Alice") && out.contains("[Bob] /ah history diamond"), out);
        assertTrue(out.contains("[Bob] ⚠ 100.0% above market average (50)"), out);

        // A second sale at 350 moves the average to (50 + 350) / 2 = 200, and 100 is (200 - 100) /
        // 200 = 50% below.
        ts.storage().getPriceHistoryForMaterial(Material.DIAMOND).addSale(350);
        assertTrue(ts.run("click Bob 0 middle").contains("[Bob] ✔ 50.0% below market average (200)"));
    }

    @Test
    void pagesTurnAndTheSortCyclesAndLastsAcrossRestarts() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Listing i costs 100 + i and ends i milliseconds before an hour from now, so the 37th
        // listing, at 136, is both the dearest and the first to end.
        for (int i = 0; i < 37; i++) ts.list("Alice", Material.DIAMOND, 100 + i).setExpirationTime(System.currentTimeMillis() + 3600000L - i);
        // A page holds 36 listings in slots 0 to 35, so page 2 shows only the 37th listing: slot 1
        // is filler, and slot 53 is filler because there is no next page.
        ts.run("join Bob", "Bob /ah", "click Bob 53");
        assertEquals("Previous Page | Page 1", ts.text("Bob", 45));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, ts.slot("Bob", 1).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, ts.slot("Bob", 53).getType());
        ts.run("click Bob 45");
        assertEquals(Material.DIAMOND, ts.slot("Bob", 35).getType());

        // Each click on slot 49 moves to the next sort, and the fifth click returning to Ending
        // Soon shows the cycle has four sorts. The expected first prices follow from the loop
        // above: Ending Soon and Highest Price both lead with 136, and Lowest Price leads with
        // 100.
        String[] sorts = {"Ending Soon", "Lowest Price", "Highest Price", "Newest", "Ending Soon"};
        String[] first = {"136", "100", "136", null, "136"};
        for (int i = 0; i < sorts.length; i++) {
            ts.run("click Bob 49");
            assertTrue(ts.text("Bob", 49).startsWith("Sort: " + sorts[i]), ts.text("Bob", 49));
            if (first[i] != null) assertTrue(ts.text("Bob", 0).contains("Price: " + first[i]), ts.text("Bob", 0));
        }
        // The sort last chosen is saved per player and read back after the restart.
        ts.restart();
        ts.run("join Bob", "Bob /ah");
        assertTrue(ts.text("Bob", 49).startsWith("Sort: Ending Soon"));
    }

    @Test
    void searchSignFiltersTheMainMenuOrNeedsSpace() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.list("Alice", Material.STONE, 10);
        ts.list("Alice", Material.DIAMOND_SWORD, 10);
        // Slot 50 places a sign in the block at Bob's feet for him to type the query into.
        assertTrue(ts.run("join Bob", "Bob /ah", "click Bob 50").contains("Type your search on the sign"));
        assertEquals(Material.OAK_SIGN, ts.player("Bob").getLocation().getBlock().getType());

        // The sign text becomes the query; only the diamond sword matches, so the stone listing is
        // not shown and slot 1 is filler.
        assertTrue(ts.run("sign Bob diamond sword").contains("[Bob] Searching for: diamond sword"));
        assertEquals(Material.DIAMOND_SWORD, ts.slot("Bob", 0).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, ts.slot("Bob", 1).getType());
        // A click on a search result is cancelled like any screen click and opens the same confirm
        // screen as the main menu does.
        assertTrue(ts.run("click Bob 0").contains("click cancelled"));
        assertEquals("Confirm Purchase", ts.screen("Bob"));

        // Location.add changes feet itself, so the second stone goes two blocks above the feet;
        // with both blocks solid the plug-in finds no spot for a sign and points to the command
        // instead.
        Location feet = ts.player("Bob").getLocation();
        feet.getBlock().setType(Material.STONE);
        feet.add(0, 2, 0).getBlock().setType(Material.STONE);
        assertTrue(ts.run("Bob /ah", "click Bob 50").contains("No space for a sign. Use /ah search <query>"));
    }

    @Test
    void yourListingsTakeItemBack() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Slot 46 on the main menu opens the seller's own listings.
        ts.run("join Alice", "give Alice DIAMOND 5", "Alice /ah sell 100", "Alice /ah", "click Alice 46");
        assertEquals("Your Listings", ts.screen("Alice"));
        // Slot 13 cancels the take-back and returns to the listings screen, not the main menu.
        ts.run("click Alice 0", "click Alice 13");
        assertEquals("Your Listings", ts.screen("Alice"));

        // Slot 15 confirms: the five diamonds come back to the first slot, and the listing moves
        // to the expired set marked as expired.
        assertTrue(ts.run("click Alice 0", "click Alice 15").contains("[Alice] Item taken back! Diamond returned"));
        assertEquals(5, ts.player("Alice").getInventory().getItem(0).getAmount());
        assertTrue(ts.storage().getActiveAuctions().isEmpty());
        assertTrue(ts.storage().getExpiredAuctions().iterator().next().isExpired());

        AuctionItem gone = ts.list("Alice", Material.STONE, 5);
        ts.run("Alice /ah", "click Alice 46", "click Alice 0", "/ahadmin remove " + gone.getId());
        assertTrue(ts.run("click Alice 15").contains("[Alice] This listing is no longer available!"));
        // Alice ends with exactly the one stone the listing held, not a second copy from the
        // failed take-back.
        assertEquals(1, ts.player("Alice").getInventory().getItem(1).getAmount());
    }

    @Test
    void mainButtonsOpenTheirScreensAndBackReturns() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.run("join Bob");
        // Each row gives a button's main-menu slot, the title of the screen it opens and the slot
        // of that screen's back button.
        String[][] buttons = {{"47", "Your Wishlist", "53"}, {"51", "Market Report", "22"}, {"52", "Your Stats", "22"},
            {"46", "Your Listings", "49"}};
        for (String[] button : buttons) {
            ts.run("Bob /ah", "click Bob " + button[0]);
            assertEquals(button[1], ts.screen("Bob"));
            ts.run("click Bob " + button[2]);
            assertEquals("Auction House++", ts.screen("Bob"), button[1]);
        }
        // Screens opened by subcommand rather than from the main menu also lead back to it; each
        // row gives the subcommand and its back slot.
        String[][] commands = {{"mailbox", "53"}, {"buyrequests", "53"}, {"history stone", "22"}, {"profile Bob", "22"}};
        for (String[] command : commands) {
            ts.run("Bob /ah " + command[0], "click Bob " + command[1]);
            assertEquals("Auction House++", ts.screen("Bob"), command[0]);
        }
    }

    @Test
    void wishlistClickRemovesTheEntry() throws Exception {
        TestServer ts = new TestServer(dir, false);
        UUID bob = TestServer.uuid("Bob");
        // Entries go straight into storage in order, diamond first and then stone.
        ts.storage().addWishlistItem(bob, new WishlistItem(Material.DIAMOND, "", Map.of()));
        ts.storage().addWishlistItem(bob, new WishlistItem(Material.STONE, "", Map.of()));

        assertTrue(ts.run("join Bob", "Bob /ah wishlist", "click Bob 0").contains("[Bob] Removed item from wishlist!"));
        // Removing the first entry shifts stone to index 0 and redraws the screen, so stone now
        // sits in slot 0.
        assertEquals(Material.STONE, ts.storage().getWishlist(bob).get(0).getMaterial());
        assertEquals(Material.STONE, ts.slot("Bob", 0).getType());
        assertEquals(1, ts.storage().getWishlist(bob).size());
    }

    @Test
    void buyRequestsAreFulfilledFromTheInventoryOrCancelled() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Bob asks for 10 dirt at 2 each; Alice holds 1 stone in slot 0 and 5 dirt in slot 1, so
        // her first click falls 5 short.
        ts.run("join Alice", "join Bob", "Bob /ah buyrequest dirt 10 2", "give Alice STONE 1", "give Alice DIRT 5",
            "Alice /ah buyrequests");
        assertTrue(ts.run("click Alice 0").contains("[Alice] You don't have enough Dirt! Need 10, have 5"));

        // 5 + 64 = 69 dirt spread over slots 1 and 2, so selling 10 leaves 59 there; Alice gains
        // 10 x 2 = 20 and Bob pays it.
        ts.run("give Alice DIRT 64");
        String out = ts.run("click Alice 0");
        assertTrue(out.contains("[Bob] Alice sold you 10x Dirt") && out.contains("[Alice] You sold 10x Dirt for 20"), out);
        assertEquals(59, ts.player("Alice").getInventory().getItem(1).getAmount() + ts.player("Alice").getInventory().getItem(2).getAmount());
        assertEquals(10, ts.player("Bob").getInventory().getItem(0).getAmount());
        assertTrue(ts.has("Alice", 1020) && !ts.has("Bob", 980.01));
        assertTrue(ts.storage().getBuyRequests().isEmpty());

        // Two new requests: 10 dirt at 98, costing 980 in all, and 1 stone at 1.
        ts.run("Bob /ah buyrequest dirt 10 98", "Bob /ah buyrequest stone 1 1");
        // Bob's 980 falls to 480, too little for the 980 dirt request.
        ts.plugin.getEconomyHandler().withdraw(TestServer.uuid("Bob"), 500);
        assertTrue(ts.run("Alice /ah buyrequests", "click Alice 1").contains("The requester can't afford this request right now!"));
        // The first click on slot 0 cancels one request and the rest shift up, so a second click
        // on slot 0 cancels the other.
        assertTrue(ts.run("Bob /ah buyrequests", "click Bob 0", "click Bob 0").contains("[Bob] Buy request cancelled!"));
        assertTrue(ts.storage().getBuyRequests().isEmpty());
        // With no requests left, slot 49 prints how to make one.
        assertTrue(ts.run("click Bob 49").contains("Type /ah buyrequest <item> <amount> <price_per_unit>"));

        // The request of a player who has gone offline stays in storage, since the items cannot be
        // handed over.
        ts.run("Bob /ah buyrequest dirt 2 1", "quit Bob", "Alice /ah buyrequests");
        assertTrue(ts.run("click Alice 0").contains("[Alice] The requester must be online to receive the items!"));
        assertEquals(1, ts.storage().getBuyRequests().size());
        // Bob's slot 0 still holds the 10 dirt received earlier, so 53 more make 63; with stone
        // filling the other slots, only one of the 2 dirt fits and the other is dropped.
        ts.run("join Bob", "give Bob DIRT 53", "give Bob STONE 2240", "Alice /ah buyrequests");
        assertTrue(ts.run("click Alice 0").contains("[world] dropped 1 DIRT"));
    }

    @Test
    void adminDashboardShowsTheLastDayAndRunsCommands() throws Exception {
        TestServer ts = new TestServer(dir, false);
        long now = System.currentTimeMillis();
        // One sale from a second ago and one from two days ago, so only the first falls within the
        // last day.
        ts.storage().addSaleRecord(new SaleRecord("s1", "a1", Material.DIAMOND, new ItemStack(Material.DIAMOND), 300,
            TestServer.uuid("Alice"), "Alice", TestServer.uuid("Bob"), "Bob", now - 1000));
        ts.storage().addSaleRecord(new SaleRecord("s2", "a2", Material.STONE, new ItemStack(Material.STONE), 900,
            TestServer.uuid("Carol"), "Carol", TestServer.uuid("Bob"), "Bob", now - 2 * 86400000L));

        ts.run("join Admin", "op Admin", "Admin /ahadmin");

        assertEquals("Admin Dashboard", ts.screen("Admin"));
        // Top sellers and today's figures count only the last day, so Carol's larger 900 sale from
        // two days ago is left out.
        assertEquals("Top Sellers | Alice: 300", ts.text("Admin", 10));
        assertEquals("Today's Sales | 1 sales / Volume: 300", ts.text("Admin", 13));
        // Slot 32 reports totals over all time and counts both sales, while slot 30 lists recent
        // sales including the older stone one.
        assertTrue(ts.run("click Admin 32").contains("[Admin] Total Sales: 2"));
        assertTrue(ts.run("click Admin 30").contains("[Admin] STONE - $900 - Carol -> Bob"));
        // Slot 49 closes the dashboard.
        ts.run("click Admin 49");
        assertNull(ts.screen("Admin"));
    }

    @Test
    void everyScreenCancelsClicksAndDrags() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.list("Alice", Material.DIAMOND, 10);
        ts.list("Bob", Material.STONE, 10);
        // Bob is op so that /ahadmin opens, and he holds 3 dirt as the item to watch; the two
        // listings and Alice's request give the screens entries.
        ts.run("join Alice", "join Bob", "op Bob", "give Bob DIRT 3", "Alice /ah buyrequest dirt 1 1");
        // Each row is the command Bob runs and the clicks that follow it, together reaching the
        // main menu, the confirm screens, his own listings and every command-opened screen.
        String[][] screens = {{"/ah"}, {"/ah", "click Bob 0"}, {"/ah", "click Bob 46"}, {"/ah", "click Bob 46", "click Bob 0"},
            {"/ah wishlist"}, {"/ah mailbox"}, {"/ah stats"}, {"/ah history diamond"}, {"/ah profile Alice"},
            {"/ah buyrequests"}, {"/ah trends"}, {"/ahadmin"}, {"/ah", "click Bob 51"}};
        for (String[] screen : screens) {
            ts.run("Bob " + screen[0]);
            for (int i = 1; i < screen.length; i++) ts.run(screen[i]);
            String title = ts.screen("Bob");
            // Raw slots of the player's own inventory are numbered after the top inventory's, so
            // the top's size is the raw slot of Bob's first own slot.
            int ownFirstSlot = ts.player("Bob").getOpenInventory().getTopInventory().getSize();
            // A shift click on the screen, a click on Bob's own dirt and a drag must all be
            // cancelled: no output may call one allowed, and the 3 dirt must stay put.
            String out = ts.run("click Bob 20 shift_left", "click Bob " + ownFirstSlot, "drag Bob 3");
            assertFalse(out.contains("allowed"), title);
            assertEquals(3, ts.player("Bob").getInventory().getItem(0).getAmount(), title);
        }
    }
}
