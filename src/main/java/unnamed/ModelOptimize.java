/*
 * Builds and deploys a differential business-model jar for one schema: it resolves the properties
 * and pom files, fetches the current model jar with Ant, reads the build date from that jar's
 * version.info and asks the Oracle schema which classes changed since then. When there is no date,
 * the query fails or it returns classes, needBuildModel's list goes to Classes.txt, which ddl2hbm
 * and Ant turn into compiled code; mappings.lst and version.info are updated; the output is
 * written into the existing jar through a zip file system; and Maven deploys the jar. The static
 * dateVersion, VERSION and GET_XML set in start are shared with the later steps, and MODEL_NAME
 * must be assigned before the zip and mapping methods run.
 */
package unnamed;

import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Сборка дифференциальной модели
 * 
 */
public class ModelOptimize {

    private static final String HIBERNATE_MAPPING_DTD = "hibernate-mapping-3.0.dtd";

    private static final String POM_XML = "/pom.xml";

    private static final String LIB_FOLDER = "lib/";

    private static final String APP_BUILD_TIMESTAMP = "app.buildTimestamp=";

    private static final String VERSION_INFO = "version.info";

    /**
     * Name of the Ant build file; it is extracted into MODEL_DIR and later run by
     * generateAndCompileSrc.
     */
    private static String BUILD_XML = "build_model.xml";

    private static String MODEL_DIR = "BusinessModel";

    private static final String BUSINESS_MODEL_TARGET_CLASSES = MODEL_DIR + "/target/classes/";

    /**
     * Replaced in start by the business-model version from versionMap; used to form the jar name.
     */
    private static String VERSION = "PROD";

    /**
     * Switched to get-linux.xml in start on any OS whose name does not contain "windows".
     */
    private static String GET_XML = "get.xml";

    /**
     * Build date taken from version.info; the static needBuildModel binds it as the query
     * parameter.
     */
    private static String dateVersion;

    private static final String POM = "pom_model.xml";

    private static final String CONFIG = "config_orm.xml";

    private static final String BUILD_PROPS = "build.properties";

    private static String DOWNLOAD_JAR_XML = "download_jar.xml";

    /**
     * Jar path under lib/, set in start and read by zipNewSrcInModel and refreshMappingLst.
     */
    private String MODEL_NAME = "";

    /**
     * Version properties returned by PropertiesXML.init; they supply the model version and are
     * passed to downloadDdl2hbm.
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

    /**
     * Конструктор объекта сборки дифференциальной модели.
     * 
     * @param sParams
     *            Параметры схемы.
     * @param vParams
     *            Параметры версий.
     * @param modelOptimizeParams
     *            Параметры модели.
     */
    public ModelOptimize(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams,
            ParameterList.OptimizeParameters modelOptimizeParams) {
        // The supplied objects replace the default instances; pomParams keeps its default and is
        // filled only from command-line parsing.
        this.sParams = sParams;
        this.optimizeParams = modelOptimizeParams;
        this.vParams = vParams;
    }

    /**
     * Старт процесса создания дифференциальной модели. Включает генерацию .java
     * классов на основе списка всех модифицированых ссылок (Classes.txt). Компиляция сгенерированных
     * классов. Реекстракция и реархивация созданных .java и .class, а также файла version.info с
     * обновленной мета информацией в оригинальный zip-архив модели.
     */
    public void start() {
    	Script script = new Script();
    	PropertiesXML prop_xml = new PropertiesXML();
    	
        // The OS name is lowercased, so "Windows 10" keeps get.xml and every other OS uses the
        // Linux variant.
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) { // LINUX
            System.out.println(Messages.getString("ModelOptimize.ChangeGetXmlToGetLinuxXml")); //$NON-NLS-1$
            GET_XML = "get-linux.xml";
        }
        try {
            // forceMkdir also succeeds if the directory already exists; failure stops the run
            // before any download.
            FileUtils.forceMkdir(new File(MODEL_DIR));
        } catch (IOException e1) {
            throw new RuntimeException(Messages.getString("ModelOptimize.CanNotCreateDirectory")); //$NON-NLS-1$
        }
        
        // extractPropsXml returns two paths, index 0 for the properties XML and index 1 for the
        // pom, and both replace the user-supplied values for all later init calls.
        String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
        vParams.propsXml = changedPoms[0];
        pomParams.pom = changedPoms[1];
    	versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom);
        
        VERSION = Utils.getVersionProp(versionMap, Utils.BUSINESS_MODEL);

		Utils.extractResources(GET_XML, Thread.currentThread().getContextClassLoader().getResourceAsStream(GET_XML));
		// Ant runs inside MODEL_DIR, so the script extracted into the working directory is
		// addressed as ../get.xml.
		Utils.callAnt(MODEL_DIR, sParams.schema, "../" + GET_XML);

        // download_jar.xml is prepared with the same properties, then Ant runs it from the working
        // directory, not from MODEL_DIR.
        prop_xml.init(vParams.propsXml, MODEL_DIR + "/" + DOWNLOAD_JAR_XML, sParams.schema, pomParams.pom);
		Utils.callAnt("./", sParams.schema, MODEL_DIR + "/" + DOWNLOAD_JAR_XML);

		script.init(new String[] {sParams.schema, MODEL_DIR, POM, CONFIG});
        
        File conf = new File(CONFIG);
        // The generated config is produced only when config_orm.xml is absent, so an existing one
        // from an earlier run is reused unchanged.
        if (!conf.exists()) {
            script.configReplacer();
        }
        
        System.out.println("--Check date model--");
        
        // For schema "S" and version "1.0" this gives lib/business-model-S-1.0.jar.
        MODEL_NAME = LIB_FOLDER + "business-model-" + sParams.schema + "-" + VERSION + ".jar";
        Utils.unZipFile(MODEL_NAME, VERSION_INFO);
        try {
            // The extracted version.info is expected under lib/; a failed move is only logged, and
            // the date is then read from whatever version.info is already in the working
            // directory.
            Files.move(Paths.get(LIB_FOLDER + VERSION_INFO), Paths.get(VERSION_INFO), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.out.println(Messages.getString("ModelOptimize.FileVerisionInfoWillNotBeUpdated") + e.getMessage()); //$NON-NLS-1$
            e.printStackTrace();
        }
        dateVersion = Utils.getDateVersion(VERSION_INFO);
        
        System.out.println("--Check model--");

        // With no date the query is skipped and Classes.txt is not rewritten here; otherwise
        // needBuildModel both decides and writes the list the generator reads.
        if (dateVersion == null || needBuildModel()) {
			Utils.downloadDdl2hbm(versionMap);
			Utils.extractResources(HIBERNATE_MAPPING_DTD,
					Thread.currentThread().getContextClassLoader().getResourceAsStream(HIBERNATE_MAPPING_DTD));
            prop_xml.init(vParams.propsXml, MODEL_DIR + "/" + BUILD_XML, sParams.schema, pomParams.pom);
            System.out.println(Messages.getString("ModelOptimize.Unzipping") + MODEL_DIR + "/" + BUILD_XML); //$NON-NLS-1$
            Utils.extractResources(MODEL_DIR + "/" + BUILD_XML, Thread.currentThread().getContextClassLoader().getResourceAsStream(BUILD_XML));
        	// This second init runs on the build file just extracted from the classpath, so its
        	// properties apply to the copy that Ant will use.
        	prop_xml.init(vParams.propsXml, MODEL_DIR + "/" + BUILD_XML, sParams.schema, pomParams.pom);
            generateAndCompileSrc();
            zipNewSrcInModel();
            try {
                // An IOException from a failed deploy is rethrown unchecked, which ends start.
                deployModel(MODEL_NAME);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    private void deployModel(String path) throws IOException {
        // For schema "S" this is META-INF/maven/ibso/business-model-S, the folder inside the jar
        // that holds the model's pom.xml.
        String pomPath = "META-INF/maven/ibso/business-model-" + sParams.schema; //$NON-NLS-1$
        // The folder is created under lib/ because the pom extracted from the jar is read from
        // lib/ plus that path, which also gives the deploy URL and repository id.
        new File(LIB_FOLDER + pomPath).mkdirs();
        Utils.unZipFile(path, pomPath + POM_XML);
        if (!Utils.mvnDeploy(path, ".", LIB_FOLDER + pomPath + POM_XML, Utils.getDeployUrl(LIB_FOLDER + pomPath + POM_XML), Utils.getRepoId(LIB_FOLDER + pomPath + POM_XML))) {
            throw new IOException(Messages.getString("Utils.DeployFailed") + path); //$NON-NLS-1$
        }
    }

	// Метод добавляет в zip-файл модели новые классы и сгенерированные
	// hbm-маппинги, а также обновляет файл mappings.lst
	private void zipNewSrcInModel() {
		try {
			File modelJar = new File(MODEL_NAME);

			// Both files must be written into target/classes before the directory is listed below,
			// so the merged mappings.lst and the stamped version.info are copied into the jar with
			// the compiled output.
			refreshMappingLst(LIB_FOLDER + "META-INF/mappings.lst",
					BUSINESS_MODEL_TARGET_CLASSES + "META-INF/mappings.lst");
			refreshVersionInfo(VERSION_INFO);

			// Добавление в архив с моделью обновленных файлов
			Collection<File> relocatableFiles = FileUtils.listFiles(new File(BUSINESS_MODEL_TARGET_CLASSES), null, true);
			// Every file under target/classes is written into the jar, with paths relative to that
			// directory.
			addFileZip(modelJar, relocatableFiles, BUSINESS_MODEL_TARGET_CLASSES);

		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Обновляет версию модели дифф.модели в файле-версии.
	 * 
	 * @param fileInfo
	 *            - путь к version.info файлу дифф.модели.
	 * @throws IOException
	 */
	private void refreshVersionInfo(String fileInfo) throws IOException {
		File info = new File(fileInfo);
		List<String> infos = FileUtils.readLines(info);
		// Only the first line containing "app.buildTimestamp=" is replaced; if none exists a new
		// line is appended, and the value is Date.toString of the current time.
		String date = (String) CollectionUtils.find(infos, new Predicate() {
			@Override
			public boolean evaluate(Object line) {
				return line.toString().contains(APP_BUILD_TIMESTAMP);
			}
		});
		if (date == null) {
			infos.add(APP_BUILD_TIMESTAMP + new Date());
		} else {
			infos.set(infos.indexOf(date), APP_BUILD_TIMESTAMP + new Date());
		}
		FileUtils.writeLines(info, infos);
		// After the move the working-directory version.info no longer exists, and the stamped copy
		// sits in target/classes ready for packing.
		Files.move(Paths.get(VERSION_INFO), Paths.get(BUSINESS_MODEL_TARGET_CLASSES + VERSION_INFO),
				StandardCopyOption.REPLACE_EXISTING);
	}

    /**
     * Добавляет в архив ЭМ новые(дополнительные) файлы.
     * @param modelJar файл БМ.
     * @param relocatableFiles список путей.
     * @param prefix префикс архива.
     * @throws IOException
     */
    private void addFileZip(File modelJar, Collection<File> relocatableFiles, String prefix) throws IOException {
        // A "jar:" URI opens the existing archive as a zip file system; the empty property map
        // requests no creation, so the jar must already exist.
        URI zip_disk = URI.create("jar:" + modelJar.toURI().toString()); //$NON-NLS-1$
        Map<String, String> zip_properties = new HashMap<>();
        File sourceDir = new File(prefix);
        FileSystem zipfs = FileSystems.newFileSystem(zip_disk, zip_properties);
        try {
			for (File file : relocatableFiles) {
				// The prefix directory plus a separator is removed from each path; for example
				// BusinessModel/target/classes/META-INF/mappings.lst becomes
				// META-INF/mappings.lst, and on Windows the backslashes turn into '/'.
				Path zipEntry = zipfs.getPath(StringUtils.remove(file.getPath(), sourceDir.getPath() + File.separator).replace(File.separatorChar, '/'));
				Path addNewFile = Paths.get(file.getAbsolutePath());
				if (zipEntry.getParent() != null) {
					// Parent folders are created inside the archive first because Files.copy does
					// not create them.
					Files.createDirectories(zipEntry.getParent());
				}
				// REPLACE_EXISTING overwrites entries that already exist in the jar instead of
				// failing.
				Files.copy(addNewFile, zipEntry, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			// Closing the zip file system is what writes the changes into the jar, so it runs in
			// finally even after a failed copy.
			zipfs.close();
		}
    }

    /**
     * Генерация java классов на основе измененных meta description.
     */
    private void generateAndCompileSrc() {
    	// ddl2hbm runs meta2class with the ORM config and the Classes.txt list made by
    	// needBuildModel.
    	Utils.startDdl2hbm(new String[] {CONFIG, "meta2class", "Classes.txt"}); //$NON-NLS-1$
        // The optional update flag is appended only when optimizeParams.update is set;
        // compileError and optimization are always passed.
        Utils.callAnt(MODEL_DIR, sParams.schema, BUILD_XML + " -DcompileError=true -Doptimization=true" + (optimizeParams.update ? " -Dupdate=true" : ""));
    }

    private void refreshMappingLst(String oldMappingLstPath, String newMappingLstPath) throws IOException {
        // lib/META-INF must exist before the jar's mappings.lst is extracted there as the old
        // list.
        new File(LIB_FOLDER + "META-INF").mkdirs();

        // Выколупывание mappings.lst из исходной модели
        Utils.unZipFile(MODEL_NAME, "META-INF/mappings.lst"); //$NON-NLS-1$

        String updatedMappingLst = mergeMappingLst(oldMappingLstPath, newMappingLstPath);

        // The merged text overwrites the newly generated mappings.lst in target/classes.
        FileUtils.writeStringToFile(new File(newMappingLstPath), updatedMappingLst);
    }

    private String mergeMappingLst(String oldMappingLstPath, String newMappingLstPath) throws IOException {
        System.out.println(Messages.getString("ModelOptimize.AddNewElementInMappingLst")); //$NON-NLS-1$
        String mappings = FileUtils.readFileToString(new File(oldMappingLstPath));
        
        final File newMappingFile = new File(newMappingLstPath);
        List<String> newMappings = FileUtils.readLines(newMappingFile);

        // Новые элементы добавляются в начало списка
        for (String path : newMappings) {
            // A line is added only when it is non-empty and matches no existing line exactly, so a
            // repeated entry in the new file is added once.
            if ((mappings.lines().noneMatch(path::equals)) && !path.isEmpty()) {
                // Because each addition is prepended, new entries end up in reverse order: old "a"
                // with new "b" and "c" gives "c\nb\na".
                mappings = path + "\n" + mappings; //$NON-NLS-1$
                System.out.println(Messages.getString("ModelOptimize.Add").concat(path)); //$NON-NLS-1$
            }
        }
        return mappings;
    }

    private static boolean needBuildModel() {
        final HashSet<String> classes = new HashSet<>();
        String[] config = Utils.parseConfig();
        Connection conn = null;
        try {
            try {
                // Without the Oracle driver the process exits with status 1 instead of returning a
                // result.
                Class.forName("oracle.jdbc.driver.OracleDriver").newInstance(); //$NON-NLS-1$
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
            String url = config[6];
            // When config[6] is empty, the URL is built from config[0] to config[3]; config[4] is
            // the user and config[5] is decrypted as the password.
            if (url == null || url.isEmpty()) {
                url = String.format("jdbc:oracle:%s:@%s:%s:%s", config[0], config[1], config[2], config[3]); //$NON-NLS-1$
            }
            System.out.println("\t\t\t" + url);
            conn = DriverManager.getConnection(url, config[4], Utils.decrypt(config[5]));
            // The union combines classes modified since the date, child_id values from
            // class_relations whose parent is reached by walking class_attributes from the
            // modified classes' children, and children of modified classes with distance above
            // zero; the first branch names the column ID.
            PreparedStatement st = conn
                    .prepareStatement(
                            //@formatter:off
                            "with mc as (" + 
                                "select c.id " + 
                                "from classes c " + 
                                "where c.modified >= to_date(?,'dd.mm.yy hh24:mi:ss')" + 
                            ")" + 
                            "select * from mc " + 
                            "union all " + 
                            "select child_id " + 
                            "from (" + 
                                "select class_id " + 
                                "from class_attributes " +   
                                "connect by self_class_id = prior class_id " + 
                                "start with self_class_id in (" + 
                                    "select child_id " + 
                                    "from class_relations, mc " + 
                                    "where parent_id = mc.id" + 
                                ")" + 
                            "), class_relations " + 
                            "where class_id = parent_id " + 
                            "union all " + 
                            "select child_id " + 
                            "from class_relations, mc " + 
                            "where parent_id = mc.id " + 
                            "and distance > 0");
                            //@formatter:on
            System.out.println(Messages.getString("ModelOptimize.Connect")); //$NON-NLS-1$
            // The date is parsed with the mask dd.mm.yy hh24:mi:ss, so version.info must hold it
            // in that form.
            st.setString(1, dateVersion);
            ResultSet rs = st.executeQuery();

            while (rs.next()) {
                // The pattern removes text up to the first '#' and from a later '#' to the end:
                // "A#B#C" becomes "B", and an id with no '#' stays whole; the set drops duplicates
                // left by union all.
                classes.add(rs.getString("ID").replaceAll("(^.*?#)|(#.*?$)", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            System.out.println(Messages.getString("ModelOptimize.QueryHasBeenExecuted")); //$NON-NLS-1$

            rs.close();
            st.close();
        } catch (SQLException e) {
            System.out.println(Messages.getString("ModelOptimize.SqlError")); //$NON-NLS-1$

            e.printStackTrace();
            System.out.println('\n' + Messages.getString("ModelOptimize.NeedToBuildModel")); //$NON-NLS-1$
            // Any SQL error counts as a need to build, so the model is rebuilt rather than
            // skipped.
            return true;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // No changed classes means nothing is generated, zipped or deployed.
        if (classes.size() == 0) {
            System.out.println(Messages.getString("ModelOptimize.NoNeedToBuildModel")); //$NON-NLS-1$
            return false;
        }
        PrintWriter out = null;
        try {
            // One class name per line, in HashSet order; this is the file generateAndCompileSrc
            // passes to ddl2hbm.
            out = new PrintWriter("Classes.txt"); //$NON-NLS-1$
            for (String className : classes) {
                System.out.println(Messages.getString("ModelOptimize.ListOfModifications") + className + ' '); //$NON-NLS-1$
                out.println(className);
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(Messages.getString("ModelOptimize.CanNotCreateListOfModifications")); //$NON-NLS-1$
        }
        System.out.println(Messages.getString("ModelOptimize.NeedToBuildModel")); //$NON-NLS-1$
        return true;
    }
}
