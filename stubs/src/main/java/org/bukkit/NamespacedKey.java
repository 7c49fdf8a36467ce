// Stand-in of the Bukkit API for TelnoVan (not the real server API): only the members the plug-in calls.
package org.bukkit;

public final class NamespacedKey {
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public String getKey() { return key; }
}
