package alnoria.crossplayshield;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Owns cooldowns, verdict caching, alert logs and notification of listeners.
 */
final class AlertService {

    // A verdict is reused for one second per player (or name) and check.
    private static final long VERDICT_TTL_NANOS = 1_000_000_000L;

    private record CachedVerdict(long timestamp, boolean deny) {
    }

    private final Logger logger;
    private final boolean dryRun;
    private final LongSupplier clock; // nanosecond clock
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private final Map<String, CachedVerdict> verdictCache = new ConcurrentHashMap<>();
    private final Map<UUID, AlertLog> alertLogs = new ConcurrentHashMap<>();
    private final List<Consumer<Violation>> listeners = new CopyOnWriteArrayList<>();
    private volatile Predicate<Violation> noticePredicate = v -> true;

    AlertService(Logger logger, boolean dryRun, LongSupplier clock) {
        this.logger = logger;
        this.dryRun = dryRun;
        this.clock = clock;
    }

    /**
     * Returns whether the over-limit packet should be denied. A running cooldown always allows;
     * otherwise verdicts are cached per player and check for one second.
     */
    boolean evaluate(UUID uuid, String name, String check, ViolationAction action, String detail) {
        long now = clock.getAsLong();
        if (uuid != null) {
            Long end = cooldowns.get(uuid);
            if (end != null && end - now > 0) {
                return false;
            }
        }
        String key = (uuid != null ? uuid.toString() : name) + '\u0000' + check;
        CachedVerdict cached = verdictCache.get(key);
        if (cached != null && now - cached.timestamp() < VERDICT_TTL_NANOS) {
            return cached.deny();
        }
        Violation violation = new Violation(uuid, name, check, detail,
                dryRun || action == ViolationAction.LOG);
        boolean noticed = noticePredicate.test(violation);
        boolean deny = noticed && !violation.observeOnly();
        verdictCache.put(key, new CachedVerdict(now, deny));
        if (noticed) {
            String line = Messages.get(violation.observeOnly() ? "log.observed" : "log.blocked",
                    name, check, detail);
            logger.info(dryRun ? Messages.get("log.dry-run", line) : line);
            if (uuid != null) {
                alertLogs.computeIfAbsent(uuid, id -> new AlertLog(10))
                        .add(System.currentTimeMillis(), check, detail);
            }
            // A failing listener is logged and does not stop the others.
            for (Consumer<Violation> listener : listeners) {
                try {
                    listener.accept(violation);
                } catch (RuntimeException e) {
                    logger.warning(Messages.get("alert-failed", e));
                }
            }
        }
        return deny;
    }

    void setCooldown(UUID uuid, long millis) {
        cooldowns.put(uuid, clock.getAsLong() + millis * 1_000_000L);
    }

    List<AlertLog.Alert> recentAlerts(UUID uuid) {
        AlertLog log = alertLogs.get(uuid);
        return log == null ? List.of() : log.snapshot();
    }

    void clearPlayer(UUID uuid) {
        cooldowns.remove(uuid);
        alertLogs.remove(uuid);
        String prefix = uuid + "\u0000"; // the separator keeps prefixes from crossing pairs
        verdictCache.keySet().removeIf(key -> key.startsWith(prefix));
    }

    // Drops cached verdicts older than ten seconds.
    void purgeExpired() {
        long now = clock.getAsLong();
        verdictCache.values().removeIf(verdict -> now - verdict.timestamp() > 10 * VERDICT_TTL_NANOS);
    }
}
