/*
 * Records one finished sale: the auction it came from, the item, the price, the seller, the buyer,
 * and the time of sale. Every field is final, and the stack is cloned both when stored and when
 * returned, so a record does not change after it is built. serialize and deserialize round-trip
 * the record through a plain map, with UUIDs and the Material stored as strings and the item as a
 * nested map.
 */
package com.telnovan.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class SaleRecord {
    private final String id;
    private final String auctionItemId;
    /**
     * Passed in separately rather than read from the item, so it is stored and serialized on its
     * own next to the stack.
     */
    private final Material material;
    private final ItemStack item;
    private final double price;
    private final UUID sellerUuid;
    private final String sellerName;
    private final UUID buyerUuid;
    private final String buyerName;
    private final long saleTime;

    /**
     * saleTime is supplied by the caller and not taken from the clock, so rebuilding a record from
     * saved data keeps the original time.
     */
    public SaleRecord(String id, String auctionItemId, Material material, ItemStack item, double price, 
                     UUID sellerUuid, String sellerName, UUID buyerUuid, String buyerName, long saleTime) {
        this.id = id;
        this.auctionItemId = auctionItemId;
        this.material = material;
        this.item = item.clone();
        this.price = price;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        this.saleTime = saleTime;
    }

    public String getId() {
        return id;
    }

    public String getAuctionItemId() {
        return auctionItemId;
    }

    public Material getMaterial() {
        return material;
    }

    public ItemStack getItem() {
        return item.clone();
    }

    public double getPrice() {
        return price;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public UUID getBuyerUuid() {
        return buyerUuid;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public long getSaleTime() {
        return saleTime;
    }

    /**
     * Both UUIDs are written with toString without a null check, so a record can only be
     * serialized when it has a seller and a buyer.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("auctionItemId", auctionItemId);
        map.put("material", material.name());
        map.put("item", item.serialize());
        map.put("price", price);
        map.put("sellerUuid", sellerUuid.toString());
        map.put("sellerName", sellerName);
        map.put("buyerUuid", buyerUuid.toString());
        map.put("buyerName", buyerName);
        map.put("saleTime", saleTime);
        return map;
    }

    /**
     * Needs every key that serialize writes. Material.valueOf rejects unknown names, and
     * ItemStack.deserialize rebuilds the nested item map.
     */
    @SuppressWarnings("unchecked")
    public static SaleRecord deserialize(Map<String, Object> map) {
        return new SaleRecord(
            (String) map.get("id"),
            (String) map.get("auctionItemId"),
            Material.valueOf((String) map.get("material")),
            ItemStack.deserialize((Map<String, Object>) map.get("item")),
            (double) map.get("price"),
            UUID.fromString((String) map.get("sellerUuid")),
            (String) map.get("sellerName"),
            UUID.fromString((String) map.get("buyerUuid")),
            (String) map.get("buyerName"),
            (long) map.get("saleTime")
        );
    }
}
