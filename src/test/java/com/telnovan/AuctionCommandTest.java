/*
 * Checks /ah and its subcommands through the scripted TestServer. The tests cover the refusal for
 * the console, the main menu layout and paging, the order of checks in sell and its price
 * suffixes, and alerts for listings that match a wishlist or a favorite seller. They also cover
 * search, price history, buy requests, a player's own listings, reload and tab completion. Each
 * test builds a fresh server in a JUnit temporary folder and reads results from chat lines, screen
 * titles and slot texts.
 */
package com.telnovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnovan.models.WishlistItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ah and its subcommands. */
class AuctionCommandTest {
    @TempDir
    File dir;

    @Test
    void consoleIsRefused() throws Exception {
        TestServer ts = new TestServer(dir, false);
        assertTrue(ts.run("/ah").contains("[Console] This command can only be used by players!"));
    }

    @Test
    void mainMenuShows36ListingsAPageForAhAndUnknownSubcommands() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Thirty-seven listings fill slots 0 to 35 with one left over, so slot 36 holds a filler
        // pane and slot 53 offers page 2.
        for (int i = 0; i < 37; i++) ts.list("Alice", Material.DIAMOND, 10 + i);
        // An unknown subcommand opens the same menu as a bare /ah; Bob quits after each pass so
        // the next one starts from a fresh join.
        for (String line : new String[] {"Bob /ah", "Bob /ah whatever"}) {
            ts.run("join Bob", line);
            assertEquals("Auction House++", ts.screen("Bob"));
            assertEquals(Material.DIAMOND, ts.slot("Bob", 35).getType());
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, ts.slot("Bob", 36).getType());
            assertEquals("Next Page | Page 2", ts.text("Bob", 53));
            assertEquals("Sort: Newest | Click to change sort order", ts.text("Bob", 49));
            ts.run("quit Bob");
        }
    }

    @Test
    void sellChecksRunInOrderAndParseSuffixedPrices() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // With nothing in hand, sell fails before the price is even looked at.
        assertTrue(ts.run("join Alice", "Alice /ah sell 100").contains("Hold an item in your hand to sell!"));
        // Blacklisting DIAMOND and filling Alice's 10 listings sets up two failures; since the
        // price "abc" is never reported, the blacklist and the listing limit are both checked
        // before the price.
        ts.run("give Alice DIAMOND 1", "/ahadmin blacklist DIAMOND");
        for (int i = 0; i < 10; i++) ts.list("Alice", Material.STONE, 1);
        assertTrue(ts.run("Alice /ah sell abc").contains("This item is blacklisted!"));
        // Blacklisting the same material a second time removes it, which leaves only the listing
        // limit to fail.
        ts.run("/ahadmin blacklist DIAMOND");
        assertTrue(ts.run("Alice /ah sell abc").contains("You have reached the maximum of 10 active listings!"));

        ts.run("join Bob", "give Bob DIAMOND 1");
        assertTrue(ts.run("Bob /ah sell").contains("[Bob] Usage: /ah sell <price>"));
        assertTrue(ts.run("Bob /ah sell abc").contains("Invalid price! Usage: /ah sell <price>"));
        // 0.5 is below the default minimum of 1, and 1.1t is 1.1 trillion, above the default
        // maximum of 1e12.
        assertTrue(ts.run("Bob /ah sell 0.5").contains("Minimum price is $1"));
        assertTrue(ts.run("Bob /ah sell 1.1t").contains("Maximum price is $1.0T"));
        // Failed sells leave the diamond in Bob's hand.
        assertEquals(Material.DIAMOND, ts.player("Bob").getInventory().getItemInMainHand().getType());
        // The k suffix multiplies by 1000, so 1.5k lists at 1500; an upper-case T at exactly the
        // maximum is accepted.
        assertTrue(ts.run("Bob /ah sell 1.5k").contains("You listed Diamond for $1.5K"));
        assertEquals(1500.0, ts.storage().getActiveAuctionsForPlayer(TestServer.uuid("Bob")).get(0).getPrice());
        ts.run("give Bob DIAMOND 1");
        assertTrue(ts.run("Bob /ah sell 1T").contains("Item Listed!"));
    }

    @Test
    void sellAlertsMatchingWishlistsAndFavoriteSellers() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Bob's "Fire" matches the Fire Gem and Carol's "Ice" does not. Eve asks for sharpness 3,
        // which the plain gem lacks. Alice gets no alert for her own listing, while Dave is
        // alerted as a follower of Alice.
        ts.storage().addWishlistItem(TestServer.uuid("Bob"), new WishlistItem(Material.DIAMOND, "Fire", Map.of()));
        ts.storage().addWishlistItem(TestServer.uuid("Carol"), new WishlistItem(Material.DIAMOND, "Ice", Map.of()));
        ts.storage().addWishlistItem(TestServer.uuid("Alice"), new WishlistItem(Material.DIAMOND, "", Map.of()));
        ts.storage().addWishlistItem(TestServer.uuid("Eve"), new WishlistItem(Material.DIAMOND, "", Map.of("sharpness", 3)));
        ts.storage().addFavoriteSeller(TestServer.uuid("Dave"), TestServer.uuid("Alice"));

        String out = ts.run("join Alice", "join Bob", "join Carol", "join Dave", "join Eve", "give Alice DIAMOND 1 Fire Gem",
            "Alice /ah sell 100");

        assertTrue(out.contains("[Bob] Someone listed: Fire Gem"), out);
        assertTrue(out.contains("[Dave] ⭐ Alice listed:"), out);
        assertFalse(out.contains("[Carol]") || out.contains("[Eve]") || out.contains("[Alice] Wishlist Alert!"), out);
    }

    @Test
    void searchShowsTenResultsThenACount() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Twelve diamond swords match the two-word query, so ten are printed and the other 2 are
        // counted; the stone listing does not match.
        for (int i = 0; i < 12; i++) ts.list("Alice", Material.DIAMOND_SWORD, 5);
        ts.list("Alice", Material.STONE, 5);

        String out = ts.run("join Bob", "Bob /ah search diamond sword");

        assertTrue(out.contains("[Bob] Search Results for: diamond sword"), out);
        assertTrue(out.contains("[Bob] 10. Diamond Sword - $5 by Alice") && !out.contains("[Bob] 11."), out);
        assertTrue(out.contains("[Bob] ... and 2 more results"), out);
        assertTrue(ts.run("Bob /ah search emerald").contains("No results found for 'emerald'"));
        assertTrue(ts.run("Bob /ah search").contains("Usage: /ah search <item name>"));
    }

    @Test
    void historyShowsThePriceHistoryOfAnItem() throws Exception {
        TestServer ts = new TestServer(dir, false);
        // Sales at 100 and 200 give an average of 150, and "diamondsword" with no separator still
        // finds DIAMOND_SWORD.
        ts.storage().getPriceHistoryForMaterial(Material.DIAMOND_SWORD).addSale(100);
        ts.storage().getPriceHistoryForMaterial(Material.DIAMOND_SWORD).addSale(200);

        ts.run("join Bob", "Bob /ah history diamondsword");

        assertEquals("Price History", ts.screen("Bob"));
        assertEquals("Diamond Sword | Average Price: 150 / Lowest Price: 100 / Highest Price: 200 / Last Sold: 200"
            + " / Number Sold: 2 / Sold Today: 2", ts.text("Bob", 13));
        // A name that resolves to no material gets the usage reply.
        assertTrue(ts.run("Bob /ah history gold").contains("Item not found! Usage: /ah history <item>"));
    }

    @Test
    void subcommandsOpenTheirScreens() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.run("join Alice", "join Bob");
        Map<String, String> screens = Map.of("trends", "Market Trends", "wishlist", "Your Wishlist",
            "mailbox", "Mailbox", "stats", "Your Stats", "buyrequests", "Buy Requests",
            "profile Alice", "Seller Profile");
        // Map.of has no fixed order, and none is needed, because each subcommand opens its screen
        // afresh.
        screens.forEach((sub, title) -> {
            ts.run("Bob /ah " + sub);
            assertEquals(title, ts.screen("Bob"), sub);
        });
        // With no name given, the profile shown is Bob's own.
        ts.run("Bob /ah profile");
        assertEquals("Bob", ts.text("Bob", 13).split(" \\|")[0]);
        assertTrue(ts.run("Bob /ah profile Nobody").contains("[Bob] Player not found!"));
    }

    @Test
    void buyRequestNeedsAnItemAmountPriceAndBalance() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.run("join Bob");
        // Only two arguments follow the subcommand, one too few.
        assertTrue(ts.run("Bob /ah buyrequest dirt 5").contains("Usage: /ah buyrequest <item> <amount> <price_per_unit>"));
        assertTrue(ts.run("Bob /ah buyrequest gold 1 1").contains("[Bob] Invalid item!"));
        for (String amount : new String[] {"x", "0"}) {
            assertTrue(ts.run("Bob /ah buyrequest dirt " + amount + " 1").contains("[Bob] Invalid amount!"));
        }
        // Text that is not a number, NaN, Infinity, a negative value and 1e308 all get the same
        // reply.
        for (String price : new String[] {"x", "NaN", "Infinity", "-1", "1e308"}) {
            assertTrue(ts.run("Bob /ah buyrequest dirt 10 " + price).contains("[Bob] Invalid price!"), price);
        }
        // 100 units at 10.01 cost 1001, above the starting balance of 1000; the reply shows the
        // cost rounded to $1.0K, and no request is stored.
        assertTrue(ts.run("Bob /ah buyrequest dirt 100 10.01").contains("You don't have enough money! You need $1.0K"));
        assertTrue(ts.storage().getBuyRequests().isEmpty());

        // 100 units at 10 cost exactly 1000 and pass, and "oaklog" finds OAK_LOG without the
        // underscore.
        assertTrue(ts.run("Bob /ah buyrequest oaklog 100 10").contains("Looking for 100x Oak Log for $1.0K"));
        assertEquals(Material.OAK_LOG, ts.storage().getBuyRequests().iterator().next().getMaterial());
    }

    @Test
    void listingsShowsOwnActiveListings() throws Exception {
        TestServer ts = new TestServer(dir, false);
        assertTrue(ts.run("join Alice", "Alice /ah listings").contains("You have no active listings!"));
        ts.list("Bob", Material.STONE, 5);
        String out = ts.run("give Alice DIAMOND 1", "Alice /ah sell 100", "Alice /ah listings");
        assertTrue(out.contains("[Alice] Your Active Listings (1)"), out);
        // The pattern accepts 47h 59m or 48h 0m because a minute boundary may pass between listing
        // and reading; (?s) lets .* span lines.
        assertTrue(out.matches("(?s).*\\[Alice] Diamond - \\$100 - (47h 59m|48h 0m)\n.*"), out);
    }

    @Test
    void reloadNeedsTheAdminPermissionAndReadsTheConfig() throws Exception {
        TestServer ts = new TestServer(dir, false);
        assertTrue(ts.run("join Bob", "Bob /ah reload").contains("[Bob] No permission!"));
        Path config = new File(dir, "plugins/TelnoVan/config.yml").toPath();
        // Lowering the limit in the file on disk shows that reload re-reads the file rather than
        // keeping the loaded value.
        Files.writeString(config, Files.readString(config)
            .replace("max-listings-per-player: 10", "max-listings-per-player: 1"));

        assertTrue(ts.run("op Bob", "Bob /ah reload").contains("[Bob] Configuration reloaded!"));
        assertEquals(1, ts.plugin.getPluginConfig().getMaxListingsPerPlayer());
    }

    @Test
    void tabCompletesSubcommands() throws Exception {
        TestServer ts = new TestServer(dir, false);
        ts.run("join Bob");
        // Completion ignores case for the typed prefix S, and after "sell " nothing is offered.
        assertTrue(ts.run("tab Bob /ah S").contains("[tab] sell, search, stats"));
        assertTrue(ts.run("tab Bob /ah sell ").contains("[tab] none"));
        assertTrue(ts.run("tab Bob /ahadmin f").contains("[tab] forceexpire"));
    }
}
