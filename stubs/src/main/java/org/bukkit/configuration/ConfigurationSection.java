// Stand-in for Bukkit's ConfigurationSection: not Paper. Values under dotted paths ("packet-limits.per-second"); a key
// missing here is answered from the defaults, an explicit default argument taking their place.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> map;
    protected ConfigurationSection defaults;

    protected ConfigurationSection(Map<String, Object> map, ConfigurationSection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    /** The keys directly in this section. */
    public Set<String> getKeys(boolean deep) {
        // The deep argument is ignored. Bukkit with true would also list nested paths such as a.b.
        return map.keySet();
    }

    /** The values directly in this section, sections as maps. */
    public Map<String, Object> getValues(boolean deep) {
        // Bukkit gives nested sections as ConfigurationSection objects and honours deep. This stub
        // returns its own backing map itself.
        return map;
    }

    private Object own(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value;
    }

    public Object get(String path) {
        Object value = own(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        ConfigurationSection fallback = defaults == null ? null : defaults.getConfigurationSection(path);
        if (value instanceof Map) {
            return new ConfigurationSection((Map<String, Object>) value, fallback);
        }
        return value == null ? fallback : null;
    }

    public String getString(String path) {
        return getString(path, defaults == null ? null : defaults.getString(path));
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return value == null ? def : value.toString();
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public int getInt(String path) {
        return getInt(path, defaults == null ? 0 : defaults.getInt(path));
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return own(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, defaults != null && defaults.getBoolean(path));
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean value ? value : def;
    }
}
