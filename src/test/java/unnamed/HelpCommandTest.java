/*
 * Checks -help and its aliases -h and -?. With no argument it prints the usage of each listed
 * command; with a command name it prints only that command's usage. An unknown name, a missing
 * command or a missing required -s must end in the program's own message, and the unknown-name and
 * missing-schema cases must also return a non-zero exit code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

public class HelpCommandTest {

	@Test
	public void helpPrintsEveryVisibleCommandWithItsOptions() throws Exception {
		BuilderRun run = BuilderRun.run(BuilderRun.folder("DEMO"), "-help");
		assertEquals(0, run.code);
		// Every command in this list must print its own usage header.
		for (String command : new String[] { "-all", "-app", "-eclipse", "-metamodel", "-model", "-optimize", "-recompile", "-war" }) {
			assertTrue(command, run.output.contains("Usage: " + command + " [options]"));
		}
		assertTrue(run.output.contains("-no_constraints"));
		// -export runs as a command elsewhere, but it must not appear in the general help.
		assertFalse(run.output.contains("Usage: -export"));
	}

	@Test
	public void helpOfNamedCommandsAndAliases() throws Exception {
		Path dir = BuilderRun.folder("DEMO");
		BuilderRun model = BuilderRun.run(dir, "-help", "-model");
		assertTrue(model.output.contains("Usage: -model [options]"));
		// Asking for help on one command must not print the others.
		assertFalse(model.output.contains("Usage: -war"));
		// -skip_movement_linux is a -war option, so finding it shows that -h printed the war
		// usage.
		assertTrue(BuilderRun.run(dir, "-h", "-war").output.contains("-skip_movement_linux"));
		assertTrue(BuilderRun.run(dir, "-?", "-app").output.contains("Usage: -app [options]"));
	}

	@Test
	public void unknownCommandOrNoneEndsInTheProgramsMessage() throws Exception {
		Path dir = BuilderRun.folder("DEMO");
		BuilderRun unknown = BuilderRun.run(dir, "-help", "-nosuch");
		assertNotEquals(0, unknown.code);
		assertTrue(unknown.output.contains("Ошибка в параметрах помощи"));
		// Running with no arguments at all lists the accepted help commands.
		assertTrue(BuilderRun.run(dir).output.contains("Не задана команда. Список команд: [-help, -h, -?]"));
		BuilderRun noSchema = BuilderRun.run(dir, "-model");
		assertNotEquals(0, noSchema.code);
		// A command without its required -s must fail with the option parser's message.
		assertTrue(noSchema.output.contains("Ошибка в параметрах: The following option is required: [-s]"));
	}
}
