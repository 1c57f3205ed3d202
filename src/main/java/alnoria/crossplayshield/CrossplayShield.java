package alnoria.crossplayshield;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.util.PEVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import alnoria.crossplayshield.ConfigAudit.AuditLevel;
import alnoria.crossplayshield.ConfigAudit.AuditLine;

public final class CrossplayShield extends JavaPlugin implements Listener {

    /**
     * Oldest PacketEvents accepted; onEnable disables the plugin on anything older, before any
     * listener is registered.
     */
    static final PEVersion MIN_PACKETEVENTS = new PEVersion(2, 14, 0);

    // False in the free distribution, which never ships alnoria.crossplayshield.PaidModules.
    private final boolean paid = isClassPresent("alnoria.crossplayshield.PaidModules");
    /**
     * Paid-module listeners. Each rebuild unregisters and replaces the whole list, so a reload
     * never leaves two copies registered.
     */
    private final List<Listener> extraListeners = new ArrayList<>();
    // Toggled by the alerts command: removing a player turns alerts on, adding turns them off.
    // Kept in memory only.
    private final Set<UUID> alertSubscribers = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because a rebuild replaces it while the async tasks below read it.
     */
    private volatile AlertService monitor;
    private volatile PacketLimitListener packetListener;
    /**
     * Null until the update check reports a release; set from that callback and read on join.
     */
    private volatile String joinMessage;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Messages first, so the checks below can report in the configured language.
        Messages.load(this);
        // Validate the file directly, not via getConfig(), which never throws on a read() failure.
        if (YamlValidator.validate(configFile(), getLogger()::severe)) {
            // Top up keys added in newer versions without touching the user's values.
            // Skipped on invalid YAML, where saving would overwrite the user's file.
            getConfig().options().copyDefaults(true);
            saveConfig();
        }
        // Returning here skips registerComponents, so packetListener stays null; onDisable checks
        // for that.
        PEVersion peVersion = PacketEvents.getAPI().getVersion();
        if (peVersion.isOlderThan(MIN_PACKETEVENTS)) {
            getLogger().severe(Messages.get("pe-too-old", peVersion));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Must run before the components are built: BedrockLookup reports false until refreshed.
        BedrockLookup.refresh();
        if (!BedrockLookup.isEnabled()) {
            getLogger().warning(Messages.get("no-floodgate"));
        }
        registerComponents();
        getServer().getPluginManager().registerEvents(this, this);
        CommandHandler commands = new CommandHandler(this);
        getCommand("crossplayshield").setExecutor(commands);
        getCommand("crossplayshield").setTabCompleter(commands);
        // Periodic stats and the verdict cache sweep run off the main thread.
        getServer().getAsyncScheduler().runAtFixedRate(this,
                task -> packetListener.logStats(), 5, 5, TimeUnit.SECONDS);
        getServer().getAsyncScheduler().runAtFixedRate(this,
                task -> monitor.purgeExpired(), 60, 60, TimeUnit.SECONDS);
        String version = getPluginMeta().getVersion();
        getLogger().info(Messages.get("enabled", version,
                Messages.get(paid ? "edition-full" : "edition-free")));
        if (getConfig().getBoolean("update-check")) {
            UpdateChecker.checkForUpdate(version, release -> {
                joinMessage = paid
                        ? Messages.get("update-full", release.tag(), version)
                        : Messages.get("update-free", release.tag(), version, release.url());
                // The console line drops section-sign colour codes and the plugin prefix; players
                // still get the coloured joinMessage.
                getLogger().warning(joinMessage.replaceAll("§.", "")
                        .replaceFirst("^\\[CrossplayShield\\] ", ""));
            });
        }
    }

    /** Builds monitor, counter, and all listeners from the current configuration. */
    private void registerComponents() {
        // Reloaded so that a settings reload also picks up language changes.
        Messages.load(this);
        // A new AlertService on every rebuild starts with no cooldowns, cached verdicts or alert
        // logs.
        monitor = new AlertService(getLogger(), getConfig().getBoolean("dry-run"), System::nanoTime);
        // The old listener goes first so only one instance counts packets.
        if (packetListener != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(packetListener);
        }
        packetListener = new PacketLimitListener(this, monitor);
        PacketEvents.getAPI().getEventManager().registerListener(packetListener);
        // Old module instances go before new ones come up.
        extraListeners.forEach(HandlerList::unregisterAll);
        extraListeners.clear();
        // In the free edition the list stays empty.
        if (paid) {
            extraListeners.addAll(loadPaidModules());
        }
        extraListeners.forEach(listener ->
                getServer().getPluginManager().registerEvents(listener, this));
    }

    /**
     * Revalidates config.yml and rebuilds all components on success. False leaves the running
     * plugin untouched.
     */
    boolean reloadSettings() {
        // Validation comes before reloadConfig, so invalid YAML leaves the loaded config and
        // components as they were.
        if (!YamlValidator.validate(configFile(), getLogger()::severe)) {
            return false;
        }
        reloadConfig();
        registerComponents();
        return true;
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    /** Reflective on purpose: in the free distribution the paid class does not exist. */
    @SuppressWarnings("unchecked")
    private List<Listener> loadPaidModules() {
        try {
            // Expects a static create(CrossplayShield) returning the listeners; any reflective
            // failure is rethrown unchecked.
            return (List<Listener>) Class.forName("alnoria.crossplayshield.PaidModules")
                    .getMethod("create", CrossplayShield.class).invoke(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDisable() {
        if (packetListener != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(packetListener);
        }
    }

    AlertService getMonitor() {
        return monitor;
    }

    PacketLimitListener getPacketListener() {
        return packetListener;
    }

    /**
     * Logs and kicks a player on the player's own scheduler. Runs the fallback directly when the
     * player is offline.
     */
    void kickPlayer(UUID uuid, String name, String reason, Runnable fallback) {
        // Logged even when the player is already offline.
        getLogger().info(Messages.get("log.kicked", name, reason));
        Player online = getServer().getPlayer(uuid);
        if (online == null) {
            fallback.run();
            return;
        }
        // The fallback runs as the retired callback if the player leaves before the task executes.
        online.getScheduler().run(this, task -> online.kick(
                        LegacyComponentSerializer.legacySection().deserialize(
                                Messages.getFor(online, "kick", reason))),
                fallback);
    }

    /** Toggles in-chat alerts for the sender and says which state it is in afterwards. */
    void toggleAlerts(CommandSender sender) {
        if (!paid) {
            sender.sendMessage(Messages.getFor(sender, "command.alerts-free", "https://shop.example/item"));
        } else if (sender instanceof Player player && player.hasPermission("crossplayshield.alerts")) {
            // Absent from the set means alerts are on, so a successful remove reports "on".
            if (alertSubscribers.remove(player.getUniqueId())) {
                player.sendMessage(Messages.getFor(player, "command.alerts-on"));
            } else {
                alertSubscribers.add(player.getUniqueId());
                player.sendMessage(Messages.getFor(player, "command.alerts-off"));
            }
        } else {
            sender.sendMessage(Messages.getFor(sender, "command.alerts-denied"));
        }
    }

    /** Sends the config audit; each line is translated for the requesting sender. */
    void sendAudit(CommandSender sender) {
        // Relative path, resolved against the server's working directory.
        File paper = new File("config", "paper-global.yml");
        Plugin via = getServer().getPluginManager().getPlugin("ViaVersion");
        // No ViaVersion, or no config file, passes a null section and the audit skips the Via
        // check.
        File viaConfig = via == null ? null : new File(via.getDataFolder(), "config.yml");
        List<AuditLine> lines = ConfigAudit.audit(
                paper.isFile() ? YamlConfiguration.loadConfiguration(paper) : null,
                viaConfig != null && viaConfig.isFile() ? YamlConfiguration.loadConfiguration(viaConfig) : null,
                BedrockLookup.isEnabled(),
                packetListener.getMultiplier(),
                PacketEvents.getAPI().getVersion().toString(),
                paid);
        // The title shows the number of WARN lines.
        long warnings = lines.stream().filter(line -> line.level() == AuditLevel.WARN).count();
        sender.sendMessage(Messages.getFor(sender, "audit.title", warnings));
        for (AuditLine line : lines) {
            String text = Messages.getFor(sender, "audit." + line.key(), line.args());
            switch (line.level()) {
                case OK -> sender.sendMessage(Messages.getFor(sender, "audit.line-ok", text));
                case INFO -> sender.sendMessage(Messages.getFor(sender, "audit.line-info", text));
                case WARN -> {
                    sender.sendMessage(Messages.getFor(sender, "audit.line-warn", text));
                    // The fix line embeds its own localized text.
                    sender.sendMessage(Messages.getFor(sender, "audit.line-fix",
                            Messages.getFor(sender, "audit." + line.key() + "-fix", line.fixArgs())));
                }
            }
        }
    }

    // Tells admins about a newer release when they join.
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (joinMessage != null && event.getPlayer().hasPermission("crossplayshield.admin")) {
            event.getPlayer().sendMessage(joinMessage);
        }
    }

    /**
     * Called from a field initializer, so the edition is fixed when the plugin is constructed.
     */
    private static boolean isClassPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
