// Stand-in server for TelnoVan (not a Minecraft server): an inventory that really holds stacks. A
// player's inventory has 36 slots, slot 0 being the main hand.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {
    /**
     * Every material stacks to 64 here; Bukkit uses each material's own limit, such as 16 for
     * ender pearls or 1 for tools.
     */
    private static final int MAX_STACK = 64;
    private final ItemStack[] slots;
    private final String title;

    public StandInInventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() { return title; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) { return slots[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            for (int s = 0; s < slots.length && rest.getAmount() > 0; s++) {
                if (slots[s] != null && similar(slots[s], rest)) move(rest, slots[s]);
            }
            for (int s = 0; s < slots.length && rest.getAmount() > 0; s++) {
                if (slots[s] == null) {
                    slots[s] = rest.clone();
                    slots[s].setAmount(0);
                    move(rest, slots[s]);
                }
            }
            if (rest.getAmount() > 0) leftover.put(i, rest);
        }
        return leftover;
    }

    private static void move(ItemStack from, ItemStack to) {
        int moved = Math.min(from.getAmount(), MAX_STACK - to.getAmount());
        to.setAmount(to.getAmount() + moved);
        from.setAmount(from.getAmount() - moved);
    }

    /** Same material and the same meta. */
    private static boolean similar(ItemStack a, ItemStack b) {
        Map<String, Object> x = a.serialize();
        Map<String, Object> y = b.serialize();
        x.remove("amount");
        y.remove("amount");
        return x.equals(y);
    }

    @Override
    public ItemStack[] getContents() { return slots.clone(); }

    @Override
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public ItemStack getItemInMainHand() {
        // Bukkit's main hand follows the selected hotbar slot; here it is fixed at slot 0.
        return slots[0] == null ? new ItemStack(Material.AIR, 0) : slots[0];
    }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
}
