// Stand-in of the Bukkit API for TelnoVan (not the real server API): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A stack lying on the ground. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
