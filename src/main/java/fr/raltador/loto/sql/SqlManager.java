/*
 * Keeps a lottery in a SQL table named Loto, with one row per player UUID holding the name, the
 * stake (Mise) and a percentage share. It mirrors the stakes in two public maps: PotPlayer per
 * player, and PotLoto under the single key "loto" for the total. connection() must run before any
 * query, because only createTables checks isConnected. ActualisationLoterie reloads every stake,
 * sums the pot and writes each share back. CheckGagant reads those maps to draw a winner, who is
 * paid the whole pot through a console money command, and ReseTLoto empties both the table and the
 * maps.
 */
package fr.raltador.loto.sql;

import fr.raltador.loto.Loto;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class SqlManager {
	
	private Loto principal;
	/**
	 * Keeps only the plugin reference, so the connection settings stay unset with this
	 * constructor.
	 */
	public SqlManager(Loto main) {
		this.principal = main;
	}
	
	/**
	 * Only the key "loto" is used, and its value is the current total of all stakes.
	 */
	public HashMap<String, Integer> PotLoto = new HashMap<String, Integer>();
	public HashMap<UUID,Integer> PotPlayer = new HashMap<UUID, Integer>();
	/**
	 * Counts the players whose roll succeeded in the current CheckGagant, which lets only the
	 * first of them be paid.
	 */
	public int number = 0;

	/**
	 * Becomes true once CheckGagant reads any row, and a delayed task clears it together with
	 * number.
	 */
	public boolean check = false;
	
	private Connection connection;
	private String urlbase;
    private String host;
    private String database;
    private String user;
    private String pass;
    
    
	public SqlManager(String urlbase, String host, String database,
			String user, String pass) {
		super();
		this.urlbase = urlbase;
		this.host = host;
		this.database = database;
		this.user = user;
		this.pass = pass;
	}

	public void connection() {
	    if(!isConnected()) {
	      try {
			connection = DriverManager.getConnection(urlbase + host + "/" + database, user, pass);
			Bukkit.getConsoleSender().sendMessage("§f[§cLoto-BDD§f] §e> §2ON");
		} catch (SQLException e) {
			e.printStackTrace();
		}     
	    }
	}
	
	public void disconect() {
		if ((isConnected())) {
			try {
				connection.close();
				Bukkit.getConsoleSender().sendMessage("§f[§cLoto-BDD§f] §e> §4OFF");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
    
    public Boolean isConnected() {
    	// Tests only for a non-null field, so a connection closed by disconect still reports true,
    	// because the field is never reset.
    	return (connection == null ? false : true);
    }
    
    public void createTables() {
    	if (!isConnected()) {
    		return;
    	}
    	try {
    		PreparedStatement q = connection.prepareStatement("CREATE TABLE IF NOT EXISTS Loto (UUID Varchar(255) NOT NULL, Pseudo VARCHAR(32) NOT NULL, Mise int(10) NOT NULL," +
    				"Pourcentage INT(10) NOT NULL, PRIMARY KEY (UUID))");
    		q.execute();
    		q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
 
    
    public void AddMise(Player p, int mise) {
        // Reads the stored stake and writes back the sum, so a stored 50 plus a mise of 20 becomes
        // 70. The update matches nothing if AddPlayerLoto has not created the row.
        int balance = GetMiseOffline(p);
        int newbalance = balance + mise;
        try {
        	PreparedStatement rs = connection.prepareStatement("UPDATE Loto SET Mise = ? WHERE UUID = ?");
        	rs.setInt(1, newbalance);
        	rs.setString(2, p.getUniqueId().toString());
        	rs.executeUpdate();
        	// With no total yet, the pot is seeded from the player's cached PotPlayer stake
        	// instead of the new balance.
        	if (PotLoto.containsKey("loto")) {
        		PotLoto.put("loto", PotLoto.get("loto") + newbalance);
        	}else {
        		PotLoto.put("loto", PotPlayer.get(p.getUniqueId()));
        	}
        	rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    public Boolean HasAccount(OfflinePlayer player) {
        try {
            PreparedStatement q = connection.prepareStatement("SELECT UUID FROM Loto WHERE uuid = ?");
            q.setString(1, player.getUniqueId().toString());
            ResultSet resultat = q.executeQuery();
            // next() returning true means at least one row exists for this UUID.
            boolean HasAccount = resultat.next();
            q.close();
            return HasAccount;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
    }
    
    public void AddPlayerLoto(Player player) {
        // The insert runs only for an unknown UUID, so this path never repeats the primary key,
        // and new rows start with stake 0 and share 0.
        if(!HasAccount(player)) {
            try {
                PreparedStatement rs = connection.prepareStatement("INSERT INTO `Loto`(`UUID`, `Pseudo`, `Mise`, `Pourcentage`)"
                		+" VALUES (?,?,?,?)");
                rs.setString(1, player.getUniqueId().toString());
                rs.setString(2, player.getName());
                rs.setInt(3, 0);
                rs.setFloat(4, 0);
                rs.executeUpdate();
                rs.close();
            }catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void ActualisationLoterie() {
    	try {
			PreparedStatement rs = connection.prepareStatement("SELECT UUID FROM Loto");
			ResultSet resultat = rs.executeQuery();
			// The total is zeroed before summing, so calling this again does not add onto an
			// earlier pot.
			PotLoto.put("loto", 0);
			 while (resultat.next()) {
				 UUID uuid = UUID.fromString(resultat.getString("UUID"));
				 OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
				 PotPlayer.put(player.getUniqueId(), GetMiseOffline(player));
				 PotLoto.put("loto", PotLoto.get("loto") + PotPlayer.get(player.getUniqueId()));
			 }
			 // Percentages of the whole pot, once every stake is counted.
			 for (UUID uuid : PotPlayer.keySet()) {
				 OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
					// Casting before dividing keeps fractions: stakes 30 and 70 give a pot of 100
					// and shares 30.0 and 70.0.
					float pourcentage = (float) PotPlayer.get(player.getUniqueId()) / PotLoto.get("loto") * 100;
		    		this.SetPourcentagesOffline(player, pourcentage);
			 }
			 rs.executeQuery();
			 rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    public void SetPourcentagesOffline(OfflinePlayer player, Float pourcentage) {
    	if (HasAccount(player)) {
    		try {
    			PreparedStatement rs = connection.prepareStatement("UPDATE Loto SET Pourcentage = ? WHERE UUID = ?");
    			rs.setFloat(1, pourcentage);
    			rs.setString(2, player.getUniqueId().toString());
    			rs.executeUpdate();
    			rs.close();
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Rolls once per row: nextDouble()*100 lies in [0,100) and wins when it is at most the
     * player's share. A 25% share therefore wins about one roll in four, and several rolls or none
     * may win.
     */
    public void CheckGagant() {
    	number = 0;
    	try {
			PreparedStatement rs = connection.prepareStatement("SELECT UUID FROM Loto");
			ResultSet resultat = rs.executeQuery();
			 while (resultat.next()) {
				 check  = true;
					 UUID uuid = UUID.fromString(resultat.getString("UUID"));
					 OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
					// Both values come from the maps, so ActualisationLoterie must already have
					// filled PotLoto and an entry for every UUID in the table.
					float ticketenjeux = PotLoto.get("loto");
					float pourcentage = PotPlayer.get(player.getUniqueId()) / ticketenjeux * 100;
					 Random rnd = new Random();
				 	double result = rnd.nextDouble() * 100;
				 	if (result <= pourcentage) {
				 		number++;
				 		// only the first drawn player wins the pot
				 		if (number == 1) {
				 			String msgwiner = Loto.instance.getConfig().getString("winer").replace("&", "§").replace("%chance%", pourcentage + "")
				 					.replace("%player%", player.getName()).replace("%gain%", PotLoto.get("loto") + "");
				 			Bukkit.broadcastMessage(msgwiner);
						 	// The whole pot is paid, so a pot of 100 dispatches "money give <name>
						 	// 100" as the console.
						 	int money = PotLoto.get("loto");
						 	String command = "money give " +player.getName()+" "+money;
						 	Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
				 		}
				 }
			 }
			 // reset the draw state after 60 ticks, whether or not the draw found a winner
			 if (check)
				 Bukkit.getScheduler().scheduleSyncDelayedTask(Loto.instance, new Runnable() {
					 @Override
					 public void run() {
						 number = 0;
						 check = false;
					 }
				 }, 1 * 60L);
			 rs.executeQuery();
			 rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

    }
    
    public void ReseTLoto() {
    	try {
			PreparedStatement rs = connection.prepareStatement("DELETE FROM Loto");
			// The maps are cleared along with the table, so the next draw sees no earlier stakes.
			PotLoto.put("loto", 0);
			PotPlayer.clear();
			rs.executeUpdate();
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    public int GetMiseOffline(OfflinePlayer p) {
    	try {
			PreparedStatement q = connection.prepareStatement("SELECT Mise FROM Loto WHERE UUID = ?");
			q.setString(1, p.getUniqueId().toString());
			int balance = 0;
			ResultSet rs = q.executeQuery();
	        // UUID is the primary key, so there is at most one row. With none, the stake stays 0,
	        // and an SQL error also yields 0.
	        while(rs.next()) {
	            balance = rs.getInt("Mise");
	        }
	        q.close();
	        return balance;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
    }
}
