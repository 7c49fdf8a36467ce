// Stand-in of the Bukkit API for TelnoVan (not the real server API): only the members the plug-in calls.
package org.bukkit;

/** The materials TelnoVan names, and a few to trade. The flag tells a solid block. */
public enum Material {
    AIR(false), STONE(true), DIRT(true), COBBLESTONE(true), OAK_LOG(true), IRON_INGOT(false),
    GOLD_INGOT(false), DIAMOND(false), EMERALD(false), REDSTONE(false), DIAMOND_SWORD(false),
    IRON_SWORD(false), ARROW(false), BOOK(false), WRITABLE_BOOK(false), PAPER(false),
    COMPASS(false), CLOCK(false), NETHER_STAR(false), PLAYER_HEAD(false), BARRIER(true),
    CHEST(true), HOPPER(true), TNT(true), BLACKSTONE(true), COMMAND_BLOCK(true), REPEATER(false),
    DRAGON_EGG(true), LIME_WOOL(true), RED_WOOL(true), GRAY_STAINED_GLASS_PANE(true),
    OAK_SIGN(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }

    public static Material getMaterial(String name) {
        for (Material m : values()) {
            if (m.name().equals(name)) return m;
        }
        return null;
    }
}
