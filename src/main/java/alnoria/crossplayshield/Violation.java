package alnoria.crossplayshield;

import java.util.UUID;

/** One over-limit packet, as logged and passed to alert listeners. */
record Violation(UUID uuid, String name, String check, String detail, boolean observeOnly) {

    /**
     * Behaves like the generated accessor; AlertService uses it for the deny decision and the log
     * wording.
     */
    @Override
    public boolean observeOnly() {
        return observeOnly;
    }
}
