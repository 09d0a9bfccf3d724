/*
 * Static toolbox for the build. It reads settings and pom XML, rewrites pom repositories, and runs
 * external programs (mvn, ant, java -jar tools, user scripts, scp) through one runner that echoes
 * their merged output and records failure in the shared error flag. Platform tools are first
 * fetched by maven-dependency-plugin get into the working directory as tool.jar and then started
 * from there. core-metamodel-cache-starter runs as a background process: start it, wait for its
 * port, then stop it, in that order, through the coreMetaModelCacheStarter field. Zip, resource
 * and version-info helpers complete it.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.configuration.utils.PropertiesXML.Property;

/**
 * Общие операции сборки: настройки, запуск программ, инструменты платформы, файлы
 */
public class Utils extends FileDoc {

	/**
	 * Name of the pom property element that changeRepoPom writes the version into.
	 */
	public static final String PLATFORM2MCA = "platform2mca";
	public static final String PLATFORM2MCAVERSION = "platform2mca-version";
	/**
	 * Artifact ids that parseLibs drops for the proxy scheme and that downloadLibs fetches under a
	 * scheme-specific id.
	 */
	public static final String BUSINESS_APP = "business-application";
	public static final String BUSINESS_MODEL = "business-model";

	/**
	 * Group id under which downloadTool fetches the platform tools.
	 */
	private static final String IBSO = "ibso";
	private static final String DDL2HBM = "ddl2hbm";
	private static final String COMPILER_RUNNER = "compiler-runner";
	private static final String CORE_METAMODEL_CACHE_STARTER = "core-metamodel-cache-starter";
	private static final String JAR_REPACK = "jar-repack";
	/**
	 * Written to the working directory by generateEffectivePom.
	 */
	private static final String EFFECTIVE_POM = "effective_pom.xml";
	/**
	 * Maven profile passed by mvnOSGIPackage.
	 */
	private static final String OSGI_PROFILE = "-Pcreate-bundle-manifest";
	/**
	 * Pinned plugin goals. get fetches a single artifact to a file, and copy-dependencies is used
	 * by mvnBackup.
	 */
	private static final String MVN_GET = "org.apache.maven.plugins:maven-dependency-plugin:2.4:get";
	private static final String MVN_COPY = "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies";
	/**
	 * Comma list used as include or exclude group ids, which splits the backup into platform and
	 * other libraries.
	 */
	private static final String PLATFORM_GROUPS = "ibso,ru.fentetec.platform";

	/**
	 * Порт, на котором core-metamodel-cache-starter принимает compiler-runner
	 */
	public static final int CORE_METAMODEL_CACHE_PORT = 65482;
	/**
	 * Number of one-second connection attempts, so waiting lasts roughly two minutes.
	 */
	private static final int CORE_METAMODEL_CACHE_TIMEOUT = 120;

	/**
	 * Background starter handle. It is set by startCoreMetaModelCacheStarter, read by wait and
	 * stop, and null until started.
	 */
	private static Process coreMetaModelCacheStarter;

	/**
	 * Признак того, что запущенная программа завершилась с ошибкой
	 */
	public static boolean error = false;

	/**
	 * Linear search by artifact id. The first match wins, and null means absent, which
	 * downloadTool turns into an exception.
	 */
	public static String getVersionProp(List<Property> versionMap, String key) {
		for (Property property : versionMap) {
			if (key.equals(property.getArtifactId())) {
				return property.getVersion();
			}
		}
		return null;
	}

	/**
	 * Returns null instead of throwing when the file cannot be parsed.
	 */
	public static String getRepoUrl(String path) {
		Document doc = getParseDoc(path, false);
		return doc == null ? null : getRepoUrl(doc);
	}

	public static String getRepoUrl(Document doc) {
		return getSetting(doc, "repoUrl");
	}

	public static String getM2Repo(Document doc) {
		return getSetting(doc, "M2_REPO");
	}

	public static String getWarsFolder(Document doc) {
		return getSetting(doc, "was_folder");
	}

	/**
	 * Reads the first element with that tag anywhere in the document, trimmed. A missing or blank
	 * element gives null.
	 */
	private static String getSetting(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes.getLength() == 0 || nodes.item(0).getTextContent().trim().isEmpty()) {
			return null;
		}
		return nodes.item(0).getTextContent().trim();
	}

	/**
	 * Все репозитории pom направляются на repoUrl из GlobalSettings.xml, в
	 * свойство platform2mca записывается версия
	 */
	public static void changeRepoPom(String pom, String settings, String platform2mca) {
		Document doc = getParseDoc(pom, false);
		if (doc == null) {
			throw new RuntimeException(Messages.getString("Utils.CanNotReadFile") + pom); //$NON-NLS-1$
		}
		// A null repoUrl leaves every url untouched, but the property is still written and the
		// file saved.
		String repoUrl = getRepoUrl(settings);
		NodeList urls = doc.getElementsByTagName("url");
		for (int i = 0; repoUrl != null && i < urls.getLength(); i++) {
			String parent = urls.item(i).getParentNode().getNodeName();
			// Only urls directly under repository-type elements are replaced; a project or scm url
			// stays as it is.
			if (Arrays.asList("repository", "pluginRepository", "snapshotRepository").contains(parent)) {
				urls.item(i).setTextContent(repoUrl);
			}
		}
		Element project = doc.getDocumentElement();
		// Uses the root's direct properties child, appending it at the end of project if absent;
		// the platform2mca element inside it is handled the same way.
		Element properties = child(project, "properties");
		if (properties == null) {
			properties = (Element) project.appendChild(doc.createElement("properties"));
		}
		Element property = child(properties, PLATFORM2MCA);
		if (property == null) {
			property = (Element) properties.appendChild(doc.createElement(PLATFORM2MCA));
		}
		property.setTextContent(platform2mca);
		System.out.println(Messages.getString("Utils.RepositoryReplacement") + pom + ": " + repoUrl); //$NON-NLS-1$
		try {
			// Writes the modified DOM back over the same pom with an identity transform in UTF-8.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(new File(pom)));
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotSaveFile") + pom, e); //$NON-NLS-1$
		}
	}

	/**
	 * Checks direct children only, not deeper descendants, and returns null if none matches.
	 */
	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * @return {тип драйвера, сервер, порт, база, пользователь, пароль, url} из
	 *         ./config_orm.xml
	 */
	public static String[] parseConfig() {
		// Reads from the working directory. Each tag's first occurrence anywhere is trimmed;
		// absent tags give empty strings, so the array always has seven entries.
		Document doc = getParseDoc("config_orm.xml", false);
		if (doc == null) {
			throw new RuntimeException(Messages.getString("Utils.CanNotReadFile") + "config_orm.xml"); //$NON-NLS-1$
		}
		String[] tags = { "driver", "server", "port", "database", "user", "psw", "url" };
		String[] config = new String[tags.length];
		for (int i = 0; i < tags.length; i++) {
			NodeList nodes = doc.getElementsByTagName(tags[i]);
			config[i] = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
		}
		return config;
	}

	/**
	 * Пароли в настройках хранятся в Base64
	 */
	public static String decrypt(String psw) {
		// The value is trimmed before decoding so surrounding whitespace from XML text is
		// accepted; text that is not Base64 throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(psw.trim()), StandardCharsets.UTF_8);
	}

	public static boolean isWindows() {
		// Case-insensitive match on os.name, so Windows 10 gives true.
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}

	private static List<String> command(String program, String... args) {
		List<String> command = new ArrayList<String>();
		// On Windows mvn and ant are batch scripts, so they are run through cmd /c to let the
		// shell resolve them.
		if (isWindows() && ("mvn".equals(program) || "ant".equals(program))) {
			command.addAll(Arrays.asList("cmd", "/c"));
		}
		command.add(program);
		// Null or empty arguments are dropped, which lets callers pass optional ones such as a
		// profile or props as null.
		for (String arg : args) {
			if (arg != null && !arg.isEmpty()) {
				command.add(arg);
			}
		}
		return command;
	}

	public static boolean execProgram(String line, String dir) {
		// Splits on whitespace, so no single argument can contain a space; it adds no cmd /c
		// wrapper and writes no log.
		return execProgram(Arrays.asList(line.trim().split("\\s+")), dir, null);
	}

	/**
	 * Запуск программы с выводом на консоль и, если задан, в файл журнала
	 */
	private static boolean execProgram(List<String> command, String dir, String log) {
		System.out.println(Messages.getString("Utils.Executing") + String.join(" ", command) //$NON-NLS-1$
				+ Messages.getString("Utils.InFolder") + dir); //$NON-NLS-1$
		try {
			// stderr is merged into stdout so one reader drains both and the child cannot block on
			// a full pipe.
			Process process = new ProcessBuilder(command).directory(new File(dir)).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					PrintWriter writer = log == null ? null : new PrintWriter(new FileWriter(log))) {
				String line;
				while ((line = reader.readLine()) != null) {
					System.out.println(line);
					if (writer != null) {
						writer.println(line);
					}
				}
			}
			// waitFor is called after the output ends. A non-zero exit sets the shared error flag,
			// which this class only ever sets to true.
			int code = process.waitFor();
			if (code != 0) {
				error = true;
				System.out.println(Messages.getString("Utils.ProgramFailed") + code + ": " + String.join(" ", command)); //$NON-NLS-1$
				return false;
			}
			return true;
		} catch (IOException | InterruptedException e) {
			error = true;
			System.out.println(Messages.getString("Utils.ProgramFailed") + e.getMessage()); //$NON-NLS-1$
			return false;
		}
	}

	public static boolean callAnt(String dir, String schema, String buildFile) {
		return callAnt(dir, schema, buildFile, null);
	}

	/**
	 * ant -f с параметром schema; за именем файла могут идти параметры -D
	 */
	public static boolean callAnt(String dir, String schema, String buildFile, String log) {
		// 'build.xml -Dx=1' gives ant -f build.xml -Dschema=S -Dx=1: the first word is the file,
		// and the rest go after the schema property.
		List<String> words = Arrays.asList(buildFile.trim().split("\\s+"));
		List<String> command = command("ant", "-f", words.get(0), "-Dschema=" + schema);
		command.addAll(words.subList(1, words.size()));
		return execProgram(command, dir, log == null ? null : new File(log).getAbsolutePath());
	}

	public static boolean userScripts(String name) {
		return userScripts(name, null);
	}

	/**
	 * Запуск пользовательского скрипта из рабочего каталога
	 * 
	 * @return был ли такой скрипт
	 */
	public static boolean userScripts(String name, String props) {
		// Looked up relative to the working directory as name.bat on Windows and name.sh
		// elsewhere.
		File script = new File(name + (isWindows() ? ".bat" : ".sh"));
		if (!script.exists()) {
			return false;
		}
		System.out.println(Messages.getString("Utils.UserScript") + script.getName()); //$NON-NLS-1$
		// props goes as one argument and is dropped when null. The script's exit status changes
		// only the error flag, not the returned value.
		execProgram(isWindows() ? command("cmd", "/c", script.getName(), props) : command("sh", script.getName(), props), ".", null);
		return true;
	}

	public static boolean mvnPackage(String dir) {
		return mvnPackage(dir, null);
	}

	public static boolean mvnPackage(String dir, String profile) {
		// -B runs Maven non-interactively, and a null profile is dropped.
		return execProgram(command("mvn", "-B", "package", profile), dir, null);
	}

	public static boolean mvnOSGIPackage(String dir) {
		return mvnPackage(dir, OSGI_PROFILE);
	}

	public static boolean mvnDeploy(String file, String folder, String pom, String url, String id) {
		// deploy-file runs in folder, so relative file and pom paths resolve against it.
		return execProgram(command("mvn", "-B", "deploy:deploy-file", "-Dfile=" + file, "-DpomFile=" + pom, "-Durl=" + url,
				"-DrepositoryId=" + id), folder, null);
	}

	public static boolean mvnDeployPom(String pom, String folder, String url, String id) {
		// Same deploy with the pom as both file and pomFile and pom packaging, publishing the pom
		// alone.
		return execProgram(command("mvn", "-B", "deploy:deploy-file", "-Dfile=" + pom, "-DpomFile=" + pom, "-Dpackaging=pom",
				"-Durl=" + url, "-DrepositoryId=" + id), folder, null);
	}

	public static void mvnDeploy(String dir, String file) {
		mvnDeploy(dir, file, true);
	}

	/**
	 * Развертывание файла с dir/pom.xml в его distributionManagement
	 */
	public static void mvnDeploy(String dir, String file, boolean stopOnFailure) {
		String pom = dir + "/pom.xml";
		// The URL and repository id come from the pom's distributionManagement. With stopOnFailure
		// a failed deploy exits the JVM with status 1.
		if (!mvnDeploy(file, dir, "pom.xml", getDeployUrl(pom), getRepoId(pom))) {
			System.out.println(Messages.getString("Utils.DeployFailed") + file); //$NON-NLS-1$
			if (stopOnFailure) {
				System.exit(1);
			}
		}
	}

	public static String getDeployUrl(String pom) {
		return getDistribution(pom, "url");
	}

	public static String getRepoId(String pom) {
		return getDistribution(pom, "id");
	}

	private static String getDistribution(String pom, String name) {
		Document doc = getParseDoc(pom, false);
		if (doc == null) {
			throw new RuntimeException(Messages.getString("Utils.CanNotReadFile") + pom); //$NON-NLS-1$
		}
		// Only the project's own version element counts. With a SNAPSHOT version
		// snapshotRepository is preferred and repository is the fallback: 1.0-SNAPSHOT with both
		// gives the snapshot entry, and 1.0 gives repository.
		Element version = child(doc.getDocumentElement(), "version");
		Element distribution = child(doc.getDocumentElement(), "distributionManagement");
		Element repository = null;
		if (distribution != null && version != null && version.getTextContent().endsWith("SNAPSHOT")) {
			repository = child(distribution, "snapshotRepository");
		}
		if (distribution != null && repository == null) {
			repository = child(distribution, "repository");
		}
		// A missing section, repository or requested child throws instead of returning null.
		if (repository == null || child(repository, name) == null) {
			throw new RuntimeException(Messages.getString("Utils.NoDistributionManagement") + pom); //$NON-NLS-1$
		}
		return child(repository, name).getTextContent().trim();
	}

	/**
	 * Библиотеки pom собираются в target/export (ibso и other), с full - весь
	 * нужный им maven-репозиторий в export
	 */
	public static void mvnBackup(String dir, boolean full) {
		// Exit codes are not checked here, so failures show only in the error flag.
		if (full) {
			execProgram(command("mvn", "-B", MVN_COPY, "-DoutputDirectory=export", "-Dmdep.useRepositoryLayout=true",
					"-Dmdep.copyPom=true", "-Dmdep.addParentPoms=true"), dir, null);
		} else {
			execProgram(command("mvn", "-B", MVN_COPY, "-DoutputDirectory=target/export/ibso", "-Dmdep.copyPom=true",
					"-DincludeGroupIds=" + PLATFORM_GROUPS), dir, null);
			execProgram(command("mvn", "-B", MVN_COPY, "-DoutputDirectory=target/export/other", "-Dmdep.copyPom=true",
					"-DexcludeGroupIds=" + PLATFORM_GROUPS), dir, null);
		}
	}

	private static boolean getArtifact(String artifact, String dest) {
		// Runs in the working directory against PropertiesXML.REPO_URL. -U forces an update check,
		// and transitive=false fetches only that artifact.
		return execProgram(command("mvn", "-B", "-U", MVN_GET, "-DrepoUrl=" + PropertiesXML.REPO_URL, "-Dartifact=" + artifact,
				"-Ddest=" + dest, "-Dtransitive=false"), ".", null);
	}

	private static void downloadTool(List<Property> versionMap, String tool) {
		String version = getVersionProp(versionMap, tool);
		// Fetched as ibso:tool:version into tool.jar. A missing version or failed download throws,
		// and the download is skipped when the version is missing.
		if (version == null || !getArtifact(IBSO + ":" + tool + ":" + version, tool + ".jar")) {
			throw new RuntimeException(Messages.getString("Utils.CanNotDownload") + tool); //$NON-NLS-1$
		}
	}

	public static void downloadDdl2hbm(List<Property> versionMap) {
		downloadTool(versionMap, DDL2HBM);
	}

	public static void downloadCompilerRunner(List<Property> versionMap) {
		downloadTool(versionMap, COMPILER_RUNNER);
	}

	public static void downloadCoreMetaModelCacheStarter(List<Property> versionMap) {
		downloadTool(versionMap, CORE_METAMODEL_CACHE_STARTER);
	}

	/**
	 * @return false, если в списке версий нет jar-repack
	 */
	public static boolean downloadJarRepack(List<Property> versionMap) {
		// Optional tool: an absent version returns false instead of throwing.
		if (getVersionProp(versionMap, JAR_REPACK) == null) {
			return false;
		}
		downloadTool(versionMap, JAR_REPACK);
		return true;
	}

	public static void downloadParentPom(Property pom) {
		// Fetched as groupId:artifactId:version:pom into artifactId.pom in the working directory,
		// the file that generateEffectivePom reads.
		if (!getArtifact(pom.getGroupId() + ":" + pom.getArtifactId() + ":" + pom.getVersion() + ":pom", pom.getArtifactId() + ".pom")) {
			throw new RuntimeException(Messages.getString("Utils.CanNotDownload") + pom.getArtifactId()); //$NON-NLS-1$
		}
	}

	public static void generateEffectivePom(Property pom) {
		// Must follow downloadParentPom, since it reads artifactId.pom from the working directory.
		if (!execProgram(command("mvn", "-B", "org.apache.maven.plugins:maven-help-plugin:3.4.0:effective-pom", "-f",
				pom.getArtifactId() + ".pom", "-Doutput=" + EFFECTIVE_POM), ".", null)) {
			throw new RuntimeException(Messages.getString("Utils.CanNotCreate") + EFFECTIVE_POM); //$NON-NLS-1$
		}
	}

	private static boolean startTool(String tool, String... args) {
		List<String> command = command("java", args);
		// Inserts -jar tool.jar right after java, so ddl2hbm with args a b runs java -jar
		// ddl2hbm.jar a b; empty args are already dropped by command.
		command.addAll(1, Arrays.asList("-jar", tool + ".jar"));
		return execProgram(command, ".", null);
	}

	public static boolean startDdl2hbm(String[] args) {
		return startTool(DDL2HBM, args);
	}

	/**
	 * compiler-runner с параметрами схемы (-name=value) и метамодели
	 * (-mm_name=value)
	 */
	public static boolean startCompilerRunner(Map<String, String> schemaParameters, Map<String, String> metamodelParameters, String[] args) {
		// Order is scheme options, then metamodel options, then the raw args.
		List<String> params = parameters("-", schemaParameters);
		params.addAll(parameters("-mm_", metamodelParameters));
		params.addAll(Arrays.asList(args));
		return startTool(COMPILER_RUNNER, params.toArray(new String[0]));
	}

	/**
	 * Параметры со значениями в виде prefix+name=value
	 */
	private static List<String> parameters(String prefix, Map<String, String> params) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Values are trimmed and blank ones skipped, so url=' x ' gives -url=x. Values must
			// not be null.
			if (!param.getValue().trim().isEmpty()) {
				result.add(prefix + param.getKey() + "=" + param.getValue().trim());
			}
		}
		return result;
	}

	public static boolean startJarRepack(String jar) {
		return startTool(JAR_REPACK, jar);
	}

	/**
	 * Запуск core-metamodel-cache-starter в фоне
	 */
	public static void startCoreMetaModelCacheStarter(Map<String, String> schemaParameters, String folder) {
		// Built like startTool but launched without waiting, with the cache port and folder first.
		List<String> command = command("java", "-jar", CORE_METAMODEL_CACHE_STARTER + ".jar", "-cache_port=" + CORE_METAMODEL_CACHE_PORT,
				"-dir=" + folder);
		command.addAll(parameters("-", schemaParameters));
		System.out.println(Messages.getString("Utils.Executing") + String.join(" ", command)); //$NON-NLS-1$
		try {
			// inheritIO sends the starter's output straight to this console. The assignment
			// replaces any earlier handle, so one starter is tracked at a time.
			coreMetaModelCacheStarter = new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("Utils.CanNotStart") + CORE_METAMODEL_CACHE_STARTER, e); //$NON-NLS-1$
		}
	}

	/**
	 * Ожидание готовности core-metamodel-cache-starter на его порту
	 */
	public static void waitCoreMetaModelCacheStart(String currentDirectory) {
		for (int i = 0; i < CORE_METAMODEL_CACHE_TIMEOUT; i++) {
			// Each attempt opens and closes a TCP connection to localhost on the port; the first
			// success means the starter accepts connections.
			try (Socket socket = new Socket("localhost", CORE_METAMODEL_CACHE_PORT)) {
				System.out.println(Messages.getString("Utils.CoreMetaModelCacheStarted")); //$NON-NLS-1$
				return;
			} catch (IOException e) {
				// Requires startCoreMetaModelCacheStarter to have run first. If the starter has
				// already exited, waiting stops early.
				if (!coreMetaModelCacheStarter.isAlive()) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					break;
				}
			}
		}
		// On timeout, exit or interrupt the starter is destroyed before the exception is thrown.
		stopCoreMetaModelCacheStarter(currentDirectory);
		throw new RuntimeException(Messages.getString("Utils.CanNotStart") + CORE_METAMODEL_CACHE_STARTER); //$NON-NLS-1$
	}

	public static void stopCoreMetaModelCacheStarter(String currentDirectory) {
		// Does nothing if the starter was never started. destroy asks the process to end and does
		// not wait for it.
		if (coreMetaModelCacheStarter != null) {
			coreMetaModelCacheStarter.destroy();
			System.out.println(Messages.getString("Utils.CoreMetaModelCacheStopped")); //$NON-NLS-1$
		}
	}

	/**
	 * @return абсолютный путь собранного jar в каталоге
	 */
	public static String getJarName(String targetDir) {
		// Sources jars are excluded. If several jars remain, the first one listFiles returns is
		// used; that order is unspecified. A missing directory gives null and throws.
		File[] jars = new File(targetDir).listFiles((dir, name) -> name.endsWith(".jar") && !name.endsWith("-sources.jar"));
		if (jars == null || jars.length == 0) {
			throw new RuntimeException(Messages.getString("Utils.JarNotFound") + targetDir); //$NON-NLS-1$
		}
		return jars[0].getAbsolutePath();
	}

	public static void extractResources(String path, InputStream stream) {
		// A null stream, such as a missing classpath resource, throws with the path. The stream is
		// closed afterwards, and parent directories are created.
		if (stream == null) {
			throw new RuntimeException(Messages.getString("Utils.ResourceNotFound") + path); //$NON-NLS-1$
		}
		try (InputStream in = stream) {
			FileUtils.copyInputStreamToFile(in, new File(path));
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotSaveFile") + path, e); //$NON-NLS-1$
		}
	}

	public static void unZip(String zip, String dir) {
		try {
			// zip4j extracts every entry under dir.
			new ZipFile(zip).extractAll(dir);
		} catch (ZipException e) {
			throw new RuntimeException(Messages.getString("Utils.CanNotUnzip") + zip, e); //$NON-NLS-1$
		}
	}

	/**
	 * Извлечение файла архива в каталог архива с сохранением пути
	 */
	public static void unZipFile(String zip, String entry) {
		try {
			// The target is the zip's own directory, so a.zip with entry x/y.txt gives x/y.txt
			// next to a.zip. Failures are printed, not thrown.
			new ZipFile(zip).extractFile(entry, new File(zip).getAbsoluteFile().getParent());
		} catch (ZipException e) {
			System.out.println(Messages.getString("Utils.CanNotUnzip") + zip + "!" + entry + ": " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Добавление файлов в корень архива
	 */
	public static void zipFiles(File jar, File[] files) throws IOException {
		try {
			// The array is copied into an ArrayList because zip4j's addFiles takes one; default
			// ZipParameters are used.
			new ZipFile(jar).addFiles(new ArrayList<File>(Arrays.asList(files)), new ZipParameters());
		} catch (ZipException e) {
			throw new IOException(Messages.getString("Utils.CanNotZip") + jar, e); //$NON-NLS-1$
		}
	}

	public static void extractServices(List<String> names) {
		for (String name : names) {
			// Each name is loaded from the context class loader and written under services/ in the
			// working directory.
			extractResources("services/" + name, Thread.currentThread().getContextClassLoader().getResourceAsStream(name));
		}
	}

	public static ArrayList<Property> parseLibs(File versions, String tag) {
		return parseLibs(versions, tag, null, null);
	}

	/**
	 * Модули файла версий, в build которых есть тег; с groupId - только этой
	 * группы, для схемы proxy - без бизнес-модели и бизнес-приложения
	 */
	public static ArrayList<Property> parseLibs(File versions, String tag, String groupId, String schema) {
		// A parse failure gives null, which is turned into an exception.
		ArrayList<Property> modules = new PropertiesXML().parseXml(versions.getPath());
		if (modules == null) {
			throw new RuntimeException(Messages.getString("Utils.CanNotReadFile") + versions.getAbsolutePath()); //$NON-NLS-1$
		}
		ArrayList<Property> libs = new ArrayList<Property>();
		for (Property module : modules) {
			boolean schemaModule = BUSINESS_MODEL.equals(module.getArtifactId()) || BUSINESS_APP.equals(module.getArtifactId());
			// A module is kept when its build contains the tag, its group matches when one is
			// given, and it is not a business module under the proxy scheme.
			if (module.getBuild().contains(tag) && (groupId == null || groupId.equals(module.getGroupId()))
					&& !(schemaModule && "proxy".equals(schema))) {
				libs.add(module);
			}
		}
		return libs;
	}

	/**
	 * Загрузка библиотеки в dir/artifactId-version.jar; бизнес-модель и
	 * бизнес-приложение берутся для схемы в указанной версии
	 */
	public static void downloadLibs(Property artifact, String schema, String version, String dir) throws IOException {
		String coordinates = artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getVersion();
		// Business modules are fetched as artifactId-schema at the given version, so
		// business-model for scheme s and version 2 gives business-model-s:2. The file name still
		// uses the module's own version.
		if (BUSINESS_MODEL.equals(artifact.getArtifactId()) || BUSINESS_APP.equals(artifact.getArtifactId())) {
			coordinates = artifact.getGroupId() + ":" + artifact.getArtifactId() + "-" + schema + ":" + version;
		}
		if (!getArtifact(coordinates, dir + "/" + artifact.getArtifactId() + "-" + artifact.getVersion() + ".jar")) {
			throw new IOException(Messages.getString("Utils.CanNotDownload") + coordinates); //$NON-NLS-1$
		}
	}

	/**
	 * @return app.buildTimestamp из version.info в виде dd.MM.yy HH:mm:ss
	 */
	public static String getDateVersion(String versionInfo) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(versionInfo)) {
			props.load(in);
			// A missing property gives null.
			String timestamp = props.getProperty("app.buildTimestamp");
			if (timestamp == null) {
				return null;
			}
			// Parses the stamp in Date.toString style with English names and reformats it. Read or
			// parse errors are printed and give null.
			return new SimpleDateFormat("dd.MM.yy HH:mm:ss")
					.format(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(timestamp));
		} catch (IOException | ParseException e) {
			System.out.println(Messages.getString("Utils.CanNotReadFile") + versionInfo); //$NON-NLS-1$
			return null;
		}
	}

	public static void moveWars_linux(String date, String warsFolder) {
		// Copies WARS/date recursively with scp into warsFolder. The result is not checked.
		execProgram(command("scp", "-r", "WARS/" + date, warsFolder), ".", null);
	}
}
