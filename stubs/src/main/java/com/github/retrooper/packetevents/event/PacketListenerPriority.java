// Stand-in for PacketEvents' PacketListenerPriority: not PacketEvents. Listeners run from the lowest priority up.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
