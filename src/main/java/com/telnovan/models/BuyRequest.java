/*
 * Records a player's standing request to buy a set amount of one Material at a fixed price per
 * unit. A new request stamps its creation time and starts unfulfilled. The restoring constructor
 * takes both of those values as stored. Apart from the fulfilled flag, every field is final, so
 * after creation only the fulfilled flag can change. serialize and deserialize round-trip the
 * request through a plain map, with the UUID and Material stored as names.
 */
package com.telnovan.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

public class BuyRequest {
    private final String id;
    private final UUID playerUuid;
    private final String playerName;
    private final Material material;
    private final int amount;
    private final double pricePerUnit;
    private final long createdTime;
    private boolean fulfilled;
    
    /**
     * Constructor for a new request. createdTime is set to the current clock and fulfilled starts
     * false.
     */
    public BuyRequest(String id, UUID playerUuid, String playerName, Material material, int amount, double pricePerUnit) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.material = material;
        this.amount = amount;
        this.pricePerUnit = pricePerUnit;
        this.createdTime = System.currentTimeMillis();
        this.fulfilled = false;
    }
    
    /**
     * Constructor for restoring a saved request, with createdTime and fulfilled taken from the
     * stored data.
     */
    public BuyRequest(String id, UUID playerUuid, String playerName, Material material, int amount, double pricePerUnit, long createdTime, boolean fulfilled) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.material = material;
        this.amount = amount;
        this.pricePerUnit = pricePerUnit;
        this.createdTime = createdTime;
        this.fulfilled = fulfilled;
    }
    
    public String getId() {
        return id;
    }
    
    public UUID getPlayerUuid() {
        return playerUuid;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public Material getMaterial() {
        return material;
    }
    
    public int getAmount() {
        return amount;
    }
    
    public double getPricePerUnit() {
        return pricePerUnit;
    }
    
    /**
     * Computed each call and never stored. Example: 64 units at 2.5 per unit gives 160.0.
     */
    public double getTotalPrice() {
        return pricePerUnit * amount;
    }
    
    public long getCreatedTime() {
        return createdTime;
    }
    
    public boolean isFulfilled() {
        return fulfilled;
    }
    
    public void setFulfilled(boolean fulfilled) {
        this.fulfilled = fulfilled;
    }
    
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("playerUuid", playerUuid.toString());
        map.put("playerName", playerName);
        // The Material is stored by its enum name so that deserialize can read it back with
        // Material.valueOf.
        map.put("material", material.name());
        map.put("amount", amount);
        map.put("pricePerUnit", pricePerUnit);
        map.put("createdTime", createdTime);
        map.put("fulfilled", fulfilled);
        return map;
    }
    
    /**
     * Material.valueOf throws IllegalArgumentException for a name that is not a Material constant.
     * The numeric casts need the same boxed types that serialize wrote: Integer, Double and Long.
     */
    public static BuyRequest deserialize(Map<String, Object> map) {
        return new BuyRequest(
            (String) map.get("id"),
            UUID.fromString((String) map.get("playerUuid")),
            (String) map.get("playerName"),
            Material.valueOf((String) map.get("material")),
            (int) map.get("amount"),
            (double) map.get("pricePerUnit"),
            (long) map.get("createdTime"),
            (boolean) map.get("fulfilled")
        );
    }
}
