package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * BuildManager, запущенный отдельным процессом java в рабочем каталоге с GlobalSettings.xml, как его
 * запускает пользователь, против заглушек из stubs/
 */
public class BuilderRun {

	static final String REPO_URL = "http://127.0.0.1:18081";

	static final Path STORAGE = Paths.get("stubs/target/storage").toAbsolutePath();

	private static boolean standInsStarted;

	final int code;

	final String output;

	private BuilderRun(int code, String output) {
		this.code = code;
		this.output = output;
	}

	static synchronized void startStandIns() throws Exception {
		if (!standInsStarted) {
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
		Files.write(dir.resolve("GlobalSettings.xml"), settings.replace("\"DEMO\"", "\"" + schema + "\"").getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	static BuilderRun run(Path dir, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), "unnamed.Builder"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		BuilderRun run = new BuilderRun(process.waitFor(), output);
		System.out.println(String.join(" ", args) + " -> " + run.code + "\n" + output);
		return run;
	}

	/**
	 * Файлы хранилища заглушки репозитория в каталоге группы/артефакта
	 */
	static List<String> stored(String path) throws IOException {
		Path dir = STORAGE.resolve(path);
		if (!Files.isDirectory(dir)) {
			return Collections.emptyList();
		}
		try (Stream<Path> walk = Files.walk(dir)) {
			return walk.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted().collect(Collectors.toList());
		}
	}

	static List<String> entries(Path zip) throws IOException {
		try (ZipFile file = new ZipFile(zip.toFile())) {
			return file.stream().map(e -> e.getName()).collect(Collectors.toList());
		}
	}
}
