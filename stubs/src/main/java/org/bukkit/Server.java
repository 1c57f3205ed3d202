// Stand-in for a Paper server (org.bukkit.Server): not Paper. It loads plugins/*.jar from its folder by their
// plugin.yml, and reads console lines: a command, or a line that plays a player's client (join, packets, as, quit),
// or tab and stop. It prints log lines, messages and kicks, each saying whom it went to.
//
// java -jar standin-server.jar [packetevents:VERSION] [floodgate] [ViaVersion]
package org.bukkit;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.PEVersion;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class Server {

    private final File folder;
    private final PrintStream out;
    private final Logger logger = logger("Server");
    private final PluginManager pluginManager = new PluginManager(this);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender(this, "console");

    /** The arguments name the other plug-ins present: packetevents:VERSION, floodgate, ViaVersion. */
    public Server(File folder, PrintStream out, String... plugins) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        PacketEvents.setAPI(null);
        FloodgateApi.setInstance(null);
        for (String plugin : plugins) {
            String[] nameAndVersion = plugin.split(":", 2);
            pluginManager.addPlugin(new Plugin(nameAndVersion[0], new File(folder, "plugins/" + nameAndVersion[0])));
            if (nameAndVersion[0].equals("packetevents")) {
                PacketEvents.setAPI(new PacketEventsAPI(PEVersion.fromString(nameAndVersion[1])));
            } else if (nameAndVersion[0].equals("floodgate")) {
                FloodgateApi.setInstance(new FloodgateApi());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("").getAbsoluteFile(),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8), args);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            server.handle(line);
        }
        server.stop();
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds, as a server does. */
    public JavaPlugin load(ClassLoader loader) throws IOException {
        YamlConfiguration description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        // Paper orders plug-in loading by depend entries. Here each dependency must already be
        // enabled, either named in the arguments or loaded from an earlier jar, and listFiles
        // gives no set order.
        if (description.get("depend") instanceof List<?> depend) {
            for (Object dependency : depend) {
                if (!pluginManager.isPluginEnabled(dependency.toString())) {
                    logger.severe("Could not load " + name + ": unknown dependency " + dependency);
                    return null;
                }
            }
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Could not create " + name, e);
        }
        ConfigurationSection declared = description.getConfigurationSection("commands");
        for (String command : declared == null ? List.<String>of() : declared.getKeys(false)) {
            commands.put(command, new PluginCommand(plugin, declared.getString(command + ".permission")));
        }
        plugin.init(this, name, new File(folder, "plugins/" + name),
                new PluginMeta(description.getString("version")), logger(name));
        pluginManager.addPlugin(plugin);
        // A server enables plug-ins only after loading all of them. Here each one is enabled as
        // soon as it loads, so it sees only the plug-ins before it.
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** One console line. */
    public void handle(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(words);
                case "packets" -> packets(player(words[1]), PacketType.Play.Client.valueOf(words[2].toUpperCase(Locale.ROOT)),
                        Integer.parseInt(words[3]), words.length > 4 ? Double.parseDouble(words[4]) : 0);
                case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "quit" -> disconnect(player(words[1]));
                case "tab" -> {
                    // The last word may be empty: "tab crossplayshield " completes the subcommand.
                    String[] typed = line.stripLeading().split("\\s+", -1);
                    PluginCommand command = command(console, typed[1]);
                    if (command != null) {
                        print("tab", String.join(", ", command.tabComplete(console, typed[1],
                                Arrays.copyOfRange(typed, 2, typed.length))));
                    }
                }
                default -> dispatch(console, words);
            }
        } catch (RuntimeException e) {
            print("error", e.toString());
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        PluginCommand command = command(sender, words[0]);
        if (command != null) {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** The command of an enabled plug-in, or null after telling the sender it is unknown. */
    private PluginCommand command(CommandSender sender, String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        // A server reports a disabled plug-in's command as an execution error. This stub treats it
        // as unknown.
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command: " + label);
            return null;
        }
        return command;
    }

    /** join NAME [op] [bedrock DEVICE INPUT] [locale TAG] */
    private void join(String[] words) {
        boolean op = false;
        FloodgatePlayer bedrock = null;
        Locale locale = Locale.US;
        for (int i = 2; i < words.length; i++) {
            switch (words[i]) {
                case "op" -> op = true;
                case "bedrock" -> bedrock = new FloodgatePlayer(words[++i], words[++i]);
                case "locale" -> locale = Locale.forLanguageTag(words[++i].replace('_', '-'));
                default -> throw new IllegalArgumentException("unknown join option " + words[i]);
            }
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(this, words[1], uuid, op, locale);
        if (bedrock != null && FloodgateApi.getInstance() != null) {
            FloodgateApi.getInstance().addPlayer(uuid, bedrock);
        }
        players.put(words[1].toLowerCase(Locale.ROOT), player);
        // A server fires login events before PlayerJoinEvent. This stub fires PlayerJoinEvent
        // alone.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Sends the packets spread evenly over the seconds, stopping when the player is disconnected. */
    private void packets(Player player, PacketType.Play.Client type, int count, double seconds) {
        long start = System.nanoTime();
        long step = (long) (seconds * 1e9 / count);
        int sent = 0;
        int cancelled = 0;
        for (; sent < count && player.isOnline(); sent++) {
            LockSupport.parkNanos(start + sent * step - System.nanoTime());
            PacketReceiveEvent event = new PacketReceiveEvent(player.getUser(), type);
            PacketEvents.getAPI().getEventManager().callEvent(event);
            if (event.isCancelled()) {
                cancelled++;
            }
        }
        print("packets " + player.getName(), sent + " sent, " + cancelled + " cancelled");
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    public void disconnect(Player player) {
        // Unlike a server, leaving fires no PlayerQuitEvent here. Plug-ins learn of it only
        // through PacketEvents' UserDisconnectEvent.
        if (players.remove(player.getName().toLowerCase(Locale.ROOT), player)) {
            if (FloodgateApi.getInstance() != null) {
                FloodgateApi.getInstance().removePlayer(player.getUniqueId());
            }
            if (PacketEvents.getAPI() != null) {
                PacketEvents.getAPI().getEventManager().callEvent(new UserDisconnectEvent(player.getUser()));
            }
        }
    }

    /** Disables the plug-ins, the last loaded first, and stops the scheduler. */
    public void stop() {
        pluginManager.disablePlugins();
        asyncScheduler.shutdown();
    }

    public void print(String to, String text) {
        out.println("[" + to + "] " + text);
    }

    /** A logger that prints its lines as from NAME. */
    private Logger logger(String name) {
        return new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print(name + " " + record.getLevel(), record.getMessage());
            }
        };
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        // The name is matched exactly, while a server's command lookup ignores case. Load stores
        // names as plugin.yml writes them.
        return commands.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        // This returns a snapshot copy, where Paper returns a read-only view that follows later
        // joins and quits.
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }
}
