package com.telnovan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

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
}
