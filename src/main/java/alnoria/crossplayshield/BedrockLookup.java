/*
 * Answers whether a player came through Floodgate and which device and input mode they use.
 * refresh must run first: until it does, the flag is false, so isBedrockPlayer gives false and
 * describe gives "?" without ever touching Floodgate.
 */
package alnoria.crossplayshield;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * Floodgate bridge kept behind a nested class so the plugin loads without Floodgate installed.
 */
final class BedrockLookup {

    private static volatile boolean enabled;

    /** Re-reads whether Floodgate is enabled. */
    static void refresh() {
        enabled = Bukkit.getPluginManager().isPluginEnabled("floodgate");
    }

    static boolean isEnabled() {
        return enabled;
    }

    static boolean isBedrockPlayer(UUID uuid) {
        return enabled && FloodgateLookup.isFloodgatePlayer(uuid);
    }

    static String describe(UUID uuid) {
        return enabled ? FloodgateLookup.describe(uuid) : "?";
    }

    private static final class FloodgateLookup {

        static boolean isFloodgatePlayer(UUID uuid) {
            return FloodgateApi.getInstance().isFloodgatePlayer(uuid);
        }

        static String describe(UUID uuid) {
            FloodgatePlayer player = FloodgateApi.getInstance().getPlayer(uuid);
            // A UUID that Floodgate does not know also gives "?", the same text as when Floodgate
            // is disabled.
            return player == null ? "?" : player.getDeviceOs() + "/" + player.getInputMode();
        }
    }
}
