/*
 * Holds all auction data in memory and persists it to three YAML files in the plugin data folder:
 * listings.yml, sales.yml and data.yml. The constructor creates the folder and files and loads
 * them. Callers then read and change the maps through the accessors, and saveAll rewrites every
 * file in full from the maps. Each outer map is a ConcurrentHashMap, but the per-player lists and
 * sets stored inside are plain ArrayList and HashSet. data.yml keeps many kinds of record in one
 * flat key space, told apart by key prefix.
 */
package com.telnovan.storage;

import com.telnovan.models.AuctionItem;
import com.telnovan.models.BuyRequest;
import com.telnovan.models.MailMessage;
import com.telnovan.models.PriceHistory;
import com.telnovan.models.SaleRecord;
import com.telnovan.models.SellerProfile;
import com.telnovan.models.WishlistItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DataStorage {

    private final JavaPlugin plugin;
    /**
     * Open listings keyed by id. Listings found sold or expired at load time go to expiredAuctions
     * instead.
     */
    private final Map<String, AuctionItem> activeAuctions;
    private final Map<String, AuctionItem> expiredAuctions;
    private final Map<String, SaleRecord> saleRecords;
    private final Map<UUID, List<WishlistItem>> wishlists;
    private final Map<UUID, List<MailMessage>> mailboxes;
    private final Map<UUID, SellerProfile> profiles;
    private final Map<UUID, Set<UUID>> favoriteSellers;
    private final Map<String, BuyRequest> buyRequests;
    private final Map<String, PriceHistory> priceHistories;
    private final Map<UUID, String> playerSortPrefs;
    /**
     * Assigned by initFiles and read by every load and save method.
     */
    private File listingsFile;
    private File salesFile;
    private File dataFile;

    /**
     * initFiles must run before loadAll, since the loaders read the File fields it assigns.
     */
    public DataStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.activeAuctions = new ConcurrentHashMap<>();
        this.expiredAuctions = new ConcurrentHashMap<>();
        this.saleRecords = new ConcurrentHashMap<>();
        this.wishlists = new ConcurrentHashMap<>();
        this.mailboxes = new ConcurrentHashMap<>();
        this.profiles = new ConcurrentHashMap<>();
        this.favoriteSellers = new ConcurrentHashMap<>();
        this.buyRequests = new ConcurrentHashMap<>();
        this.priceHistories = new ConcurrentHashMap<>();
        this.playerSortPrefs = new ConcurrentHashMap<>();
        initFiles();
        loadAll();
    }

    /**
     * Creates the data folder and the three files if absent, and createNewFile leaves existing
     * files untouched. A failure is only logged, and construction goes on to load.
     */
    private void initFiles() {
        plugin.getDataFolder().mkdirs();
        listingsFile = new File(plugin.getDataFolder(), "listings.yml");
        salesFile = new File(plugin.getDataFolder(), "sales.yml");
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        try {
            listingsFile.createNewFile();
            salesFile.createNewFile();
            dataFile.createNewFile();
        } catch (IOException e) {
            plugin.getLogger().severe("Could not create data files!");
        }
    }

    // Auction methods
    public void addActiveAuction(AuctionItem item) {
        // Keyed by the item's id, so adding an item whose id is already present replaces the
        // earlier one.
        activeAuctions.put(item.getId(), item);
    }

    public void removeActiveAuction(String id) {
        activeAuctions.remove(id);
    }

    public AuctionItem getActiveAuction(String id) {
        return activeAuctions.get(id);
    }

    /**
     * Returns the live values view of the map, not a copy, so it reflects later additions and
     * removals.
     */
    public Collection<AuctionItem> getActiveAuctions() {
        return activeAuctions.values();
    }

    /**
     * Linear scan over all active listings comparing seller UUIDs. getActiveCount does the same
     * comparison but only counts.
     */
    public List<AuctionItem> getActiveAuctionsForPlayer(UUID uuid) {
        List<AuctionItem> result = new ArrayList<>();
        for (AuctionItem item : activeAuctions.values()) {
            if (item.getSellerUuid().equals(uuid)) {
                result.add(item);
            }
        }
        return result;
    }

    public int getActiveCount(UUID uuid) {
        return (int) activeAuctions.values().stream()
                .filter(a -> a.getSellerUuid().equals(uuid))
                .count();
    }

    // Expired auctions
    public void addExpiredAuction(AuctionItem item) {
        expiredAuctions.put(item.getId(), item);
    }

    public Collection<AuctionItem> getExpiredAuctions() {
        return expiredAuctions.values();
    }

    public AuctionItem getExpiredAuction(String id) {
        return expiredAuctions.get(id);
    }

    public void removeExpiredAuction(String id) {
        expiredAuctions.remove(id);
    }

    // Sales
    public void addSaleRecord(SaleRecord record) {
        saleRecords.put(record.getId(), record);
    }

    public Collection<SaleRecord> getSaleRecords() {
        return saleRecords.values();
    }

    /**
     * Copies the records, sorts them by sale time newest first, and returns the first count
     * entries. With 10 records, count 3 returns the 3 latest and count 50 returns all 10. The
     * result is a subList view of the private copy, and a negative count makes subList throw.
     */
    public List<SaleRecord> getRecentSales(int count) {
        List<SaleRecord> sorted = new ArrayList<>(saleRecords.values());
        sorted.sort((a, b) -> Long.compare(b.getSaleTime(), a.getSaleTime()));
        return sorted.subList(0, Math.min(count, sorted.size()));
    }

    public List<SaleRecord> getSalesBySeller(UUID uuid) {
        List<SaleRecord> result = new ArrayList<>();
        for (SaleRecord r : saleRecords.values()) {
            if (r.getSellerUuid().equals(uuid)) result.add(r);
        }
        return result;
    }

    public List<SaleRecord> getSalesByBuyer(UUID uuid) {
        List<SaleRecord> result = new ArrayList<>();
        for (SaleRecord r : saleRecords.values()) {
            if (r.getBuyerUuid().equals(uuid)) result.add(r);
        }
        return result;
    }

    // Wishlists
    public List<WishlistItem> getWishlist(UUID uuid) {
        // For a player with no wishlist, the fresh empty list is not stored, so anything added to
        // it is lost. addWishlistItem creates and stores the list instead.
        return wishlists.getOrDefault(uuid, new ArrayList<>());
    }

    /**
     * Stores the caller's list itself, so later changes to that list change the stored wishlist.
     */
    public void setWishlist(UUID uuid, List<WishlistItem> items) {
        wishlists.put(uuid, items);
    }

    public void addWishlistItem(UUID uuid, WishlistItem item) {
        wishlists.computeIfAbsent(uuid, k -> new ArrayList<>()).add(item);
    }

    public void removeWishlistItem(UUID uuid, int index) {
        List<WishlistItem> list = wishlists.get(uuid);
        // An unknown player or an index outside 0..size-1 is ignored without error.
        if (list != null && index >= 0 && index < list.size()) {
            list.remove(index);
        }
    }

    /**
     * Returns the internal map itself; NotificationManager iterates it to match new listings.
     */
    public Map<UUID, List<WishlistItem>> getAllWishlists() {
        return wishlists;
    }

    // Mail
    public List<MailMessage> getMail(UUID uuid) {
        // Same as getWishlist: an empty result for an unknown player is not stored.
        return mailboxes.getOrDefault(uuid, new ArrayList<>());
    }

    public void addMail(MailMessage message) {
        mailboxes.computeIfAbsent(message.getRecipientUuid(), k -> new ArrayList<>()).add(message);
    }

    public void removeMail(UUID uuid, String messageId) {
        List<MailMessage> msgs = mailboxes.get(uuid);
        if (msgs != null) {
            // Removes every message with that id, whereas claimMail below only flags the first
            // match and keeps it in the mailbox.
            msgs.removeIf(m -> m.getId().equals(messageId));
        }
    }

    public void claimMail(UUID uuid, String messageId) {
        List<MailMessage> msgs = mailboxes.get(uuid);
        if (msgs != null) {
            for (MailMessage m : msgs) {
                if (m.getId().equals(messageId)) {
                    m.setClaimed(true);
                    break;
                }
            }
        }
    }

    // Profiles
    public SellerProfile getProfile(UUID uuid) {
        // Creates and stores an empty profile through the UUID constructor on first access. Even a
        // read therefore adds an entry that saveData will write.
        return profiles.computeIfAbsent(uuid, SellerProfile::new);
    }

    // Favorite sellers
    public Set<UUID> getFavoriteSellers(UUID uuid) {
        // The empty set returned for an unknown player is not stored; addFavoriteSeller is what
        // creates the entry.
        return favoriteSellers.getOrDefault(uuid, new HashSet<>());
    }

    public void addFavoriteSeller(UUID uuid, UUID sellerUuid) {
        favoriteSellers.computeIfAbsent(uuid, k -> new HashSet<>()).add(sellerUuid);
    }

    public void removeFavoriteSeller(UUID uuid, UUID sellerUuid) {
        Set<UUID> faves = favoriteSellers.get(uuid);
        if (faves != null) faves.remove(sellerUuid);
    }

    public boolean isFavoriteSeller(UUID uuid, UUID sellerUuid) {
        Set<UUID> faves = favoriteSellers.get(uuid);
        return faves != null && faves.contains(sellerUuid);
    }

    /**
     * Returns the internal map, which NotificationManager scans for followers of a seller.
     */
    public Map<UUID, Set<UUID>> getFavoriteSellersMap() {
        return favoriteSellers;
    }

    // Buy requests
    public void addBuyRequest(BuyRequest request) {
        buyRequests.put(request.getId(), request);
    }

    public BuyRequest getBuyRequest(String id) {
        return buyRequests.get(id);
    }

    public Collection<BuyRequest> getBuyRequests() {
        return buyRequests.values();
    }

    public void removeBuyRequest(String id) {
        buyRequests.remove(id);
    }

    public List<BuyRequest> getBuyRequestsByPlayer(UUID uuid) {
        List<BuyRequest> result = new ArrayList<>();
        for (BuyRequest r : buyRequests.values()) {
            if (r.getPlayerUuid().equals(uuid)) result.add(r);
        }
        return result;
    }

    // Price histories
    public PriceHistory getPriceHistory(UUID... material) {
        // Always returns the entry under the key "default", created with a null material on first
        // use, and the arguments play no part. saveData skips that key because it is not a
        // Material name.
        return priceHistories.computeIfAbsent("default", k -> new PriceHistory(null));
    }

    public PriceHistory getPriceHistoryForMaterial(Material mat) {
        // Keyed by the enum constant name, e.g. DIAMOND, the same text saveData writes after the
        // pricehistory_ prefix and loadData reads back.
        return priceHistories.computeIfAbsent(mat.name(), k -> new PriceHistory(mat));
    }

    public Collection<PriceHistory> getAllPriceHistories() {
        return priceHistories.values();
    }

    // Player sort prefs
    public String getPlayerSortPref(UUID uuid) {
        return playerSortPrefs.get(uuid);
    }

    public void setPlayerSortPref(UUID uuid, String sort) {
        playerSortPrefs.put(uuid, sort);
    }

    // Load/Save
    public void loadAll() {
        // Loads into the existing maps without clearing them, so in-memory entries whose keys are
        // absent from the files stay.
        loadListings();
        loadSales();
        loadData();
    }

    private void loadListings() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(listingsFile);
        List<Map<?, ?>> active = config.getMapList("active");
        for (Map<?, ?> map : active) {
            // getMapList gives maps with unknown key types, and the cast assumes the string keys
            // that serialize produces.
            AuctionItem item = AuctionItem.deserialize((Map<String, Object>) map);
            // saveListings writes active and expired listings into one "active" list, so the split
            // is recomputed from each item's state at every load.
            if (!item.isExpired() && !item.isSold()) {
                activeAuctions.put(item.getId(), item);
            } else {
                expiredAuctions.put(item.getId(), item);
            }
        }
    }

    private void loadSales() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(salesFile);
        List<Map<?, ?>> sales = config.getMapList("sales");
        for (Map<?, ?> map : sales) {
            SaleRecord record = SaleRecord.deserialize((Map<String, Object>) map);
            saleRecords.put(record.getId(), record);
        }
    }

    private void loadData() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);

        // Each top-level key is a prefix followed by its player UUID, buy request id or material name
        for (String key : config.getKeys(false)) {
            if (key.startsWith("wishlist_")) {
                // Prefix lengths match the substring offsets: wishlist_ and sortpref_ are 9
                // characters, mail_ 5, profile_ 8, favorites_ 10, pricehistory_ 13. For example,
                // "mail_<uuid>" yields the UUID text from index 5 on.
                UUID uuid = UUID.fromString(key.substring(9));
                List<Map<?, ?>> items = config.getMapList(key);
                List<WishlistItem> wishlist = new ArrayList<>();
                for (Map<?, ?> map : items) {
                    wishlist.add(WishlistItem.deserialize((Map<String, Object>) map));
                }
                wishlists.put(uuid, wishlist);
            } else if (key.startsWith("mail_")) {
                UUID uuid = UUID.fromString(key.substring(5));
                List<Map<?, ?>> msgs = config.getMapList(key);
                List<MailMessage> mailList = new ArrayList<>();
                for (Map<?, ?> map : msgs) {
                    mailList.add(MailMessage.deserialize((Map<String, Object>) map));
                }
                mailboxes.put(uuid, mailList);
            } else if (key.startsWith("profile_")) {
                UUID uuid = UUID.fromString(key.substring(8));
                ConfigurationSection section = config.getConfigurationSection(key);
                if (section != null) {
                    // The section is copied one level deep into a plain map for deserialize, and
                    // nested values stay as section.get returns them.
                    Map<String, Object> profileMap = new HashMap<>();
                    for (String sk : section.getKeys(false)) {
                        profileMap.put(sk, section.get(sk));
                    }
                    profiles.put(uuid, SellerProfile.deserialize(profileMap));
                }
            } else if (key.startsWith("favorites_")) {
                UUID uuid = UUID.fromString(key.substring(10));
                Set<UUID> faves = new HashSet<>();
                for (String s : config.getStringList(key)) {
                    // An unparseable favorite entry is dropped instead of failing the whole load.
                    try { faves.add(UUID.fromString(s)); } catch (Exception ignored) {}
                }
                favoriteSellers.put(uuid, faves);
            } else if (key.startsWith("buyrequest_")) {
                ConfigurationSection section = config.getConfigurationSection(key);
                if (section != null) {
                    Map<String, Object> brMap = new HashMap<>();
                    for (String sk : section.getKeys(false)) {
                        brMap.put(sk, section.get(sk));
                    }
                    // Unlike the other prefixes, the key suffix is not parsed here; the id comes
                    // from the deserialized record. Fulfilled requests are dropped here, and
                    // saveData does not write them either.
                    BuyRequest br = BuyRequest.deserialize(brMap);
                    if (!br.isFulfilled()) {
                        buyRequests.put(br.getId(), br);
                    }
                }
            } else if (key.startsWith("sortpref_")) {
                UUID uuid = UUID.fromString(key.substring(9));
                playerSortPrefs.put(uuid, config.getString(key));
            } else if (key.startsWith("pricehistory_")) {
                String matName = key.substring(13);
                List<Map<?, ?>> priceEntries = config.getMapList(key);
                // An empty price list creates no history entry.
                if (!priceEntries.isEmpty()) {
                    PriceHistory ph = new PriceHistory(Material.valueOf(matName));
                    for (Map<?, ?> entryMap : priceEntries) {
                        Object p = entryMap.get("price");
                        // Entries without a numeric price are skipped.
                        if (p instanceof Number) {
                            ph.addSale(((Number) p).doubleValue());
                        }
                    }
                    priceHistories.put(matName, ph);
                }
            }
        }
    }

    public void saveAll() {
        saveListings();
        saveSales();
        saveData();
    }

    /**
     * Rebuilds the file from scratch, so listings removed from both maps disappear from disk on
     * the next save.
     */
    private void saveListings() {
        YamlConfiguration config = new YamlConfiguration();
        List<Map<String, Object>> activeList = new ArrayList<>();
        for (AuctionItem item : activeAuctions.values()) {
            activeList.add(item.serialize());
        }
        for (AuctionItem item : expiredAuctions.values()) {
            activeList.add(item.serialize());
        }
        config.set("active", activeList);
        try {
            config.save(listingsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save listings!");
        }
    }

    private void saveSales() {
        YamlConfiguration config = new YamlConfiguration();
        List<Map<String, Object>> salesList = new ArrayList<>();
        for (SaleRecord record : saleRecords.values()) {
            salesList.add(record.serialize());
        }
        config.set("sales", salesList);
        try {
            config.save(salesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save sales!");
        }
    }

    /**
     * Builds data.yml from scratch, with one top-level key per record using the prefixes loadData
     * reads. A player whose list or set is empty still gets a key holding an empty list.
     */
    private void saveData() {
        YamlConfiguration config = new YamlConfiguration();

        // Save wishlists
        for (Map.Entry<UUID, List<WishlistItem>> entry : wishlists.entrySet()) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (WishlistItem w : entry.getValue()) {
                items.add(w.serialize());
            }
            config.set("wishlist_" + entry.getKey().toString(), items);
        }

        // Save mail
        for (Map.Entry<UUID, List<MailMessage>> entry : mailboxes.entrySet()) {
            List<Map<String, Object>> msgs = new ArrayList<>();
            for (MailMessage m : entry.getValue()) {
                msgs.add(m.serialize());
            }
            config.set("mail_" + entry.getKey().toString(), msgs);
        }

        // Save profiles
        for (Map.Entry<UUID, SellerProfile> entry : profiles.entrySet()) {
            config.set("profile_" + entry.getKey().toString(), entry.getValue().serialize());
        }

        // Save favorites
        for (Map.Entry<UUID, Set<UUID>> entry : favoriteSellers.entrySet()) {
            List<String> favList = new ArrayList<>();
            for (UUID u : entry.getValue()) {
                favList.add(u.toString());
            }
            config.set("favorites_" + entry.getKey().toString(), favList);
        }

        // Save buy requests
        for (BuyRequest br : buyRequests.values()) {
            if (!br.isFulfilled()) {
                config.set("buyrequest_" + br.getId(), br.serialize());
            }
        }

        // Save player sort prefs
        for (Map.Entry<UUID, String> entry : playerSortPrefs.entrySet()) {
            config.set("sortpref_" + entry.getKey().toString(), entry.getValue());
        }

        // Save price histories
        for (Map.Entry<String, PriceHistory> entry : priceHistories.entrySet()) {
            // Material.getMaterial returns null for a key that is not a material name, and such
            // entries are not written.
            Material mat = Material.getMaterial(entry.getKey());
            if (mat == null) continue;
            PriceHistory ph = entry.getValue();
            List<Map<String, Object>> entries = new ArrayList<>();
            List<Double> prices = ph.getPrices();
            for (int i = 0; i < prices.size(); i++) {
                // Each price becomes a one-field map {price: value}, the form loadData reads back
                // with addSale in the order getPrices returns them.
                Map<String, Object> e = new HashMap<>();
                e.put("price", prices.get(i));
                entries.add(e);
            }
            config.set("pricehistory_" + entry.getKey(), entries);
        }

        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save data!");
        }
    }

    public String generateId() {
        // Takes the first 8 characters of a random UUID string, which is its first group of 8 hex
        // digits.
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
