// Stand-in server for TelnoVan (not a Minecraft server): item meta with a display name, lore,
// enchantments and a skull owner, held in plain fields.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInMeta implements SkullMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new HashMap<>();
    private OfflinePlayer owner;

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public String getDisplayName() { return displayName == null ? "" : displayName; }

    @Override
    public void setDisplayName(String name) { this.displayName = name; }

    @Override
    public boolean hasLore() { return lore != null; }

    @Override
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public boolean hasEnchants() { return !enchants.isEmpty(); }

    /**
     * The copy here can be changed; Bukkit returns an immutable map.
     */
    public Map<Enchantment, Integer> getEnchants() { return new HashMap<>(enchants); }

    @Override
    public OfflinePlayer getOwningPlayer() { return owner; }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta copy = (StandInMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new HashMap<>(enchants);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Integer> levels = new LinkedHashMap<>();
            enchants.forEach((e, level) -> levels.put(e.getKey().getKey(), level));
            map.put("enchants", levels);
        }
        if (owner != null) map.put("skull-owner", owner.getUniqueId().toString());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static StandInMeta deserialize(Map<String, Object> map) {
        StandInMeta meta = new StandInMeta();
        meta.displayName = (String) map.get("display-name");
        meta.setLore((List<String>) map.get("lore"));
        if (map.get("enchants") instanceof Map<?, ?> levels) {
            levels.forEach((key, level) -> meta.enchants.put(
                    new Enchantment(NamespacedKey.minecraft(key.toString())) {}, ((Number) level).intValue()));
        }
        if (map.get("skull-owner") instanceof String owner) {
            meta.owner = Bukkit.getOfflinePlayer(UUID.fromString(owner));
        }
        return meta;
    }
}
