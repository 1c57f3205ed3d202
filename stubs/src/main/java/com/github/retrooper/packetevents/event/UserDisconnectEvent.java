// Stand-in for PacketEvents' UserDisconnectEvent: not PacketEvents.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

public class UserDisconnectEvent {

    private final User user;

    public UserDisconnectEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
