// Stand-in of the Bukkit API for TelnoVan (not the real server API): only the members the plug-in calls.
package org.bukkit.entity;

/** A stack lying on the ground. */
public interface Item extends Entity {
}
