// Stand-in for Bukkit's JavaPlugin: the stand-in Server creates the plug-in's main class and hands
// it its server, its config in plugins/<name>/config.yml and its commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    private Server server;
    private FileConfiguration config;

    public final void init(Server server, File dataFolder, Map<String, Object> defaults) throws IOException {
        this.server = server;
        config = new FileConfiguration(new File(dataFolder, "config.yml"), defaults);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public void saveConfig() {
        config.save();
    }

    public Command getCommand(String name) {
        return server.getCommand(name);
    }
}
