// Stand-in for the server that loads plugins, and for the server API's Server. It loads each plugin jar
// (or classes folder) it is given from its plugin.yml, enables it, runs console lines until "stop" or the
// end of input, then disables every plugin. See the README for the console lines it takes.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File folder;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	// Each declared command, by its lower-case name, to the plugin that declares it and to its usage.
	private final Map<String, JavaPlugin> commandPlugins = new HashMap<>();
	private final Map<String, String> usages = new HashMap<>();
	// The permissions that plugin.yml gives "default: true", the only ones a player holds.
	private final Set<String> playerPermissions = new HashSet<>();
	private final Map<String, CommandSender> players = new LinkedHashMap<>();
	private final CommandSender console = new Sender(null);

	/**
	 * @param folder the folder the server runs in, which holds plugins/
	 * @param out where the console and the players' messages are printed
	 */
	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
		Server server = new Server(new File("."), System.out);
		for (String plugin : args) {
			server.load(new File(plugin));
		}
		server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
	}

	/**
	 * Loads the plugin at this jar or classes folder as its plugin.yml describes it, and enables it.
	 */
	@SuppressWarnings("unchecked")
	public void load(File location) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { location.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, (String) description.get("name"));
		((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((name, command) -> {
			commandPlugins.put(name.toLowerCase(), plugin);
			usages.put(name.toLowerCase(), (String) command.get("usage"));
		});
		((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((name, permission) -> {
			if (Boolean.TRUE.equals(permission.get("default"))) {
				playerPermissions.add(name);
			}
		});
		plugins.add(plugin);
		plugin.onEnable();
	}

	/**
	 * Runs console lines: a plugin's command as the console, "join NAME", "as NAME COMMAND", and "stop".
	 * At "stop" or the end of input every plugin is disabled.
	 */
	public void run(BufferedReader in) throws Exception {
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			if (words[0].equals("join") && words.length == 2) {
				CommandSender player = new Sender(words[1]);
				players.put(words[1], player);
				pluginManager.callEvent(new PlayerJoinEvent(player));
			} else if (words[0].equals("as") && words.length > 2) {
				dispatch(players.getOrDefault(words[1], new Sender(words[1])), Arrays.copyOfRange(words, 2, words.length));
			} else {
				dispatch(console, words);
			}
		}
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
	}

	private void dispatch(CommandSender sender, String[] words) {
		String name = words[0].toLowerCase();
		JavaPlugin plugin = commandPlugins.get(name);
		if (plugin == null) {
			sender.sendMessage("Unknown command. Type a plugin's command, join NAME, as NAME COMMAND or stop.");
		} else if (!plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(usages.get(name));
		}
	}

	public File getFolder() {
		return folder;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * Sends the message to the console and to every player who joined.
	 */
	public void broadcastMessage(String message) {
		console.sendMessage(message);
		for (CommandSender player : players.values()) {
			player.sendMessage(message);
		}
	}

	/**
	 * The console (no name), which holds every permission, or a player, whose messages print after the name.
	 */
	private class Sender implements CommandSender {
		private final String name;

		Sender(String name) {
			this.name = name;
		}

		@Override
		public void sendMessage(String message) {
			out.println(name == null ? message : name + "> " + message);
		}

		@Override
		public boolean hasPermission(String permission) {
			return name == null || playerPermissions.contains(permission);
		}
	}
}
