// Stand-in for the server API: a plug-in with its plugin.yml, commands and config.yml, read with
// SnakeYAML from plugins/<name>/config.yml over the jar's config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private ConfigurationSection config;
    /**
     * Keyed by exact plugin.yml names, so getCommand finds no alias, while Bukkit's lookup
     * lowercases the name and also resolves aliases.
     */
    private final Map<String, Command> commands = new HashMap<>();

    /** Called by the server that loads the plug-in, before onEnable. */
    public void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        // Each name and alias is registered bare, while Bukkit also registers it with the plugin
        // name as a prefix.
        description.getCommands().forEach((name, entry) -> {
            Command command = new Command();
            commands.put(name, command);
            server.registerCommand(name, command);
            Object aliases = entry == null ? null : entry.get("aliases");
            if (aliases instanceof List<?> list) list.forEach(alias -> server.registerCommand(String.valueOf(alias), command));
        });
    }

    public void onEnable() {}

    public void onDisable() {}

    public Server getServer() { return server; }

    public PluginDescriptionFile getDescription() { return description; }

    /** Null for a command that plugin.yml lacks. */
    public Command getCommand(String name) { return commands.get(name); }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            ConfigurationSection defaults = new ConfigurationSection(in == null ? null : new Yaml().load(in), null);
            File file = new File(dataFolder, "config.yml");
            // Malformed YAML throws here, where Bukkit logs the error and keeps an empty config
            // over the defaults.
            config = file.exists() ? new ConfigurationSection(new Yaml().load(Files.readString(file.toPath())), defaults) : defaults;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
