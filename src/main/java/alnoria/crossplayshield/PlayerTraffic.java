package alnoria.crossplayshield;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/** Per-player limiters, peak meters and a one-shot report guard. */
final class PlayerTraffic {

    final String name;
    final boolean bedrock;
    /**
     * Filled only in the constructor; afterwards it is only read.
     */
    private final Map<String, PacketRateLimiter> limiters = new HashMap<>();
    private final Map<String, SlidingWindow> windows = new HashMap<>();
    // Highest one-second count per packet type since the last summary.
    private final Map<String, Integer> peaks = new ConcurrentHashMap<>();
    private final AtomicBoolean reported = new AtomicBoolean();

    PlayerTraffic(String name, boolean bedrock, RateLimitConfig rates) {
        this.name = name;
        this.bedrock = bedrock;
        for (String type : rates.packetTypes()) {
            // Limits are fixed when the object is built, so a later config reload does not change
            // them.
            limiters.put(type, new PacketRateLimiter(rates.limitFor(type, bedrock)));
        }
    }

    /** Limiter for the packet type, or null if the type has no limit. */
    PacketRateLimiter limiter(String type) {
        return limiters.get(type);
    }

    void recordPacket(String type, long now) {
        int inWindow = windows.computeIfAbsent(type, t -> new SlidingWindow()).increment(now);
        // Keeps the largest one-second total seen for the type.
        peaks.merge(type, inWindow, Math::max);
    }

    /** Empties the meter: each reading covers the interval since the last one. */
    String describePeaks() {
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>();
        // Each key is removed as it is read. A packet merged after its key's removal starts the
        // next peak instead of being lost.
        for (String label : List.copyOf(peaks.keySet())) {
            Integer peak = peaks.remove(label);
            if (peak != null) {
                sorted.add(Map.entry(label, peak));
            }
        }
        // Highest peak first.
        sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        return sorted.stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(" "));
    }

    /** Current rate against the limit for each limited type that has traffic. */
    String describeLimiters(long now) {
        return limiters.entrySet().stream()
                .filter(e -> e.getValue().currentRate(now) > 0)
                .map(e -> e.getKey() + "=" + e.getValue().currentRate(now) + "/" + e.getValue().getLimit())
                .collect(Collectors.joining(" "));
    }

    boolean claimReport() {
        // Only the first caller gets true; later calls always return false.
        return reported.compareAndSet(false, true);
    }
}
