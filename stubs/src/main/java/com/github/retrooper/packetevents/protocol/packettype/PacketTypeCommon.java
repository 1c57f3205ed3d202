// Stand-in for PacketEvents' PacketTypeCommon: not PacketEvents.
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
