// Stand-in for PacketEvents' User: not PacketEvents. A player's connection; closing it disconnects the player.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

public class User {

    private final UUID uuid;
    private final String name;
    private final Runnable onClose;

    public User(UUID uuid, String name, Runnable onClose) {
        this.uuid = uuid;
        this.name = name;
        this.onClose = onClose;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void closeConnection() {
        onClose.run();
    }
}
