package fr.raltador.loto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the built plug-in through the stand-in server's console lines, against the MariaDB of config.yml. */
class LotoTest {

    /**
     * A fresh folder per test, so usercache.txt and plugins/Loto/config.yml start absent and the
     * plug-in must write its default config there.
     */
    @TempDir
    File root;
    /**
     * Receives every line the server prints; the stream autoflushes and console() waits for each
     * line, so text is here once a call returns.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Connection db;
    private Server server;

    @BeforeEach
    void start() throws Exception {
        db = DriverManager.getConnection("jdbc:mysql://localhost/loto", "loto", "loto");
        // Runs before the server exists, so the plug-in's enable must create the table again;
        // stake() would throw on a missing table rather than give -1.
        db.createStatement().execute("DROP TABLE IF EXISTS Loto");
        // Returns only once the plug-in is enabled, so its startup messages are already in output.
        server = new Server(root, new File("target/classes"), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() throws Exception {
        try {
            // Tests that already typed "stop" have shut the server's executor down, and submitting
            // to it then throws RejectedExecutionException, which is ignored.
            server.console("stop");
        } catch (RejectedExecutionException alreadyStopped) {
        }
        db.close();
    }

    /** Types the lines at the server's console and returns what they printed. */
    private String type(String... lines) throws Exception {
        // Drops earlier output, startup lines included, so only the replies to these lines are
        // returned.
        output.reset();
        for (String line : lines)
            server.console(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    /** The player's stake in table Loto, or -1 without a row. */
    private int stake(String player) throws Exception {
        PreparedStatement q = db.prepareStatement("SELECT Mise FROM Loto WHERE Pseudo = ?");
        q.setString(1, player);
        ResultSet rs = q.executeQuery();
        // Only the first matching row is read.
        return rs.next() ? rs.getInt(1) : -1;
    }

    @Test
    void enableWritesConfigAndCreatesTableAndStopDisconnects() throws Exception {
        // Read straight from output without type(), because type() would discard these startup
        // lines.
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("[CONSOLE] [Loto-BDD] > ON"));
        String config = Files.readString(new File(root, "plugins/Loto/config.yml").toPath());
        for (String key : new String[] {"HOTE: localhost", "Database: loto", "winer:", "Mise_Success:", "Mise_Erreur_Sur_Ajout:",
                "Mise_Erreur_Manque_Mise:", "Mise_Erreur_Manque_Compte_Banquaire:", "Mise_Erreur_Trop_Mise:", "Info_Pot_Loto:",
                "Info_Mise_Loto:", "Info_Pourcentage_Loto:", "MaxMoneyMise: 10000", "MinMoneyMise: 10"})
            assertTrue(config.contains(key), key);
        // -1 rather than an SQL error shows the table was created and holds no row.
        assertEquals(-1, stake("alice"));
        assertTrue(type("stop").contains("[CONSOLE] [Loto-BDD] > OFF"));
    }

    @Test
    void helpShowsCheckOnlyToHoldersOfLotoCheck() throws Exception {
        String help = type("alice /loto");
        assertTrue(help.contains("[alice] ➜ /loto miser") && help.contains("[alice] ➜ /loto info"));
        assertFalse(help.contains("/loto check"));
        type("op alice");
        assertTrue(type("alice /loto").contains("[alice] ➜ /loto check"));
    }

    @Test
    void consoleIsRefused() throws Exception {
        // A line without "/" runs as the console; the plug-in refuses and returns false, and the
        // server then prints the usage "/loto".
        assertEquals("[CONSOLE] ➜ Impossible depuis la console !\n[CONSOLE] /loto\n", type("loto info"));
    }

    @Test
    void miserStoresTheStakeAndWithdrawsIt() throws Exception {
        type("money give alice 1000");
        // 1000 given minus the stake of 250 leaves the 750.0 checked below.
        assertEquals("[alice] ➜ Vous avez rajouter 250 € a votre mise !\n", type("alice /loto miser 250"));
        assertEquals(250, stake("alice"));
        assertTrue(type("money alice").contains("alice: 750.0"));
        assertTrue(type("alice /loto info").contains("[alice] ➜ Pot du loto : 250"));
    }

    @Test
    void miserRefusesEachLimit() throws Exception {
        type("money give alice 20000", "money give bob 100");
        // A missing amount gives the usage hint.
        assertTrue(type("alice /loto miser").contains("/loto miser <Monten>"));
        // Bob's balance of 100 equals the stake and is still refused.
        assertTrue(type("bob /loto miser 100").contains("Il vous manque de l'argent sur votre compte banquaire"));
        // 10000 equals MaxMoneyMise and 10 equals MinMoneyMise; both are refused, so the stake
        // must lie strictly between the limits.
        assertTrue(type("alice /loto miser 10000").contains("Vous miser trop!"));
        assertTrue(type("alice /loto miser 10").contains("Il vous manque de l'argent sur votre mise"));
        type("alice /loto miser 9000");
        // The limit applies to the running total: 9000 held plus 1000 more reaches 10000 and is
        // refused.
        assertTrue(type("alice /loto miser 1000").contains("Vous avez déja 9000 vous voulez miser 1000 mes cella dépasse la limite autorisée !"));
        assertEquals(9000, stake("alice"));
        assertEquals(-1, stake("bob"));
        // 20000 minus only the accepted 9000 gives 11000, so refused stakes withdraw nothing.
        assertTrue(type("money alice").contains("alice: 11000.0"));
    }

    @Test
    void infoShowsPotStakeAndChance() throws Exception {
        String info = type("alice /loto info");
        // With nothing staked, no percentage line is shown.
        assertTrue(info.contains("Pot du loto : 0") && info.contains("Votre mise : 0") && !info.contains("Pourcentage"));
        type("money give alice 1000", "money give bob 1000", "alice /loto miser 250", "bob /loto miser 750");
        info = type("alice /loto info");
        assertTrue(info.contains("Pot du loto : 1000") && info.contains("Votre mise : 250"));
        // 250 of a 1000 pot gives 25; bob's 750 gives 75.
        assertTrue(info.contains("Pourcentage de gain : 25"));
        assertTrue(type("bob /loto info").contains("Pourcentage de gain : 75"));
    }

    @Test
    void checkPaysTheWinnerAndEmptiesTheLottery() throws Exception {
        type("money give alice 1000", "alice /loto miser 250");
        // Without op the check returns false, so only the usage line appears and the stake stays.
        assertEquals("[alice] /loto\n", type("alice /loto check"));
        assertEquals(250, stake("alice"));
        type("op admin");
        String draw = type("admin /loto check");
        // A sole stake gives 100.0 % and the whole pot of 250.
        String winner = "➜ Felecitation a alice qui a remporter le loto avec 100.0 % de chance. il gagne 250";
        // The broadcast reaches each player online (both have typed a command) and the console.
        for (String to : new String[] {"[alice] ", "[admin] ", "[CONSOLE] "})
            assertTrue(draw.contains(to + winner), to);
        // 750 left after staking plus the 250 won.
        assertTrue(type("money alice").contains("alice: 1000.0"));
        assertEquals(-1, stake("alice"));
        assertTrue(type("alice /loto info").contains("Pot du loto : 0"));
        // A second check right after a draw is refused until a wait ends.
        assertTrue(type("admin /loto check").contains("Vous devez attandre"));
    }

    @Test
    void checkWithoutAWinnerKeepsTheStakesAndIsUsableAgainAfterTheWait() throws Exception {
        // Two stakes of 500 leave one draw in four without a winner; a restart allows a new draw at once.
        for (int draw = 0; draw < 40; draw++) {
            // Each pass runs on a new server, whose balances and ops start empty, so every pass
            // stakes from 1000 again.
            type("money give alice 1000", "money give bob 1000", "op admin", "alice /loto miser 500", "bob /loto miser 500");
            // With 40 tries, the chance of never seeing a draw without a winner is about 0.75^40,
            // near 1e-5.
            if (!type("admin /loto check").contains("Felecitation")) {
                assertEquals(500, stake("alice"));
                assertEquals(500, stake("bob"));
                assertTrue(type("alice /loto info").contains("Pot du loto : 1000"));
                // The plug-in's wait between checks must be shorter than 3.2 s (64 ticks at 50 ms)
                // for the next check to be accepted.
                Thread.sleep(3200);
                assertTrue(type("admin /loto check").contains("Vous avez déclancher le check"));
                return;
            }
            // After a winner the wait blocks a new check, so the server is restarted on the same
            // folder, which keeps usercache.txt and config.yml.
            server.console("stop");
            server = new Server(root, new File("target/classes"), new PrintStream(output, true, StandardCharsets.UTF_8));
        }
        fail("no draw without a winner");
    }
}
