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
		BuilderRun.startStandIns();
	}

	@Test
	public void modelApplicationAndSettingsInOneRun() throws Exception {
		Path dir = BuilderRun.folder("ALL");
		BuilderRun run = BuilderRun.run(dir, "-all", "-s", "ALL", "-no_constraints");
		assertEquals(0, run.code);
		assertTrue(BuilderRun.stored("ibso/business-model-ALL/2.55.0-SNAPSHOT").stream().anyMatch(f -> f.endsWith(".jar")));
		assertTrue(BuilderRun.stored("ibso/business-application-ALL/2.55.0-SNAPSHOT").stream().anyMatch(f -> f.endsWith(".jar")));
		assertFalse(Files.exists(dir.resolve("BusinessModel/src/main/resources/ru/fentetec/platform/business/constraints")));
		assertTrue(Files.exists(dir.resolve("BusinessModel/src/main/resources/ru/fentetec/platform/business/indexes/indexes.sql")));
		assertTrue(Files.exists(dir.resolve("Settings/jaas-settings.xml")));
	}
}
