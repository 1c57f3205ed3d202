// Stand-in for the Floodgate API: not Floodgate. Knows the Bedrock players the stand-in server let join.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * Tracks Bedrock players in a concurrent UUID-keyed map, changed only through addPlayer and
 * removePlayer; getInstance gives null until setInstance.
 */
public class FloodgateApi {

    private static FloodgateApi instance;
    private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();

    public static FloodgateApi getInstance() {
        return instance;
    }

    public static void setInstance(FloodgateApi api) {
        instance = api;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return players.containsKey(uuid);
    }

    public FloodgatePlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public void addPlayer(UUID uuid, FloodgatePlayer player) {
        players.put(uuid, player);
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }
}
