/*
 * Moves and checks player money through one of two back ends, chosen once at construction. If
 * Vault is installed and an Economy provider is registered, every balance call goes to that
 * provider by offline player. Otherwise balances live in a YAML file in the plugin folder, keyed
 * by the player's UUID string. A player who is missing from that file counts as holding the
 * configured starting balance until a withdraw or deposit first writes a value.
 */
package com.telnovan.economy;

import com.telnovan.TelnoVan;
import com.telnovan.gui.GuiManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Money for the auction house. With a Vault economy on the server every call goes to it; without
 * one, the internal balance system keeps each player's balance in balances.yml, starting at the
 * configured starting balance.
 */
public class EconomyHandler {

    private final TelnoVan plugin;
    /**
     * Null selects the internal file back end; it is set only in the constructor, so a Vault
     * economy registered later is not picked up.
     */
    private final Economy economy;
    private final File balancesFile;
    private final YamlConfiguration balances;

    public EconomyHandler(TelnoVan plugin) {
        this.plugin = plugin;
        this.economy = findEconomy(plugin);
        this.balancesFile = new File(plugin.getDataFolder(), "balances.yml");
        // Read once; later reads use this in-memory copy, and only writes touch the file.
        this.balances = YamlConfiguration.loadConfiguration(balancesFile);
    }

    private static Economy findEconomy(TelnoVan plugin) {
        // Both checks are needed, because Vault can be present with no economy registered behind
        // it, and then getRegistration gives null.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return null;
        RegisteredServiceProvider<Economy> rsp =
            plugin.getServer().getServicesManager().getRegistration(Economy.class);
        return rsp == null ? null : rsp.getProvider();
    }

    public boolean hasEconomy() {
        return economy != null;
    }

    public boolean hasBalance(UUID uuid, double amount) {
        if (economy != null) return economy.has(Bukkit.getOfflinePlayer(uuid), amount);
        // Internally, an unknown player with the default starting balance of 1000 passes a check
        // for 1000 but fails one for 1000.01.
        return getInternalBalance(uuid) >= amount;
    }

    public void withdraw(UUID uuid, double amount) {
        if (economy != null) {
            economy.withdrawPlayer(Bukkit.getOfflinePlayer(uuid), amount);
        } else {
            // Read, change, write: a first withdraw of 100 from an unknown player stores 1000 -
            // 100 = 900 under the default starting balance.
            setInternalBalance(uuid, getInternalBalance(uuid) - amount);
        }
    }

    public void deposit(UUID uuid, double amount) {
        if (economy != null) {
            economy.depositPlayer(Bukkit.getOfflinePlayer(uuid), amount);
        } else {
            setInternalBalance(uuid, getInternalBalance(uuid) + amount);
        }
    }

    public String format(double amount) {
        if (economy != null) return economy.format(amount);
        // Without Vault, the output is a dollar sign before GuiManager's short form, as in the
        // "$1.0K" the command tests expect.
        return "$" + GuiManager.shortPrice(amount);
    }

    private double getInternalBalance(UUID uuid) {
        // The default is read at call time, so after starting-balance is changed and reloaded,
        // every player with no stored value sees the new figure.
        return balances.getDouble(uuid.toString(), plugin.getPluginConfig().getStartingBalance());
    }

    /** Each change is written at once, so balances last across restarts. */
    private void setInternalBalance(UUID uuid, double balance) {
        balances.set(uuid.toString(), balance);
        try {
            // If saving fails, the change stays in memory and only a log line is written, so the
            // file keeps the last saved balances.
            balances.save(balancesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save balances!");
        }
    }
}
