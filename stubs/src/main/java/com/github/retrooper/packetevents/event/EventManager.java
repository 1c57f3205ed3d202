// Stand-in for PacketEvents' EventManager: not PacketEvents. The stand-in server hands it the players' packets and
// disconnects.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketListenerAbstract::getPriority));
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    public void callEvent(PacketReceiveEvent event) {
        listeners.forEach(listener -> listener.onPacketReceive(event));
    }

    public void callEvent(UserDisconnectEvent event) {
        listeners.forEach(listener -> listener.onUserDisconnect(event));
    }
}
