/*
 * Loads the storage terminal's view settings from a properties file in the config directory on
 * first use, keeps them in memory, and writes them back on every set. A missing or unreadable file
 * gives TerminalSettings.DEFAULT, and read or write errors are logged as warnings rather than
 * thrown.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.shuttles.ServusShuttles;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The storage terminal's view settings, persisted to {@code config/servus_shuttles-terminal.properties} on the client.
 */
public final class ClientTerminalSettings {

    private static final String FILE = "servus_shuttles-terminal.properties";
    private static TerminalSettings settings;

    private ClientTerminalSettings() {
    }

    public static TerminalSettings get() {
        // Loads only once: the result, even DEFAULT, is cached, so later calls never read the file
        // again.
        if (settings == null) settings = load();
        return settings;
    }

    /**
     * The new value takes effect in memory even if the save that follows fails.
     */
    public static void set(TerminalSettings value) {
        settings = value;
        save(value);
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    private static TerminalSettings load() {
        Path path = file();
        // With no file, DEFAULT is returned and nothing is written until set is called.
        if (!Files.exists(path)) return TerminalSettings.DEFAULT;
        var properties = new Properties();
        try (var reader = Files.newBufferedReader(path)) {
            properties.load(reader);
        } catch (IOException e) {
            ServusShuttles.LOGGER.warn("Could not read {}: {}", path, e.getMessage());
            return TerminalSettings.DEFAULT;
        }
        return TerminalSettings.fromProperties(properties);
    }

    private static void save(TerminalSettings value) {
        Path path = file();
        try {
            // Creating the parent directories lets the first save succeed when the config
            // directory does not exist yet.
            Files.createDirectories(path.getParent());
            try (var writer = Files.newBufferedWriter(path)) {
                // Properties.store writes the given text as a comment line at the top of the file.
                value.toProperties().store(writer, "Servus: Shuttles Storage Terminal view settings");
            }
        } catch (IOException e) {
            ServusShuttles.LOGGER.warn("Could not write {}: {}", path, e.getMessage());
        }
    }
}
