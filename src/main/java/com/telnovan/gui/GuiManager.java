/*
 * Builds the chest-style auction house screens from data read out of DataStorage and
 * MarketAnalytics. Each open method creates an inventory with a fixed title, pads its slots with
 * grey glass, places icons whose lore is built from stored records, and opens it for the player.
 * The screens are told apart only by those title strings. Per-player view state lives in in-memory
 * maps keyed by UUID: the page, sort, search text, trend period and the listing awaiting takeback.
 * Only the sort choice is also written to storage. The takeback flow needs openConfirmTakeback
 * before doTakeback, and static helpers format and parse abbreviated prices and render times and
 * material names.
 */
package com.telnovan.gui;

import com.telnovan.TelnoVan;
import com.telnovan.analytics.MarketAnalytics;
import com.telnovan.config.PluginConfig;
import com.telnovan.models.AuctionItem;
import com.telnovan.models.BuyRequest;
import com.telnovan.models.MailMessage;
import com.telnovan.models.PriceHistory;
import com.telnovan.models.SaleRecord;
import com.telnovan.models.SellerProfile;
import com.telnovan.models.WishlistItem;
import com.telnovan.storage.DataStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class GuiManager {

    private final TelnoVan plugin;
    private final DataStorage storage;
    private final PluginConfig config;

    /**
     * Every title starts with the dark-grey colour code. Set.of in ALL_GUI_TITLES throws on
     * duplicate elements, so two equal titles would make this class fail to initialise.
     */
    public static final String MAIN_GUI = "§8Auction House++";
    public static final String CONFIRM_GUI = "§8Confirm Purchase";
    public static final String WISHLIST_GUI = "§8Your Wishlist";
    public static final String MAILBOX_GUI = "§8Mailbox";
    public static final String STATS_GUI = "§8Your Stats";
    public static final String HISTORY_GUI = "§8Price History";
    public static final String PROFILE_GUI = "§8Seller Profile";
    public static final String BUYREQUESTS_GUI = "§8Buy Requests";
    public static final String TRENDS_GUI = "§8Market Trends";
    public static final String ADMIN_GUI = "§8Admin Dashboard";
    public static final String REPORT_GUI = "§8Market Report";
    public static final String LISTINGS_GUI = "§8Your Listings";
    public static final String CONFIRM_TAKEBACK_GUI = "§8Take Item Back";

    /**
     * Zero-based page index that openMain last showed to each player. It is read back through
     * getPlayerPage and defaults to 0.
     */
    private final Map<UUID, Integer> playerPages;
    /**
     * In-memory cache of each player's sort mode, filled lazily by getPlayerSort from the stored
     * preference and updated by cycleSort.
     */
    private final Map<UUID, SortMode> playerSorts;
    /**
     * Search text per player, which filters openMain until clearPlayerSearch removes it. It is
     * held only in memory and is not written to storage.
     */
    private final Map<UUID, String> playerSearches;
    /**
     * Maps a player to the id of the listing shown in their takeback confirmation.
     * openConfirmTakeback writes the entry and doTakeback consumes it, so at most one takeback can
     * be pending per player.
     */
    private final Map<UUID, String> pendingTakeback;
    /**
     * Trend period in hours per player, holding only 24, 168 or 1 as written by cycleTrendPeriod.
     * A player with no entry is treated as 24.
     */
    private final Map<UUID, Integer> playerTrendHours;

    public enum SortMode {
        NEWEST("§eSort: Newest"),
        ENDING_SOON("§eSort: Ending Soon"),
        LOWEST_PRICE("§eSort: Lowest Price"),
        HIGHEST_PRICE("§eSort: Highest Price");

        private final String display;

        SortMode(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }

        /**
         * Steps to the next constant in declaration order and wraps from the last back to the
         * first through the modulo. For example, HIGHEST_PRICE has ordinal 3, (3 + 1) % 4 = 0, so
         * the result is NEWEST.
         */
        public SortMode next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    public GuiManager(TelnoVan plugin, DataStorage storage, PluginConfig config) {
        this.plugin = plugin;
        this.storage = storage;
        this.config = config;
        this.playerPages = new HashMap<>();
        this.playerSorts = new HashMap<>();
        this.playerSearches = new HashMap<>();
        this.pendingTakeback = new HashMap<>();
        this.playerTrendHours = new HashMap<>();
    }

    /**
     * isAhGui matches a title only by exact string equality, color code included, so a new GUI
     * title must be added to this set as well as declared above.
     */
    private static final Set<String> ALL_GUI_TITLES = Set.of(
        MAIN_GUI, CONFIRM_GUI, WISHLIST_GUI, MAILBOX_GUI, STATS_GUI, HISTORY_GUI, PROFILE_GUI,
        BUYREQUESTS_GUI, TRENDS_GUI, ADMIN_GUI, REPORT_GUI, LISTINGS_GUI, CONFIRM_TAKEBACK_GUI
    );

    /**
     * Set.of collections throw NullPointerException from contains(null), so callers must not pass
     * a null title.
     */
    public static boolean isAhGui(String title) {
        return ALL_GUI_TITLES.contains(title);
    }

    /**
     * Picks the largest suffix the amount reaches and prints one decimal; below 1000 it prints
     * whole numbers without decimals and fractions with two. For example, 1_500_000 gives "1.5M",
     * 42.0 gives "42" and 12.5 gives "12.50". The thresholds use >=, so exactly 1000 becomes
     * "1.0K".
     */
    public static String shortPrice(double amount) {
        if (amount >= 1_000_000_000_000.0) {
            return String.format("%.1fT", amount / 1_000_000_000_000.0);
        } else if (amount >= 1_000_000_000.0) {
            return String.format("%.1fB", amount / 1_000_000_000.0);
        } else if (amount >= 1_000_000.0) {
            return String.format("%.1fM", amount / 1_000_000.0);
        } else if (amount >= 1_000.0) {
            return String.format("%.1fK", amount / 1_000.0);
        } else if (amount == (long) amount) {
            return String.format("%.0f", amount);
        }
        return String.format("%.2f", amount);
    }

    /**
     * Same abbreviation as shortPrice with a gold colour code and dollar sign in front, so 2500
     * gives "§6$2.5K".
     */
    public static String formatPrice(double amount) {
        return "§6$" + shortPrice(amount);
    }

    public void openMain(Player player) {
        openMain(player, 0);
    }

    /**
     * Shows 36 listings per page in slots 0 to 35, leaving slots 36 to 44 as glass and using the
     * bottom row for controls. The listings are filtered by the player's search text and ordered
     * by their sort mode.
     */
    public void openMain(Player player, int page) {
        // The page is recorded before anything is built, so getPlayerPage reports this page even
        // when it lies past the last listing and shows nothing.
        playerPages.put(player.getUniqueId(), page);
        Inventory inv = Bukkit.createInventory(null, 54, MAIN_GUI);

        // Copying into a new ArrayList lets the filter and sort below change only this local list.
        List<AuctionItem> listings = new ArrayList<>(storage.getActiveAuctions());
        SortMode sort = getPlayerSort(player.getUniqueId());
        String search = playerSearches.get(player.getUniqueId());

        // An empty search string is treated like no search at all.
        if (search != null && !search.isEmpty()) {
            // Underscores and spaces are stripped from the query and underscores from the material
            // name before a case-insensitive substring test. For example, "diamond sword" becomes
            // "diamondsword", which matches DIAMOND_SWORD.
            String q = search.toLowerCase().replace("_", "").replace(" ", "");
            listings.removeIf(item -> !item.getMaterial().name().toLowerCase().replace("_", "").contains(q) &&
                    !item.getMaterial().name().toLowerCase().replace("_", "").replace(" ", "").contains(q));
        }

        // NEWEST and HIGHEST_PRICE compare b against a to sort descending. ENDING_SOON and
        // LOWEST_PRICE sort ascending.
        switch (sort) {
            case NEWEST:
                listings.sort((a, b) -> Long.compare(b.getListingTime(), a.getListingTime()));
                break;
            case ENDING_SOON:
                listings.sort((a, b) -> Long.compare(a.getExpirationTime(), b.getExpirationTime()));
                break;
            case LOWEST_PRICE:
                listings.sort((a, b) -> Double.compare(a.getPrice(), b.getPrice()));
                break;
            case HIGHEST_PRICE:
                listings.sort((a, b) -> Double.compare(b.getPrice(), a.getPrice()));
                break;
        }

        // fillGlass only fills empty slots, so on this fresh inventory it pads every slot and the
        // listing and control items below overwrite the glass where they go.
        fillGlass(inv);

        // For page 2, start is 72 and end is min(108, size). If start is past the list size, end
        // is smaller than start, so the loop places nothing.
        int start = page * 36;
        int end = Math.min(start + 36, listings.size());

        for (int i = start; i < end; i++) {
            AuctionItem item = listings.get(i);
            ItemStack display = item.getItem().clone();
            ItemMeta meta = display.getItemMeta();

            if (meta != null) {
                List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                lore.add("");
                lore.add("§6Price: §e" + shortPrice(item.getPrice()));
                lore.add("§7Seller: §f" + item.getSellerName());
                lore.add("§7Listed: §f" + getTimeAgo(item.getListingTime()));
                lore.add("§7Expires: §f" + getTimeLeft(item.getTimeRemaining()));
                lore.add("");
                lore.add("§eLeft-click to buy");
                lore.add("§eRight-click to add to wishlist");
                lore.add("§7Middle-click for details");
                meta.setLore(lore);
                display.setItemMeta(meta);
            }

            // Subtracting start maps the i-th listing overall onto slots 0 to 35 of this page.
            inv.setItem(i - start, display);
        }

        // The labels are one-based while the page is zero-based. On page index 1, the previous
        // button reads "Page 1" and the next button reads "Page 3".
        if (page > 0) {
            inv.setItem(45, createItem(Material.ARROW, "§ePrevious Page", "§7Page " + page));
        }
        // A next button appears only when listings remain after this page's last slot.
        if (end < listings.size()) {
            inv.setItem(53, createItem(Material.ARROW, "§eNext Page", "§7Page " + (page + 2)));
        }

        inv.setItem(46, createItem(Material.CHEST, "§eYour Listings (" + storage.getActiveCount(player.getUniqueId()) + ")",
                "§7Click to manage your listings"));
        inv.setItem(47, createItem(Material.BOOK, "§eWishlist (" + storage.getWishlist(player.getUniqueId()).size() + ")",
                "§7Click to open wishlist"));
        inv.setItem(49, createItem(Material.HOPPER, sort.getDisplay(), "§7Click to change sort order"));
        inv.setItem(50, createItem(Material.COMPASS, "§eSearch", "§7Click to search items"));
        inv.setItem(51, createItem(Material.EMERALD, "§eMarket Report", "§7Click to view market report"));
        inv.setItem(52, createItem(Material.PLAYER_HEAD, "§eYour Stats", "§7Click to view your stats"));

        player.openInventory(inv);
    }

    /**
     * Shows at most 45 of the player's active listings in slots 0 to 44 with no paging, and places
     * a back button in slot 49.
     */
    public void openMyListings(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, LISTINGS_GUI);
        fillGlass(inv);

        List<AuctionItem> listings = storage.getActiveAuctionsForPlayer(player.getUniqueId());

        for (int i = 0; i < Math.min(listings.size(), 45); i++) {
            AuctionItem item = listings.get(i);
            ItemStack display = item.getItem().clone();
            ItemMeta meta = display.getItemMeta();

            if (meta != null) {
                List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                lore.add("");
                lore.add("§6Price: §e" + shortPrice(item.getPrice()));
                lore.add("§7Listed: §f" + getTimeAgo(item.getListingTime()));
                lore.add("§7Expires: §f" + getTimeLeft(item.getTimeRemaining()));
                lore.add("");
                lore.add("§cClick to take back");
                meta.setLore(lore);
                display.setItemMeta(meta);
            }

            inv.setItem(i, display);
        }

        inv.setItem(49, createItem(Material.BARRIER, "§cBack to Auction House", "§7Click to go back"));

        player.openInventory(inv);
    }

    /**
     * Remembers which listing the player is about to take back, then shows it in slot 11 with
     * cancel in slot 13 and confirm in slot 15.
     */
    public void openConfirmTakeback(Player player, AuctionItem item) {
        Inventory inv = Bukkit.createInventory(null, 27, CONFIRM_TAKEBACK_GUI);
        fillGlass(inv);

        // Opening a second confirmation replaces the earlier pending id, so only the listing shown
        // last can be taken back.
        pendingTakeback.put(player.getUniqueId(), item.getId());

        ItemStack display = item.getItem().clone();
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            // A fresh list replaces the item's own lore on this display copy instead of appending
            // to it.
            List<String> lore = new ArrayList<>();
            lore.add("§6Price: §e" + shortPrice(item.getPrice()));
            lore.add("");
            lore.add("§eRemove this listing and return item?");
            meta.setLore(lore);
            display.setItemMeta(meta);
        }
        inv.setItem(11, display);

        inv.setItem(15, createItem(Material.LIME_WOOL, "§a§lCONFIRM TAKEBACK",
                "§7Item will be returned to your inventory"));
        inv.setItem(13, createItem(Material.RED_WOOL, "§c§lCANCEL", "§7Click to go back"));

        player.openInventory(inv);
    }

    /**
     * Uses the id stored by openConfirmTakeback; without a pending entry the method does nothing.
     */
    public void doTakeback(Player player) {
        // Removing the entry first consumes it, so a repeated call returns at once instead of
        // handing the item back twice.
        String itemId = pendingTakeback.remove(player.getUniqueId());
        if (itemId == null) return;

        // The listing is looked up again because it may have been bought or removed since the
        // confirmation opened.
        AuctionItem item = storage.getActiveAuction(itemId);
        if (item == null) {
            player.sendMessage("§cThis listing is no longer available!");
            return;
        }

        // The listing leaves the active set before the item is handed back, so it can no longer be
        // bought from the main view once the player holds it. It is flagged expired so it loads
        // back as ended after a restart.
        item.setExpired(true);
        storage.removeActiveAuction(item.getId());
        storage.addExpiredAuction(item);

        // addItem returns the stacks that did not fit, keyed by argument index, and an empty map
        // when everything fit.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.getItem());
        if (!leftover.isEmpty()) {
            // Only drop what did not fit into the inventory
            for (ItemStack rest : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
            }
        }

        player.sendMessage("§aItem taken back! §e" + getItemName(item.getItem()) + " §areturned to your inventory.");
        player.closeInventory();
        // Saves straight away so the listing's move from active to expired is written to storage.
        plugin.saveAllData();
    }

    /**
     * The listing id is carried only in the name of the paper icon in slot 22. Unlike the takeback
     * flow, this screen keeps no per-player record of which listing is being bought.
     */
    public void openConfirmBuy(Player player, AuctionItem item) {
        Inventory inv = Bukkit.createInventory(null, 27, CONFIRM_GUI);
        fillGlass(inv);

        ItemStack display = item.getItem().clone();
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            List<String> lore = new ArrayList<>();
            lore.add("§6Price: §e" + shortPrice(item.getPrice()));
            lore.add("§7Seller: §f" + item.getSellerName());
            lore.add("");
            lore.add("§eClick §aCONFIRM §eto buy");
            meta.setLore(lore);
            display.setItemMeta(meta);
        }
        inv.setItem(11, display);

        inv.setItem(15, createItem(Material.LIME_WOOL, "§a§lCONFIRM", "§7Price: " + shortPrice(item.getPrice())));
        inv.setItem(13, createItem(Material.RED_WOOL, "§c§lCANCEL", "§7Click to cancel"));
        inv.setItem(22, createItem(Material.PAPER, "§8ID: " + item.getId(), ""));

        player.openInventory(inv);
    }

    /**
     * Wishlist icons are built fresh from the stored material and not from a saved item stack. Up
     * to 45 entries fill slots 0 to 44.
     */
    public void openWishlist(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, WISHLIST_GUI);
        fillGlass(inv);

        List<WishlistItem> wishlist = storage.getWishlist(player.getUniqueId());

        for (int i = 0; i < Math.min(wishlist.size(), 45); i++) {
            WishlistItem wl = wishlist.get(i);
            ItemStack display = new ItemStack(wl.getMaterial());
            ItemMeta meta = display.getItemMeta();

            if (meta != null) {
                // An empty stored display name falls back to the formatted material name, so a
                // DIAMOND_SWORD entry shows "Diamond Sword".
                meta.setDisplayName("§e" + (wl.getDisplayName().isEmpty() ? formatMaterial(wl.getMaterial()) : wl.getDisplayName()));
                List<String> lore = new ArrayList<>();
                if (!wl.getEnchantments().isEmpty()) {
                    lore.add("§7Enchantments:");
                    wl.getEnchantments().forEach((ench, lvl) -> lore.add(" §7- " + ench + " " + lvl));
                }
                lore.add("");
                lore.add("§cClick to remove");
                meta.setLore(lore);
                display.setItemMeta(meta);
            }

            inv.setItem(i, display);
        }

        inv.setItem(49, createItem(Material.NETHER_STAR, "§aAdd from Auction House",
                "§7Right-click any item in the AH", "§7to add it to your wishlist"));
        inv.setItem(53, createItem(Material.BARRIER, "§cBack", "§7Click to go back"));

        player.openInventory(inv);
    }

    /**
     * Claimed mail is drawn as paper and unclaimed mail as a book. Up to 45 messages are shown.
     */
    public void openMailbox(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, MAILBOX_GUI);
        fillGlass(inv);

        List<MailMessage> mail = storage.getMail(player.getUniqueId());

        for (int i = 0; i < Math.min(mail.size(), 45); i++) {
            MailMessage msg = mail.get(i);
            Material mat = msg.isClaimed() ? Material.PAPER : Material.BOOK;
            ItemStack display = new ItemStack(mat);
            ItemMeta meta = display.getItemMeta();

            if (meta != null) {
                meta.setDisplayName("§e" + msg.getSubject());
                List<String> lore = new ArrayList<>();
                lore.add("§7" + msg.getMessage());
                if (msg.getAmount() > 0) {
                    lore.add("§6Amount: §e" + shortPrice(msg.getAmount()));
                }
                lore.add("§7" + getTimeAgo(msg.getTimestamp()));
                // The claim hint appears only for unclaimed mail that carries a positive amount;
                // plain messages never get it.
                if (!msg.isClaimed() && msg.getAmount() > 0) {
                    lore.add("");
                    lore.add("§eClick to claim");
                }
                meta.setLore(lore);
                display.setItemMeta(meta);
            }

            inv.setItem(i, display);
        }

        inv.setItem(53, createItem(Material.BARRIER, "§cBack", "§7Click to go back"));
        player.openInventory(inv);
    }

    /**
     * The seven stat icons fill slots 10 to 16, the middle row of a 27-slot inventory.
     */
    public void openStats(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, STATS_GUI);
        fillGlass(inv);

        SellerProfile profile = storage.getProfile(player.getUniqueId());

        inv.setItem(10, createItem(Material.DIAMOND_SWORD, "§eItems Sold", "§7" + profile.getItemsSold()));
        inv.setItem(11, createItem(Material.IRON_SWORD, "§eItems Bought", "§7" + profile.getItemsBought()));
        inv.setItem(12, createItem(Material.GOLD_INGOT, "§eRevenue", "§7" + shortPrice(profile.getRevenue())));
        inv.setItem(13, createItem(Material.DIAMOND, "§eAverage Sale", "§7" + shortPrice(profile.getAverageSalePrice())));
        inv.setItem(14, createItem(Material.EMERALD, "§eSuccess Rate", "§7" + String.format("%.1f", profile.getSuccessRate()) + "%"));
        inv.setItem(15, createItem(Material.CHEST, "§eActive Listings", "§7" + storage.getActiveCount(player.getUniqueId())));
        // SimpleDateFormat formats the join time in the server's default time zone.
        inv.setItem(16, createItem(Material.CLOCK, "§eMember Since", "§7" +
                new SimpleDateFormat("yyyy-MM-dd").format(new Date(profile.getJoinDate()))));

        inv.setItem(22, createItem(Material.BARRIER, "§cBack", "§7Click to go back"));

        player.openInventory(inv);
    }

    /**
     * All figures come from the PriceHistory that storage returns for this material. The method
     * does not check it for null.
     */
    public void openHistory(Player player, Material material) {
        Inventory inv = Bukkit.createInventory(null, 27, HISTORY_GUI);
        fillGlass(inv);

        PriceHistory ph = storage.getPriceHistoryForMaterial(material);

        ItemStack display = new ItemStack(material);
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6§l" + formatMaterial(material));
            List<String> lore = new ArrayList<>();
            lore.add("§7Average Price: §e" + shortPrice(ph.getAveragePrice()));
            lore.add("§7Lowest Price: §e" + shortPrice(ph.getLowestPrice()));
            lore.add("§7Highest Price: §e" + shortPrice(ph.getHighestPrice()));
            lore.add("§7Last Sold: §e" + shortPrice(ph.getLastSoldPrice()));
            lore.add("§7Number Sold: §e" + ph.getNumberSold());
            lore.add("§7Sold Today: §e" + ph.getNumberSoldLast24h());
            // A zero trend shows no line. Otherwise the arrow carries the sign and the number is
            // its absolute value, so -12.34 shows as a red down arrow and "12.3%".
            if (ph.getPriceTrend() != 0) {
                String arrow = ph.getPriceTrend() > 0 ? "§a↑" : "§c↓";
                lore.add("§7Trend: " + arrow + " §e" + String.format("%.1f", Math.abs(ph.getPriceTrend())) + "%");
            }
            meta.setLore(lore);
            display.setItemMeta(meta);
        }

        inv.setItem(13, display);
        inv.setItem(22, createItem(Material.BARRIER, "§cBack", "§7Click to go back"));

        player.openInventory(inv);
    }

    /**
     * The inventory is created and padded before the target is looked up, but it is only opened
     * when the lookup succeeds.
     */
    public void openProfile(Player player, String targetName) {
        Inventory inv = Bukkit.createInventory(null, 27, PROFILE_GUI);
        fillGlass(inv);

        // Bukkit.getPlayer looks up a player who is online, so a seller who is offline gets
        // "Player not found!" and no screen opens.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            player.sendMessage("§cPlayer not found!");
            return;
        }

        SellerProfile profile = storage.getProfile(target.getUniqueId());
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        if (skullMeta != null) {
            skullMeta.setOwningPlayer(target);
            skullMeta.setDisplayName("§6§l" + target.getName());

            List<String> lore = new ArrayList<>();
            lore.add("§7Items Sold: §e" + profile.getItemsSold());
            lore.add("§7Items Bought: §e" + profile.getItemsBought());
            lore.add("§7Revenue: §e" + shortPrice(profile.getRevenue()));
            lore.add("§7Average Sale: §e" + shortPrice(profile.getAverageSalePrice()));
            lore.add("§7Success Rate: §e" + String.format("%.1f", profile.getSuccessRate()) + "%");

            // Ratings are shown only when enabled and the seller has sold at least one item.
            if (config.isRatingsEnabled() && profile.getItemsSold() > 0) {
                double rating = profile.getRating();
                lore.add("§7Rating: " + getStars(rating) + " §e" + String.format("%.1f", rating) + "/5");
                lore.add("§7Positive: §a" + profile.getPositiveRatings() + " §7Negative: §c" + profile.getNegativeRatings());
            }

            lore.add("§7Active Listings: §e" + storage.getActiveCount(target.getUniqueId()));
            lore.add("§7Member Since: §e" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(profile.getJoinDate())));

            // The favourite and rating hints appear only when viewing someone else's profile.
            if (!player.getUniqueId().equals(target.getUniqueId())) {
                boolean isFav = storage.isFavoriteSeller(player.getUniqueId(), target.getUniqueId());
                lore.add("");
                lore.add(isFav ? "§e★ Favorited Seller" : "§7Click to favorite this seller");
                // When ratings are disabled, an empty lore line is added in place of the rating
                // hint.
                lore.add(config.isRatingsEnabled() ? "§7Right-click to rate" : "");
            }

            skullMeta.setLore(lore);
            head.setItemMeta(skullMeta);
        }

        inv.setItem(13, head);
        inv.setItem(22, createItem(Material.BARRIER, "§cBack", "§7Click to go back"));

        player.openInventory(inv);
    }

    /**
     * Every buy request from storage is listed newest first, at most 45 of them. The lore tells
     * the player whether a request can be fulfilled or is their own to cancel.
     */
    public void openBuyRequests(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, BUYREQUESTS_GUI);
        fillGlass(inv);

        List<BuyRequest> requests = new ArrayList<>(storage.getBuyRequests());
        requests.sort((a, b) -> Long.compare(b.getCreatedTime(), a.getCreatedTime()));

        for (int i = 0; i < Math.min(requests.size(), 45); i++) {
            BuyRequest br = requests.get(i);
            // The stack size is capped at 64 while the name keeps the real amount, so a request
            // for 200 shows a stack of 64 named "200x ...".
            ItemStack display = new ItemStack(br.getMaterial(), Math.min(br.getAmount(), 64));
            ItemMeta meta = display.getItemMeta();

            if (meta != null) {
                meta.setDisplayName("§e" + br.getAmount() + "x " + formatMaterial(br.getMaterial()));
                List<String> lore = new ArrayList<>();
                lore.add("§7Price per unit: §e" + shortPrice(br.getPricePerUnit()));
                lore.add("§7Total: §e" + shortPrice(br.getTotalPrice()));
                lore.add("§7Buyer: §f" + br.getPlayerName());
                lore.add("§7Posted: §f" + getTimeAgo(br.getCreatedTime()));
                lore.add("");

                // Requests posted by the viewer offer cancel, and everyone else's offer fulfil.
                if (!br.getPlayerUuid().equals(player.getUniqueId())) {
                    lore.add("§eClick to fulfill this request");
                } else {
                    lore.add("§cClick to cancel");
                }

                meta.setLore(lore);
                display.setItemMeta(meta);
            }

            inv.setItem(i, display);
        }

        inv.setItem(49, createItem(Material.WRITABLE_BOOK, "§aCreate Buy Request", "§7Click to create a buy request"));
        inv.setItem(53, createItem(Material.BARRIER, "§cBack", "§7Click to go back"));

        player.openInventory(inv);
    }

    public void openTrends(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, TRENDS_GUI);
        fillGlass(inv);

        // The period is 24 hours until the player switches it with the button in slot 49.
        int hours = playerTrendHours.getOrDefault(player.getUniqueId(), 24);
        MarketAnalytics analytics = plugin.getMarketAnalytics();
        // Only 1 and 168 pick a different period; any other value falls back to the last 24 hours,
        // matching the label chosen below.
        List<MarketAnalytics.MarketTrend> trends = hours == 1 ? analytics.getTrendsLastHour()
                : hours == 168 ? analytics.getTrendsLast7d() : analytics.getTrendsLast24h();

        int slot = 0;
        for (MarketAnalytics.MarketTrend trend : trends) {
            String arrow = trend.isRising() ? "§a↑" : "§c↓";
            String color = trend.isRising() ? "§a" : "§c";

            ItemStack display = new ItemStack(trend.getMaterial());
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(color + formatMaterial(trend.getMaterial()));
                meta.setLore(List.of(
                        "§7Change: " + arrow + " " + color +
                                String.format("%.1f", trend.getChangePercent()) + "%",
                        trend.isRising() ? "§aRising" : "§cFalling"
                ));
                display.setItemMeta(meta);
            }

            inv.setItem(slot++, display);
            // Checking after each placement stops at 45 icons, keeping slots 45 to 53 for the
            // controls.
            if (slot >= 45) break;
        }

        String period = hours == 1 ? "Last Hour" : hours == 168 ? "Last 7 Days" : "Last 24 Hours";
        inv.setItem(49, createItem(Material.CLOCK, "§e" + period, "§7Click to switch period"));
        inv.setItem(53, createItem(Material.BARRIER, "§cBack", "§7Click to go back"));

        player.openInventory(inv);
    }

    /**
     * Switches the Market Trends period 24 hours -> 7 days -> 1 hour -> 24 hours and shows it.
     */
    public void cycleTrendPeriod(Player player) {
        int hours = playerTrendHours.getOrDefault(player.getUniqueId(), 24);
        // 24 goes to 168, 168 goes to 1, and any other value including 1 goes back to 24. Unlike
        // the sort mode, this choice is never written to storage.
        playerTrendHours.put(player.getUniqueId(), hours == 24 ? 168 : hours == 168 ? 1 : 24);
        openTrends(player);
    }

    /**
     * Sums sale records from the past 24 hours into a count, a volume and per-name totals. It then
     * shows the top five sellers by revenue and the top five buyers by purchase count, plus
     * expired and active listing counts and the admin action buttons.
     */
    public void openAdminDashboard(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, ADMIN_GUI);
        fillGlass(inv);

        // "today" is a rolling 24-hour window ending now, not the calendar day. A sale exactly at
        // the cutoff still counts.
        long today = System.currentTimeMillis() - 86400000L;
        int todaySales = 0;
        double todayVolume = 0;
        Map<String, Double> sellerRevenue = new HashMap<>();
        Map<String, Integer> buyerCount = new HashMap<>();

        for (SaleRecord r : storage.getSaleRecords()) {
            if (r.getSaleTime() < today) continue;
            todaySales++;
            todayVolume += r.getPrice();
            // Totals are keyed by player name, so records that share a name are merged.
            sellerRevenue.merge(r.getSellerName(), r.getPrice(), Double::sum);
            buyerCount.merge(r.getBuyerName(), 1, Integer::sum);
        }

        List<Map.Entry<String, Double>> topSellers = new ArrayList<>(sellerRevenue.entrySet());
        // Both rankings sort descending by value before the streams take the first five.
        topSellers.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

        List<Map.Entry<String, Integer>> topBuyers = new ArrayList<>(buyerCount.entrySet());
        topBuyers.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        int expiredCount = storage.getExpiredAuctions().size();

        inv.setItem(10, createItem(Material.GOLD_INGOT, "§eTop Sellers",
                topSellers.stream().limit(5).map(e -> "§7" + e.getKey() + ": §e" + shortPrice(e.getValue())).toArray(String[]::new)));

        inv.setItem(11, createItem(Material.DIAMOND, "§eTop Buyers",
                topBuyers.stream().limit(5).map(e -> "§7" + e.getKey() + ": §e" + e.getValue() + " purchases").toArray(String[]::new)));

        inv.setItem(12, createItem(Material.CHEST, "§eEconomy Volume",
                "§7Today: §e" + shortPrice(todayVolume),
                "§7Transactions: §e" + todaySales));

        // Slot 12 and slot 13 show the same count and volume from this loop.
        inv.setItem(13, createItem(Material.CLOCK, "§eToday's Sales",
                "§7" + todaySales + " sales",
                "§7Volume: " + shortPrice(todayVolume)));

        inv.setItem(14, createItem(Material.BARRIER, "§eExpired Auctions", "§7" + expiredCount + " expired listings"));

        inv.setItem(15, createItem(Material.REDSTONE, "§eActive Listings",
                "§7" + storage.getActiveAuctions().size() + " active"));

        inv.setItem(28, createItem(Material.COMMAND_BLOCK, "§cRemove Item", "§7Click to remove an auction"));
        inv.setItem(29, createItem(Material.BLACKSTONE, "§cBlacklist", "§7Click to manage blacklist"));
        inv.setItem(30, createItem(Material.BOOK, "§cView History", "§7Click to view all history"));
        inv.setItem(31, createItem(Material.TNT, "§cForce Expire", "§7Click to force expire listings"));
        inv.setItem(32, createItem(Material.WRITABLE_BOOK, "§cView Logs", "§7Click to view admin logs"));
        inv.setItem(33, createItem(Material.REPEATER, "§cReload Config", "§7Click to reload config"));

        inv.setItem(49, createItem(Material.BARRIER, "§cClose", ""));

        player.openInventory(inv);
    }

    /**
     * The report is generated before the inventory is built, on each open; its top-seller list is
     * cut to five lines.
     */
    public void openMarketReport(Player player) {
        MarketAnalytics.MarketReport report = plugin.getMarketAnalytics().generateDailyReport();

        Inventory inv = Bukkit.createInventory(null, 27, REPORT_GUI);
        fillGlass(inv);

        inv.setItem(10, createItem(Material.GOLD_INGOT, "§6Most Sold", "§7" + report.getMostSoldItem(),
                "§7Count: §e" + report.getMostSoldCount()));

        inv.setItem(11, createItem(Material.DIAMOND, "§6Highest Demand", "§7" + report.getHighestDemandItem()));

        inv.setItem(12, createItem(Material.DRAGON_EGG, "§6Most Expensive Sale", "§7" + report.getMostExpensiveSaleItem(),
                "§7Price: §e" + shortPrice(report.getMostExpensiveSalePrice())));

        inv.setItem(13, createItem(Material.CHEST, "§6Total Sales Today", "§7" + report.getTotalSales() + " transactions",
                "§7Volume: §e" + shortPrice(report.getTotalVolume())));

        inv.setItem(14, createItem(Material.PLAYER_HEAD, "§6Top Sellers",
                report.getTopSellers().stream().limit(5).map(s -> "§7- " + s).toArray(String[]::new)));

        inv.setItem(22, createItem(Material.BARRIER, "§cBack", "§7Click to go back"));

        player.openInventory(inv);
    }

    /**
     * A single named pane stack is created and set into every empty or air slot, while slots that
     * already hold an item are left alone. The name is one space, which hides the pane's default
     * name.
     */
    private void fillGlass(Inventory inv) {
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            glass.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null || inv.getItem(i).getType() == Material.AIR) {
                inv.setItem(i, glass);
            }
        }
    }

    /**
     * Advances the sort, keeps it in memory, stores its enum name and saves. It does not reopen
     * the view, so a caller must do that to show the new order.
     */
    public void cycleSort(Player player) {
        SortMode current = getPlayerSort(player.getUniqueId());
        SortMode next = current.next();
        playerSorts.put(player.getUniqueId(), next);
        storage.setPlayerSortPref(player.getUniqueId(), next.name());
        plugin.saveAllData();
    }

    /**
     * Upper-cases the input, drops commas, and applies at most one trailing suffix K, M, B or T.
     * For example, "1.5k" gives 1500.0 and "2,500" gives 2500.0.
     */
    public static double parsePrice(String input) {
        input = input.toUpperCase().replace(",", "");
        double multiplier = 1.0;
        if (input.endsWith("K")) { multiplier = 1_000; input = input.substring(0, input.length() - 1); }
        else if (input.endsWith("M")) { multiplier = 1_000_000; input = input.substring(0, input.length() - 1); }
        else if (input.endsWith("B")) { multiplier = 1_000_000_000; input = input.substring(0, input.length() - 1); }
        else if (input.endsWith("T")) { multiplier = 1_000_000_000_000.0; input = input.substring(0, input.length() - 1); }
        // Trimming after the suffix is removed lets "5 K" parse as 5000. Input that does not
        // parse, including an empty string, throws NumberFormatException from Double.parseDouble.
        return Double.parseDouble(input.trim()) * multiplier;
    }

    /**
     * Lore is set only when at least one line is given. Passing "" sets a single blank line, while
     * passing nothing leaves the item without lore.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) {
                meta.setLore(Arrays.asList(lore));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Prefers the item's custom display name and otherwise falls back to the formatted material
     * name.
     */
    private String getItemName(ItemStack item) {
        if (item.getItemMeta() != null && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        return formatMaterial(item.getType());
    }

    /**
     * Capitalises each underscore-separated word and lower-cases the rest, joining with spaces:
     * DIAMOND_SWORD becomes "Diamond Sword".
     */
    public static String formatMaterial(Material material) {
        String[] parts = material.name().split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase()).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Whole units are truncated by integer division: 90 minutes ago gives "1h ago" and 50 hours
     * gives "2d ago".
     */
    public static String getTimeAgo(long timestamp) {
        long diff = System.currentTimeMillis() - timestamp;
        // A timestamp in the future gives a negative difference, which also reports "just now".
        if (diff < 60000) return "just now";
        if (diff < 3600000) return diff / 60000 + "m ago";
        if (diff < 86400000) return diff / 3600000 + "h ago";
        return diff / 86400000 + "d ago";
    }

    /**
     * Any non-positive remaining time shows as "Expired" in red. A positive time under a minute
     * shows "0m".
     */
    public static String getTimeLeft(long millis) {
        if (millis <= 0) return "§cExpired";
        long hours = millis / 3600000;
        // The remainder after whole hours gives the minutes, so 3,725,000 ms gives 1 hour and 2
        // minutes, shown as "1h 2m".
        long minutes = (millis % 3600000) / 60000;
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

    /**
     * Always draws five stars, filling as many as the whole part of the rating. A rating of 3.7
     * gives three gold stars and two grey ones, and anything from 5 up fills all five.
     */
    private String getStars(double rating) {
        int full = (int) rating;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(i < full ? "§6★" : "§7☆");
        }
        return sb.toString();
    }

    public int getPlayerPage(UUID uuid) {
        return playerPages.getOrDefault(uuid, 0);
    }

    /**
     * Checks the in-memory cache, then the stored preference, and falls back to NEWEST.
     */
    public SortMode getPlayerSort(UUID uuid) {
        SortMode mem = playerSorts.get(uuid);
        if (mem != null) return mem;
        String saved = storage.getPlayerSortPref(uuid);
        if (saved != null) {
            try {
                // valueOf needs the exact enum name; cycleSort stores it in that form through
                // name().
                SortMode sm = SortMode.valueOf(saved);
                playerSorts.put(uuid, sm);
                return sm;
            } catch (IllegalArgumentException ignored) {}
        }
        // An unknown stored name is not cached, so storage is consulted again on the next call.
        return SortMode.NEWEST;
    }
    public String getPlayerSearch(UUID uuid) {
        return playerSearches.get(uuid);
    }
    /**
     * The text is stored as given and used by the next openMain call; a null or empty value
     * disables filtering there.
     */
    public void setPlayerSearch(UUID uuid, String search) {
        playerSearches.put(uuid, search);
    }

    /**
     * Removing the entry makes openMain show all listings again.
     */
    public void clearPlayerSearch(UUID uuid) {
        playerSearches.remove(uuid);
    }
}
