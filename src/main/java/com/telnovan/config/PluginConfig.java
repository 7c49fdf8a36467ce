/*
 * Loads the auction house settings from the plugin's config file into fields, which the getters
 * then hand out. The constructor first writes the default file if none exists, then calls load.
 * Load re-reads the file and replaces every setting field, using a built-in default for any key
 * that is missing. setBlacklistedItems is the only writer: it puts material names back into the
 * file, saves it and runs load again, so the field and the file stay in step.
 */
package com.telnovan.config;

import com.telnovan.TelnoVan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Values read from config.yml in the plugin folder. The file is written from the jar's default on
 * first start, and load re-reads it.
 */
public class PluginConfig {

    private final TelnoVan plugin;
    /**
     * Held in milliseconds; the default of 48 hours gives 48 * 3600000 = 172800000.
     */
    private long auctionDuration;
    private int maxListingsPerPlayer;
    private double minPrice;
    private double maxPrice;
    private Set<Material> blacklistedItems;
    private boolean ratingsEnabled;
    private boolean taxEnabled;
    private double taxPercent;
    private int maxWishlistItems;
    private boolean wishlistAlerts;
    private boolean favoriteAlerts;
    private boolean expirationAlerts;
    private long marketReportInterval;
    private double startingBalance;

    public PluginConfig(TelnoVan plugin) {
        this.plugin = plugin;
        // Must run before load so that reloadConfig finds a file on first start; saveDefaultConfig
        // leaves an existing file alone.
        plugin.saveDefaultConfig();
        load();
    }

    public void load() {
        // Reading from disk first means edits made to the file while the server runs are picked up
        // on each call.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();
        // Hours in the file, milliseconds here, as AuctionItem takes its duration.
        auctionDuration = config.getLong("auction-duration-hours", 48) * 3600000L;
        maxListingsPerPlayer = config.getInt("max-listings-per-player", 10);
        minPrice = config.getDouble("min-price", 1);
        maxPrice = config.getDouble("max-price", 1_000_000_000_000.0);
        // Names that are not materials are skipped.
        blacklistedItems = EnumSet.noneOf(Material.class);
        for (String name : config.getStringList("blacklisted-items")) {
            // Matching ignores case because the name is upper-cased first, so "diamond" finds
            // DIAMOND; getMaterial gives null for an unknown name.
            Material mat = Material.getMaterial(name.toUpperCase());
            if (mat != null) blacklistedItems.add(mat);
        }
        ratingsEnabled = config.getBoolean("ratings-enabled", true);
        taxEnabled = config.getBoolean("tax-enabled", true);
        // A percentage, not a fraction: with the default 5, a 100 sale in JoinsTest pays the
        // seller 95.
        taxPercent = config.getDouble("tax-percent", 5);
        maxWishlistItems = config.getInt("max-wishlist-items", 45);
        wishlistAlerts = config.getBoolean("wishlist-alerts", true);
        favoriteAlerts = config.getBoolean("favorite-seller-alerts", true);
        expirationAlerts = config.getBoolean("expiration-alerts", true);
        marketReportInterval = config.getLong("market-report-interval", 60);
        startingBalance = config.getDouble("starting-balance", 1000);
    }

    /**
     * Writes the blacklist to config.yml and reads the file again, so the change takes effect and
     * lasts.
     */
    public void setBlacklistedItems(Set<Material> items) {
        // Stored by enum name, the same form that load reads back through toUpperCase.
        List<String> names = new ArrayList<>();
        for (Material mat : items) {
            names.add(mat.name());
        }
        plugin.getConfig().set("blacklisted-items", names);
        // The save has to come before load, because load calls reloadConfig, which reads the file
        // and would drop an unsaved change.
        plugin.saveConfig();
        load();
    }

    public long getAuctionDuration() { return auctionDuration; }
    public int getMaxListingsPerPlayer() { return maxListingsPerPlayer; }
    public double getMinPrice() { return minPrice; }
    public double getMaxPrice() { return maxPrice; }
    /**
     * Returns the live set, which the next load replaces with a new one.
     */
    public Set<Material> getBlacklistedItems() { return blacklistedItems; }
    public boolean isBlacklisted(Material material) { return blacklistedItems.contains(material); }
    public boolean isRatingsEnabled() { return ratingsEnabled; }
    public boolean isTaxEnabled() { return taxEnabled; }
    public double getTaxPercent() { return taxPercent; }
    public int getMaxWishlistItems() { return maxWishlistItems; }
    public boolean isWishlistAlerts() { return wishlistAlerts; }
    public boolean isFavoriteAlerts() { return favoriteAlerts; }
    public boolean isExpirationAlerts() { return expirationAlerts; }
    public long getMarketReportInterval() { return marketReportInterval; }
    public double getStartingBalance() { return startingBalance; }
}
