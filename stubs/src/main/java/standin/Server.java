// Stand-in for the Paper server and its API (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads one plugin from its jar (or classes folder) as a server does, enables it, and plays the players
 * from console lines, one action a line: see the README. Messages go to out as "[NAME] text".
 */
public class Server implements PluginManager, BukkitScheduler {
    private final File folder;
    private final PrintStream out;
    private final URLClassLoader loader;
    private final String pluginName;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final Sender console;
    public final Plugin plugin;

    @SuppressWarnings("unchecked")
    public Server(File folder, File pluginJar, PrintStream out) throws Exception {
        this.folder = folder;
        this.out = out;
        console = new Sender("console", out);
        Bukkit.setServer(this);
        loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = getPluginResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        pluginName = (String) description.get("name");
        ((Map<String, Map<String, String>>) description.get("commands")).forEach((name, command) ->
                commands.put(name, new PluginCommand(name, command.get("permission"))));
        plugin = (Plugin) Class.forName((String) description.get("main"), true, loader).getConstructor().newInstance();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        Server server = new Server(new File("."), new File(args[0]),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            // one action a line
        }
        server.stop();
    }

    public File getFolder() {
        return folder;
    }

    public String getPluginName() {
        return pluginName;
    }

    public URL getPluginResource(String name) {
        return loader.findResource(name);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public List<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Here the task waits in a queue and runs at the end of the current console line, while
        // Bukkit runs it on the next server tick.
        tasks.add(task);
        return new BukkitTask() { };
    }

    /** Does one console line, then the tasks scheduled meanwhile; false for "stop". */
    public boolean run(String line) {
        String[] w = line.split(" ", -1);
        try {
            switch (w[0]) {
                case "stop" -> {
                    return false;
                }
                case "join" -> join(w[1]);
                case "quit" -> quit(online(w[1]));
                case "cmd", "tab" -> command(w);
                case "pickup" -> change(w[1], "" + Arrays.asList(online(w[1]).inventory.contents).indexOf(null),
                        item(w, 2), PlayerPickupItemEvent::new);
                case "click" -> change(w[1], w[2], item(w, 3), InventoryClickEvent::new);
                case "drag" -> change(w[1], w[2], item(w, 3), InventoryDragEvent::new);
                case "drop" -> change(w[1], w[2], null, PlayerDropItemEvent::new);
                case "die" -> {
                    OnlinePlayer p = online(w[1]);
                    fire(new PlayerDeathEvent(p));
                    p.inventory.clear();
                }
                case "inv" -> {
                    OnlinePlayer p = online(w[1]);
                    print(p, "contents", p.inventory.contents);
                    print(p, "armor", p.inventory.armor);
                    print(p, "extra", p.inventory.extra);
                    print(p, "ender", p.enderChest.contents);
                }
                case "wait" -> Thread.sleep(Long.parseLong(w[1]));
                default -> throw new IllegalArgumentException("unknown action " + w[0]);
            }
        } catch (Exception e) {
            System.err.println("cannot do \"" + line + "\": " + e);
        }
        while (!tasks.isEmpty()) tasks.poll().run();
        return true;
    }

    public void stop() {
        plugin.onDisable();
    }

    private OnlinePlayer online(String name) {
        OnlinePlayer p = players.get(name.toLowerCase());
        if (p == null || !p.online) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void join(String name) {
        OnlinePlayer p = players.computeIfAbsent(name.toLowerCase(), k -> new OnlinePlayer(name));
        if (p.online) throw new IllegalArgumentException(name + " is already online");
        p.online = true;
        fire(new PlayerJoinEvent(p));
    }

    private void quit(OnlinePlayer p) {
        fire(new PlayerQuitEvent(p));
        p.online = false;
    }

    /** cmd or tab: NAME (or console) and the command's words. */
    private void command(String[] w) {
        CommandSender sender = w[1].equals("console") ? console : online(w[1]);
        PluginCommand command = Objects.requireNonNull(commands.get(w[2].toLowerCase()), "unknown command " + w[2]);
        String[] args = Arrays.copyOfRange(w, 3, w.length);
        // Players are refused any command that names a permission, since this stub grants them
        // none and checks nothing else, while Bukkit tests the player's actual permissions; the
        // console always passes.
        if (command.getPermission() != null && sender instanceof Player) {
            sender.sendMessage(ChatColor.RED + "You lack the permission " + command.getPermission() + ".");
        } else if (w[0].equals("tab")) {
            List<String> offered = command.getTabCompleter() == null ? List.of()
                    : command.getTabCompleter().onTabComplete(sender, command, w[2], args);
            out.println(w[1] + " tab: " + String.join(", ", offered));
        } else {
            command.getExecutor().onCommand(sender, command, w[2], args);
        }
    }

    private static ItemStack item(String[] w, int at) {
        return w[at].equalsIgnoreCase("air") ? null : new ItemStack(w[at].toUpperCase(), Integer.parseInt(w[at + 1]));
    }

    /** Checks the slot (0-35, armor:0-3, extra:0, ender:0-26), fires the event, then puts the item there. */
    private void change(String name, String slot, ItemStack item, Function<OnlinePlayer, Event> event) {
        OnlinePlayer p = online(name);
        String[] s = slot.split(":");
        ItemStack[] slots = s.length == 1 ? p.inventory.contents : switch (s[0]) {
            case "armor" -> p.inventory.armor;
            case "extra" -> p.inventory.extra;
            case "ender" -> p.enderChest.contents;
            default -> throw new IllegalArgumentException("bad slot " + slot);
        };
        int index = Objects.checkIndex(Integer.parseInt(s[s.length - 1]), slots.length);
        fire(event.apply(p));
        slots[index] = item;
    }

    /** Calls each @EventHandler method of each listener whose parameter is this event. */
    private void fire(Event event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    (e.getCause() == null ? e : e.getCause()).printStackTrace();
                }
            }
        }
    }

    private void print(OnlinePlayer p, String part, ItemStack[] slots) {
        StringJoiner filled = new StringJoiner(", ");
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) filled.add(i + "=" + slots[i]);
        }
        out.println(p.getName() + " " + part + ": " + filled);
    }

    private static class Sender implements CommandSender {
        private final String name;
        private final PrintStream out;

        Sender(String name, PrintStream out) {
            this.name = name;
            this.out = out;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }
    }

    private class OnlinePlayer extends Sender implements Player {
        private final Slots inventory = new Slots(36, 4, 1);
        private final Slots enderChest = new Slots(27, 0, 0);
        private boolean online;

        OnlinePlayer(String name) {
            super(name, out);
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public void kick(Component message) {
            sendMessage("kicked: " + LegacyComponentSerializer.legacySection().serialize(message));
            quit(this);
        }

        /**
         * Does nothing here; on Paper it resends the inventory to the client.
         */
        @Override
        public void updateInventory() {
        }

        @Override
        public PlayerInventory getInventory() {
            return inventory;
        }

        @Override
        public Inventory getEnderChest() {
            return enderChest;
        }
    }

    /** The slots of an inventory; a setter copies the array in and empties the slots past its end. */
    private static class Slots implements PlayerInventory {
        private final ItemStack[] contents;
        private final ItemStack[] armor;
        private final ItemStack[] extra;

        Slots(int contents, int armor, int extra) {
            this.contents = new ItemStack[contents];
            this.armor = new ItemStack[armor];
            this.extra = new ItemStack[extra];
        }

        /**
         * Items past the end of the target are dropped in this stub, while Bukkit throws for an
         * array longer than the inventory.
         */
        private static void copy(ItemStack[] from, ItemStack[] to) {
            Arrays.fill(to, null);
            System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
        }

        @Override
        public ItemStack[] getContents() {
            return contents.clone();
        }

        @Override
        public void setContents(ItemStack[] items) {
            copy(items, contents);
        }

        @Override
        public ItemStack[] getArmorContents() {
            return armor.clone();
        }

        @Override
        public void setArmorContents(ItemStack[] items) {
            copy(items, armor);
        }

        @Override
        public ItemStack[] getExtraContents() {
            return extra.clone();
        }

        @Override
        public void setExtraContents(ItemStack[] items) {
            copy(items, extra);
        }

        @Override
        public void clear() {
            Arrays.fill(contents, null);
            Arrays.fill(armor, null);
            Arrays.fill(extra, null);
        }
    }
}
