/*
 * Runs the plug-in end to end in a Bukkit Server built in the working directory. Each test writes
 * config files, starts the server with a list of plug-in specs, and feeds it console lines: join,
 * quit, packets, tab, "as" a player and crossplayshield subcommands. The test then compares what
 * was printed. Everything the server prints goes into one shared buffer, and take() returns and
 * clears it, so each start or run result holds only what that call caused. Before each test the
 * plugins and config folders are wiped and a fresh config.yml is written. After each test any
 * started server is stopped.
 */
package alnoria.crossplayshield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test for each job of the plug-in, run in the stand-in server as an admin runs it. */
class JobsTest {

    /** The tests' server folder is the working directory (target/server), where the audit looks for config/. */
    private static final Path ROOT = Path.of("").toAbsolutePath();
    /**
     * Plug-in spec in the form name:version. The version part is what the audit reports and what
     * the too-old check sees: a second test passes 2.13.0 and expects PacketEvents to be rejected.
     */
    private static final String PE = "packetevents:2.14.0";

    /**
     * Shared sink for the server's PrintStream. It is read and emptied only through take(), so
     * output from one call never leaks into the next assertion.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void emptyServerFolder() throws IOException {
        // Deletes whatever an earlier test left. Walking in reverse path order puts each child
        // before its parent, because a child path sorts after its parent. That order matters
        // because File.delete fails on a directory that still has entries.
        for (String dir : new String[]{"plugins", "config"}) {
            if (Files.exists(ROOT.resolve(dir))) {
                try (var files = Files.walk(ROOT.resolve(dir))) {
                    files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
                }
            }
        }
        // Every test starts from a config.yml that holds only update-check: false. A later
        // config(...) call overwrites it whole.
        config("");
    }

    @AfterEach
    void stop() {
        // Stays null when a test never starts a server, as in the update-check test, or when it
        // failed before start().
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Creates missing parent folders and overwrites any existing file, so a test can replace a
     * bundled file such as lang/en.yml.
     */
    private static void write(String path, String text) throws IOException {
        Path file = ROOT.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Replaces the whole file rather than merging into it. For example, config(LIMIT_5) yields
     * "update-check: false\npacket-limits:\n  per-second:\n    CHAT_MESSAGE: 5\n".
     */
    private static void config(String yaml) throws IOException {
        write("plugins/CrossplayShield/config.yml", "update-check: false\n" + yaml);
    }

    /**
     * Limits chat to 5 per second. Tests append "  action: X" with two spaces so the action lands
     * under packet-limits, beside per-second.
     */
    private static final String LIMIT_5 = "packet-limits:\n  per-second:\n    CHAT_MESSAGE: 5\n";

    /** Starts the server with the plug-in from the class path; returns what it printed. */
    private String start(String... plugins) throws IOException {
        // Auto-flushing UTF-8 output keeps characters such as § and é intact in the captured text.
        server = new Server(ROOT.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8), plugins);
        // The test class loader lets the server find the plug-in on the test class path.
        server.load(getClass().getClassLoader());
        return take();
    }

    private String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        return take();
    }

    private String take() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    @Test
    void startWritesTheFilesAndRegistersEverythingThatStopRemoves() throws IOException {
        String log = start(PE);
        assertTrue(log.contains("[CrossplayShield INFO] CrossplayShield 1.0.0 enabled (free edition)."), log);
        assertTrue(log.contains("[CrossplayShield WARNING] Floodgate is not installed"), log);
        assertTrue(Files.readString(ROOT.resolve("plugins/CrossplayShield/config.yml")).contains("CHAT_MESSAGE: 10"));
        assertTrue(Files.isRegularFile(ROOT.resolve("plugins/CrossplayShield/lang/en.yml")));
        assertTrue(Files.isRegularFile(ROOT.resolve("plugins/CrossplayShield/lang/fr.yml")));
        assertEquals(2, server.getAsyncScheduler().getTasks().size());
        // The default config allows 10 chat packets a second, so packets 11 and 12 are cancelled.
        assertTrue(run("join Steve", "packets Steve CHAT_MESSAGE 12").contains("12 sent, 2 cancelled"));

        // After disabling, all 12 packets pass, the command is unknown and no async task remains.
        // This shows that disabling removes the packet listener, the command and both tasks.
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("CrossplayShield"));
        assertEquals("[packets Steve] 12 sent, 0 cancelled\n[to console] Unknown command: crossplayshield\n",
                run("packets Steve CHAT_MESSAGE 12", "crossplayshield"));
        assertEquals(0, server.getAsyncScheduler().getTasks().size());
    }

    @Test
    void invalidConfigIsReportedAndKeptAndOldPacketEventsDisables() throws IOException {
        String broken = "update-check: false\npacket-limits: [\n";
        write("plugins/CrossplayShield/config.yml", broken);
        String log = start("packetevents:2.13.0");
        // The expected text ends right after the parser's first line, so only that line of the
        // YAML error is printed.
        assertTrue(log.contains("[CrossplayShield SEVERE] config.yml is not valid YAML and was left as it is: "
                + "while parsing a flow node\n"), log);
        assertTrue(log.contains("PacketEvents 2.13.0 is too old"), log);
        assertFalse(log.contains("enabled"), log);
        // The broken file must survive byte for byte: the plug-in must not overwrite it with
        // defaults.
        assertEquals(broken, Files.readString(ROOT.resolve("plugins/CrossplayShield/config.yml")));
        assertFalse(server.getPluginManager().isPluginEnabled("CrossplayShield"));
    }

    @Test
    void packetLimitsBlockPastTheLimitScaleForBedrockAndForgetOnDisconnect() throws IOException {
        config(LIMIT_5);
        // With "floodgate" present, Bedrock limits are multiplied by 3. Bob's chat limit becomes 5
        // × 3 = 15, so 5 of his 20 packets are cancelled.
        start(PE, "floodgate");
        String out = run("join Steve", "join Bob bedrock Android Touch",
                "packets Steve CHAT_MESSAGE 8", "packets Bob CHAT_MESSAGE 20", "packets Steve ANIMATION 8");
        // Packets 6 to 8 exceed 5/s and are cancelled. Only one Blocked line appears, directly
        // before the packets line, so the three drops are reported once.
        assertTrue(out.contains("[CrossplayShield INFO] Blocked Steve: PacketLimit, CHAT_MESSAGE at 6/s, limit 5/s\n"
                + "[packets Steve] 8 sent, 3 cancelled\n"), out);
        assertTrue(out.contains("[packets Bob] 20 sent, 5 cancelled"), out);
        // LIMIT_5 sets no ANIMATION limit, so all 8 of those packets pass.
        assertTrue(out.contains("[packets Steve] 8 sent, 0 cancelled"), out);

        // Quitting forgets the player's rates and alerts: after rejoining, info shows none of
        // either.
        out = run("quit Steve", "join Steve", "crossplayshield info Steve");
        assertTrue(out.contains("rates: §fnone\n") && out.contains("No recent alerts."), out);
    }

    @Test
    void logObservesDryRunSaysSoAndKickKicksOnce() throws IOException {
        config(LIMIT_5 + "  action: LOG\n");
        start(PE);
        String out = run("join Steve", "packets Steve CHAT_MESSAGE 8");
        assertTrue(out.contains("Observed Steve: PacketLimit") && out.contains("8 sent, 0 cancelled"), out);

        // The config is rewritten while the server runs; only the reload on the next line applies
        // it.
        config("dry-run: true\n" + LIMIT_5 + "  action: KICK\n");
        out = run("crossplayshield reload", "packets Steve CHAT_MESSAGE 8");
        assertTrue(out.contains("[dry-run] Observed Steve") && out.contains("8 sent, 0 cancelled"), out);

        config(LIMIT_5 + "  action: KICK\n");
        out = run("crossplayshield reload", "packets Steve CHAT_MESSAGE 8");
        // The 6th packet is the first over 5/s, so it is cancelled and Steve is kicked. The count
        // stops at 6 sent, and endsWith shows the kick is reported once, as the last thing
        // printed.
        assertTrue(out.endsWith("[CrossplayShield INFO] Kicked Steve (PacketLimit).\n"
                + "[kick Steve] §cDisconnected by CrossplayShield: too many packets (PacketLimit).\n"
                + "[packets Steve] 6 sent, 1 cancelled\n"), out);
    }

    @Test
    void debugLogsPeakRatesAndCost() throws IOException {
        config("debug: true\n");
        start(PE);
        run("join Steve", "packets Steve CHAT_MESSAGE 3", "packets Steve ANIMATION 2");
        // Runs every repeating task once now instead of waiting for its period. That is when the
        // debug summary is printed.
        server.getAsyncScheduler().runAll();
        String out = take();
        assertTrue(out.contains("[CrossplayShield INFO] Peak rates of Steve (Java): CHAT_MESSAGE=3 ANIMATION=2\n"), out);
        // 5 handled is 3 chat plus 2 animation packets.
        assertTrue(out.contains("[CrossplayShield INFO] 5 packets handled, "), out);
    }

    @Test
    void auditCountsWarningsAndFollowsEachWithItsFix() throws IOException {
        // Only the DROP action and one unsupported setting are written. The rate 500 and
        // ViaVersion max 800 in the expected text are values the audit reports for keys these
        // files leave out.
        write("config/paper-global.yml", "packet-limiter:\n  all-packets:\n    action: DROP\n"
                + "unsupported-settings:\n  allow-headless-pistons: true\n");
        write("plugins/ViaVersion/config.yml", "packet-limiter:\n  sustained-max-per-second: 200\n");
        start(PE, "floodgate", "ViaVersion");
        assertEquals("""
                [to console] §6[CrossplayShield] §7Audit: 3 warning(s)
                [to console] §e[!] §7Paper's packet limiter does not kick (rate 500, action DROP).
                [to console] §7    Fix: §fIn paper-global.yml, set packet-limiter.all-packets to a positive max-packet-rate and interval with action KICK.
                [to console] §a[OK] §7Paper's tab and recipe spam limits are set.
                [to console] §a[OK] §7Item limits are at Paper's defaults or lower.
                [to console] §e[!] §7Duplication settings are on: allow-headless-pistons
                [to console] §7    Fix: §fIn paper-global.yml, set them to false under unsupported-settings.
                [to console] §e[!] §7ViaVersion's packet limiter can kick Bedrock players (max 800, sustained 200 per second).
                [to console] §7    Fix: §fIn plugins/ViaVersion/config.yml, set packet-limiter.max-per-second to 700 and sustained-max-per-second to 440.
                [to console] §a[OK] §7Floodgate found: Bedrock limits are multiplied by 3.
                [to console] §a[OK] §7PacketEvents 2.14.0.
                [to console] §b[i] §7The full edition adds in-chat alerts and more: https://shop.example/item
                """, run("crossplayshield audit"));
    }

    @Test
    void alertsPointToTheShopInTheFreeEdition() throws IOException {
        start(PE);
        assertEquals("[to console] §6[CrossplayShield] §7In-chat alerts come with the full edition: "
                + "https://shop.example/item\n", run("crossplayshield alerts"));
    }

    @Test
    void infoShowsPlatformRatesAndRecentAlerts() throws IOException {
        config(LIMIT_5);
        start(PE, "floodgate");
        assertEquals("""
                [to console] §6[CrossplayShield] §fBob §7(Bedrock, Android/Touch) rates: §fCHAT_MESSAGE=20/15
                [to console] §6[CrossplayShield] §70 s ago: PacketLimit, CHAT_MESSAGE at 16/s, limit 15/s
                [to console] §6[CrossplayShield] §cNo such player online.
                """, run("join Bob bedrock Android Touch", "packets Bob CHAT_MESSAGE 20",
                "crossplayshield info Bob", "crossplayshield info Nobody").replaceAll("\\[(CrossplayShield INFO|packets).*\n", ""));
    }

    @Test
    void exemptLetsOverLimitPacketsPass() throws IOException {
        config(LIMIT_5);
        start(PE);
        assertEquals("""
                [to console] §6[CrossplayShield] §aSteve's packets pass for 60 s.
                [packets Steve] 8 sent, 0 cancelled
                [to console] §6[CrossplayShield] §c'soon' is not a whole number of seconds.
                [to console] §6[CrossplayShield] §cNo such player online.
                """, run("join Steve", "crossplayshield exempt Steve", "packets Steve CHAT_MESSAGE 8",
                "crossplayshield exempt Steve soon", "crossplayshield exempt Nobody 5"));
    }

    @Test
    void reloadAppliesNewLimitsAndKeepsThemOnInvalidYaml() throws IOException {
        start(PE);
        // Written after start, so only the reload below picks it up.
        config("packet-limits:\n  per-second:\n    CHAT_MESSAGE: 2\n");
        assertEquals("[to console] §6[CrossplayShield] §aSettings reloaded.\n[packets Steve] 3 sent, 1 cancelled\n",
                run("crossplayshield reload", "join Steve", "packets Steve CHAT_MESSAGE 3").replaceAll("\\[CrossplayShield INFO.*\n", ""));

        // The invalid file is ignored on reload. Alex still gets the limit of 2 from the previous
        // reload, so his third packet is cancelled.
        config("packet-limits: [\n");
        String out = run("crossplayshield reload", "join Alex", "packets Alex CHAT_MESSAGE 3");
        assertTrue(out.contains("config.yml is not valid YAML; the running settings are kept."), out);
        assertTrue(out.contains("[packets Alex] 3 sent, 1 cancelled"), out);
    }

    @Test
    void usageForNoOrUnknownSubcommandAndTabCompletion() throws IOException {
        start(PE);
        String usage = "[to console] §6[CrossplayShield] §7Usage: /crossplayshield "
                + "<audit|alerts|info <player>|exempt <player> [seconds]|reload>\n";
        // No subcommand and an unknown one both print the same usage line.
        assertEquals(usage + usage, run("crossplayshield", "crossplayshield nothing"));
        // An empty argument lists every subcommand, and "EX" matches exempt regardless of case.
        // "st" matches only Steve, not Bob. audit takes no argument, so its list is empty: the \s
        // keeps the trailing space in "[tab] ".
        assertEquals("""
                [tab] audit, alerts, info, exempt, reload
                [tab] exempt
                [tab] Steve
                [tab]\s
                """, run("join Steve", "join Bob", "tab crossplayshield ", "tab crossplayshield EX",
                "tab crossplayshield exempt st", "tab crossplayshield audit "));
    }

    @Test
    void updateCheckHandsOnAStrictlyNewerRelease() throws Exception {
        // Port 0 makes the system pick a free port, which is read back through getAddress() when
        // building the URL.
        HttpServer releases = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        releases.createContext("/latest", exchange -> {
            byte[] body = "{\"html_url\":\"https://example.org/releases/tag/v1.2.0\",\"tag_name\":\"v1.2.0\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        releases.start();
        try {
            // The result comes back through a callback, so the test waits on a future with a
            // 10-second timeout.
            CompletableFuture<UpdateChecker.ReleaseInfo> found = new CompletableFuture<>();
            UpdateChecker.fetchLatest("http://127.0.0.1:" + releases.getAddress().getPort() + "/latest", "1.1.9",
                    found::complete);
            // The tag's leading v is dropped, and 1.2.0 is newer than the current 1.1.9, so the
            // callback receives it.
            assertEquals(new UpdateChecker.ReleaseInfo("1.2.0", "https://example.org/releases/tag/v1.2.0"),
                    found.get(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            releases.stop(0);
        }
    }

    @Test
    void languagesFollowTheConfigAndTheClientWithBundledFallbacks() throws IOException {
        config("language: fr\n");
        assertTrue(start(PE).contains("CrossplayShield 1.0.0 activé (édition gratuite)."));
        // Alice has no locale and is answered in English although the config says fr. Bob's fr_CA
        // resolves to the French bundle. The console follows the configured language.
        String out = run("join Alice op", "join Bob op locale fr_CA", "as Alice crossplayshield exempt Bob 5",
                "as Bob crossplayshield exempt Bob 5", "crossplayshield exempt Bob 5");
        assertEquals("""
                [to Alice] §6[CrossplayShield] §aBob's packets pass for 5 s.
                [to Bob] §6[CrossplayShield] §aLes paquets de Bob passent pendant 5 s.
                [to console] §6[CrossplayShield] §aLes paquets de Bob passent pendant 5 s.
                """, out);

        config("language: xx\n");
        // Even though the en.yml on disk now holds a different exempt pattern, the reply below is
        // still the bundled English text.
        write("plugins/CrossplayShield/lang/en.yml", "command:\n  exempt: \"%d seconds for %s\"\n");
        out = run("crossplayshield reload", "crossplayshield exempt Bob 5");
        assertTrue(out.contains("[CrossplayShield WARNING] Unknown language 'xx', using English."), out);
        assertTrue(out.endsWith("[to console] §6[CrossplayShield] §aBob's packets pass for 5 s.\n"), out);
    }
}
