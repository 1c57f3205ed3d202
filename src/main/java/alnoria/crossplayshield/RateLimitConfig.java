/*
 * Turns a config section of packet-name keys into an immutable map of upper-cased names to limits,
 * plus a checked multiplier that scales limits for Bedrock players. load keeps config order and
 * reports each skipped or clamped entry through the warn callback. limitFor then answers per type,
 * giving 0 for any type that was not loaded.
 */
package alnoria.crossplayshield;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;

/** Per-packet limits read from config; non-positive values are rejected. */
final class RateLimitConfig {

    private final Map<String, Integer> limits;
    private final double multiplier;

    private RateLimitConfig(Map<String, Integer> limits, double multiplier) {
        this.limits = limits;
        this.multiplier = multiplier;
    }

    static RateLimitConfig load(ConfigurationSection section, double multiplier,
                                Predicate<String> isKnown, Consumer<String> warn) {
        Map<String, Integer> loaded = new LinkedHashMap<>();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Keys are matched and stored upper-cased, so "chat_message" and "CHAT_MESSAGE"
                // reach the same entry, and the later one overwrites the earlier.
                String upper = key.toUpperCase(Locale.ROOT);
                if (!isKnown.test(upper)) {
                    warn.accept(Messages.get("config.unknown-packet", key));
                    continue;
                }
                // A value that is not an integer, such as text, becomes -1 and is skipped with the
                // same warning as zero or a negative.
                int value = section.isInt(key) ? section.getInt(key) : -1;
                if (value <= 0) {
                    warn.accept(Messages.get("config.bad-limit", key));
                    continue;
                }
                // Larger values are kept but clamped: 2,000,000 is stored as 1,000,000 with a
                // warning.
                if (value > 1_000_000) {
                    warn.accept(Messages.get("config.limit-capped", key, value, 1_000_000));
                    value = 1_000_000;
                }
                loaded.put(upper, value);
            }
        }
        // Multipliers below 1 and infinity fall back to 1; the negation also catches NaN.
        if (!(multiplier >= 1) || Double.isInfinite(multiplier)) {
            warn.accept(Messages.get("config.bad-multiplier"));
            multiplier = 1.0;
        }
        return new RateLimitConfig(Collections.unmodifiableMap(loaded), multiplier);
    }

    int limitFor(String packetType, boolean bedrock) {
        Integer base = limits.get(packetType);
        // Unlisted types give 0. Bedrock limits are scaled and rounded up: 101 with multiplier 1.5
        // gives 152. A result past int range saturates at Integer.MAX_VALUE.
        return base == null ? 0 : bedrock ? (int) Math.ceil(base * multiplier) : base;
    }

    /**
     * Only types that passed validation; PlayerTraffic builds one limiter per entry.
     */
    Set<String> packetTypes() {
        return limits.keySet();
    }

    /** The validated limit multiplier. */
    double getMultiplier() {
        return multiplier;
    }
}
