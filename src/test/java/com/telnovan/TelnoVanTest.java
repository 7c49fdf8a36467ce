package com.telnovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnovan.models.AuctionItem;

import java.io.File;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelnoVanTest {
    @TempDir
    File dir;

    @Test
    void enablesAndListsTheHeldItem() throws Exception {
        TestServer ts = new TestServer(dir, false);
        assertTrue(ts.log().contains("[TelnoVan] WARNING: No economy plugin found! Using internal balance system."));

        String out = ts.run("join Alice", "give Alice DIAMOND 5", "Alice /ah sell 100");

        assertTrue(out.contains("[Alice] Item Listed!"), out);
        AuctionItem listing = ts.plugin.getDataStorage().getActiveAuctions().iterator().next();
        assertEquals(Material.DIAMOND, listing.getMaterial());
        assertEquals(5, listing.getItem().getAmount());
        assertEquals(100.0, listing.getPrice());
        assertEquals(Material.AIR, ts.player("Alice").getInventory().getItemInMainHand().getType());
    }
}
