/*
 * Checks the -eclipse command for schema ECL. It must write the Settings folder (pool, jaas,
 * junit, web.xml, pom, ORM config and more) and a version.info, either from the default versions
 * or from a versions file given with -v. A schema argument that still holds an unresolved
 * ${version} must end in a non-zero exit and the missing-schema message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

public class EclipseTest {

	@BeforeClass
	public static void standIns() throws Exception {
		BuilderRun.startStandIns();
	}

	@Test
	public void settingsForSchemaFromParentPom() throws Exception {
		Path dir = BuilderRun.folder("ECL");
		BuilderRun run = BuilderRun.run(dir, "-eclipse", "-s", "ECL");
		assertEquals(0, run.code);
		Path settings = dir.resolve("Settings");
		String pool = Files.readString(settings.resolve("pool-settings.xml"));
		assertTrue(pool.contains("<entry key=\"maxPoolSize\">20</entry>"));
		assertTrue(pool.contains("<entry key=\"url\">jdbc:oracle:thin:@127.0.0.1:1521:ORCL</entry>"));
		// Realm entries belong only in jaas-settings.xml, never in the pool settings.
		assertFalse(pool.contains("realm"));
		assertTrue(Files.readString(settings.resolve("jaas-settings.xml")).contains("<entry key=\"realm\">ibso</entry>"));
		assertTrue(Files.readString(settings.resolve("junit-settings.xml")).contains("<entry key=\"test.build\">"));
		for (String file : new String[] { "cda-settings.xml", "settings.xml", "jetty.xml", "log4j.properties" }) {
			assertTrue(file, Files.exists(settings.resolve(file)));
		}
		assertTrue(Files.readString(settings.resolve("web.xml")).contains("version=\"3.1\""));
		String pom = Files.readString(settings.resolve("pom.xml"));
		assertTrue(pom.contains("<artifactId>platform-parent-pom-oracle</artifactId>"));
		assertTrue(pom.contains("<artifactId>business-application-ECL</artifactId>"));
		// The generated pom must point its repository at REPO_URL.
		assertTrue(pom.contains("<url>" + BuilderRun.REPO_URL + "/artifactory/repo</url>"));
		assertTrue(pom.contains("<platform2mca>MCA</platform2mca>"));
		assertTrue(Files.readString(settings.resolve("config_orm.xml")).contains("<user>demo</user>"));
		// With default versions, version.info goes under src/main/webapp and splits 2.55.0 into
		// version 2.55 and build number 1.
		assertTrue(Files.readString(dir.resolve("src/main/webapp/version.info")).contains("app.version=2.55\napp.buildNumber=1"));
	}

	@Test
	public void versionsFileAndOldWebXml() throws Exception {
		Path dir = BuilderRun.folder("ECL");
		// The versions file pins business-application 2.40.0-SNAPSHOT and platform2mca-version
		// 2.40.7. -v old names the file without its .xml extension.
		Files.writeString(dir.resolve("old.xml"), "<properties>\n"
				+ "<module groupId=\"ibso\" artifactId=\"business-application\" versionModule=\"2.40.0-SNAPSHOT\" build=\"pltfm\"/>\n"
				+ "<module groupId=\"ibso\" artifactId=\"platform2mca-version\" versionModule=\"2.40.7\" build=\"\"/>\n</properties>\n");
		assertEquals(0, BuilderRun.run(dir, "-eclipse", "-s", "ECL", "-v", "old").code);
		// The older platform version must give web.xml version 2.5 instead of 3.1 and the pom
		// version 2.40.0-ECL.
		assertTrue(Files.readString(dir.resolve("Settings/web.xml")).contains("version=\"2.5\""));
		assertTrue(Files.readString(dir.resolve("Settings/pom.xml")).contains("<version>2.40.0-ECL</version>"));
		// In this case version.info is written to the working folder root, with version 2.40 and
		// build 7.
		assertTrue(Files.readString(dir.resolve("version.info")).contains("app.version=2.40\napp.buildNumber=7"));
	}

	@Test
	public void schemaMustBeGiven() throws Exception {
		// A schema still holding the ${version} placeholder counts as not given.
		BuilderRun run = BuilderRun.run(BuilderRun.folder("ECL"), "-eclipse", "-s", "${version}");
		assertNotEquals(0, run.code);
		assertTrue(run.output.contains("Не задана схема (-s)"));
	}
}
