// Stand-in for Floodgate's FloodgatePlayer: not Floodgate. The device and input mode the player joined with.
package org.geysermc.floodgate.api.player;

public class FloodgatePlayer {

    /**
     * Floodgate gives enums here, not strings.
     */
    private final String deviceOs;
    private final String inputMode;

    public FloodgatePlayer(String deviceOs, String inputMode) {
        this.deviceOs = deviceOs;
        this.inputMode = inputMode;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getInputMode() {
        return inputMode;
    }
}
