/*
 * Builds the business application project under the working directory as a fixed pipeline. It
 * resolves the properties and pom files, syncs versions and downloads dependencies, and can
 * optionally upload interfaces. It then generates and compiles sources with ddl2hbm, moves the
 * settings files, runs the ant build, packages and deploys the jar, and finishes with the Eclipse
 * step. The steps share the parameter objects, the version list read from build.properties and one
 * Script instance. Later steps read files that earlier ones left on disk. Any exception in the
 * pipeline prints a message and ends the process with exit code 1.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Сборка бизнес-приложения и установка конфигурационных параметров для запуска СП.")
public class Application implements BMCommand {
	/**
	 * Serves as both the project folder name and the prefix of most relative paths below. For
	 * example, TYPE + SETTING_OLD_PATH gives BusinessApplication/src/main/java/settings.xml.
	 */
	private static final String TYPE = "BusinessApplication";
	private static final String BUS_APP_FULL_PATH = "BusinessApplication/src/main/java";
	private static final String POM = "pom_app.xml";
	private static final String CONFIG = "config_app.xml";
	private static String BUILD_XML = "build.xml";
	private static String DOWNLOAD_JAR_XML = "download_jar.xml";
	private static String UPLOAD_INTERFACE_XML = "build_upload.xml";
	private static final String BLUEPRINT = "blueprint.xml";
	private static final String BAFACTORYIMPL = "BusinessApplicationFactoryImpl.java";
	private static final String BAFACTORYACTIVATOR = "BusinessApplicationFactoryActivator.java";
	private static final String BUILD_PROPS = "build.properties";
	private static final String LOG = "app_compile.txt";
	private static final String SETTING_OLD_PATH = "/src/main/java/settings.xml";
	private static final String VERSION_OLD_PATH = "/src/main/java/version.info";
	private static final String SETTING_NEW_PATH = "/src/main/resources/settings.xml";
	private static final String VERSION_NEW_PATH = "/src/main/resources/version.info";
	private static final String BLUEPRINT_PATH = "/target/classes/OSGI-INF/blueprint/";
	private static final String BAFACTORY_PATH = "/src/main/java/ru/fentetec/platform/business/impl/";


	/**
	 * Hook names passed to Utils.userScripts: before compile, after compile, and in place of the
	 * ant build.
	 */
	private static final String APP_BEFORE_COMPILE = "app_before_compile";
	private static final String APP_AFTER_COMPILE = "app_after_compile";
	private static final String APP_ANT = "app_ant";

	/**
	 * Set in start from build.properties. The dependency downloads, the jar repack check and
	 * genViewSource all read it, so it must be set before any of them run.
	 */
	ArrayList<PropertiesXML.Property> versionMap;

	@ParametersDelegate
	private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
	@ParametersDelegate
	private ParameterList.ApplicationParameters appParams = new ParameterList.ApplicationParameters();
	@ParametersDelegate
	private ParameterList.MainfestParameters manifestParams = new ParameterList.MainfestParameters();

	/**
	 * Used when registered as a command, so JCommander fills the delegate fields itself.
	 */
	public Application() {
	}

	/**
	 * Lets another command pass in its own parameter objects. Changes made here to vParams and
	 * pomParams are then visible to that caller.
	 */
	public Application(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams, ParameterList.ApplicationParameters appParams, ParameterList.MainfestParameters manifestParams, ParameterList.PomParameters pomParams) {
		this.sParams = sParams;
		this.appParams = appParams;
		this.manifestParams = manifestParams;
		this.vParams = vParams;
		this.pomParams = pomParams;
	}

	@Override
	public void run() {
		// Both parameter groups are validated before any folder is created or file is written.
		vParams.validateCommonParameters();
		sParams.validateCommonParameters();
		this.start();
	}

	private void start() {
		try {
			Script script = new Script();
			PropertiesXML prop_xml = new PropertiesXML();

			try {
				System.out.println(Messages.getString("Application.CreatingFolder") + BUS_APP_FULL_PATH); //$NON-NLS-1$
				FileUtils.forceMkdir(new File(BUS_APP_FULL_PATH));
			} catch (IOException e1) {
				// Thrown inside the outer try, so the catch at the end of start handles it: it
				// prints the error and exits with code 1.
				throw new RuntimeException(Messages.getString("Application.CanNotCreateFolder")); //$NON-NLS-1$
			}
			// extractPropsXml returns two elements: index 0 is the properties xml path and index 1
			// is the pom path. Both overwrite the shared parameter objects.
			String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
			vParams.propsXml = changedPoms[0];
			pomParams.pom = changedPoms[1];

			/* Синхронизация версий */
			this.versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom);

			/* Скачивание зависимостей по download_jar.xml */
			prop_xml.init(vParams.propsXml, TYPE + "/" + DOWNLOAD_JAR_XML, sParams.schema, pomParams.pom);
			// The preceding init call fills BusinessApplication/download_jar.xml, which this ant
			// call then runs from the working directory.
			Utils.callAnt("./", sParams.schema, TYPE + "/" + DOWNLOAD_JAR_XML);

			/* Распаковываем и запускаем build_upload.xml*/
			if (appParams.uploadInterface) {
				// A build_upload.xml already present in the working directory is used as is. Only
				// a missing one is extracted from the classpath.
				File props = new File(UPLOAD_INTERFACE_XML);
				if (!props.exists()) {
					Utils.extractResources(UPLOAD_INTERFACE_XML, Thread.currentThread().getContextClassLoader().getResourceAsStream(UPLOAD_INTERFACE_XML));
				}

				Utils.callAnt("./", sParams.schema, UPLOAD_INTERFACE_XML);
				// Utils.error is a static flag set by the ant call. A failed upload stops the
				// process with code 1 before any build step runs.
				if (Utils.error) {
					System.out.println(Messages.getString("Application.ErrorOccured")); //$NON-NLS-1$
					System.exit(1);
				}
			}

			/* Распаковка build.xml */
			File build_xml = new File(TYPE + "/build.xml");
			// An existing BusinessApplication/build.xml is kept. Only a missing one is produced by
			// init.
			if (!build_xml.exists()) {
				prop_xml.init(vParams.propsXml, TYPE + "/" + BUILD_XML, sParams.schema, pomParams.pom);
			}

			/* Распаковка config.xml и замена значений в угловых скобках */
			script.init(new String[]{sParams.schema, TYPE, POM, CONFIG, pomParams.pom});
			// script.init must run before configReplacer, getSchemaParameters and the pom and
			// manifest replacers below. An existing config_app.xml in the working directory is
			// reused without replacement.
			File conf = new File(CONFIG);
			if (!conf.exists()) {
				script.configReplacer();
			}

			Map<String, String> schemaParameters = script.getSchemaParameters();

			/* Скачиваем ddl2hbm */
			Utils.downloadDdl2hbm(this.versionMap);

			/* Генерация исходников */
			if (!appParams.noGen) {
				// noGen only skips generation. The source2class compile below still runs on
				// whatever sources are already in the folder.
				Utils.startDdl2hbm(new String[]{CONFIG, "meth2source"}); //$NON-NLS-1$
			}

			/* Компилируем исходники -> classes */
			Utils.startDdl2hbm(new String[]{CONFIG, "source2class"}); //$NON-NLS-1$

			/* Генерация view-source */
			if (appParams.VIEW) {
				// schemaParameters is read from the Script before generation. genViewSource exits
				// with code 1 if it is null or empty.
				genViewSource(schemaParameters);
			}

			/* Заменяем версии в pom */
			script.pomVersionReplacer();

			/* Изменяем значение в pom на mca*/
			Utils.changeRepoPom(TYPE + "/pom.xml", "GlobalSettings.xml", Utils.getVersionProp(this.versionMap, Utils.PLATFORM2MCA));

			/* Запуск перед компиляцией */
			Utils.userScripts(APP_BEFORE_COMPILE);

			/* Перемещаем файл settings.xml из /src/main/java в /src/main/resources и создаем BusinessApplicationFactoryImpl.java*/
			try {
				// IO failures while moving or extracting files are printed, and the build goes on
				// to the ant step.
				System.out.println(Messages.getString("Application.Movement") + TYPE + SETTING_OLD_PATH + Messages.getString("Application.And") + TYPE + VERSION_OLD_PATH + Messages.getString("Application.In") + TYPE + SETTING_NEW_PATH + Messages.getString("Application.And") + TYPE + VERSION_NEW_PATH); //$NON-NLS-1$
				FileUtils.moveFile(new File(TYPE + SETTING_OLD_PATH), new File(TYPE + SETTING_NEW_PATH));
				FileUtils.moveFile(new File(TYPE + VERSION_OLD_PATH), new File(TYPE + VERSION_NEW_PATH));

				// The package directory must exist before the two factory sources are extracted
				// into it.
				FileUtils.forceMkdir(new File(TYPE + BAFACTORY_PATH));
				Utils.extractResources(TYPE + BAFACTORY_PATH + BAFACTORYIMPL, Thread.currentThread().getContextClassLoader().getResourceAsStream(BAFACTORYIMPL));
				Utils.extractResources(TYPE + BAFACTORY_PATH + BAFACTORYACTIVATOR, Thread.currentThread().getContextClassLoader().getResourceAsStream(BAFACTORYACTIVATOR));
			} catch (IOException e) {
				System.out.println(Messages.getString("Application.CanNotMoveSettingsXml")); //$NON-NLS-1$
				e.printStackTrace();
			}

			/* Компиляция с помощью ant */
			if (!Utils.userScripts(APP_ANT, BUILD_PROPS)) {
				// userScripts returns true when a user app_ant script handled compilation.
				// Otherwise ant runs build.xml inside the project folder and writes
				// app_compile.txt, which the log parser reads after packaging.
				Utils.callAnt(TYPE, sParams.schema, BUILD_XML, LOG);
			}

			/* Создание blueprint.xml */
			try {
				// The blueprint is written under target/classes after compilation and before the
				// package step below.
				FileUtils.forceMkdir(new File(TYPE + BLUEPRINT_PATH));
				Utils.extractResources(TYPE + BLUEPRINT_PATH + BLUEPRINT, Thread.currentThread().getContextClassLoader().getResourceAsStream(BLUEPRINT));
			} catch (IOException e) {
				e.printStackTrace();
			}

			/* Замена версий в MANIFEST */
			script.manifestVersionReplacer();

			/* Сборка пакета */
			System.out.println(Messages.getString("Application.Deploy") + TYPE); //$NON-NLS-1$
			// osgiManifest chooses between OSGi packaging and plain Maven packaging of the project
			// folder.
			if (manifestParams.osgiManifest) {
				Utils.mvnOSGIPackage(TYPE);
			} else {
				Utils.mvnPackage(TYPE);
			}

			// Parses the ant log written during compilation, passing the -p flag.
			Utils.startDdl2hbm(new String[]{CONFIG, "AppCompileLogParser", LOG, "-p"});

			// The jar name is read from target after packaging. The same name is used for the
			// repack and the deploy.
			String jarName = Utils.getJarName(TYPE + "/target");

			/* Repack jar */
			if (Utils.downloadJarRepack(this.versionMap)) {
				// The repack runs only when downloadJarRepack, given the version list, returns
				// true.
				Utils.startJarRepack(jarName);
			}

			/* mvn deploy */
			Utils.mvnDeploy(TYPE, jarName);

			/* Запуск после компиляции */
			Utils.userScripts(APP_AFTER_COMPILE);

			// Every application build that reaches this point finishes with the Eclipse step,
			// using the shared schema, version and pom parameters.
			Eclipse e = new Eclipse(this.sParams, this.vParams, this.pomParams);
			e.run();

		} catch (Exception e) {
			System.out.println(Messages.getString("Application.ErrorOccured") + "\n"); //$NON-NLS-1$
			e.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Generates view sources in four steps. It starts a local metamodel cache from the mm
	 * directory and waits for it. It then runs the compiler runner against both the schema
	 * database and that cache, and finally stops the cache.
	 */
	private void genViewSource(Map<String, String> schemaParameters) {
		Utils.downloadCoreMetaModelCacheStarter(this.versionMap);
		if (schemaParameters == null || schemaParameters.isEmpty()) {
			System.out.println(Messages.getString("Application.CanNotReadSchemaSettings"));
			System.exit(1);
		}

		String currentDirectory = System.getProperty("user.dir");
		Utils.startCoreMetaModelCacheStarter(schemaParameters, currentDirectory + File.separator + "mm");
		Utils.waitCoreMetaModelCacheStart(currentDirectory);

		Utils.downloadCompilerRunner(this.versionMap);

		// Connection settings for the local cache started above: localhost on
		// Utils.CORE_METAMODEL_CACHE_PORT with empty user and password.
		Map<String, String> metamodelSchemaParameters = new HashMap<String, String>();
		metamodelSchemaParameters.put("host", "localhost");
		metamodelSchemaParameters.put("port", String.valueOf(Utils.CORE_METAMODEL_CACHE_PORT));
		metamodelSchemaParameters.put("user", "");
		metamodelSchemaParameters.put("psw", "");

		// The java path comes from config_app.xml and is passed after -t. The other runner
		// arguments are passed as written.
		String javaPath = Script.getJavaPath(CONFIG);
		Utils.startCompilerRunner(schemaParameters, metamodelSchemaParameters, new String[]{"-v", "-t", javaPath, "-b", "500"});
		Utils.stopCoreMetaModelCacheStarter(currentDirectory);

	}

}
