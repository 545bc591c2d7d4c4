package uk.org.g33k.transitannounce;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class TransitAnnounce extends JavaPlugin implements Listener {
	/**
	 * List of Line objects
	 */
	ArrayList<Line> lines = new ArrayList<Line>();

	/**
	 * Defaults are written before anything reads the config, and lines are loaded before any
	 * command can use them.
	 */
	@Override
	public void onEnable() {
		//register events
		getServer().getPluginManager().registerEvents(this, this);

		//save default config
		saveDefaultConfig();
		
		//load saved lines
		loadLines();
		
		// load metrics
        try {
            // A metrics failure is only logged, and the plugin stays enabled.
            Metrics metrics = new Metrics(this);
            metrics.start();
        } catch (IOException e) {
        	getLogger().log(Level.SEVERE, "An error occurred while loading the PluginMetrics service.");
        	getLogger().log(Level.SEVERE, e.getMessage());
        }
	}

	@Override
	public void onDisable() {
		//save lines to disk
		saveLines();
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		//see how many lines have an alert set
		int alerts = 0;
		// Counts alerts across every line, not only top-level ones.
		for (Line l : lines) {
			if (l.alert != null) {
				alerts ++;
			}
		}
		
		//if >0, display alert to player
		if (alerts > 0) {
			String plural = "lines are";
			// Exactly one alert takes the singular wording.
			if (alerts == 1) {
				plural = "line is";
			}
			// Join alerts can be switched off with the joinalert config option.
			if (getConfig().getBoolean("joinalert")) {
				event.getPlayer().sendMessage(ChatColor.DARK_RED + "[TransitAnnounce] " + alerts + " " + plural + " currently experiencing issues. Use /transit check for more info.");
			}
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		//process transit command
		if (cmd.getName().equalsIgnoreCase("transit")) {
			//did they actually specify a command!?
			if (args.length == 0) {
				sender.sendMessage("Please specify a command!");
				// Returning false makes Bukkit show the command's usage text.
				return false;
			}
			
			//add line
			if (args[0].equalsIgnoreCase("add")) {
				//check perms
				if (!sender.hasPermission("transit.line.add")) {
					sender.sendMessage("You do not have permission to use this command!");
					return false;
				}
				
				//did they specify a code and name?
				if (args.length < 3) {
					sender.sendMessage("Please specify a code and name for the line.");
					return false;
				}
				
				// A dot in a code would nest it as a path in lines.yml, so it is refused.
				if (args[1].contains(".")) {
					sender.sendMessage("A line code cannot contain a dot!");
					return false;
				}
				
				//check this line doesn't already exist
				if (getLine(args[1]) != null) {
					sender.sendMessage("A line with the code " + args[1] + " already exists!");
					return false;
				}
				
				//build the full line name
				String name = "";
				// Joins the remaining arguments with single spaces. For example, "add NL North
				// Line" gives the code "NL" and the name "North Line".
				for (int loop = 2; loop < args.length; loop++) {
					name = name + args[loop];
					if (loop < args.length - 1) {
						name = name + " ";
					}
				}
				
				//add new Line to the collection
				lines.add(new Line(args[1], name));
				
				//let them know it worked
				sender.sendMessage("Line " + name + " (" + args[1] + ") added!");
				
				//save lines
				saveLines();
				
				// Returning true tells Bukkit the command was handled.
				return true;
			}
			
			//remove line
			else if (args[0].equalsIgnoreCase("remove")) {
				//check perms
				if (!sender.hasPermission("transit.line.remove")) {
					sender.sendMessage("You do not have permission to use this command!");
					return false;
				}
				
				//specify line?
				if (args.length < 2) {
					sender.sendMessage("Please specify a line code.");
					return false;
				}
				
				//check line exists
				if (getLine(args[1]) == null) {
					sender.sendMessage("Line code " + args[1] + " not recognised!");
					return false;
				}
				
				//remove from array list
				lines.remove(getLine(args[1]));
				
				//remove any child parent codes
				for (Line l : getChildren(args[1])) {
					l.parentCode = null;
				}
				
				//notify player of success
				sender.sendMessage("Line removed!");
				
				//save lines
				saveLines();
				
				return true;
			}
			
			//link lines
			else if (args[0].equalsIgnoreCase("child")) {
				//enough arguments?
				if (args.length < 2) {
					sender.sendMessage("Not enough arguments!");
					return false;
				}
				
				//add child
				if (args[1].equalsIgnoreCase("add")) {
					//check perms
					if (!sender.hasPermission("transit.child.add")) {
						sender.sendMessage("You do not have permission to use this command!");
						return false;
					}
					
					//did they specify enough arguments?
					if (args.length < 4) {
						sender.sendMessage("Please specify a parent code and a child code.");
						return false;
					}
					
					//make sure the parent line exists
					if (getLine(args[2]) == null) {
						sender.sendMessage("Parent code " + args[2] + " not recognised!");
						return false;
					}
					
					//make sure child line exists
					if (getLine(args[3]) == null) {
						sender.sendMessage("Child code " + args[3] + " not recognised!");
						return false;
					}
					
					//check that we aren't going to be creating a recursive loop
					for (Line l : getChildrenRecursive(args[3])) {
						if (l.code.equalsIgnoreCase(args[2])) {
							sender.sendMessage("Cannot add children recursively!");
							return false;
						}
					}
					
					//make sure we aren't setting the parentcode as it's own code
					if (args[2].equalsIgnoreCase(args[3])) {
						sender.sendMessage("Cannot add a line as a child of itself!");
						return false;
					}
					
					//set parentcode
					getLine(args[3]).parentCode = args[2];
					
					//notify player
					sender.sendMessage("Line " + args[3] + " defined as a child of line " + args[2] + ".");
					
					//save lines to disk
					saveLines();
					
					return true;
				}
				
				//remove child
				else if (args[1].equalsIgnoreCase("remove")) {
					//check perms
					if (!sender.hasPermission("transit.child.remove")) {
						sender.sendMessage("You do not have permission to use this command!");
						return false;
					}
					
					//did they specify a line?
					if (args.length < 3) {
						sender.sendMessage("Please specify a child code to unlink.");
						return false;
					}
					
					//does that line exist?
					if (getLine(args[2]) == null) {
						sender.sendMessage("Line code " + args[2] + " not recognised!");
						return false;
					}
					
					//remove parentcode
					getLine(args[2]).parentCode = null;
					
					//notify player
					sender.sendMessage("Child line " + args[2] + " unlinked from parent.");
					
					//save lines to disk
					saveLines();
					
					return true;
				}
				
				//child command not recognised
				else {
					sender.sendMessage("Command not recognised!");
					return false;
				}
			}
			
			//alert management
			else if (args[0].equalsIgnoreCase("alert")) {
				//enough args supplied?!
				if (args.length < 2) {
					sender.sendMessage("Not enough arguments!");
					return false;
				}
				
				//set alert
				if (args[1].equalsIgnoreCase("set")) {
					//check perms
					if (!sender.hasPermission("transit.alert.set")) {
						sender.sendMessage("You do not have permission to use this command!");
						return false;
					}
					
					//check they supplied enough arguments
					if (args.length < 4) {
						sender.sendMessage("Please specify a line code and an alert message.");
						return false;
					}
					
					//check the line exists
					if (getLine(args[2]) == null) {
						sender.sendMessage("Line code " + args[2] + " not recognised!");
						return false;
					}
					
					//build the alert message
					String message = "";
					// Same join as for line names, starting after the code, so a multi-word alert
					// survives as one message.
					for (int loop = 3; loop < args.length; loop++) {
						message = message + args[loop];
						if (loop < args.length - 1) {
							message = message + " ";
						}
					}
					
					//add alert message to line
					getLine(args[2]).alert = message;
					
					//notify player of success
					sender.sendMessage("Alert for line " + args[2] + " set.");
					
					//broadcast message
					if (getConfig().getBoolean("broadcast")) {
						// Broadcasts are sent only when the broadcast config option is enabled,
						// and the alert is still saved either way.
						getServer().broadcastMessage(ChatColor.DARK_RED + "[TransitAnnounce] " + getLine(args[2]).name + " (" + args[2] + ") is experiencing issues.");
						getServer().broadcastMessage(ChatColor.DARK_RED + "[TransitAnnounce] "+ message);
					}
					
					//save lines
					saveLines();
					
					return true;
				}
				
				//clear alert
				else if (args[1].equalsIgnoreCase("unset")) {
					//check perms
					if (!sender.hasPermission("transit.alert.unset")) {
						sender.sendMessage("You do not have permission to use this command!");
						return false;
					}
					
					//check that they specified a line code
					if (args.length < 3) {
						sender.sendMessage("Please specify a line code.");
						return false;
					}
					
					//check that line exists
					if (getLine(args[2]) == null) {
							sender.sendMessage("Line code " + args[2] + " not recognised!");
							return false;
					}
					
					//is there an alert to clear?
					if (getLine(args[2]).alert == null) {
						sender.sendMessage("Line " + args[2] + " does not have an alert set!");
						return false;
					}
					
					//clear the alert
					getLine(args[2]).alert = null;
					
					//notify player
					sender.sendMessage("Alert for line " + args[2] + " cleared.");
					
					//broadcast message
					if (getConfig().getBoolean("broadcast")) {
						getServer().broadcastMessage(ChatColor.DARK_RED + "[TransitAnnounce] The issues affecting " + getLine(args[2]).name + " (" + args[2] + ") have been resolved.");
					}
					
					//save lines to disk
					saveLines();
					
					return true;
				}
				
				//command not recognised
				else {
					sender.sendMessage("Command not recognised!");
					return false;
				}
			}
			
			//list lines
			else if (args[0].equalsIgnoreCase("list")) {
				//check perms
				if (!sender.hasPermission("transit.list")) {
					sender.sendMessage("You do not have permission to use this command!");
					return false;
				}
				
				//check whether we're listing top-level lines or the children of a parentcode
				String parentCode = null;
				// An optional second argument selects a parent. Without it, parentCode stays null
				// and the top-level lines are listed.
				if (args.length >= 2) {
					parentCode = args[1];
					Line parentLine = getLine(parentCode);
					if (parentLine == null) {
						sender.sendMessage("Line code " + parentCode + " not recognised!");
						return false;
					}
					
					sender.sendMessage("Children of " + parentLine.name + ":");
				}
				else {
					sender.sendMessage("Root level lines:");
				}
				
				//check for children
				boolean found = false;
				for (Line l : getChildren(parentCode)) {
					found = true;
					
					//output this line's name and code
					String message = "-" + l.name + " (" + l.code + ")";
					
					//show number of children
					int children = getChildren(l.code).size();
					// One child takes the singular word, and lines with no children get no suffix.
					if (children == 1) {
						message = message + " (" + children + " child)";
					}
					else if (children > 0) {
						message = message + " (" + children + " children)";
					}
					
					//send message
					sender.sendMessage(message);
				}
				if (!found) {
					sender.sendMessage("None found!");
				}
				
				return true;
			}
			
			//check for issues lines
			else if (args[0].equalsIgnoreCase("check")) {
				//check perms
				if (!sender.hasPermission("transit.check")) {
					sender.sendMessage("You do not have permission to use this command!");
					return false;
				}
				
				//did they specify a line code?
				if (args.length == 1) {
					//iterate through all lines
					sender.sendMessage("The following lines are experiencing issues:");
					boolean found = false;
					// Without a code, every line with an alert is listed, whatever its place in
					// the hierarchy.
					for (Line l : lines) {
						if (l.alert != null) {
							found = true;
							sender.sendMessage("-" + l.name + " (" + l.code + ")");
						}
					}
					if (!found) {
						sender.sendMessage("None!");
					}
					
					return true;
				}
				
				//they DID specify a line code
				else {
					//make sure the line exists
					Line targetLine = getLine(args[1]);
					if (targetLine == null) {
						sender.sendMessage("Line code " + args[1] + " not recognised!");
						return false;
					}
					
					//get all parent lines and display
					boolean found = false;
					// Lines with an alert are recorded as the chain is walked upward. Meeting one
					// again means the parent links loop, so the command stops instead of printing
					// forever.
					ArrayList<Line> checked = new ArrayList<Line>(); //used for recursion detection
					
					//check this line
					if (targetLine.alert != null) {
						found = true;
						sender.sendMessage("-" + targetLine.alert);
						
						//add this line to recursion detection array
						checked.add(targetLine);
					}
					
					//check parents
					targetLine = getParent(targetLine.code);
					while (targetLine != null) {
						//does this line have an alert?
						if (targetLine.alert != null) {
							found = true;
							sender.sendMessage("-" + targetLine.alert + " (" + targetLine.code + ")");
							
							//detect recursion
							if (checked.contains(targetLine)) {
								//recursion found
								getLogger().log(Level.WARNING, "Recursive line link detected!");
								String chain = "Link chain: ";
								for (Line l : checked) {
									chain = chain + l.name + " -> ";
								}
								chain = chain + targetLine.name;
								getLogger().log(Level.WARNING, chain);
								getLogger().log(Level.WARNING, "Aborting remainder of command.");
								sender.sendMessage(ChatColor.DARK_RED + "An error occured while processing this command. Details have been recorded in the server log.");
								return false;
							}
							
							else {
								//add this line to recursion detection array
								checked.add(targetLine);
							}
						}
						
						//load next line up
						targetLine = getParent(targetLine.code);
					}
					
					//notify player if they have no issues
					if (!found) {
						sender.sendMessage("This line is not experiencing any issues.");
					}
					
					return true;
				}
			}
		}
		
		//If we get here then just return false
		return false;
	}
	
	/**
	 * Returns the Line matching the specified code, or null if no match is found
	 * @param code the line code to search for
	 * @return the matching line or null
	 */
	Line getLine(String code) {
		// Returns the first line whose code matches ignoring case. A null code matches nothing.
		for (Line l : lines) {
			if (l.code.equalsIgnoreCase(code)) {
				return l;
			}
		}
		return null;
	}
	
	/**
	 * Returns the parent line of the specified code's line, or null if there is no parent
	 * @param code the child's line code
	 * @return the parent line
	 */
	Line getParent(String code) {
		//get this line
		Line child = getLine(code);
		// A top-level line has a null parentCode, which getLine matches to nothing, so this
		// returns null. The code must belong to an existing line.
		return getLine(child.parentCode);
	}
	
	/**
	 * Gets direct children of a specified line's code, or top level lines if no code is provided
	 * @param code the parent line code, or null for top level lines
	 * @return the matching lines
	 */
	ArrayList<Line> getChildren(String code) {
		// list to hold children
		ArrayList<Line> output = new ArrayList<Line>();

		//check all lines for a parentcode matching the provided code
		for (Line l : lines) {
			//make sure parentcode isn't null (NullPointerException without this)
			if (l.parentCode == null) {
				//if searching for a null parentcode, add this line
				if (code == null) {
					output.add(l);
				}
			}
			else {
				// Matching ignores case. With a null code, equalsIgnoreCase is always false here,
				// so a top-level search only picks up lines from the null branch above.
				if (l.parentCode.equalsIgnoreCase(code)) {
					output.add(l);
				}
			}
		}

		return output;
	}
	
	/**
	 * Gets all child lines of the specified line, resursively
	 * @param code the parent line code
	 * @return all descendant lines
	 */
	ArrayList<Line> getChildrenRecursive(String code) {
		// list to hold children
		ArrayList<Line> output = new ArrayList<Line>();

		//iterate through and add children
		for (Line l : getChildren(code)) {
			// Skipping lines already listed keeps each descendant once in the result, even when it
			// is reached by more than one path.
			if (!output.contains(l)) {
				//if this line isn't already in the list, add it
				output.add(l);
				
				//now add this line's children
				ArrayList<Line> children = getChildrenRecursive(l.code);
				for (Line c : children) {
					if (!output.contains(c)) {
						output.add(c);
					}
				}
			}
		}

		return output;
	}
	
	/**
	 * Load lines from disk
	 */
	void loadLines() {
		// empty line array
		lines.clear();

		// create a YAML object from the lines.yml file
		File f = new File(getDataFolder(), "lines.yml");
		// On first run there is no file yet, so the list is left empty.
		if (!f.exists()) {
			return;
		}
		if (f.isDirectory()) {
			return;
		}
		// Top-level keys are line codes, and each holds name, alert and parentcode.
		YamlConfiguration fConfig = new YamlConfiguration();
		// On a failed load the error is logged and the file is moved aside, so that no save overwrites
		// its lines. The empty configuration then yields no lines, and the plugin keeps running.
		try {
			fConfig.load(f);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "An error occurred while loading the line file.");
			getLogger().log(Level.SEVERE, e.getMessage());
			File kept = new File(getDataFolder(), "lines.yml." + System.currentTimeMillis() + ".broken");
			if (f.renameTo(kept)) {
				getLogger().log(Level.SEVERE, "The line file was kept as " + kept.getName() + ".");
			}
		}

		// load line codes
		Set<String> configLines = fConfig.getKeys(false);

		// iterate through and load lines
		for (String newCode : configLines) {
			// create new line object
			Line newLine = new Line(newCode, fConfig.getString(newCode + ".name"));

			// get alert
			newLine.alert = fConfig.getString(newCode + ".alert");
			
			//get parentcode
			newLine.parentCode = fConfig.getString(newCode + ".parentcode");

			// add to line array
			lines.add(newLine);
		}
	}
	
	/**
	 * Save lines to disk
	 */
	void saveLines() {
		// create a new YAML object to store the lines in
		YamlConfiguration fConfig = new YamlConfiguration();

		// The whole file is rebuilt from memory, so removed lines disappear from disk. Null alert
		// and parentcode keys are left out, and loading reads missing keys back as null.
		for (Line l : lines) {
			//save name and code
			fConfig.set(l.code + ".name", l.name);
			
			//save alert
			if (l.alert != null) {
				fConfig.set(l.code + ".alert", l.alert);
			}
			
			//save parentcode
			if (l.parentCode != null) {
				fConfig.set(l.code + ".parentcode", l.parentCode);
			}
		}

		// save the lines to a file
		File f = new File(getDataFolder(), "lines.yml");
		try {
			fConfig.save(f);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "An error occurred while saving the line file.");
			getLogger().log(Level.SEVERE, e.getMessage());
		}
	}
}
