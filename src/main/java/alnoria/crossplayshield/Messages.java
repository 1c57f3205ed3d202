package alnoria.crossplayshield;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * User-facing text, per language. Each file in lang/ uses the bundled file of the same language
 * (or English) as defaults, so a partial file still resolves every key. Command replies follow
 * the player's client locale where a bundle exists; everything else uses the configured language.
 */
final class Messages {

    /**
     * The bundled languages. Each is written to lang/ if absent and serves as the defaults for its
     * own file.
     */
    private static final List<String> LANGUAGES = List.of("en", "fr");

    /**
     * Empty until load, so get() returns the bare key before then.
     */
    private static volatile Map<String, YamlConfiguration> bundles = Map.of("en", new YamlConfiguration());
    private static volatile String language = "en";

    static void load(JavaPlugin plugin) {
        File dir = new File(plugin.getDataFolder(), "lang");
        for (String code : LANGUAGES) {
            if (!new File(dir, code + ".yml").exists()) {
                // The false flag means an edited file is never overwritten.
                plugin.saveResource("lang/" + code + ".yml", false);
            }
        }
        Map<String, YamlConfiguration> loaded = new HashMap<>();
        // listFiles returns null when the directory is missing or unreadable.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        for (File file : files == null ? new File[0] : files) {
            // The file name minus ".yml", lower-cased: "FR.yml" becomes "fr".
            String code = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
            YamlConfiguration bundle = YamlConfiguration.loadConfiguration(file);
            // A language with no bundled file takes English defaults.
            bundle.setDefaults(loadBundle(plugin, LANGUAGES.contains(code) ? code : "en"));
            loaded.put(code, bundle);
        }
        // English is always available, even if lang/en.yml could not be read.
        loaded.putIfAbsent("en", loadBundle(plugin, "en"));
        // An unknown configured language falls back to English with a warning.
        String configured = plugin.getConfig().getString("language", "en").toLowerCase(Locale.ROOT);
        if (!loaded.containsKey(configured)) {
            plugin.getLogger().warning("Unknown language '" + configured + "', using English.");
            configured = "en";
        }
        // Each map is published whole, so a reader sees either the old set or the new set, never a
        // partial one.
        bundles = Map.copyOf(loaded);
        language = configured;
    }

    private static YamlConfiguration loadBundle(JavaPlugin plugin, String code) {
        return YamlConfiguration.loadConfiguration(new InputStreamReader(
                plugin.getResource("lang/" + code + ".yml"), StandardCharsets.UTF_8));
    }

    /** "fr-fr" -> "fr_fr" -> "fr" -> fallback. */
    static String resolveLanguage(Set<String> available, String locale, String fallback) {
        // A client locale of "fr_FR" becomes "fr_fr". If only "fr" exists, the base part is used.
        String full = locale.toLowerCase(Locale.ROOT).replace('-', '_');
        if (available.contains(full)) {
            return full;
        }
        String base = full.split("_", 2)[0];
        return available.contains(base) ? base : fallback;
    }

    /** Message in the configured language. */
    static String get(String key, Object... args) {
        return format(bundles.get(language), key, args);
    }

    /**
     * Message in the sender's client language when a bundle exists for it, else in the configured
     * language.
     */
    static String getFor(CommandSender sender, String key, Object... args) {
        // Read once, so the key set and the lookup come from the same map.
        Map<String, YamlConfiguration> all = bundles;
        YamlConfiguration bundle = sender instanceof Player player
                ? all.get(resolveLanguage(all.keySet(), player.locale().toString(), language)) : all.get(language);
        return format(bundle, key, args);
    }

    static String format(YamlConfiguration bundle, String key, Object... args) {
        String pattern = bundle.getString(key);
        if (pattern == null) {
            // A missing key shows the key itself.
            return key;
        }
        try {
            return String.format(Locale.ROOT, pattern, args);
        } catch (IllegalFormatException e) {
            // A broken pattern falls back to the bundled default for the same key.
            String fallback = bundle.getDefaults() == null ? null : bundle.getDefaults().getString(key);
            // With no default for the key, the raw pattern is shown unformatted.
            return fallback == null ? pattern : String.format(Locale.ROOT, fallback, args);
        }
    }
}
