// Stand-in server for TelnoVan (not a Minecraft server): a world of blocks, all air until set, that
// prints the stacks dropped on the ground.
package standin;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    private final Map<String, Material> blocks = new HashMap<>();
    private final PrintStream out;

    public StandInWorld(PrintStream out) { this.out = out; }

    @Override
    public Block getBlockAt(Location location) {
        return new BlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        out.println("[world] dropped " + item.getAmount() + " " + item.getType());
        UUID id = UUID.randomUUID();
        // No entity is spawned; the drop is only printed and stays at the exact location, where a
        // real natural drop is offset at random.
        return new Item() {
            public UUID getUniqueId() { return id; }
            public Location getLocation() { return location; }
            public World getWorld() { return StandInWorld.this; }
        };
    }

    /** A block position; its state is itself, a sign while it holds one. */
    private class BlockAt implements Block, Sign {
        private final int x;
        private final int y;
        private final int z;

        BlockAt(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private String key() { return x + "," + y + "," + z; }

        @Override
        public Location getLocation() { return new Location(StandInWorld.this, x, y, z); }

        @Override
        public Material getType() { return blocks.getOrDefault(key(), Material.AIR); }

        @Override
        public void setType(Material type) {
            if (type == Material.AIR) blocks.remove(key()); else blocks.put(key(), type);
        }

        @Override
        public BlockState getState() { return this; }

        @Override
        public Block getBlock() { return this; }
    }
}
