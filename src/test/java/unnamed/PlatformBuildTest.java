/*
 * Builds schema PLT step by step in one working folder shared by the tests, so the tests must run
 * in name order a_ to g_, each relying on the files and repository uploads left by earlier ones.
 * The setup records how many model and application jars the repository already holds, and later
 * tests compare against those counts plus the deploys made so far. The sequence covers model,
 * application and war builds, an OSGi war, a debug war and differential builds with -optimize. h_
 * checks two failures in folders of its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Сборка одной схемы в одном рабочем каталоге, как её ведёт пользователь: модель, приложение, war,
 * дифференциальная сборка
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformBuildTest {

	/**
	 * Repository paths in group/artifact/version form, passed to BuilderRun.stored.
	 */
	private static final String MODEL = "ibso/business-model-PLT/2.55.0-SNAPSHOT";

	private static final String APP = "ibso/business-application-PLT/2.55.0-SNAPSHOT";

	/**
	 * Shared working folder for tests a_ to g_.
	 */
	private static Path dir;

	/**
	 * Target of was_folder in the settings; c_ expects the moved war in a subfolder here.
	 */
	private static Path wars;

	/**
	 * Jar counts taken before any build in this class. The repository may already hold jars from
	 * earlier runs, so tests assert differences rather than totals.
	 */
	private static long models;

	private static long apps;

	@BeforeClass
	public static void folder() throws Exception {
		BuilderRun.startStandIns();
		dir = BuilderRun.folder("PLT");
		wars = Files.createTempDirectory("wars-");
		Path settings = dir.resolve("GlobalSettings.xml");
		// Adds a was_folder element pointing at wars, with a trailing slash, just before
		// <schemas>; this works only if the settings copy contains that tag.
		Files.writeString(settings, Files.readString(settings).replace("<schemas>", "<was_folder>" + wars + "/</was_folder>\n\t<schemas>"));
		models = jars(MODEL);
		apps = jars(APP);
	}

	private static long jars(String path) throws Exception {
		// Counts only .jar names, so poms or other files deployed alongside do not change the
		// count.
		return BuilderRun.stored(path).stream().filter(f -> f.endsWith(".jar")).count();
	}

	@Test
	public void a_modelIsBuiltAndDeployed() throws Exception {
		BuilderRun run = BuilderRun.run(dir, "-model", "-s", "PLT");
		assertEquals(0, run.code);
		// One model build must add exactly one jar: 3 jars stored before gives 4 after.
		assertEquals(models + 1, jars(MODEL));
		Path jar = dir.resolve("BusinessModel/target/business-model-PLT-2.55.0-SNAPSHOT.jar");
		List<String> entries = BuilderRun.entries(jar);
		for (String entry : new String[] { "ru/fentetec/platform/business/model/Client.class", "settings.xml", "version.info",
				"META-INF/mappings.lst", "META-INF/maven/ibso/business-model-PLT/pom.xml",
				"ru/fentetec/platform/business/constraints/constraints.sql", "ru/fentetec/platform/business/indexes/indexes.sql" }) {
			assertTrue(entry, entries.contains(entry));
		}
		try (JarFile file = new JarFile(jar.toFile())) {
			// The model jar is expected to be repacked, which the Repacked-By manifest attribute
			// marks.
			assertEquals("jar-repack", file.getManifest().getMainAttributes().getValue("Repacked-By"));
		}
	}

	@Test
	public void b_applicationIsBuiltDeployedAndSettingsWritten() throws Exception {
		BuilderRun run = BuilderRun.run(dir, "-app", "-s", "PLT");
		assertEquals(0, run.code);
		// One application build must add exactly one application jar, just as a_ did for the
		// model.
		assertEquals(apps + 1, jars(APP));
		Path jar = dir.resolve("BusinessApplication/target/business-application-PLT-2.55.0-SNAPSHOT.jar");
		List<String> entries = BuilderRun.entries(jar);
		for (String entry : new String[] { "ru/fentetec/platform/business/methods/ClientMethods.class",
				"ru/fentetec/platform/business/impl/BusinessApplicationFactoryImpl.class",
				"ru/fentetec/platform/business/impl/BusinessApplicationFactoryActivator.class", "OSGI-INF/blueprint/blueprint.xml",
				"settings.xml", "version.info" }) {
			assertTrue(entry, entries.contains(entry));
		}
		try (JarFile file = new JarFile(jar.toFile())) {
			// Bundle-Version must be 1.0. followed by exactly ten digits, e.g. 1.0.1234567890.
			assertTrue(file.getManifest().getMainAttributes().getValue("Bundle-Version").matches("1\\.0\\.\\d{10}"));
		}
		// The compile log goes to app_compile.txt in the working folder, and the summary goes to
		// the output.
		assertTrue(Files.readString(dir.resolve("app_compile.txt")).contains("[javac] Compiling"));
		assertTrue(run.output.contains("Compile errors: 0"));
		assertTrue(Files.exists(dir.resolve("Settings/pool-settings.xml")));
	}

	@Test
	public void c_warHoldsModelAndApplicationAndIsMoved() throws Exception {
		// -deploy is expected to put a .deploy file next to the moved war.
		BuilderRun run = BuilderRun.run(dir, "-war", "-s", "PLT", "-deploy");
		assertEquals(0, run.code);
		String war = "platform2mca-2.55.0-PLT.war";
		List<String> entries = BuilderRun.entries(dir.resolve("target/" + war));
		// The jars are matched by pattern because the part after 2.55.0- is not fixed by this
		// test.
		assertTrue(entries.stream().anyMatch(e -> e.matches("WEB-INF/lib/business-model-PLT-2\\.55\\.0-.*\\.jar")));
		assertTrue(entries.stream().anyMatch(e -> e.matches("WEB-INF/lib/business-application-PLT-2\\.55\\.0-.*\\.jar")));
		assertTrue(entries.contains("WEB-INF/lib/ojdbc8-21.9.0.0.jar"));
		assertTrue(entries.contains("WEB-INF/web.xml"));
		assertTrue(entries.contains("version.info"));
		assertTrue(entries.contains("META-INF/Licences/LICENSE.txt"));
		// c_ runs before d_ and e_, so wars holds only the subfolder that this move created. The
		// same subfolder name must also appear under WARS in the working folder.
		try (var dates = Files.list(wars)) {
			// get fails the test if wars is empty, meaning nothing was moved.
			Path moved = dates.findFirst().get();
			assertTrue(Files.exists(moved.resolve(war)));
			assertTrue(Files.exists(moved.resolve(war.replace(".war", ".deploy"))));
			assertTrue(Files.exists(dir.resolve("WARS").resolve(moved.getFileName()).resolve(war)));
		}
	}

	@Test
	public void d_osgiWar() throws Exception {
		BuilderRun run = BuilderRun.run(dir, "-war", "-s", "PLT", "-o", "-skip_movement_linux");
		assertEquals(0, run.code);
		// -o is expected to produce a separate war named with an -osgi suffix.
		List<String> entries = BuilderRun.entries(dir.resolve("target/platform2mca-2.55.0-PLT-osgi.war"));
		assertTrue(entries.contains("META-INF/services/cda-settings.dtd"));
		try (JarFile file = new JarFile(dir.resolve("target/platform2mca-2.55.0-PLT-osgi.war").toFile())) {
			// The OSGi war's manifest must name the bundle ibso.platform2mca.
			assertEquals("ibso.platform2mca", file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName"));
		}
	}

	@Test
	public void e_debugWarAddsRebelFilesToLibraries() throws Exception {
		// The versions file marks model and application with build="wars" and pins
		// platform2mca-version 2.55.1; -v debug selects this file.
		Files.writeString(dir.resolve("debug.xml"), "<properties>\n"
				+ "<module groupId=\"ibso\" artifactId=\"business-model\" versionModule=\"2.55.0-SNAPSHOT\" build=\"wars\"/>\n"
				+ "<module groupId=\"ibso\" artifactId=\"business-application\" versionModule=\"2.55.0-SNAPSHOT\" build=\"wars\"/>\n"
				+ "<module groupId=\"ibso\" artifactId=\"platform2mca-version\" versionModule=\"2.55.1\" build=\"\"/>\n</properties>\n");
		BuilderRun run = BuilderRun.run(dir, "-war", "-s", "PLT", "-v", "debug", "-debug", "-skip_movement_linux");
		assertEquals(0, run.code);
		List<String> entries = BuilderRun.entries(dir.resolve("target/platform2mca-2.55.0-PLT.war"));
		// With this versions file the model is packed under its plain name, without the -PLT
		// suffix.
		assertTrue(entries.contains("WEB-INF/lib/business-model-2.55.0-SNAPSHOT.jar"));
		// -debug is expected to add rebel-remote.xml into the application library in lib and to
		// write rebel.xml pointing at /PLT/target/classes.
		assertTrue(BuilderRun.entries(dir.resolve("lib/business-application-2.55.0-SNAPSHOT.jar")).contains("rebel-remote.xml"));
		assertTrue(Files.readString(dir.resolve("rebel.xml")).contains("/PLT/target/classes"));
	}

	@Test
	public void f_optimizeRebuildsModelWithoutSchemaServer() throws Exception {
		// A report resource added after a_ must be picked up by the rebuild.
		Path reports = Files.createDirectories(dir.resolve("BusinessModel/src/main/resources/reports"));
		Files.writeString(reports.resolve("client.txt"), "report");
		BuilderRun run = BuilderRun.run(dir, "-optimize", "-s", "PLT");
		assertEquals(0, run.code);
		// The schema query fails in this setup, and the builder is expected to report that and
		// then require a model build.
		assertTrue(run.output.contains("Ошибка выполнения запроса к схеме"));
		assertTrue(run.output.contains("Требуется сборка модели"));
		// models + 2 counts the deploys from a_ and this test. The application count stays at apps
		// + 1, because only b_ has deployed the application so far.
		assertEquals(models + 2, jars(MODEL));
		assertEquals(apps + 1, jars(APP));
		// The rebuilt model is read from lib in the working folder, not from BusinessModel/target.
		Path model = dir.resolve("lib/business-model-PLT-2.55.0-SNAPSHOT.jar");
		assertTrue(BuilderRun.entries(model).contains("ru/fentetec/platform/business/model/Account.class"));
		assertTrue(BuilderRun.entries(model).contains("reports/client.txt"));
		// The application is compiled into target/classes even though this run does not deploy it.
		assertTrue(Files.exists(dir.resolve("BusinessApplication/target/classes/ru/fentetec/platform/business/methods/ClientMethods.class")));
	}

	@Test
	public void g_optimizeUpdateDeploysApplication() throws Exception {
		BuilderRun run = BuilderRun.run(dir, "-optimize", "-s", "PLT", "-update");
		assertEquals(0, run.code);
		assertTrue(run.output.contains("Бизнес-приложение обновлено"));
		// -update also deploys the application, which is the second application deploy: apps + 2.
		assertEquals(apps + 2, jars(APP));
		assertTrue(BuilderRun.entries(dir.resolve("lib/business-application-PLT-2.55.0-SNAPSHOT.jar"))
				.contains("ru/fentetec/platform/business/methods/AccountMethods.class"));
		// A pom_app.xml in the working folder is expected to make the next -update fail with exit
		// code 1 and skip the update message.
		Path pom = Files.writeString(dir.resolve("pom_app.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>ibso</groupId>"
				+ "<artifactId>business-application-PLT</artifactId><version>2.55.0-SNAPSHOT</version></project>");
		BuilderRun noDistribution = BuilderRun.run(dir, "-optimize", "-s", "PLT", "-update");
		// Deleted before the assertions, so a failed assertion cannot leave the file behind for
		// later runs in this folder.
		Files.delete(pom);
		assertEquals(1, noDistribution.code);
		assertTrue(noDistribution.output.contains("При сборке бизнес-приложения произошла ошибка"));
		assertFalse(noDistribution.output.contains("Бизнес-приложение обновлено"));
	}

	@Test
	public void h_warOfSchemaWithoutModelFails() throws Exception {
		// Schema NOMODEL has no built model in its new folder, so the war build must fail with
		// exit code 1.
		BuilderRun run = BuilderRun.run(BuilderRun.folder("NOMODEL"), "-war", "-s", "NOMODEL");
		assertEquals(1, run.code);
		assertTrue(run.output.contains("При сборке war произошла ошибка"));
		Path empty = Files.createTempDirectory("buildmanager-");
		BuilderRun noSettings = BuilderRun.run(empty, "-war", "-s", "NOMODEL");
		assertEquals(1, noSettings.code);
		// A folder without GlobalSettings.xml must end the output with a message naming the full
		// path that was looked up.
		assertTrue(noSettings.output.trim().endsWith("Не удалось открыть GlobalSettings.xml в " + empty.resolve("GlobalSettings.xml")));
	}
}
