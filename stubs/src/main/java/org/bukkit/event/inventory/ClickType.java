// Stand-in of the Bukkit API for TelnoVan (not the real server API): only the members the plug-in calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE;

    public boolean isLeftClick() { return this == LEFT || this == SHIFT_LEFT; }

    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
