// Stand-in for PacketEvents' PacketReceiveEvent: not PacketEvents. A packet from a player's client.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;

/**
 * Holds no packet bytes, unlike PacketEvents' event, which carries the packet's buffer.
 */
public class PacketReceiveEvent {

    private final User user;
    private final PacketTypeCommon packetType;
    private boolean cancelled;

    public PacketReceiveEvent(User user, PacketTypeCommon packetType) {
        this.user = user;
        this.packetType = packetType;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
