package alnoria.crossplayshield;

import java.util.Arrays;

/** Packet count over the last second, kept in 20 buckets of 50 ms. */
final class SlidingWindow {

    private static final int BUCKETS = 20; // one second at 50 ms
    private static final long BUCKET_NANOS = 50_000_000L;

    private final int[] counts = new int[BUCKETS];
    /**
     * Absolute bucket numbers. Long.MIN_VALUE marks an unused slot and never falls inside a
     * window.
     */
    private final long[] slots = new long[BUCKETS];

    SlidingWindow() {
        Arrays.fill(slots, Long.MIN_VALUE);
    }

    /** Counts one packet and returns the total over the last second. */
    int increment(long nanos) {
        // floorDiv and floorMod keep negative nanoTime values in range.
        long bucket = Math.floorDiv(nanos, BUCKET_NANOS);
        int i = Math.floorMod(bucket, BUCKETS);
        // A slot left over from an earlier lap of the ring is reset before counting.
        if (slots[i] != bucket) {
            slots[i] = bucket;
            counts[i] = 0;
        }
        counts[i]++;
        return sumWindow(bucket);
    }

    int countAt(long nanos) {
        return sumWindow(Math.floorDiv(nanos, BUCKET_NANOS));
    }

    private int sumWindow(long bucket) {
        int sum = 0;
        for (int i = 0; i < BUCKETS; i++) {
            // Only the 20 newest buckets count: at bucket 100, slots 81 to 100.
            if (slots[i] > bucket - BUCKETS && slots[i] <= bucket) {
                sum += counts[i];
            }
        }
        return sum;
    }
}
