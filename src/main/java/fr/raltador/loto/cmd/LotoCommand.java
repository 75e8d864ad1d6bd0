/*
 * Handles /loto for players only: with no argument it lists the subcommands, miser places a stake,
 * info shows the pot and the player's share, and check runs CheckGagant for holders of loto.check.
 * It shares state with the plugin through principal: limits and message templates come from the
 * config, running totals from the sql.PotPlayer and sql.PotLoto maps, and money moves through
 * principal.econ. Message templates use & as the colour marker, replaced by § before sending. Any
 * unmatched input, and any sender that is not a player, ends with a false return.
 */
package fr.raltador.loto.cmd;

import fr.raltador.loto.Loto;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LotoCommand implements CommandExecutor {

    /**
     * Plugin whose econ, sql and config every subcommand uses.
     */
    private Loto principal;

    public LotoCommand (Loto main){
        this.principal = main;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        if (sender instanceof Player) {
            Player player = (Player) sender;
            // Only the label loto is handled; any other label falls through to the false return.
            if (label.equalsIgnoreCase("loto")) {
                if (args.length == 0) {
                    player.sendMessage("§e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §e(§9§lLOTO§e)§e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m ");
                    player.sendMessage("§e§l➜ §f/§cloto §emiser");
                    player.sendMessage("§e§l➜ §f/§cloto §einfo");
                    if (player.hasPermission("loto.check"))
                        player.sendMessage("§e§l➜ §f/§cloto §echeck");

                    return true;
                }
                String subCommand = args[0];

                if (subCommand.equalsIgnoreCase("miser")) {
                    if (args.length < 2) {
                        player.sendMessage("§e§l➜ §f/§cloto §emiser §f<§eMonten§f>");
                        return true;
                    }
                    // A non-numeric amount gets the usage line.
                    int mise;
                    try {
                        mise = Integer.parseInt(args[1]);
                    } catch (NumberFormatException e) {
                        player.sendMessage("§e§l➜ §f/§cloto §emiser §f<§eMonten§f>");
                        return true;
                    }
                    // The checks run in order and only the first failing one is reported: the
                    // balance must exceed the stake strictly, and the stake must lie strictly
                    // between MinMoneyMise and MaxMoneyMise. With limits 10 and 10000 and a
                    // balance of 500, a stake of 500 fails the balance check, 10 fails the minimum
                    // and 10000 the maximum.
                    if (!(principal.econ.getBalance(player.getName()) > mise)) {
                        player.sendMessage(principal.instance.getConfig().getString("Mise_Erreur_Manque_Compte_Banquaire").replace("&", "§"));
                    }
                   else if (!(mise < principal.instance.getConfig().getInt("MaxMoneyMise"))) {
                        player.sendMessage(principal.instance.getConfig().getString("Mise_Erreur_Trop_Mise").replace("&", "§"));
                    }
                   else if (!(mise > principal.instance.getConfig().getInt("MinMoneyMise"))) {
                        player.sendMessage(principal.instance.getConfig().getString("Mise_Erreur_Manque_Mise").replace("&", "§"));
                    } else {
                        // A player with no cached stake starts at 0 so the sum below has a base.
                        if (!principal.sql.PotPlayer.containsKey(player.getUniqueId()))
                            principal.sql.PotPlayer.put(player.getUniqueId(), 0);
                        int total = principal.sql.PotPlayer.get(player.getUniqueId()) + mise;
                    // The cap also applies to the running total: with 9500 already staked and a
                    // stake of 600, total is 10100, not below 10000, so the error reports 9500 as
                    // %totalmise% and nothing is recorded or withdrawn.
                    if (!(total < principal.instance.getConfig().getInt("MaxMoneyMise"))) {
                        player.sendMessage(principal.instance.getConfig().getString("Mise_Erreur_Sur_Ajout").replace("&", "§").replace("%mise%", mise + "").replace("%totalmise%", principal.sql.PotPlayer.get(player.getUniqueId()) + ""));
                    } else {
                        // The player's row is created on the first stake, the stake is recorded
                        // and ActualisationLoterie called through sql, and only then is the money
                        // withdrawn.
                        if (!principal.sql.HasAccount(player))
                            principal.sql.AddPlayerLoto(player);
                        principal.sql.AddMise(player, mise);
                        principal.sql.ActualisationLoterie();
                        principal.econ.withdrawPlayer(player, mise);
                        player.sendMessage(principal.instance.getConfig().getString("Mise_Success").replace("&", "§").replace("%mise%", mise + ""));
                    }
                }
                    return true;
                }
                if (args.length == 1) {
                    // info is recognised only with no further argument; extra words fall through
                    // to the false return.
                    if (subCommand.equalsIgnoreCase("info")) {
                        player.sendMessage("§e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §e(§9§lLOTO§e)§e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m §c§m §e§m ");
                        if (principal.sql.PotLoto.get("loto") != null) {
                            player.sendMessage(principal.instance.getConfig().getString("Info_Pot_Loto").replace("&", "§").replace("%pot%", principal.sql.PotLoto.get("loto") + ""));
                        } else {
                            player.sendMessage(principal.instance.getConfig().getString("Info_Pot_Loto").replace("&", "§").replace("%pot%", "0"));
                        }
                        if (principal.sql.PotPlayer.containsKey(player.getUniqueId())) {
                            player.sendMessage(principal.instance.getConfig().getString("Info_Mise_Loto").replace("&", "§").replace("%mise%", principal.sql.PotPlayer.get(player.getUniqueId()) + ""));
                            // The cast makes the division floating-point: a stake of 250 in a pot
                            // of 1000 gives 250f / 1000 * 100 = 25.0, shown as 25 after
                            // Math.round.
                            float chance = (float) principal.sql.PotPlayer.get(player.getUniqueId()) / principal.sql.PotLoto.get("loto") * 100;
                            player.sendMessage(principal.instance.getConfig().getString("Info_Pourcentage_Loto").replace("&", "§").replace("%pourcentage%", "" + Math.round(chance)));
                        } else {
                            // A player with no cached stake sees 0 and gets no percentage line.
                            player.sendMessage(principal.instance.getConfig().getString("Info_Mise_Loto").replace("&", "§").replace("%mise%", "" + 0));
                        }
                        return true;
                    }
                }
                if (args.length == 1) {
                    // Without loto.check, this subcommand does nothing; only the usage line is sent.
                    if (subCommand.equalsIgnoreCase("check") && player.hasPermission("loto.check")) {
                        // The draw runs only while sql.check is false, and the lottery is reset
                        // only when it found a winner; otherwise the stakes stay for the next draw.
                        if (!principal.sql.check) {
                            player.sendMessage("§e§l➜ §cVous avez déclancher le check du gagnant de la loterie !");
                            principal.sql.CheckGagant();
                            if (principal.sql.number > 0)
                                principal.sql.ReseTLoto();
                        }else
                            player.sendMessage("§e§l➜ §cVous devez attandre §c10 secondes entre chaque commande !");
                        return true;
                    }
                }



            }

        } else {
            sender.sendMessage("§e§l➜ Impossible depuis la console !");
        }
        // False makes Bukkit show the command's usage; it is reached from the non-player branch
        // and for any subcommand not matched above.
        return false;

    }

}
