// Stand-in for PacketEvents' API: not PacketEvents.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.util.PEVersion;

/**
 * Concrete here, while PacketEvents' PacketEventsAPI class is abstract.
 */
public class PacketEventsAPI {

    private final PEVersion version;
    private final EventManager eventManager = new EventManager();

    public PacketEventsAPI(PEVersion version) {
        this.version = version;
    }

    public PEVersion getVersion() {
        return version;
    }

    public EventManager getEventManager() {
        return eventManager;
    }
}
