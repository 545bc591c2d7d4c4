// Stand-in for the server API's JavaPlugin: the base class of a plugin, set up by the stand-in Server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
	private Server server;
	private File dataFolder;
	private Logger logger;
	private YamlConfiguration config;

	/**
	 * Called by the server before onEnable: the plugin's data folder is plugins/NAME under the server's folder.
	 */
	public void init(Server server, String name) {
		this.server = server;
		this.dataFolder = new File(server.getFolder(), "plugins/" + name);
		this.logger = Logger.getLogger(name);
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Copies config.yml from the plugin's jar into its data folder, unless one is there already.
	 */
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) {
			return;
		}
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			dataFolder.mkdirs();
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not save config.yml: " + e);
		}
	}

	/**
	 * Reads config.yml from the data folder the first time it is asked for.
	 */
	public YamlConfiguration getConfig() {
		if (config == null) {
			config = new YamlConfiguration();
			try {
				config.load(new File(dataFolder, "config.yml"));
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Could not load config.yml: " + e);
			}
		}
		return config;
	}
}
