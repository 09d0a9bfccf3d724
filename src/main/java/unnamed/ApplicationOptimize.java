/*
 * Rebuilds the business application in optimization mode. It resolves the properties and pom
 * files, syncs versions, compiles the existing sources with ddl2hbm, moves the settings and
 * version files, runs ant with the optimization flag and parses the compile log. With the update
 * option it also replaces pom versions, deploys the jar from ../lib and prints the changed types
 * listed in Classes.txt. Without that option, an ant error ends the process. Schema, version and
 * optimize parameters come from the constructor, while pomParams keeps this object's own instance.
 */
package unnamed;

import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

public class ApplicationOptimize {
	private static final String APP_DIR = "BusinessApplication";
	private static final String BUS_APP_FULL_PATH = "BusinessApplication/src/main/java";
	/**
	 * Overwritten in start with the business application version from build.properties. It becomes
	 * part of the deployed jar path.
	 */
	private static String VERSION = "PROD";
	private static final String POM = "pom_app.xml";
	/**
	 * A separate config name, so this run reads and writes a config file distinct from the one
	 * used by Application.
	 */
	private static final String CONFIG = "config_app_optimize.xml";
	private static final String BUILD_PROPS = "build.properties";
	private static final String APP_BEFORE_COMPILE = "app_before_compile";
	private static final String APP_AFTER_COMPILE = "app_after_compile";
	private static final String APP_ANT = "app_ant";
	private static final String LOG = "app_compile.txt";
	private static String BUILD_XML = "build.xml";

	private static final String SETTING_OLD_PATH = "/src/main/java/settings.xml";
	private static final String VERSION_OLD_PATH = "/src/main/java/version.info";
	private static final String SETTING_NEW_PATH = "/src/main/resources/settings.xml";
	private static final String VERSION_NEW_PATH = "/src/main/resources/version.info";

	/**
	 * Filled from build.properties at the start of start and read by the version lookup and the
	 * ddl2hbm download.
	 */
	ArrayList<PropertiesXML.Property> versionMap;

	@ParametersDelegate
	private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
	@ParametersDelegate
	private ParameterList.OptimizeParameters optimizeParams = new ParameterList.OptimizeParameters();

	public ApplicationOptimize(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams, ParameterList.OptimizeParameters optimizeParams) {
		this.sParams = sParams;
		this.optimizeParams = optimizeParams;
		this.vParams = vParams;

	}

	public void start() {
		Script script = new Script();
		PropertiesXML prop_xml = new PropertiesXML();
		try {
			FileUtils.forceMkdir(new File(BUS_APP_FULL_PATH));
		} catch (IOException e1) {
			throw new RuntimeException(Messages.getString("Application.CanNotCreateFolder")); //$NON-NLS-1$
		}
		// Index 0 of the result replaces the properties xml path and index 1 replaces the pom
		// path.
		String[] changedPoms = Script.extractPropsXml(this.vParams.propsXml, this.pomParams.pom);
		this.vParams.propsXml = changedPoms[0];
		this.pomParams.pom = changedPoms[1];

		this.versionMap = prop_xml.init(this.vParams.propsXml, BUILD_PROPS, this.sParams.schema, this.pomParams.pom);
		prop_xml.init(this.vParams.propsXml, APP_DIR + "/" + BUILD_XML, this.sParams.schema, this.pomParams.pom);

		// For a version of 1.2 and schema S, the deploy below uses
		// ../lib/business-application-S-1.2.jar.
		VERSION = Utils.getVersionProp(this.versionMap, Utils.BUSINESS_APP);

		script.init(new String[]{this.sParams.schema, APP_DIR, POM, CONFIG, this.pomParams.pom});
		File conf = new File(CONFIG);
		// An existing config_app_optimize.xml is reused without replacement.
		if (!conf.exists()) {
			script.configReplacer();
		}
		// Manifest versions are replaced before compilation here. Only source2class runs, so no
		// sources are generated.
		script.manifestVersionReplacer();
		Utils.downloadDdl2hbm(this.versionMap);
		Utils.startDdl2hbm(new String[]{CONFIG, "source2class"});

		Utils.userScripts(APP_BEFORE_COMPILE);

		/* Перемещаем файл settings.xml из /src/main/java в /src/main/resources */
		try {
			System.out.println(Messages.getString("Application.Movement") + APP_DIR + SETTING_OLD_PATH + Messages.getString("Application.And") + APP_DIR + VERSION_OLD_PATH + Messages.getString("Application.In") + APP_DIR + SETTING_NEW_PATH + Messages.getString("Application.And") + APP_DIR + VERSION_NEW_PATH); //$NON-NLS-1$
			FileUtils.moveFile(new File(APP_DIR + SETTING_OLD_PATH), new File(APP_DIR + SETTING_NEW_PATH));
			FileUtils.moveFile(new File(APP_DIR + VERSION_OLD_PATH), new File(APP_DIR + VERSION_NEW_PATH));
		} catch (IOException e) {
			System.out.println(Messages.getString("Application.CanNotMoveSettingsXml")); //$NON-NLS-1$
			e.printStackTrace();
		}

		/* Распаковка build.xml */
		System.out.println(Messages.getString("Export.Unzipping") + APP_DIR + "/" + BUILD_XML); //$NON-NLS-1$
		// build.xml is always extracted again from the classpath and then refilled by init,
		// whatever copy was there before.
		Utils.extractResources(APP_DIR + "/" + BUILD_XML, Thread.currentThread().getContextClassLoader().getResourceAsStream(BUILD_XML));
		prop_xml.init(this.vParams.propsXml, APP_DIR + "/" + BUILD_XML, this.sParams.schema, this.pomParams.pom);

		// Resets the static flag, so the check in the else branch sees only errors from the ant
		// run below.
		Utils.error = false;
		if (!Utils.userScripts(APP_ANT, BUILD_PROPS)) {
			// The flags are appended to the build file argument. With update set, the argument
			// becomes "build.xml -Doptimization=true -Dupdate=true".
			Utils.callAnt(APP_DIR, this.sParams.schema, BUILD_XML + " -Doptimization=true" + (this.optimizeParams.update ? " -Dupdate=true" : ""), LOG);
		}

		// Parses app_compile.txt, without the -p flag that Application passes.
		Utils.startDdl2hbm(new String[]{CONFIG, "AppCompileLogParser", LOG});
		// Only with update are pom versions replaced and the jar deployed. A failure in that block
		// exits with code 1.
		if (this.optimizeParams.update) {
			try {
				script.pomVersionReplacer();
				/* Изменяем значение в pom на mca*/
				Utils.changeRepoPom(APP_DIR + "/pom.xml", "GlobalSettings.xml", Utils.getVersionProp(this.versionMap, Utils.PLATFORM2MCA));
				Utils.mvnDeploy(APP_DIR, "../lib/business-application-" + this.sParams.schema + "-" + VERSION + ".jar");
			} catch (Exception e) {
				System.out.println(Messages.getString("Application.ErrorOccured"));
				e.printStackTrace();
				System.exit(1);
			}

			System.out.println(Messages.getString("ApplicationOptimize.BusinessApplicationUpdated"));

			// Classes.txt is optional. When present, each line is printed as one changed type.
			File classes = new File("Classes.txt");
			if (classes.exists()) {
				System.out.println(Messages.getString("ApplicationOptimize.FollowingTypesChanged"));
				RandomAccessFile raf = null;
				String str = "";
				try {
					raf = new RandomAccessFile("Classes.txt", "r");
				} catch (FileNotFoundException e) {
					throw new RuntimeException(Messages.getString("ApplicationOptimize.ClassesTxtNotFound"));
				}
				try {
					while ((str = raf.readLine()) != null) {
						System.out.println(str);
					}
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(Messages.getString("ApplicationOptimize.CanNotReadClassesTxt"));
				}
			}
		} else {
			// Without update, an ant error exits with code 1 before the after-compile hook runs.
			if (Utils.error) {
				System.out.println(Messages.getString("Application.ErrorOccured"));
				System.exit(1);
			}
		}
		// Reached after a successful update or an error-free plain run.
		Utils.userScripts(APP_AFTER_COMPILE);

	}
}
