/*
 * Starts the lottery plugin: on enable it loads the config, registers the Loto command, opens a
 * MySQL connection through SqlManager, creates the tables and calls ActualisationLoterie, fills in
 * message defaults, then requires a Vault economy or disables itself. The static instance and the
 * public sql and econ fields are the state LotoCommand reads and writes. Every two hours a
 * repeating task swaps sql for a freshly connected manager, and onDisable closes whichever one is
 * current.
 */
package fr.raltador.loto;

import fr.raltador.loto.cmd.LotoCommand;
import fr.raltador.loto.sql.SqlManager;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Loto extends JavaPlugin {

    /**
     * Set first thing in onEnable; the command code reads the config through it.
     */
    public static Loto instance;
    public SqlManager sql;
    public Economy econ = null;



    @Override
    public void onEnable() {

        instance = this;

        // Keys from the bundled default config are merged in and written to the file on disk
        // before any value is read from it.
        instance.getConfig().options().copyDefaults(true);
        instance.saveConfig();

        getCommand("Loto").setExecutor(new LotoCommand(this));

        //Configuration de la connection a la base de donnée !
        sql = new SqlManager("jdbc:mysql://", instance.getConfig().getString("Config-BDD.HOTE"), instance.getConfig().getString("Config-BDD.Database"), instance.getConfig().getString("Config-BDD.User"), instance.getConfig().getString("Config-BDD.Password"));
        // Connect, create tables, then call ActualisationLoterie, in this order, and all before
        // the economy check.
        sql.connection();
        sql.createTables();
        sql.ActualisationLoterie();

        onSetconfig();

        // Without the Vault plugin or a registered Economy provider the plugin disables itself and
        // returns, so the reconnect task is never scheduled.
        if (!setupEconomy() ) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Reconnexion periodique a la base de donnée
        Bukkit.getScheduler().scheduleSyncRepeatingTask(instance, new Runnable() {
            // Runs on the main thread after 144000 ticks (40 * 3600) and then every 144000, which
            // is two hours at 20 ticks per second.
            public void run() {
                    sql.disconect();
                    // The field is replaced, so later reads of sql see the new manager, refreshed from the table.
                    sql = new SqlManager("jdbc:mysql://", instance.getConfig().getString("Config-BDD.HOTE"), instance.getConfig().getString("Config-BDD.Database"), instance.getConfig().getString("Config-BDD.User"), instance.getConfig().getString("Config-BDD.Password"));
                    sql.connection();
                    sql.ActualisationLoterie();
                }

        }, 40 * 3600, 40 * 3600);

    }
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }


    /**
     * Writes the message templates and stake limits only when the key winer is absent, so a file
     * that already has winer but lacks another key is left without it.
     */
    private void onSetconfig(){
        if (!instance.getConfig().contains("winer")) {
            instance.getConfig().set("winer", "&e&l➜ &cFelecitation a &c%player% &equi a remporter le loto avec &c%chance% &e% de chance. il gagne %gain%");
            instance.getConfig().set("Mise_Success","&e&l➜ &eVous avez rajouter &c%mise% &e€ a votre mise !");
            instance.getConfig().set("Mise_Erreur_Sur_Ajout","&e&l➜ &eVous avez déja &c%totalmise% &evous voulez miser &c%mise% &emes cella dépasse la limite autorisée !");
            instance.getConfig().set("Mise_Erreur_Manque_Mise","&e&l➜ &eIl vous manque de l'argent sur votre mise");
            instance.getConfig().set("Mise_Erreur_Manque_Compte_Banquaire","&e&l➜ &eIl vous manque de l'argent sur votre compte banquaire");
            instance.getConfig().set("Mise_Erreur_Trop_Mise","&e&l➜ &eVous miser trop!");
            instance.getConfig().set("Info_Pot_Loto","&e&l➜ &cPot du loto &f: &e%pot%");
            instance.getConfig().set("Info_Mise_Loto","&e&l➜ &cVotre mise &f: &e%mise%");
            instance.getConfig().set("Info_Pot_Loto","&e&l➜ &cPot du loto &f: &e%pot%");
            instance.getConfig().set("Info_Pourcentage_Loto","&e&l➜ &cPourcentage de gain &f: &e%pourcentage%");
            instance.getConfig().set("MaxMoneyMise",10000);
            instance.getConfig().set("MinMoneyMise",10);

            instance.saveConfig();
        }
    }


    public void onDisable() {
        sql.disconect();

    }


}
