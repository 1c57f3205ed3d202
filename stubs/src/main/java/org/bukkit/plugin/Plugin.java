// Stand-in for Bukkit's Plugin: not Paper. Also stands for the other plug-ins the stand-in server is told are present.
package org.bukkit.plugin;

import java.io.File;

public class Plugin {

    protected String name;
    protected File dataFolder;
    private boolean enabled;

    protected Plugin() {
    }

    /** A plug-in that is present and enabled, with nothing to run. */
    public Plugin(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.enabled = true;
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
