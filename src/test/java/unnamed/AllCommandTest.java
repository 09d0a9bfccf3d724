/*
 * Runs the builder once with -all for schema ALL in a fresh folder. It checks that this one run
 * produces the model and the application with views, index scripts and settings, uploads the
 * interface, and deploys both jars to the repository at BuilderRun.REPO_URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

public class AllCommandTest {

	@BeforeClass
	public static void standIns() throws Exception {
		// Starts the services from stubs/start.sh; when another test class in the same JVM has
		// already started them, the call does nothing.
		BuilderRun.startStandIns();
	}

	@Test
	public void modelApplicationWithViewsAndSettingsInOneRun() throws Exception {
		Path dir = BuilderRun.folder("ALL");
		BuilderRun run = BuilderRun.run(dir, "-all", "-s", "ALL", "-no_constraints", "-view", "-i_upload");
		assertEquals(0, run.code);
		assertTrue(run.output.contains("Interface uploaded to schema ALL"));
		assertTrue(run.output.contains("core-metamodel-cache-starter остановлен"));
		// Views must end up inside the application jar, which is named after the schema and
		// version.
		assertTrue(BuilderRun.entries(dir.resolve("BusinessApplication/target/business-application-ALL-2.55.0-SNAPSHOT.jar"))
				.contains("ru/fentetec/platform/business/views/ClientView.class"));
		// The deploy counts as done when any .jar file appears under the group/artifact/version
		// path; the exact file name is not checked.
		assertTrue(BuilderRun.stored("ibso/business-model-ALL/2.55.0-SNAPSHOT").stream().anyMatch(f -> f.endsWith(".jar")));
		assertTrue(BuilderRun.stored("ibso/business-application-ALL/2.55.0-SNAPSHOT").stream().anyMatch(f -> f.endsWith(".jar")));
		// -no_constraints must leave out the constraints resource folder, while indexes.sql is
		// still generated.
		assertFalse(Files.exists(dir.resolve("BusinessModel/src/main/resources/ru/fentetec/platform/business/constraints")));
		assertTrue(Files.exists(dir.resolve("BusinessModel/src/main/resources/ru/fentetec/platform/business/indexes/indexes.sql")));
		assertTrue(Files.exists(dir.resolve("Settings/jaas-settings.xml")));
	}
}
