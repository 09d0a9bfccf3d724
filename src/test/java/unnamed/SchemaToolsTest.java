/*
 * Checks the builder's schema tools, each in a fresh working folder. -metamodel deploys to the
 * repository or, with -local, installs into the user's Maven repository; -recompile writes
 * config_app.xml and runs ddl2hbm; -interface uploads the interface. -test writes test settings
 * and a pom, looking for GlobalSettings.xml two folders up. The failure of an external tool, an
 * unknown schema and missing settings are each checked through the message the builder prints.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Метамодель, перекомпиляция, загрузка интерфейса, настройки тестов 2 MCA
 */
public class SchemaToolsTest {

	@BeforeClass
	public static void standIns() throws Exception {
		BuilderRun.startStandIns();
	}

	@Test
	public void metamodelIsBuiltAndDeployed() throws Exception {
		Path dir = BuilderRun.folder("MM");
		assertEquals(0, BuilderRun.run(dir, "-metamodel", "-s", "MM").code);
		assertTrue(BuilderRun.stored("ibso/metamodel-MM/2.55.0-SNAPSHOT").stream().anyMatch(f -> f.endsWith(".jar")));
		// The generated metamodel pom must carry REPO_URL as its repository.
		assertTrue(Files.readString(dir.resolve("MetaModel/pom.xml")).contains(BuilderRun.REPO_URL));
		assertTrue(BuilderRun.entries(dir.resolve("MetaModel/metamodel.jar")).contains("metamodel.xml"));
	}

	@Test
	public void localMetamodelGoesToLocalRepository() throws Exception {
		Path dir = BuilderRun.folder("MM");
		BuilderRun run = BuilderRun.run(dir, "-metamodel", "-s", "MM", "-local");
		assertEquals(0, run.code);
		assertTrue(Files.exists(dir.resolve("MetaModel/metamodel-local.jar")));
		assertTrue(run.output.contains("Uploaded to local-repository: file://"));
		// Checks the real ~/.m2 of the user running the tests, so this test leaves files there.
		assertTrue(Files.isDirectory(Paths.get(System.getProperty("user.home"), ".m2/repository/ibso/metamodel-local/1.0-SNAPSHOT")));
	}

	@Test
	public void recompileRunsDdl2hbmOnConfigApp() throws Exception {
		Path dir = BuilderRun.folder("RC");
		BuilderRun run = BuilderRun.run(dir, "-recompile", "-s", "RC");
		assertEquals(0, run.code);
		// Recompile first writes config_app.xml with the schema user from the settings.
		assertTrue(Files.readString(dir.resolve("config_app.xml")).contains("<user>demo</user>"));
		assertTrue(run.output.contains("Recompiling the operations of demo@127.0.0.1"));
		// Broken XML makes ddl2hbm exit with 1, and the builder is expected to print the failing
		// command; its own exit code is not checked.
		Files.writeString(dir.resolve("config_app.xml"), "not xml");
		BuilderRun broken = BuilderRun.run(dir, "-recompile", "-s", "RC");
		assertTrue(broken.output.contains("Программа завершилась с ошибкой 1: java -cp ddl2hbm.jar recompile config_app.xml"));
	}

	@Test
	public void interfaceIsUploadedForSchemaAndFailureStops() throws Exception {
		Path dir = BuilderRun.folder("IF");
		BuilderRun run = BuilderRun.run(dir, "-interface", "-s", "IF");
		assertEquals(0, run.code);
		// The uploader jar is expected to be fetched into lib before the upload.
		assertTrue(Files.exists(dir.resolve("lib/interface-uploader-1.0.0.jar")));
		assertTrue(run.output.contains("Interface uploaded to schema IF (user demo)"));
		// NOPE is not a schema in the copied settings, so the upload must stop with exit code 1.
		BuilderRun unknown = BuilderRun.run(dir, "-interface", "-s", "NOPE");
		assertEquals(1, unknown.code);
		assertTrue(unknown.output.contains("При загрузке интерфейса произошла ошибка"));
	}

	@Test
	public void testSettingsTwoFoldersBelowGlobalSettings() throws Exception {
		Path root = BuilderRun.folder("TST");
		// -test looks for GlobalSettings.xml two folders above the working folder: from tests/run
		// it finds root, from tests/run/deeper it finds nothing.
		Path dir = Files.createDirectories(root.resolve("tests/run"));
		BuilderRun run = BuilderRun.run(dir, "-test", "-s", "TST", "-sql", "select id from tests");
		assertEquals(0, run.code);
		// test.build must be an 8-digit date and a 6-digit time, joined by underscores with the
		// -sql text, e.g. 20240101_120000_select id from tests.
		assertTrue(Files.readString(dir.resolve("junit-settings.xml")).matches("(?s).*<entry key=\"test.build\">\\d{8}_\\d{6}_select id from tests</entry>.*"));
		String pom = Files.readString(dir.resolve("pom.xml"));
		assertTrue(pom.contains("<artifactId>junit-tests</artifactId>"));
		assertTrue(pom.contains("<artifactId>business-application-TST</artifactId>"));
		assertTrue(pom.contains(BuilderRun.REPO_URL + "/artifactory/repo"));
		BuilderRun noSettings = BuilderRun.run(Files.createDirectories(root.resolve("tests/run/deeper")), "-test", "-s", "TST");
		assertTrue(noSettings.output.contains("Не удалось открыть GlobalSettings.xml: "));
		Path nested = Files.createDirectories(root.resolve("tests/nested"));
		// An existing junit-settings.xml with an empty test.build must be filled in place with a
		// new stamp.
		Files.writeString(nested.resolve("junit-settings.xml"), "<properties><group><entry key=\"test.build\"></entry></group></properties>");
		assertEquals(0, BuilderRun.run(nested, "-test", "-s", "TST", "-sql", "q").code);
		assertTrue(Files.readString(nested.resolve("junit-settings.xml")).matches("(?s).*<entry key=\"test.build\">\\d{8}_\\d{6}_q</entry>.*"));
	}
}
