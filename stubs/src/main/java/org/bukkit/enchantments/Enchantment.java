// Stand-in of the Bukkit API for TelnoVan (not the real server API): only the members the plug-in calls.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }
}
