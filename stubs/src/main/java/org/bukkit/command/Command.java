// Stand-in for the server API's Command: a command that a plugin.yml declares, by name.
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
