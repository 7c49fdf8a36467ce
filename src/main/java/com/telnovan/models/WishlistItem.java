/*
 * Describes an item a player wants: a Material, an optional part of a display name, and the lowest
 * level wanted for each enchantment. matches tests a real stack against these rules in order:
 * material first, then enchantments, then name. serialize and deserialize round-trip the
 * description through a plain map.
 */
package com.telnovan.models;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class WishlistItem {
    private final Material material;
    private final String displayName;
    /**
     * Keyed by the enchantment key without its namespace; the value is the lowest level wanted.
     * The map is copied on the way in and on the way out.
     */
    private final Map<String, Integer> enchantments;
    
    public WishlistItem(Material material, String displayName, Map<String, Integer> enchantments) {
        this.material = material;
        this.displayName = displayName;
        this.enchantments = new HashMap<>(enchantments);
    }
    
    public Material getMaterial() {
        return material;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public Map<String, Integer> getEnchantments() {
        return new HashMap<>(enchantments);
    }
    
    /**
     * Example: a sharpness wish at level 3 accepts a stack with sharpness 5. It rejects one
     * without sharpness, because a missing enchantment counts as level 0. A stack of another
     * material fails at once.
     */
    public boolean matches(ItemStack item) {
        if (item.getType() != material) return false;

        // Each wanted enchantment must be on the item, at the wanted level or higher.
        Map<String, Integer> itemEnchants = new HashMap<>();
        // Each enchantment is reduced to the key part of its namespaced key, so it can be compared
        // with the wishlist's string keys.
        item.getEnchantments().forEach((e, lvl) -> itemEnchants.put(e.getKey().getKey(), lvl));
        for (Map.Entry<String, Integer> wanted : enchantments.entrySet()) {
            if (itemEnchants.getOrDefault(wanted.getKey(), 0) < wanted.getValue()) return false;
        }
        
        // If display name is specified, check it
        if (item.getItemMeta() != null && !displayName.isEmpty()) {
            String itemName = item.getItemMeta().getDisplayName();
            if (itemName != null && !itemName.isEmpty()) {
                return itemName.contains(displayName);
            }
        }
        
        return true;
    }
    
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("material", material.name());
        map.put("displayName", displayName);
        // The internal map is stored directly, not copied, so later changes to the returned map
        // reach this object's enchantments.
        map.put("enchantments", enchantments);
        return map;
    }
    
    @SuppressWarnings("unchecked")
    public static WishlistItem deserialize(Map<String, Object> map) {
        Material mat = Material.valueOf((String) map.get("material"));
        String name = (String) map.getOrDefault("displayName", "");
        // When the displayName or enchantments keys are missing, deserialize uses an empty name
        // and no enchantments. The material key is required.
        Map<String, Integer> ench = (Map<String, Integer>) map.getOrDefault("enchantments", new HashMap<>());
        return new WishlistItem(mat, name, ench);
    }
}
