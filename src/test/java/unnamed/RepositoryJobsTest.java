/*
 * Checks repository jobs against the server at BuilderRun.REPO_URL. -export packs libraries into a
 * zip, -bundle fetches modules marked build="bundle" and writes a pom fragment, and -import
 * deploys libraries from an export zip to an Artifactory- or Nexus-style URL. versions writes the
 * libs.xml versions file, put uploads a file straight to the repository, and exportZip builds an
 * import archive holding three kinds of library. Import tests use timestamped names, so repeated
 * runs against the same repository never find their artifacts already present.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Резервная копия, bundle и импорт библиотек через репозиторий
 */
public class RepositoryJobsTest {

	private static final String ARTIFACTORY = BuilderRun.REPO_URL + "/artifactory";

	@BeforeClass
	public static void standIns() throws Exception {
		BuilderRun.startStandIns();
	}

	/**
	 * Overwrites libs.xml on each call, with platform2mca-version 2.55.1 always placed before the
	 * given module lines.
	 */
	private static Path versions(Path dir, String modules) throws Exception {
		Files.writeString(dir.resolve("libs.xml"), "<properties>\n"
				+ "<module groupId=\"ibso\" artifactId=\"platform2mca-version\" versionModule=\"2.55.1\" build=\"\"/>\n" + modules + "</properties>\n");
		return dir;
	}

	@Test
	public void exportOfParentPomLibraries() throws Exception {
		Path dir = BuilderRun.folder("EXP");
		Files.createDirectories(dir.resolve("out"));
		// -d names an output folder that must already exist; this run passes no -v.
		assertEquals(0, BuilderRun.run(dir, "-export", "-d", "out").code);
		List<String> zip = BuilderRun.entries(dir.resolve("out/2.55.1.zip"));
		assertTrue(zip.contains("export/other/commons-lang-2.6.jar"));
		assertTrue(zip.contains("export/other/commons-lang-2.6.pom"));
		// -full is expected to write a separate _mvn_repo zip that holds the parent pom in Maven
		// repository layout.
		assertEquals(0, BuilderRun.run(dir, "-export", "-d", "out", "-full").code);
		assertTrue(BuilderRun.entries(dir.resolve("out/2.55.1_mvn_repo.zip"))
				.contains("export/ibso/platform-parent-pom-oracle/PROD-SNAPSHOT/platform-parent-pom-oracle-PROD-SNAPSHOT.pom"));
	}

	@Test
	public void exportOfVersionsFileLibrariesFromRepository() throws Exception {
		Path dir = versions(BuilderRun.folder("EXP"), "<module groupId=\"ibso\" artifactId=\"jar-repack\" versionModule=\"1.0.0\" build=\"backup\"/>\n");
		Files.createDirectories(dir.resolve("out"));
		assertEquals(0, BuilderRun.run(dir, "-export", "-v", "libs", "-u", ARTIFACTORY, "-d", "out").code);
		List<String> zip = BuilderRun.entries(dir.resolve("out/2.55.1.zip"));
		assertTrue(zip.contains("export/ibso/jar-repack-1.0.0.jar"));
		assertTrue(zip.contains("export/ibso/jar-repack-1.0.0.pom"));

		// A module absent from the repository must fail the whole export with exit code 1 and name
		// the missing pom.
		versions(dir, "<module groupId=\"org.absent\" artifactId=\"absent\" versionModule=\"9.9\" build=\"backup\"/>\n");
		BuilderRun missing = BuilderRun.run(dir, "-export", "-v", "libs", "-u", ARTIFACTORY, "-d", "out");
		assertEquals(1, missing.code);
		assertTrue(missing.output.contains("Библиотека absent-9.9.pom не найдена в репозитории"));

		// Uploads builds 9, 10 and 11 of one snapshot with the same timestamp. The export must
		// pick 11, so build numbers must compare as numbers; compared as text, 9 would win.
		for (String build : new String[] { "9.jar", "9.pom", "10.jar", "10.pom", "11.jar", "11.pom" }) {
			put("ibso/snapshot-lib/1.0-SNAPSHOT/snapshot-lib-1.0-20260101.100000-" + build);
		}
		// Two snapshot builds with different timestamps: the later one, 110000-2, must be picked.
		put("ibso/snapshot-pom/1.0-SNAPSHOT/snapshot-pom-1.0-20260101.100000-1.pom");
		put("ibso/snapshot-pom/1.0-SNAPSHOT/snapshot-pom-1.0-20260101.110000-2.pom");
		versions(dir, "<module groupId=\"ibso\" artifactId=\"snapshot-lib\" versionModule=\"1.0-SNAPSHOT\" build=\"backup\"/>\n"
				+ "<module groupId=\"ibso\" artifactId=\"snapshot-pom\" versionModule=\"1.0-SNAPSHOT\" build=\"backup\"/>\n");
		assertEquals(0, BuilderRun.run(dir, "-export", "-v", "libs", "-u", ARTIFACTORY, "-d", "out").code);
		zip = BuilderRun.entries(dir.resolve("out/2.55.1.zip"));
		assertTrue(zip.contains("export/ibso/snapshot-lib-1.0-20260101.100000-11.jar"));
		assertTrue(zip.contains("export/ibso/snapshot-pom-1.0-20260101.110000-2.pom"));
	}

	private static void put(String path) throws Exception {
		// Uploads the path's own bytes, in the default charset, as content; the server must answer
		// 201.
		HttpURLConnection put = (HttpURLConnection) new URL(BuilderRun.REPO_URL + "/artifactory/repo/" + path).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		try (OutputStream out = put.getOutputStream()) {
			out.write(path.getBytes());
		}
		assertEquals(201, put.getResponseCode());
	}

	@Test
	public void bundleFetchesTaggedModulesAndWritesFragment() throws Exception {
		// Only the module marked build="bundle" is fetched; jar-repack, marked backup, must be
		// left out.
		Path dir = versions(BuilderRun.folder("BND"), "<module groupId=\"ibso\" artifactId=\"ddl2hbm\" versionModule=\"1.0.0\" build=\"bundle\"/>\n"
				+ "<module groupId=\"ibso\" artifactId=\"jar-repack\" versionModule=\"1.0.0\" build=\"backup\"/>\n");
		assertEquals(0, BuilderRun.run(dir, "-bundle", "-v", "libs", "-u", ARTIFACTORY, "-d", "modules").code);
		assertTrue(Files.exists(dir.resolve("bundle/ibso/ddl2hbm-1.0.0.jar")));
		assertFalse(Files.exists(dir.resolve("bundle/ibso/jar-repack-1.0.0.jar")));
		String fragment = Files.readString(dir.resolve("bundle/pom-fragment.xml"));
		assertTrue(fragment.contains("<artifactId>ddl2hbm</artifactId>"));
		assertTrue(fragment.contains("<destFileName>ddl2hbm-1.0.0.jar</destFileName>"));
		// The -d value ends up as outputDirectory in the fragment, while the jar itself is stored
		// under bundle/.
		assertTrue(fragment.contains("<outputDirectory>modules</outputDirectory>"));
		versions(dir, "<module groupId=\"ibso\" artifactId=\"platform-parent-pom-oracle\" versionModule=\"PROD-SNAPSHOT\" build=\"\"/>\n"
				+ "<module groupId=\"ibso\" artifactId=\"ddl2hbm\" versionModule=\"1.0.0\" build=\"bundle\"/>\n");
		// With no -u and the parent pom listed in the versions file, the fragment is expected
		// under target/bundle.
		assertEquals(0, BuilderRun.run(dir, "-bundle", "-v", "libs", "-d", "modules").code);
		assertTrue(Files.readString(dir.resolve("target/bundle/pom-fragment.xml")).contains("<artifactId>ddl2hbm</artifactId>"));
	}

	/**
	 * Архив экспорта: jar с pom, jar с pom.xml внутри, отдельный (родительский) pom
	 */
	private static Path exportZip(Path dir, String name) throws Exception {
		// Writes name.zip into dir; the import tests pass the name with or without .zip.
		Path zip = dir.resolve(name + ".zip");
		String pom = "<project><modelVersion>4.0.0</modelVersion><groupId>%s</groupId><artifactId>%s</artifactId><version>1.0</version>"
				+ "<packaging>%s</packaging></project>";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			out.putNextEntry(new ZipEntry("export/ibso/" + name + "-lib-1.0.jar"));
			// The inner stream writes a one-entry jar into the current outer entry. finish ends
			// that jar without closing out, so more outer entries can follow; closing jar at the
			// end of the block also closes out.
			try (ZipOutputStream jar = new ZipOutputStream(out)) {
				jar.putNextEntry(new ZipEntry("a.txt"));
				jar.finish();
				out.putNextEntry(new ZipEntry("export/ibso/" + name + "-lib-1.0.pom"));
				out.write(String.format(pom, "ibso", name + "-lib", "jar").getBytes());
				// A standalone pom with packaging pom and no jar beside it.
				out.putNextEntry(new ZipEntry("export/ibso/" + name + "-parent-1.0.pom"));
				out.write(String.format(pom, "ibso", name + "-parent", "pom").getBytes());
				// This jar carries its coordinates only in an inner META-INF/maven pom.xml, with
				// no pom file beside it.
				out.putNextEntry(new ZipEntry("export/other/" + name + "-solo-1.0.jar"));
				ZipOutputStream solo = new ZipOutputStream(out);
				solo.putNextEntry(new ZipEntry("META-INF/maven/org.demo/" + name + "-solo/pom.xml"));
				solo.write(String.format(pom, "org.demo", name + "-solo", "jar").getBytes());
				solo.finish();
			}
		}
		return zip;
	}

	@Test
	public void importIntoArtifactoryDeploysOnlyWhatIsMissing() throws Exception {
		Path dir = BuilderRun.folder("IMP");
		// A timestamped name keeps the first import's libraries absent from the repository.
		String name = "art" + System.currentTimeMillis();
		exportZip(dir, name);
		// -f gives the zip name without .zip. The URL has a trailing slash here and none in the
		// second run, so both forms must work.
		BuilderRun first = BuilderRun.run(dir, "-import", "-f", name, "-u", ARTIFACTORY + "/", "-i", "stand-in");
		assertEquals(0, first.code);
		assertTrue(BuilderRun.stored("ibso/" + name + "-lib/1.0").contains(name + "-lib-1.0.jar"));
		assertTrue(BuilderRun.stored("ibso/" + name + "-parent/1.0").contains(name + "-parent-1.0.pom"));
		// The solo jar is stored under org/demo, the groupId from its inner pom.xml, not under
		// ibso.
		assertTrue(BuilderRun.stored("org/demo/" + name + "-solo/1.0").contains(name + "-solo-1.0.jar"));
		// For an Artifactory URL the releases go to libs-releases-local.
		assertTrue(first.output.contains("/artifactory/libs-releases-local"));
		BuilderRun second = BuilderRun.run(dir, "-import", "-f", name, "-u", ARTIFACTORY, "-i", "stand-in");
		assertEquals(0, second.code);
		// A second import must deploy nothing and report each library as already present.
		assertFalse(second.output.contains("deploy:deploy-file"));
		assertTrue(second.output.contains("Библиотека " + name + "-solo-1.0.jar уже есть в репозитории"));
	}

	@Test
	public void importIntoNexus() throws Exception {
		Path dir = BuilderRun.folder("IMP");
		String name = "nx" + System.currentTimeMillis();
		exportZip(dir, name);
		// -repo nexus selects the Nexus style, and -ibso_repo names the target repository,
		// releases.
		BuilderRun run = BuilderRun.run(dir, "-import", "-f", name + ".zip", "-u", BuilderRun.REPO_URL + "/repository/", "-repo", "nexus",
				"-ibso_repo", "releases", "-i", "stand-in");
		assertEquals(0, run.code);
		assertTrue(run.output.contains("/repository/releases"));
		assertTrue(BuilderRun.stored("ibso/" + name + "-lib/1.0").contains(name + "-lib-1.0.pom"));
		// A repeated import into Nexus must also detect the library as present, with the URL given
		// without a trailing slash.
		assertTrue(BuilderRun.run(dir, "-import", "-f", name, "-u", BuilderRun.REPO_URL + "/repository", "-repo", "nexus").output
				.contains("Библиотека " + name + "-lib-1.0.jar уже есть в репозитории"));
	}

	@Test
	public void importOfZipWithoutLibraryFoldersFails() throws Exception {
		Path dir = BuilderRun.folder("IMP");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dir.resolve("empty.zip").toFile()))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
		}
		// An archive with no export/ibso folder must fail with exit code 1.
		BuilderRun run = BuilderRun.run(dir, "-import", "-f", "empty", "-u", ARTIFACTORY);
		assertEquals(1, run.code);
		assertTrue(run.output.contains("Каталог ./export/ibso не существует или в нём нет библиотек"));
	}
}
