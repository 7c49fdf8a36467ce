// Stand-in server for TelnoVan (not a Minecraft server): loads the plug-ins in ./plugins, enables
// them and takes typed lines that play the players and the console, one tick after each line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class StandInServer implements Server, PluginManager, ServicesManager {
    static final String USAGE = "usage: join NAME | quit NAME | op NAME | give NAME MATERIAL [AMOUNT] [DISPLAY NAME...]"
            + " | NAME /command | /command | click NAME SLOT [left|right|middle|shift_left|shift_right]"
            + " | drag NAME SLOT | sign NAME [TEXT...] | look NAME | tab NAME /command [PARTIAL ARGS]"
            + " | tick N | money NAME AMOUNT | balance NAME | stop";

    final StandInWorld world;
    private final PrintStream out;
    private final File pluginsFolder;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> pluginsByName = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print("Console", message); }
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String name) { return true; }
    };

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        this.world = new StandInWorld(out);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out);
        if (Arrays.asList(args).contains("--vault")) server.registerVault();
        File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Plug-ins are loaded and enabled in file-name order. The depend and softdepend lists
            // in plugin.yml are not read, unlike Bukkit, which orders loading by them.
            Arrays.sort(jars);
            for (File jar : jars) server.loadPlugin(jar);
        }
        server.enablePlugins();
        server.print("server", "Ready. Type a line, or 'stop'. " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // each line is handled, then one tick passes
        }
        server.disablePlugins();
    }

    void print(String who, String message) {
        out.println("[" + who + "] " + message.replaceAll("§.", ""));
    }

    /** The plain Vault economy, registered under a plug-in named "Vault". */
    public void registerVault() {
        VaultEconomy vault = new VaultEconomy();
        pluginsByName.put(vault.getName(), vault);
        register(Economy.class, vault, vault, ServicePriority.Normal);
    }

    /** Reads plugin.yml from a jar or a classes folder and makes the plug-in its main class names. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        String name = (String) description.get("name");
        Map<String, String> usages = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach(
                (command, properties) -> usages.put(command.toLowerCase(),
                        properties == null ? null : (String) properties.get("usage")));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach(
                (permission, properties) -> permissionDefaults.put(permission,
                        String.valueOf(properties == null ? "op" : properties.getOrDefault("default", "op"))));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel() + ": " : "";
                print(name, level + record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(out);
            }
            public void flush() {}
            public void close() {}
        });
        plugin.init(this, name, new File(pluginsFolder, name), logger, usages);
        plugins.add(plugin);
        pluginsByName.put(name, plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            print("server", "Enabling " + plugin.getName());
            try {
                plugin.onEnable();
            } catch (RuntimeException e) {
                print("server", "Error enabling " + plugin.getName() + ": " + e);
                e.printStackTrace(out);
            }
        }
    }

    public void disablePlugins() {
        // Plug-ins are disabled in load order here, while Bukkit's plugin manager disables them in
        // reverse order.
        for (JavaPlugin plugin : plugins) {
            print("server", "Disabling " + plugin.getName());
            plugin.onDisable();
            scheduler.cancelTasks(plugin);
            handlers.removeIf(h -> h[0] == plugin);
        }
    }

    public void tick() { scheduler.tick(); }

    /** Handles one typed line; false for "stop". */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { return true; }
                case "stop" -> { return false; }
                case "join" -> join(w[1]);
                case "quit" -> quit(w[1]);
                case "op" -> {
                    known(w[1]).op = true;
                    print("server", w[1] + " is now an operator");
                }
                case "give" -> give(online(w[1]), w);
                case "click" -> click(online(w[1]), Integer.parseInt(w[2]),
                        w.length > 3 ? ClickType.valueOf(w[3].toUpperCase()) : ClickType.LEFT);
                case "drag" -> {
                    // SLOT is only checked to be a number; it is not passed to the event.
                    Integer.parseInt(w[2]);
                    InventoryDragEvent event = new InventoryDragEvent(openView(online(w[1])));
                    callEvent(event);
                    print("server", "drag " + (event.isCancelled() ? "cancelled" : "allowed"));
                }
                case "sign" -> {
                    StandInPlayer player = online(w[1]);
                    Block sign = player.takeOpenSign();
                    if (sign == null) throw new IllegalArgumentException(w[1] + " has no sign open");
                    String text = String.join(" ", Arrays.copyOfRange(w, 2, w.length));
                    // Only the first line of the sign gets the typed text; the other three lines
                    // are always empty.
                    callEvent(new SignChangeEvent(sign, player, new String[] {text, "", "", ""}));
                }
                case "look" -> look(online(w[1]));
                case "tab" -> tab(online(w[1]), line.substring(line.indexOf(w[2])));
                case "tick" -> {
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) tick();
                }
                case "money" -> economy().depositPlayer(getOfflinePlayer(StandInPlayer.uuidFor(w[1])), Double.parseDouble(w[2]));
                case "balance" -> print("economy", w[1] + ": "
                        + economy().format(economy().getBalance(getOfflinePlayer(StandInPlayer.uuidFor(w[1])))));
                default -> {
                    if (w[0].startsWith("/")) {
                        dispatch(console, line.trim().substring(1));
                    } else if (w.length > 1 && w[1].startsWith("/")) {
                        online(w[0]).chat(line.trim().substring(w[0].length()).trim());
                    } else {
                        throw new IllegalArgumentException("unknown line");
                    }
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("server", e.getMessage() + " - " + USAGE);
        }
        tick();
        return true;
    }

    public void join(String name) {
        StandInPlayer player = known(name);
        if (player.online) throw new IllegalArgumentException(name + " is online already");
        player.online = true;
        print("server", name + " joined");
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String name) {
        StandInPlayer player = online(name);
        callEvent(new PlayerQuitEvent(player));
        player.online = false;
        player.closeInventory();
        print("server", name + " left");
    }

    private StandInPlayer known(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new StandInPlayer(this, name));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null || !player.online) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private InventoryView openView(StandInPlayer player) {
        if (player.getOpenInventory() == null) throw new IllegalArgumentException(player.getName() + " has no screen open");
        return player.getOpenInventory();
    }

    private Economy economy() {
        RegisteredServiceProvider<Economy> economy = getRegistration(Economy.class);
        if (economy == null) throw new IllegalArgumentException("no economy: start with --vault");
        return economy.getProvider();
    }

    private void give(StandInPlayer player, String[] w) {
        Material material = Material.getMaterial(w[2].toUpperCase());
        if (material == null || material == Material.AIR) throw new IllegalArgumentException("no material " + w[2]);
        ItemStack item = new ItemStack(material, w.length > 3 ? Integer.parseInt(w[3]) : 1);
        if (w.length > 4) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(w, 4, w.length)));
            item.setItemMeta(meta);
        }
        if (player.getInventory().getItemInMainHand().getType() == Material.AIR) {
            player.getInventory().setItemInMainHand(item);
        } else {
            for (ItemStack rest : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
            }
        }
    }

    /** A click the plug-in leaves uncancelled takes the stack out of the screen into the inventory. */
    public InventoryClickEvent click(StandInPlayer player, int rawSlot, ClickType type) {
        InventoryView view = openView(player);
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        Inventory clicked = event.getClickedInventory();
        ItemStack item = clicked == null ? null : clicked.getItem(event.getSlot());
        callEvent(event);
        print("server", "click " + (event.isCancelled() ? "cancelled" : "allowed"));
        // Any uncancelled click on the top inventory moves the whole stack into the player's
        // inventory, whatever the click type. A stack that does not fit is lost, and clicks on the
        // bottom inventory change nothing. A real server moves items according to the click type.
        if (!event.isCancelled() && item != null && clicked == view.getTopInventory()) {
            clicked.setItem(event.getSlot(), null);
            player.getInventory().addItem(item);
        }
        return event;
    }

    private void look(StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        if (view != null) {
            print("look", view.getTitle());
            printItems(view.getTopInventory());
        }
        print("look", player.getName() + "'s items:");
        printItems(player.getInventory());
    }

    private void printItems(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || item.getType() == Material.GRAY_STAINED_GLASS_PANE) continue;
            ItemMeta meta = item.getItemMeta();
            String text = "  " + i + ": " + item.getType() + " x" + item.getAmount();
            if (meta.hasDisplayName()) text += " \"" + meta.getDisplayName() + "\"";
            if (meta.hasLore()) text += " | " + String.join(" / ", meta.getLore());
            print("look", text);
        }
    }

    /** The plug-in command a label names, or null. */
    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) return command;
        }
        return null;
    }

    /** Runs a command line (no leading "/") for a sender, as the server's command map does. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].toLowerCase();
        PluginCommand command = command(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace(out);
        }
    }

    /** Prints what the command's tab completer offers for a partial command line, as a player's Tab asks. */
    private void tab(StandInPlayer player, String partial) {
        if (!partial.startsWith("/")) throw new IllegalArgumentException("tab takes a /command");
        String[] parts = partial.substring(1).split(" ", -1);
        String label = parts[0].toLowerCase();
        PluginCommand command = command(label);
        // With no space after the label nothing is offered, whereas a real server completes
        // command names.
        List<String> offered = command == null || parts.length == 1 ? List.of()
                : command.tabComplete(player, label, Arrays.copyOfRange(parts, 1, parts.length));
        print("tab", offered.isEmpty() ? "none" : String.join(", ", offered));
    }

    /** Permissions follow plugin.yml's defaults (true, false, op, not op); undeclared ones need op. */
    boolean hasPermission(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    // ─── Server ─────────────────────────────────────────────────────────────

    @Override
    public StandInPlayer getPlayer(String name) {
        StandInPlayer match = null;
        for (StandInPlayer player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            // A prefix match returns the first online player in the order names were first used,
            // where CraftBukkit picks the match whose length is closest to the given name.
            if (match == null && player.getName().toLowerCase().startsWith(name.toLowerCase())) match = player;
        }
        return match;
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        for (StandInPlayer player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return new OfflinePlayer() {
            public UUID getUniqueId() { return id; }
            public String getName() { return null; }
            public boolean isOnline() { return false; }
        };
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner argument is dropped here, though Bukkit gives it back as the inventory's
        // holder.
        return new StandInInventory(size, title);
    }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public ServicesManager getServicesManager() { return this; }

    // ─── PluginManager ──────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, so a non-public @EventHandler is skipped; Bukkit also
        // scans the class's declared methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {plugin, listener, method});
            }
        }
    }

    /** Hands an event to every registered @EventHandler method that takes its type. */
    public void callEvent(Event event) {
        // Handlers run in registration order, for any event that is an instance of their parameter
        // type. Handler priority and ignoreCancelled are not honoured, unlike in Bukkit.
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[2];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[1], event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                print("server", "Could not pass " + event.getClass().getSimpleName() + " to " + ((Plugin) handler[0]).getName());
                (e.getCause() == null ? e : e.getCause()).printStackTrace(out);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) { return pluginsByName.get(name); }

    // ─── ServicesManager ────────────────────────────────────────────────────

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // A later registration replaces the earlier one whatever its priority, where Bukkit keeps
        // all providers and returns the one with the highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
