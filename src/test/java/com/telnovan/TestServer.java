package com.telnovan;

import com.telnovan.models.AuctionItem;
import com.telnovan.storage.DataStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The stand-in server with TelnoVan loaded through target/classes' plugin.yml and enabled, driven
 * by the lines a user types. Each run returns what was printed meanwhile.
 */
final class TestServer {
    final File folder;
    private final boolean vault;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    StandInServer server;
    TelnoVan plugin;

    TestServer(File folder, boolean vault) throws Exception {
        this.folder = folder;
        this.vault = vault;
        start();
    }

    private void start() throws Exception {
        server = new StandInServer(new File(folder, "plugins"), new PrintStream(printed, true, StandardCharsets.UTF_8));
        if (vault) server.registerVault();
        plugin = (TelnoVan) server.loadPlugin(new File("target/classes"));
        server.enablePlugins();
    }

    /** Disables the plug-in, which saves, then starts a new server on the same folder. */
    void restart() throws Exception {
        server.disablePlugins();
        start();
    }

    String run(String... lines) {
        int from = log().length();
        for (String line : lines) server.handle(line);
        return log().substring(from);
    }

    String log() { return printed.toString(StandardCharsets.UTF_8); }

    StandInPlayer player(String name) { return server.getPlayer(name); }

    /** The title of the player's open screen, colour codes removed, or null. */
    String screen(String name) {
        return player(name).getOpenInventory() == null ? null
            : player(name).getOpenInventory().getTitle().replaceAll("§.", "");
    }

    DataStorage storage() { return plugin.getDataStorage(); }

    static UUID uuid(String name) { return StandInPlayer.uuidFor(name); }

    /** A listing put straight into the store, expiring in an hour. */
    AuctionItem list(String seller, Material material, double price) {
        AuctionItem item = new AuctionItem(storage().generateId(), uuid(seller), seller, new ItemStack(material), price, 3600000L);
        storage().addActiveAuction(item);
        return item;
    }

    /** Writes one key to config.yml and has the plug-in read it again. */
    void config(String key, Object value) throws Exception {
        File file = new File(folder, "plugins/TelnoVan/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(key, value);
        config.save(file);
        plugin.reloadPluginConfig();
    }

    boolean has(String name, double amount) { return plugin.getEconomyHandler().hasBalance(uuid(name), amount); }

    ItemStack slot(String name, int slot) { return player(name).getOpenInventory().getTopInventory().getItem(slot); }

    /** The display name and lore of a slot of the open screen, colour codes removed. */
    String text(String name, int slot) {
        ItemStack item = slot(name, slot);
        List<String> lore = item.getItemMeta().hasLore() ? item.getItemMeta().getLore() : List.of();
        return (item.getItemMeta().getDisplayName() + " | " + String.join(" / ", lore)).replaceAll("§.", "");
    }
}
