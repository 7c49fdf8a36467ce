/*
 * Models one auction listing: the item being sold, who listed it, its price, and how its life
 * ends. A new listing stamps its own start time and deadline. A restored listing takes all its
 * stored values as given. Expiry is true once the flag is set or the deadline has passed. Buyer
 * details start unset and are filled by setters. serialize and deserialize convert the listing to
 * and from a plain map, with the item stack in its own nested map.
 */
package com.telnovan.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Holds its own copy of the item stack and also keeps the item's Material apart from that stack.
 */
public class AuctionItem {
    private final String id;
    private final UUID sellerUuid;
    private final String sellerName;
    private final ItemStack item;
    private final Material material;
    private final double price;
    private final long listingTime;
    /**
     * Not final, so a listing's deadline can be moved later with setExpirationTime.
     */
    private long expirationTime;
    private boolean expired;
    private boolean sold;
    private UUID buyerUuid;
    private String buyerName;

    /**
     * Constructor for a new listing; duration is in milliseconds from now. Example: created at
     * 1,000,000 ms with duration 3,600,000 gives expirationTime 4,600,000.
     */
    public AuctionItem(String id, UUID sellerUuid, String sellerName, ItemStack item, double price, long duration) {
        this.id = id;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        // The stack is cloned, so later changes to the caller's stack do not reach the listing.
        this.item = item.clone();
        this.material = item.getType();
        this.price = price;
        this.listingTime = System.currentTimeMillis();
        this.expirationTime = this.listingTime + duration;
        this.expired = false;
        this.sold = false;
    }
    
    /**
     * Constructor for restoring a listing, with times and flags taken as given; buyer fields stay
     * null until set.
     */
    public AuctionItem(String id, UUID sellerUuid, String sellerName, ItemStack item, double price, long listingTime, long expirationTime, boolean expired, boolean sold) {
        this.id = id;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.item = item.clone();
        this.material = item.getType();
        this.price = price;
        this.listingTime = listingTime;
        this.expirationTime = expirationTime;
        this.expired = expired;
        this.sold = sold;
    }

    public String getId() {
        return id;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public ItemStack getItem() {
        // Returns a clone, so callers cannot change the stored stack through this getter.
        return item.clone();
    }

    public Material getMaterial() {
        return material;
    }

    public double getPrice() {
        return price;
    }

    public long getListingTime() {
        return listingTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    /**
     * True if the flag is set or the clock has passed the deadline. setExpired(false) cannot undo
     * a passed deadline, but moving expirationTime later can.
     */
    public boolean isExpired() {
        return expired || System.currentTimeMillis() > expirationTime;
    }

    public boolean isSold() {
        return sold;
    }

    public UUID getBuyerUuid() {
        return buyerUuid;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setSold(boolean sold) {
        this.sold = sold;
    }

    public void setBuyerUuid(UUID buyerUuid) {
        this.buyerUuid = buyerUuid;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }
    
    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }
    
    /**
     * Clamped at zero. With expirationTime 4,600,000 and now 5,000,000, the result is 0 rather
     * than -400,000.
     */
    public long getTimeRemaining() {
        return Math.max(0, expirationTime - System.currentTimeMillis());
    }

    /**
     * Each key is always written except the buyer keys, which appear only when set. UUIDs are
     * stored as strings.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("sellerUuid", sellerUuid.toString());
        map.put("sellerName", sellerName);
        map.put("item", item.serialize());
        map.put("price", price);
        map.put("listingTime", listingTime);
        map.put("expirationTime", expirationTime);
        map.put("expired", expired);
        map.put("sold", sold);
        if (buyerUuid != null) {
            map.put("buyerUuid", buyerUuid.toString());
        }
        if (buyerName != null) {
            map.put("buyerName", buyerName);
        }
        return map;
    }

    /**
     * The map must hold String, Double, Long and Boolean values under the keys serialize writes.
     * Any other boxed type for these casts throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static AuctionItem deserialize(Map<String, Object> map) {
        String id = (String) map.get("id");
        UUID sellerUuid = UUID.fromString((String) map.get("sellerUuid"));
        String sellerName = (String) map.get("sellerName");
        ItemStack item = ItemStack.deserialize((Map<String, Object>) map.get("item"));
        double price = (double) map.get("price");
        long listingTime = (long) map.get("listingTime");
        long expirationTime = (long) map.get("expirationTime");
        boolean expired = (boolean) map.get("expired");
        boolean sold = (boolean) map.get("sold");
        
        AuctionItem ai = new AuctionItem(id, sellerUuid, sellerName, item, price, listingTime, expirationTime, expired, sold);
        
        // Buyer keys are optional and are restored only when present, to match how serialize
        // writes them.
        if (map.containsKey("buyerUuid")) {
            ai.setBuyerUuid(UUID.fromString((String) map.get("buyerUuid")));
        }
        if (map.containsKey("buyerName")) {
            ai.setBuyerName((String) map.get("buyerName"));
        }
        return ai;
    }
}
