// Stand-in for a Bukkit server, Vault and an economy plug-in; none of them is rebuilt here.
// A console server: it loads one plug-in (a jar or a classes folder), runs console lines and
// scheduled tasks on one thread (a tick is 50 ms), plays Vault with an Economy that keeps
// balances in memory, and prints each message with the name of whoever receives it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Server implements Economy {

    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private final PrintStream out;
    private final File userCache;
    private final Map<String, User> players = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Sender console = new Sender("CONSOLE");
    private String pluginName;
    private JavaPlugin plugin;
    private boolean enabled;
    private boolean running = true;

    /** Usage: Server <plug-in jar or classes folder>; the server's folder is the current one. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), new File(args[0]), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null;)
            server.console(line);
        if (server.running)
            server.console("stop");
    }

    public Server(File root, File pluginFile, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.server = this;
        userCache = new File(root, "usercache.txt");
        if (userCache.exists())
            for (String name : Files.readAllLines(userCache.toPath()))
                players.put(name, new User(name));
        thread.submit(() -> enable(root, pluginFile)).get();
    }

    @SuppressWarnings("unchecked")
    private Void enable(File root, File pluginFile) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = FileConfiguration.read(loader.findResource("plugin.yml"));
        pluginName = (String) description.get("name");
        // Only command names are registered; plugin.yml aliases, which Bukkit also registers, are
        // ignored here.
        for (String name : ((Map<String, Object>) description.get("commands")).keySet())
            commands.put(name.toLowerCase(), new Command());
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + pluginName), FileConfiguration.read(loader.findResource("config.yml")));
        enabled = true;
        plugin.onEnable();
        return null;
    }

    /** Runs one console line: "<player> /<command> [args]" as that player, anything else as the console. */
    public void console(String line) throws Exception {
        thread.submit(() -> {
            String[] words = line.trim().split(" ", 2);
            if (words.length == 2 && words[1].startsWith("/"))
                dispatchCommand(join(words[0]), words[1].substring(1));
            else if (!line.isBlank())
                dispatchCommand(console, line);
        }).get();
    }

    private User join(String name) {
        User user = players.get(name);
        if (user == null) {
            players.put(name, user = new User(name));
            try {
                Files.writeString(userCache.toPath(), name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        user.online = true;
        return user;
    }

    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Command command = getCommand(words[0]);
        if (command != null) {
            try {
                // false asks for the usage line, which is "/<command>" when plugin.yml gives none
                if (!command.execute(sender, words[0], args))
                    sender.sendMessage("/" + words[0]);
            } catch (RuntimeException e) {
                e.printStackTrace();
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
        } else if (sender instanceof Player) {
            sender.sendMessage("Unknown command");
        } else if (words[0].equals("op") && args.length == 1) {
            ops.add(args[0]);
            sender.sendMessage("Made " + args[0] + " a server operator");
        } else if (words[0].equals("money") && args.length == 3 && args[0].equals("give")) {
            balances.merge(args[1], Double.parseDouble(args[2]), Double::sum);
            sender.sendMessage(args[1] + ": " + getBalance(args[1]));
        } else if (words[0].equals("money") && args.length == 1) {
            sender.sendMessage(args[0] + ": " + getBalance(args[0]));
        } else if (words[0].equals("stop")) {
            if (enabled)
                disablePlugin(plugin);
            running = false;
            thread.shutdownNow();
        } else {
            sender.sendMessage("Unknown command");
        }
    }

    public Command getCommand(String name) {
        // Commands disappear while the plug-in is disabled, which is why "stop" can still run
        // after onDisable.
        return enabled ? commands.get(name.toLowerCase()) : null;
    }

    public Server getPluginManager() {
        return this;
    }

    public Server getServicesManager() {
        return this;
    }

    /** Vault is always there. */
    public Object getPlugin(String name) {
        // Answers for "Vault" whether or not any such plug-in exists, and never returns a real
        // plug-in object.
        return name.equals("Vault") ? this : null;
    }

    public void disablePlugin(JavaPlugin plugin) {
        enabled = false;
        plugin.onDisable();
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        // Bukkit returns whatever provider was registered; here the server itself is the only
        // provider, for any service it implements.
        return service.isInstance(this) ? new RegisteredServiceProvider<>(service.cast(this)) : null;
    }

    public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        // Ticks become wall-clock time at a fixed 50 ms, whereas Bukkit counts server ticks, which
        // can run slower under load.
        thread.schedule(guard(task), delay * 50, TimeUnit.MILLISECONDS);
    }

    public void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        thread.scheduleAtFixedRate(guard(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (User user : players.values())
            if (user.uuid.equals(uuid))
                return user;
        return new User(null, uuid);
    }

    public void broadcastMessage(String message) {
        for (User user : players.values())
            if (user.online)
                user.sendMessage(message);
        console.sendMessage(message);
    }

    @Override
    public double getBalance(String playerName) {
        return balances.getOrDefault(playerName, 0.0);
    }

    @Override
    public void withdrawPlayer(OfflinePlayer player, double amount) {
        // Vault's withdrawPlayer returns an EconomyResponse; this one returns nothing and takes
        // the amount whatever the balance.
        balances.merge(player.getName(), -amount, Double::sum);
    }

    private class Sender implements CommandSender {

        final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            // Strips § colour codes so tests match plain text.
            out.println("[" + name + "] " + message.replaceAll("§.", ""));
        }

        @Override
        public String getName() {
            return name;
        }

        /** The console and ops hold every permission, other players none. */
        @Override
        public boolean hasPermission(String permission) {
            return !(this instanceof Player) || ops.contains(name);
        }
    }

    /** A player, with the UUID that a server in offline mode makes from the name. */
    private class User extends Sender implements Player {

        final UUID uuid;
        boolean online;

        User(String name) {
            this(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        }

        User(String name, UUID uuid) {
            super(name);
            this.uuid = uuid;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }
    }
}
