package alnoria.crossplayshield;

import java.util.UUID;

/** One over-limit packet, as logged and passed to alert listeners. */
record Violation(UUID uuid, String name, String check, String detail, boolean observeOnly) {
}
