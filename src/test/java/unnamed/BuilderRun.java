/*
 * Runs unnamed.Builder as a separate java process in a temporary working folder that holds a
 * GlobalSettings.xml copied from stubs/, and collects its exit code and merged output. After a
 * run, entries lists the names inside a jar or war, and stored asks the repository at REPO_URL
 * which files it holds for a group/artifact/version path. Call startStandIns before any test that
 * needs the repository, because it launches stubs/start.sh, once per JVM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

/**
 * BuildManager, запущенный отдельным процессом java в рабочем каталоге с GlobalSettings.xml, как его
 * запускает пользователь, против заглушек из stubs/
 */
public class BuilderRun {

	static final String REPO_URL = "http://127.0.0.1:18081";

	/**
	 * This flag is read and set only under the class lock in startStandIns, so the script runs at
	 * most once per JVM.
	 */
	private static boolean standInsStarted;

	final int code;

	final String output;

	private BuilderRun(int code, String output) {
		this.code = code;
		this.output = output;
	}

	static synchronized void startStandIns() throws Exception {
		if (!standInsStarted) {
			// A non-zero exit of the script fails the caller's setup, and the flag stays false, so
			// a later call tries again.
			assertEquals(0, new ProcessBuilder("sh", "stubs/start.sh").inheritIO().start().waitFor());
			standInsStarted = true;
		}
	}

	/**
	 * Новый рабочий каталог с GlobalSettings.xml из примера, схема DEMO названа schema
	 */
	static Path folder(String schema) throws IOException {
		Path dir = Files.createTempDirectory("buildmanager-");
		String settings = new String(Files.readAllBytes(Paths.get("stubs/GlobalSettings.xml")), StandardCharsets.UTF_8);
		// Only the quoted "DEMO" token is replaced, so folder("PLT") turns "DEMO" into "PLT" while
		// unquoted occurrences of DEMO stay as they are.
		Files.write(dir.resolve("GlobalSettings.xml"), settings.replace("\"DEMO\"", "\"" + schema + "\"").getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	static BuilderRun run(Path dir, String... args) throws Exception {
		// The child gets this JVM's class path, so it loads the same Builder classes and test
		// resources; the working folder is set on the process, not passed as an argument.
		List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), "unnamed.Builder"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// stderr is merged into stdout and read to the end before waitFor, so the child cannot
		// stall on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		BuilderRun run = new BuilderRun(process.waitFor(), output);
		System.out.println(String.join(" ", args) + " -> " + run.code + "\n" + output);
		return run;
	}

	/**
	 * Имена файлов, лежащих в репозитории заглушки по пути группа/артефакт/версия
	 */
	static List<String> stored(String path) throws IOException {
		// Takes the next-to-last path segment as the artifact id:
		// ibso/business-model-PLT/2.55.0-SNAPSHOT gives business-model-PLT. A path with no slash
		// throws ArrayIndexOutOfBoundsException.
		String artifactId = path.split("/")[path.split("/").length - 2];
		String search = new String(new URL(REPO_URL + "/artifactory/api/search/artifact?name=" + artifactId + "*").openStream().readAllBytes(),
				StandardCharsets.UTF_8);
		// Keeps only storage URIs whose file sits directly under the given path and ends at a
		// closing quote. So ".../repo/ibso/a/1.0/a-1.0.jar\"" yields a-1.0.jar, while files in
		// other versions or subfolders are skipped and duplicates are kept.
		Matcher uri = Pattern.compile("/api/storage/repo/" + Pattern.quote(path) + "/([^\"/]+)\"").matcher(search);
		List<String> files = new ArrayList<>();
		while (uri.find()) {
			files.add(uri.group(1));
		}
		return files;
	}

	static List<String> entries(Path zip) throws IOException {
		try (ZipFile file = new ZipFile(zip.toFile())) {
			// Returns the names in archive order and closes the file before returning.
			return file.stream().map(e -> e.getName()).collect(Collectors.toList());
		}
	}
}
