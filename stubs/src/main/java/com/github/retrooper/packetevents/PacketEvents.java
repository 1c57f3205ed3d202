// Stand-in for PacketEvents' entry point: not PacketEvents. The stand-in server sets the API with the version it is
// told.
package com.github.retrooper.packetevents;

public final class PacketEvents {

    private static PacketEventsAPI api;

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI api) {
        PacketEvents.api = api;
    }
}
