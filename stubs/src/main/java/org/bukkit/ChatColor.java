// Stand-in for the server API's ChatColor: only the colour the plugin uses, as the server's colour code.
package org.bukkit;

public enum ChatColor {
	DARK_RED('4');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
