package uk.org.g33k.transitannounce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs the plugin as the stand-in server loads it, and reads what the senders were told.
 */
class TransitAnnounceTest {
	/**
	 * Printed after any command the plugin rejects, because Server.dispatch sends the plugin.yml
	 * usage whenever onCommand returns false; it must match that usage exactly.
	 */
	static final String USAGE = "/transit add CODE NAME | remove CODE | child add PARENT CHILD | child remove CHILD | alert set CODE MESSAGE | alert unset CODE | list [CODE] | check [CODE]";
	/**
	 * ChatColor.DARK_RED prints as the server colour code for '4', so this is that code followed
	 * by the plugin tag.
	 */
	static final String ALERT = ChatColor.DARK_RED + "[TransitAnnounce] ";

	/**
	 * JUnit gives each test one new folder, and every run within that test reuses it.
	 */
	@TempDir
	File folder;

	/**
	 * Starts the server with the plugin, runs these console lines, stops it, and returns the lines printed.
	 */
	List<String> run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so each message is in the buffer as soon as it is printed.
		Server server = new Server(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
		// Reads plugin.yml and classes from target/classes, so the plugin must be compiled before
		// the tests run.
		server.load(new File("target/classes"));
		server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
		return out.toString(StandardCharsets.UTF_8).lines().toList();
	}

	/**
	 * The last lines printed.
	 */
	static List<String> tail(List<String> out, int count) {
		// Returns a view of the list; it throws if count is greater than the number of lines
		// printed.
		return out.subList(out.size() - count, out.size());
	}

	void writeConfig(String config) throws Exception {
		File file = new File(folder, "plugins/TransitAnnounce/config.yml");
		// Creating the folder first means saveDefaultConfig later finds the file and keeps it
		// instead of copying the default.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), config);
	}

	@Test
	void enablingWritesTheDefaultConfig() throws Exception {
		run();
		String config = Files.readString(new File(folder, "plugins/TransitAnnounce/config.yml").toPath());
		assertTrue(config.contains("joinalert: true") && config.contains("broadcast: true"), config);
	}

	@Test
	void transitAloneAsksForACommand() throws Exception {
		// The plugin prints its own hint and returns false, so the usage follows it.
		assertEquals(List.of("Please specify a command!", USAGE), run("transit"));
	}

	@Test
	void addTakesANameOfSeveralWords() throws Exception {
		assertEquals(List.of("Line North Line (NL) added!", "Root level lines:", "-North Line (NL)"),
				run("transit add NL North Line", "transit list"));
	}

	@Test
	void removeMakesTheChildrenTopLevel() throws Exception {
		List<String> out = run("transit add A Alpha", "transit add B Beta", "transit child add A B", "transit remove A", "transit list");
		assertEquals(List.of("Line removed!", "Root level lines:", "-Beta (B)"), tail(out, 3));
	}

	@Test
	void childAddLinksTheLines() throws Exception {
		List<String> out = run("transit add A Alpha", "transit add B Beta", "transit child add A B", "transit list A");
		assertEquals(List.of("Line B defined as a child of line A.", "Children of Alpha:", "-Beta (B)"), tail(out, 3));
	}

	@Test
	void childRemoveUnlinksWithoutTheUsage() throws Exception {
		List<String> out = run("transit add A Alpha", "transit add B Beta", "transit child add A B", "transit child remove B", "transit list");
		// Unlinking succeeds without returning false, so no usage line comes between the message
		// and the list.
		assertEquals(List.of("Child line B unlinked from parent.", "Root level lines:", "-Alpha (A)", "-Beta (B)"), tail(out, 4));
	}

	@Test
	void alertSetIsBroadcastToAJoinedPlayer() throws Exception {
		List<String> out = run("join Alice", "transit add NL North Line", "transit alert set NL Signal failure at Bank");
		// broadcastMessage prints to the console first and then to each joined player, so each
		// alert appears twice, first bare and then after "Alice> ".
		assertEquals(List.of("Alert for line NL set.", ALERT + "North Line (NL) is experiencing issues.", "Alice> " + ALERT + "North Line (NL) is experiencing issues.",
				ALERT + "Signal failure at Bank", "Alice> " + ALERT + "Signal failure at Bank"), tail(out, 5));
	}

	@Test
	void alertUnsetClearsTheAlert() throws Exception {
		List<String> out = run("transit add NL North Line", "transit alert set NL Delays", "transit alert unset NL", "transit check");
		// With no alerts left, check prints its header and then "None!".
		assertEquals(List.of("Alert for line NL cleared.", ALERT + "The issues affecting North Line (NL) have been resolved.",
				"The following lines are experiencing issues:", "None!"), tail(out, 4));
	}

	@Test
	void listCountsChildrenAndListsTheChildrenOfACode() throws Exception {
		List<String> out = run("transit add A Alpha", "transit add B Beta", "transit add C Gamma", "transit add D Delta", "transit add E Epsilon",
				"transit child add A B", "transit child add C D", "transit child add C E", "transit list", "transit list C", "transit list B");
		// A plain list shows only root lines with a child count: 1 gives "child", 2 gives
		// "children". B has no children, so "None found!".
		assertEquals(List.of("Root level lines:", "-Alpha (A) (1 child)", "-Gamma (C) (2 children)",
				"Children of Gamma:", "-Delta (D)", "-Epsilon (E)", "Children of Beta:", "None found!"), tail(out, 8));
	}

	@Test
	void checkListsAlertsOfAllLinesOrOfALineAndItsParents() throws Exception {
		List<String> out = run("transit add A Alpha", "transit add B Beta", "transit add C Gamma", "transit child add A B", "transit child add B C",
				"transit alert set A Power cut", "transit alert set C Flooding", "transit check", "transit check C", "transit check B");
		// check with no code lists every line that has an alert. check C gives C's own alert and
		// then A's, reached through B, which has none. check B gives only A's.
		assertEquals(List.of("The following lines are experiencing issues:", "-Alpha (A)", "-Gamma (C)",
				"-Flooding", "-Power cut (A)", "-Power cut (A)"), tail(out, 6));
		// A second run in the same folder; only its last line is checked.
		out = run("transit add D Delta", "transit check D");
		assertEquals("This line is not experiencing any issues.", out.get(out.size() - 1));
	}

	@Test
	void aJoiningPlayerIsToldHowManyLinesHaveIssues() throws Exception {
		List<String> out = run("transit add A Alpha", "transit add B Beta", "transit alert set A Delays", "transit alert set B Delays", "join Alice");
		assertEquals("Alice> " + ALERT + "2 lines are currently experiencing issues. Use /transit check for more info.", out.get(out.size() - 1));
	}

	@Test
	void aJoiningPlayerIsToldNothingWithoutAlertsOrWithJoinalertOff() throws Exception {
		assertFalse(run("transit add A Alpha", "join Alice").stream().anyMatch(line -> line.startsWith("Alice>")));
		writeConfig("joinalert: false\nbroadcast: true\n");
		// Bob joins after the alert is set, so a "Bob>" line could only come from the join alert,
		// which the new config turns off.
		assertFalse(run("transit alert set A Delays", "join Bob").stream().anyMatch(line -> line.startsWith("Bob>")));
	}

	@Test
	void linesAndAlertsSurviveARestart() throws Exception {
		// "stop" ends the run just as the end of input does, disabling every plugin.
		run("transit add A Alpha", "transit add B Beta", "transit child add A B", "transit alert set B Delays", "stop");
		assertTrue(new File(folder, "plugins/TransitAnnounce/lines.yml").isFile());
		// A fresh server reads the saved lines.yml. B's parent A has no alert, so check B prints
		// only "-Delays".
		assertEquals(List.of("Children of Alpha:", "-Beta (B)", "-Delays"), run("transit list A", "transit check B"));
	}

	@Test
	void anUnreadableLinesFileIsKeptAsideAndNotOverwritten() throws Exception {
		File lines = new File(folder, "plugins/TransitAnnounce/lines.yml");
		lines.getParentFile().mkdirs();
		// The flow sequence is never closed, so this YAML cannot be parsed.
		Files.writeString(lines.toPath(), "A:\n  name: [Alpha\n");
		run("transit add B Beta", "stop");
		// Exactly one file ending ".broken" must exist, and it must hold the unreadable text
		// unchanged.
		File[] kept = lines.getParentFile().listFiles((dir, name) -> name.endsWith(".broken"));
		assertEquals(1, kept.length);
		assertEquals("A:\n  name: [Alpha\n", Files.readString(kept[0].toPath()));
	}

	@Test
	void aPlayerIsRefusedEveryCommandThatNeedsOp() throws Exception {
		// Alice never joined, so dispatch creates a new player sender for her. She holds only the
		// permissions that plugin.yml marks as default: true.
		List<String> out = run("transit add A Alpha", "transit add B Beta", "transit alert set A Delays", "as Alice transit add C Gamma",
				"as Alice transit remove A", "as Alice transit child add A B", "as Alice transit child remove B",
				"as Alice transit alert set B Delays", "as Alice transit alert unset A");
		assertEquals(6, out.stream().filter(line -> line.equals("Alice> You do not have permission to use this command!")).count());
		// Each refusal is followed by the usage, since onCommand returns false.
		assertEquals(6, out.stream().filter(line -> line.equals("Alice> " + USAGE)).count());
	}

	@Test
	void unknownCodesAreNotRecognised() throws Exception {
		// The eight commands with X should give eight messages: the remove, the parent and then
		// the child of child add, the child remove, both alert commands, the list and the check.
		List<String> out = run("transit add A Alpha", "transit remove X", "transit child add X A", "transit child add A X", "transit child remove X",
				"transit alert set X Delays", "transit alert unset X", "transit list X", "transit check X");
		assertEquals(List.of("Line code X not recognised!", "Parent code X not recognised!", "Child code X not recognised!",
				"Line code X not recognised!", "Line code X not recognised!", "Line code X not recognised!", "Line code X not recognised!",
				"Line code X not recognised!"), out.stream().filter(line -> !line.equals(USAGE)).skip(1).toList());
	}

	@Test
	void aCodeCannotBeAddedTwice() throws Exception {
		// Codes are compared without regard to case, so "a" collides with "A", and the message
		// quotes the code as it was typed.
		List<String> out = run("transit add A Alpha", "transit add a Other", "transit list");
		assertEquals(List.of("A line with the code a already exists!", USAGE, "Root level lines:", "-Alpha (A)"), tail(out, 4));
	}

	@Test
	void aLineCannotBeAChildOfItselfOrOfItsDescendant() throws Exception {
		// A→B→C exists, so making A a child of C would close a loop.
		List<String> out = run("transit add A Alpha", "transit add B Beta", "transit add C Gamma", "transit child add A B", "transit child add B C",
				"transit child add C A", "transit child add A A");
		assertEquals(List.of("Cannot add children recursively!", USAGE, "Cannot add a line as a child of itself!", USAGE), tail(out, 4));
	}

	@Test
	void alertUnsetNeedsAnAlert() throws Exception {
		assertEquals(List.of("Line A does not have an alert set!", USAGE), tail(run("transit add A Alpha", "transit alert unset A"), 2));
	}

	@Test
	void noBroadcastWhenBroadcastIsOff() throws Exception {
		writeConfig("joinalert: true\nbroadcast: false\n");
		List<String> out = run("join Alice", "transit add NL North Line", "transit alert set NL Delays", "transit check");
		// The whole output is compared, so no broadcast line may appear anywhere, and Alice, who
		// joined before any alert, gets nothing.
		assertEquals(List.of("Line North Line (NL) added!", "Alert for line NL set.", "The following lines are experiencing issues:", "-North Line (NL)"), out);
	}
}
