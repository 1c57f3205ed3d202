// Stand-in for PacketEvents' PEVersion: not PacketEvents. A major.minor.patch version.
package com.github.retrooper.packetevents.util;

import java.util.Arrays;

public class PEVersion {

    private final int[] parts;

    public PEVersion(int major, int minor, int patch) {
        this.parts = new int[]{major, minor, patch};
    }

    /** "2.14.0" */
    public static PEVersion fromString(String version) {
        String[] parts = version.split("\\.", 3);
        return new PEVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    public boolean isOlderThan(PEVersion other) {
        return Arrays.compare(parts, other.parts) < 0;
    }

    @Override
    public String toString() {
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
