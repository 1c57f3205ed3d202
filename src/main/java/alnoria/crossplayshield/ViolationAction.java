package alnoria.crossplayshield;

import java.util.Locale;
import java.util.function.Consumer;

/** What to do with traffic past the limit. */
enum ViolationAction {
    BLOCK, LOG, KICK;

    /**
     * Parses a config value, falling back to BLOCK and reporting the mistake.
     */
    static ViolationAction parse(String value, String path, Consumer<String> report) {
        try {
            // Case-insensitive. A null value and an unknown name both fall back to BLOCK.
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            report.accept(Messages.get("config.bad-action", path, value));
            return BLOCK;
        }
    }
}
