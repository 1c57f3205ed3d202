// Stand-in for Bukkit's FileConfiguration: not Paper. With copyDefaults set, saving writes the default keys the file
// lacks.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {

    private boolean copyDefaults;

    protected FileConfiguration() {
        super(new LinkedHashMap<>(), null);
    }

    /** The options are kept on the configuration itself. */
    public FileConfiguration options() {
        // Bukkit returns a separate FileConfigurationOptions object. Here the configuration stands
        // in for it, so copyDefaults is set on it directly.
        return this;
    }

    public FileConfiguration copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void save(File file) throws IOException {
        if (copyDefaults && defaults != null) {
            addMissing(map, defaults.getValues(false));
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    protected abstract void loadFromString(String contents) throws InvalidConfigurationException;

    protected abstract String saveToString();

    @SuppressWarnings("unchecked")
    private static void addMissing(Map<String, Object> target, Map<String, Object> source) {
        source.forEach((key, value) -> {
            Object present = target.putIfAbsent(key, value);
            if (present instanceof Map && value instanceof Map) {
                addMissing((Map<String, Object>) present, (Map<String, Object>) value);
            }
        });
    }
}
