/*
 * Unit tests for the rules the commands rely on. They cover packet counting and limiter verdicts,
 * the parsing of limits, multipliers and actions with their warnings, and the alert cooldown,
 * verdict cache and history. They also cover the audit's result keys, version comparison and
 * release parsing, locale choice and message formatting, and YAML validation. Time is passed in
 * directly as nanoseconds or through an AtomicLong clock, so nothing sleeps and every boundary can
 * be hit exactly.
 */
package alnoria.crossplayshield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths the jobs rest on. */
class RulesTest {

    /**
     * Clock values are nanoseconds. Cooldowns are given in milliseconds: setCooldown(2000) set at
     * SECOND lasts until 3 * SECOND.
     */
    private static final long SECOND = 1_000_000_000L;

    private static YamlConfiguration yaml(String text) {
        return YamlConfiguration.loadConfiguration(new StringReader(text));
    }

    @Test
    void slidingWindowCountsTheLastSecondOnly() {
        SlidingWindow window = new SlidingWindow();
        window.increment(-10);
        assertEquals(2, window.increment(SECOND / 2));
        // The window at 0.9 s covers both events, at -10 ns and 0.5 s. At 1 s the event at -10 ns
        // is 1,000,000,010 ns old and is dropped, leaving 1. At 3 s both have aged out.
        assertEquals(2, window.countAt(SECOND - 100_000_000L));
        assertEquals(1, window.countAt(SECOND));
        assertEquals(0, window.countAt(3 * SECOND));
    }

    @Test
    void limiterPassesUpToTheLimitDropsAboveAndKicksAFloodOfFiveSeconds() {
        PacketRateLimiter limiter = new PacketRateLimiter(2);
        // With a limit of 2, the checks at 0, 1 and 2 ns fall in the same second, so the third is
        // dropped.
        assertEquals(List.of(PacketRateLimiter.Verdict.PASS, PacketRateLimiter.Verdict.PASS,
                PacketRateLimiter.Verdict.DROP), List.of(limiter.check(0), limiter.check(1), limiter.check(2)));
        // 100 packets a second, far above twice the limit: dropped for 5 s, then KICK.
        PacketRateLimiter.Verdict last = null;
        for (long t = 10_000_000L; t < 5 * SECOND; t += 10_000_000L) {
            last = limiter.check(t);
        }
        assertEquals(PacketRateLimiter.Verdict.DROP, last);
        // This check comes just after the flood has lasted five seconds, and it turns the verdict
        // into KICK.
        assertEquals(PacketRateLimiter.Verdict.KICK, limiter.check(5 * SECOND + 50_000_000L));

        // A quiet second restarts the flood timer.
        PacketRateLimiter pausing = new PacketRateLimiter(2);
        // The step is 10 ms while t mod 2 s is under 1 s, and a whole second otherwise. Bursts
        // fill 0–1 s, 2–3 s, 4–5 s and 6–7 s with a silent second between them, so no flood ever
        // lasts long enough to kick.
        for (long t = 0; t < 7 * SECOND; t += t % (2 * SECOND) < SECOND ? 10_000_000L : SECOND) {
            assertTrue(pausing.check(t) != PacketRateLimiter.Verdict.KICK, "kicked at " + t);
        }
    }

    @Test
    void rateLimitConfigWarnsAboutBadEntriesAndScalesBedrockLimits() {
        List<String> warnings = new ArrayList<>();
        // Six entries give five warnings. Only CHAT_MESSAGE, matched from lowercase, and
        // CHAT_COMMAND are kept. The zero, the fraction, the word and the unknown name are all
        // left out.
        RateLimitConfig config = RateLimitConfig.load(yaml("""
                chat_message: 101
                CHAT_COMMAND: 2000000
                NOT_A_PACKET: 5
                TAB_COMPLETE: 0
                USE_ITEM: 1.5
                ANIMATION: many
                """), 1.5, Set.of("CHAT_MESSAGE", "CHAT_COMMAND", "TAB_COMPLETE", "USE_ITEM", "ANIMATION")::contains,
                warnings::add);
        assertEquals(5, warnings.size(), warnings.toString());
        assertEquals(Set.of("CHAT_MESSAGE", "CHAT_COMMAND"), config.packetTypes());
        assertEquals(101, config.limitFor("CHAT_MESSAGE", false));
        // The multiplier is 1.5, so 101 × 1.5 = 151.5, which comes out as 152 for a Bedrock
        // player.
        assertEquals(152, config.limitFor("CHAT_MESSAGE", true));
        // 2000000 is cut down to 1,000,000.
        assertEquals(1_000_000, config.limitFor("CHAT_COMMAND", false));
        // A type that was left out gives 0 even for Bedrock.
        assertEquals(0, config.limitFor("USE_ITEM", true));

        // A multiplier below 1, NaN or infinity each falls back to 1.0 with one warning. A null
        // section is accepted without an error.
        for (double bad : new double[]{0.5, Double.NaN, Double.POSITIVE_INFINITY}) {
            warnings.clear();
            assertEquals(1.0, RateLimitConfig.load(null, bad, name -> true, warnings::add).getMultiplier());
            assertEquals(1, warnings.size());
        }
    }

    @Test
    void alertServiceHonoursCooldownsCachesVerdictsAndKeepsTheLastTenAlerts() {
        List<String> logged = new ArrayList<>();
        // Collects each message instead of printing it, so the test can count what was logged.
        Logger logger = new Logger("alerts", null) {
            @Override
            public void log(LogRecord record) {
                logged.add(record.getMessage());
            }
        };
        AtomicLong clock = new AtomicLong();
        AlertService alerts = new AlertService(logger, false, clock::get);
        UUID steve = UUID.randomUUID();

        // evaluate returns whether the packet should be cancelled. The first BLOCK returns true
        // and logs once.
        assertTrue(alerts.evaluate(steve, "Steve", "PacketLimit", ViolationAction.BLOCK, "first"));
        clock.set(SECOND - 1);
        // Less than a second later the cached BLOCK verdict answers, even for a LOG call, and
        // nothing new is logged.
        assertTrue(alerts.evaluate(steve, "Steve", "PacketLimit", ViolationAction.LOG, "cached"));
        assertEquals(1, logged.size());
        clock.set(SECOND);
        // At exactly one second the cache has expired, so LOG is evaluated: it does not cancel,
        // but it logs.
        assertFalse(alerts.evaluate(steve, "Steve", "PacketLimit", ViolationAction.LOG, "observed"));
        assertEquals(2, logged.size());

        alerts.setCooldown(steve, 2000);
        clock.set(3 * SECOND - 1);
        // The cooldown was set at 1 s for 2000 ms, so at 3 s minus 1 ns Steve is still exempt and
        // BLOCK does not cancel.
        assertFalse(alerts.evaluate(steve, "Steve", "PacketLimit", ViolationAction.BLOCK, "exempt"));
        for (int i = 0; i < 12; i++) {
            clock.addAndGet(SECOND);
            alerts.evaluate(steve, "Steve", "PacketLimit", ViolationAction.BLOCK, "alert " + i);
        }
        List<AlertLog.Alert> recent = alerts.recentAlerts(steve);
        // Twelve alerts one second apart leave only the newest ten, newest first: alert 11 down to
        // alert 2.
        assertEquals(10, recent.size());
        assertEquals("alert 11", recent.get(0).detail());
        assertEquals("alert 2", recent.get(9).detail());

        alerts.clearPlayer(steve);
        assertEquals(List.of(), alerts.recentAlerts(steve));

        AlertService dryRun = new AlertService(logger, true, clock::get);
        // In dry-run mode even KICK does not cancel.
        assertFalse(dryRun.evaluate(steve, "Steve", "PacketLimit", ViolationAction.KICK, "dry"));
    }

    @Test
    void violationActionParsesAnyCaseAndFallsBackToBlockWithAReport() {
        List<String> reports = new ArrayList<>();
        // Matching ignores case. The unknown "ban" and null both become BLOCK, and each is
        // reported, hence 2 reports.
        assertEquals(ViolationAction.KICK, ViolationAction.parse("kick", "packet-limits", reports::add));
        assertEquals(ViolationAction.BLOCK, ViolationAction.parse("ban", "packet-limits", reports::add));
        assertEquals(ViolationAction.BLOCK, ViolationAction.parse(null, "packet-limits", reports::add));
        assertEquals(2, reports.size());
    }

    private static List<String> keys(List<ConfigAudit.AuditLine> lines) {
        // Turns each line into "LEVEL key" so a whole audit compares as one list.
        return lines.stream().map(line -> line.level() + " " + line.key()).toList();
    }

    @Test
    void auditBranches() {
        // Without Paper or ViaVersion settings the audit reports Paper missing and gives no
        // ViaVersion line. Without Floodgate it warns.
        assertEquals(List.of("WARN paper-missing", "WARN no-floodgate", "OK packetevents-ok", "INFO paid-features"),
                keys(ConfigAudit.audit(null, null, false, 3, "2.14.0", false)));

        List<ConfigAudit.AuditLine> lines = ConfigAudit.audit(yaml("""
                packet-limiter: {all-packets: {max-packet-rate: 0}}
                spam-limiter: {tab-spam-limit: 501}
                item-validation: {book: {page: 16385}, lore-line: 9000, display-name: 8192}
                """), yaml("packet-limiter: {max-per-second: 700, sustained-max-per-second: 440}"), true, 2.5, "2.14.0",
                false);
        assertEquals(List.of("WARN paper-limiter-off", "WARN paper-spam", "WARN paper-items", "OK paper-dupes-ok",
                "OK via-bedrock-ok", "OK floodgate-ok", "OK packetevents-ok", "INFO paid-features"), keys(lines));
        assertEquals("book.page, lore-line", lines.get(2).args()[0]);
        assertEquals("2.5", lines.get(5).args()[0]);

        // ViaVersion max 699 with sustained -1 makes the fifth line a via-bedrock warning.
        assertEquals(List.of("WARN via-bedrock"), keys(ConfigAudit.audit(yaml("x: 1"),
                yaml("packet-limiter: {max-per-second: 699, sustained-max-per-second: -1}"), true, 3, "", true)
                .subList(4, 5)));
        // With ViaVersion's limiter disabled, no ViaVersion line appears. With the last argument
        // true, the paid-features line is left out.
        assertEquals(List.of("OK paper-limiter-ok", "OK paper-spam-ok", "OK paper-items-ok", "OK paper-dupes-ok",
                        "OK floodgate-ok", "OK packetevents-ok"),
                keys(ConfigAudit.audit(yaml("x: 1"), yaml("packet-limiter: {enabled: false}"), true, 3, "", true)));
    }

    @Test
    void versionComparisonAndReleaseParsing() {
        // Parts compare as numbers, so 10 beats 9. The -beta suffix does not stop 1.2.1 from
        // beating 1.2, and 1.2 equals 1.2.0, so it is not newer.
        assertTrue(UpdateChecker.isNewer("1.10.0", "1.9.9"));
        assertTrue(UpdateChecker.isNewer("1.2.1-beta", "1.2"));
        assertFalse(UpdateChecker.isNewer("1.2", "1.2.0"));
        assertFalse(UpdateChecker.isNewer("1.1.9", "1.2.0"));
        // The leading v is stripped and a missing html_url becomes "". Without tag_name the result
        // is null.
        assertEquals(new UpdateChecker.ReleaseInfo("2.0", ""), UpdateChecker.parseRelease("{\"tag_name\": \"v2.0\"}"));
        assertNull(UpdateChecker.parseRelease("{\"message\": \"Not Found\"}"));
    }

    @Test
    void messagesResolveTheClientLocaleAndShowABrokenPatternUnformatted() {
        Set<String> bundles = Set.of("en", "fr", "pt_br");
        // pt-BR matches the pt_br bundle. fr_CA falls back to its language, fr. de_DE has no
        // bundle of either kind, so the default en is used.
        assertEquals("pt_br", Messages.resolveLanguage(bundles, "pt-BR", "en"));
        assertEquals("fr", Messages.resolveLanguage(bundles, "fr_CA", "en"));
        assertEquals("en", Messages.resolveLanguage(bundles, "de_DE", "en"));
        // "text" cannot fill %d, so the pattern is returned unformatted. A missing key returns the
        // key itself.
        assertEquals("%d s", Messages.format(yaml("key: '%d s'"), "key", "text"));
        assertEquals("absent", Messages.format(yaml("key: x"), "absent"));
    }

    @Test
    void yamlValidatorReportsTheFirstLineOfTheParserMessage(@TempDir Path dir) throws IOException {
        List<String> reports = new ArrayList<>();
        // A missing file counts as valid and is not reported. Only the broken file adds a report,
        // and that report is a single line.
        assertTrue(YamlValidator.validate(dir.resolve("missing.yml").toFile(), reports::add));
        Path file = Files.writeString(dir.resolve("config.yml"), "a: 1\n");
        assertTrue(YamlValidator.validate(file.toFile(), reports::add));
        Files.writeString(file, "a: [1\n");
        assertFalse(YamlValidator.validate(file.toFile(), reports::add));
        assertEquals(1, reports.size());
        assertFalse(reports.get(0).contains("\n"), reports.get(0));
    }
}
