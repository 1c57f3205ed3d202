// Stand-in for Paper's PluginMeta: not Paper. What the stand-in server read from a plug-in's plugin.yml.
package io.papermc.paper.plugin.configuration;

public class PluginMeta {

    private final String version;

    public PluginMeta(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
