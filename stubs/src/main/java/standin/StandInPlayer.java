// Stand-in server for TelnoVan (not a Minecraft server): a player who stands at the spawn point,
// holds a 36-slot inventory, sees one screen at a time and has what is said to them printed.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInInventory inventory = new StandInInventory(36, "Inventory");
    private InventoryView view;
    private Block openSign;
    boolean op;
    boolean online;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = uuidFor(name);
    }

    /** The id an offline-mode server gives a name, so a player keeps it across restarts. */
    public static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public Location getLocation() { return new Location(server.world, 0.5, 64, 0.5); }

    @Override
    public World getWorld() { return server.world; }

    @Override
    public void sendMessage(String message) { server.print(name, message); }

    @Override
    public boolean hasPermission(String permission) { return server.hasPermission(permission, op); }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory top) {
        view = new InventoryView() {
            public Inventory getTopInventory() { return top; }
            public Inventory getBottomInventory() { return inventory; }
            public HumanEntity getPlayer() { return StandInPlayer.this; }
            public String getTitle() { return ((StandInInventory) top).getTitle(); }
        };
        return view;
    }

    @Override
    public InventoryView getOpenInventory() { return view; }

    @Override
    public void closeInventory() { view = null; }

    /** A text server plays no sound. */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    @Override
    public void openSign(Sign sign, Side side) {
        closeInventory();
        openSign = sign.getBlock();
        server.print("server", name + " is editing a sign");
    }

    Block takeOpenSign() {
        Block sign = openSign;
        openSign = null;
        return sign;
    }

    @Override
    public void chat(String message) {
        if (message.startsWith("/")) {
            server.dispatch(this, message.substring(1));
        } else {
            server.print("chat", "<" + name + "> " + message);
        }
    }

    /** The stand-in's inventory is always what the player sees. */
    @Override
    public void updateInventory() {}
}
