package alnoria.crossplayshield;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Checks that a YAML file parses; a missing file counts as valid. */
final class YamlValidator {

    static boolean validate(File configFile, Consumer<String> report) {
        // There is nothing to parse, so nothing is reported.
        if (!configFile.isFile()) {
            return true;
        }
        try {
            new YamlConfiguration().load(configFile);
            return true;
        } catch (IOException | InvalidConfigurationException e) {
            // First line of the parser's message only.
            String detail = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
            report.accept(Messages.get("config.yaml-error", detail));
            return false;
        }
    }
}
