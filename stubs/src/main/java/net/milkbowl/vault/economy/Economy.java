// Stand-in for Vault's Economy: the calls the plug-in makes. The stand-in org.bukkit.Server
// plays the economy plug-in behind it.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    double getBalance(String playerName);

    void withdrawPlayer(OfflinePlayer player, double amount);
}
