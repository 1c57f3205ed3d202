package alnoria.crossplayshield;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Checks Paper, ViaVersion, Floodgate and PacketEvents settings for the audit command.
 */
final class ConfigAudit {

    /** The view severity: decides the prefix and whether a fix line follows. */
    enum AuditLevel { OK, WARN, INFO }

    /**
     * A localizable audit line: translation key under "audit." with its arguments. A WARN line
     * also has a fix text ("audit." + key + "-fix") whose arguments are fixArgs.
     */
    record AuditLine(AuditLevel level, String key, Object[] args, Object[] fixArgs) {
    }

    /**
     * Lines built here carry no fix arguments; a WARN line still gets its fix text, formatted
     * without arguments.
     */
    private static AuditLine ok(String key, Object... args) {
        return new AuditLine(AuditLevel.OK, key, args, new Object[0]);
    }

    private static AuditLine warn(String key, Object... args) {
        return new AuditLine(AuditLevel.WARN, key, args, new Object[0]);
    }

    private static final List<String> DUPE_FLAGS = List.of(
            "allow-piston-duplication", "allow-permanent-block-break-exploits",
            "allow-headless-pistons", "allow-unsafe-end-portal-teleportation");

    // Paper's item validation defaults; configured values above these are reported.
    private static final Map<String, Integer> ITEM_LIMITS = new LinkedHashMap<>();

    static {
        // Insertion order is kept, so loose limits are listed in this order.
        ITEM_LIMITS.put("book.author", 8192);
        ITEM_LIMITS.put("book.page", 16384);
        ITEM_LIMITS.put("book.title", 8192);
        ITEM_LIMITS.put("book-size.page-max", 2560);
        ITEM_LIMITS.put("display-name", 8192);
        ITEM_LIMITS.put("lore-line", 8192);
    }

    // A null Paper section means paper-global.yml was not found; a null Via section means
    // ViaVersion is absent or has no config file.
    static List<AuditLine> audit(ConfigurationSection paperSection, ConfigurationSection viaSection,
                                 boolean floodgate, double multiplier, String packetEvents, boolean paid) {
        List<AuditLine> entries = new ArrayList<>();
        if (paperSection == null) {
            entries.add(warn("paper-missing"));
        } else {
            // Missing keys read as 500 packets per 7 seconds with KICK. The limiter counts as on
            // only if both numbers are positive and the action is KICK.
            double rate = paperSection.getDouble("packet-limiter.all-packets.max-packet-rate", 500);
            double interval = paperSection.getDouble("packet-limiter.all-packets.interval", 7);
            String action = paperSection.getString("packet-limiter.all-packets.action", "KICK");
            entries.add(rate > 0 && interval > 0 && action.equalsIgnoreCase("KICK")
                    ? ok("paper-limiter-ok", formatNumber(rate), formatNumber(interval))
                    : warn("paper-limiter-off", formatNumber(rate), action));

            int tab = paperSection.getInt("spam-limiter.tab-spam-limit", 500);
            int recipe = paperSection.getInt("spam-limiter.recipe-spam-limit", 20);
            // Only values above 500 and 20 are flagged; lower ones pass.
            entries.add(tab > 500 || recipe > 20
                    ? warn("paper-spam", tab, recipe)
                    : ok("paper-spam-ok"));

            // A missing key reads as its default and is never flagged.
            List<String> loose = ITEM_LIMITS.entrySet().stream()
                    .filter(e -> paperSection.getInt("item-validation." + e.getKey(), e.getValue()) > e.getValue())
                    .map(Map.Entry::getKey).toList();
            entries.add(loose.isEmpty() ? ok("paper-items-ok") : warn("paper-items", String.join(", ", loose)));

            // Flags absent from the file read as false.
            List<String> enabled = DUPE_FLAGS.stream()
                    .filter(flag -> paperSection.getBoolean("unsupported-settings." + flag))
                    .toList();
            entries.add(enabled.isEmpty() ? ok("paper-dupes-ok") : warn("paper-dupes", String.join(", ", enabled)));
        }

        // -1 disables a Via limit; an enabled limit under the suggested fix (max 700, sustained 440)
        // is flagged.
        if (viaSection != null && viaSection.getBoolean("packet-limiter.enabled", true)) {
            int max = viaSection.getInt("packet-limiter.max-per-second", 800);
            int sustained = viaSection.getInt("packet-limiter.sustained-max-per-second", 200);
            boolean low = (max != -1 && max < 700) || (sustained != -1 && sustained < 440);
            entries.add(low
                    ? new AuditLine(AuditLevel.WARN, "via-bedrock", new Object[]{max, sustained}, new Object[]{700, 440})
                    : ok("via-bedrock-ok", max, sustained));
        }

        // The multiplier is shown only when Floodgate is enabled.
        entries.add(floodgate ? ok("floodgate-ok", formatNumber(multiplier))
                : warn("no-floodgate"));

        entries.add(ok("packetevents-ok", packetEvents));

        if (!paid) {
            // Free edition: point to the paid features.
            entries.add(new AuditLine(AuditLevel.INFO, "paid-features",
                    new Object[]{"https://shop.example/item"}, new Object[0]));
        }
        return entries;
    }

    /**
     * Whole numbers print without a fraction: 500.0 gives "500", 7.5 gives "7.5".
     */
    private static String formatNumber(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value)
                : String.format(Locale.ROOT, "%s", value);
    }
}
