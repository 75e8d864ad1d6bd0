// Stand-in for Bukkit's static entry point: hands each call to the running stand-in Server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public final class Bukkit {

    static Server server;

    public static Server getScheduler() {
        return server;
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return server.getOfflinePlayer(uuid);
    }

    public static void broadcastMessage(String message) {
        server.broadcastMessage(message);
    }

    public static void dispatchCommand(CommandSender sender, String commandLine) {
        server.dispatchCommand(sender, commandLine);
    }
}
