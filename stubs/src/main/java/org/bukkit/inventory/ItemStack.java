// Stand-in of the Bukkit API for TelnoVan (not the real server API): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInMeta;

/** A stack of one material; its meta is handed out and taken back as copies. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        // Every non-air type gets the same meta class, which is also a SkullMeta; Bukkit gives
        // each type its own meta.
        return meta == null ? new StandInMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((StandInMeta) itemMeta).clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? new HashMap<>() : meta.getEnchants();
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plain maps and lists only, so the stack can be written to YAML. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Bukkit's serialize also writes a data version and puts the meta object itself, not a
        // plain map, under "meta".
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        Map<String, Object> metaMap = meta == null ? Map.of() : meta.serialize();
        if (!metaMap.isEmpty()) map.put("meta", metaMap);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack item = new ItemStack(Material.valueOf((String) args.get("type")),
                ((Number) args.getOrDefault("amount", 1)).intValue());
        if (args.get("meta") instanceof Map<?, ?> meta) {
            item.meta = StandInMeta.deserialize((Map<String, Object>) meta);
        }
        return item;
    }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
