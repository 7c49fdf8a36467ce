/*
 * Keeps one player's trading statistics: counts and money totals for sales and purchases, positive
 * and negative rating counts, and the set of players who favorited them. Counters only grow,
 * through recordSale, recordPurchase and the rating methods. The average sale price, success rate
 * and rating are computed from those counters when asked. For serialization, the favorited-by set
 * of UUIDs becomes a list of strings, and the restoring constructor parses those strings back into
 * UUIDs.
 */
package com.telnovan.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SellerProfile {
    private final UUID playerUuid;
    private int itemsSold;
    private int itemsBought;
    private double revenue;
    private double spent;
    private int positiveRatings;
    private int negativeRatings;
    /**
     * A set, so a player who favorites twice is counted once. It is copied before being returned,
     * so it changes only through the add and remove methods.
     */
    private final Set<UUID> favoritedBy;
    private final long joinDate;
    
    public SellerProfile(UUID playerUuid) {
        this.playerUuid = playerUuid;
        this.itemsSold = 0;
        this.itemsBought = 0;
        this.revenue = 0;
        this.spent = 0;
        this.positiveRatings = 0;
        this.negativeRatings = 0;
        this.favoritedBy = new HashSet<>();
        this.joinDate = System.currentTimeMillis();
    }
    
    /**
     * Constructor for restoring a saved profile; each favoritedBy string must be a valid UUID, or
     * UUID.fromString throws.
     */
    public SellerProfile(UUID playerUuid, int itemsSold, int itemsBought, double revenue, double spent,
                        int positiveRatings, int negativeRatings, Set<String> favoritedBy, long joinDate) {
        this.playerUuid = playerUuid;
        this.itemsSold = itemsSold;
        this.itemsBought = itemsBought;
        this.revenue = revenue;
        this.spent = spent;
        this.positiveRatings = positiveRatings;
        this.negativeRatings = negativeRatings;
        this.favoritedBy = new HashSet<>();
        for (String s : favoritedBy) {
            this.favoritedBy.add(UUID.fromString(s));
        }
        this.joinDate = joinDate;
    }
    
    public UUID getPlayerUuid() {
        return playerUuid;
    }
    
    public int getItemsSold() {
        return itemsSold;
    }
    
    public int getItemsBought() {
        return itemsBought;
    }
    
    public double getRevenue() {
        return revenue;
    }
    
    public double getSpent() {
        return spent;
    }
    
    public int getPositiveRatings() {
        return positiveRatings;
    }
    
    public int getNegativeRatings() {
        return negativeRatings;
    }
    
    public Set<UUID> getFavoritedBy() {
        return new HashSet<>(favoritedBy);
    }
    
    public long getJoinDate() {
        return joinDate;
    }
    
    public double getAverageSalePrice() {
        // Revenue divided by items sold, or 0 when nothing has been sold, so there is never a
        // division by zero. Example: 300.0 over 4 sales gives 75.0.
        return itemsSold > 0 ? revenue / itemsSold : 0;
    }
    
    /**
     * Items sold as a percentage of all trades. Example: 3 sold and 1 bought gives 3 / 4 × 100 =
     * 75.0; with no trades it returns 0.
     */
    public double getSuccessRate() {
        int total = itemsSold + itemsBought;
        return total > 0 ? (double) itemsSold / total * 100 : 0;
    }
    
    /**
     * Scales the share of positive ratings to a 0 to 5 range. Example: 3 positive and 1 negative
     * gives 3 × 5 / 4 = 3.75; with no ratings it returns 0.
     */
    public double getRating() {
        int total = positiveRatings + negativeRatings;
        return total > 0 ? (double) positiveRatings * 5 / total : 0;
    }
    
    /**
     * Adds one to the sale count and the price to revenue, which keeps getAverageSalePrice in
     * step.
     */
    public void recordSale(double price) {
        itemsSold++;
        revenue += price;
    }
    
    public void recordPurchase(double price) {
        itemsBought++;
        spent += price;
    }
    
    public void addPositiveRating() {
        positiveRatings++;
    }
    
    public void addNegativeRating() {
        negativeRatings++;
    }
    
    public void addFavoritedBy(UUID uuid) {
        favoritedBy.add(uuid);
    }
    
    public void removeFavoritedBy(UUID uuid) {
        favoritedBy.remove(uuid);
    }
    
    public boolean isFavoritedBy(UUID uuid) {
        return favoritedBy.contains(uuid);
    }
    
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("playerUuid", playerUuid.toString());
        map.put("itemsSold", itemsSold);
        map.put("itemsBought", itemsBought);
        map.put("revenue", revenue);
        map.put("spent", spent);
        map.put("positiveRatings", positiveRatings);
        map.put("negativeRatings", negativeRatings);
        
        // UUIDs are written as a list of strings, which the restoring constructor parses back.
        List<String> favList = new ArrayList<>();
        for (UUID u : favoritedBy) {
            favList.add(u.toString());
        }
        map.put("favoritedBy", favList);
        map.put("joinDate", joinDate);
        
        return map;
    }
    
    /**
     * The favoritedBy list defaults to empty when the key is absent, and is wrapped in a HashSet
     * to fit the constructor. The other keys are required and must hold the boxed types that
     * serialize wrote.
     */
    @SuppressWarnings("unchecked")
    public static SellerProfile deserialize(Map<String, Object> map) {
        return new SellerProfile(
            UUID.fromString((String) map.get("playerUuid")),
            (int) map.get("itemsSold"),
            (int) map.get("itemsBought"),
            (double) map.get("revenue"),
            (double) map.get("spent"),
            (int) map.get("positiveRatings"),
            (int) map.get("negativeRatings"),
            new HashSet<>((List<String>) map.getOrDefault("favoritedBy", new ArrayList<>())),
            (long) map.get("joinDate")
        );
    }
}
