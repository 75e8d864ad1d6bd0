// Stand-in for Bukkit's OfflinePlayer: only the members the plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
