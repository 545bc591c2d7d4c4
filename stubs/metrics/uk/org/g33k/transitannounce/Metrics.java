// Stand-in for the plugin metrics client: no stats server can be reached here, so nothing is sent.
// It is compiled into the plugin's jar, as the client it stands in for would be.
package uk.org.g33k.transitannounce;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
	private final JavaPlugin plugin;

	public Metrics(JavaPlugin plugin) throws IOException {
		this.plugin = plugin;
	}

	public void start() {
		plugin.getLogger().info("Metrics: no stats server is used, so no stats are sent.");
	}
}
