/*
 * Builds, packages and deploys the business model in the BusinessModel directory. start prepares
 * version properties and the build script, then generates classes with ddl2hbm in meta2class mode.
 * It optionally exports constraint and index SQL through CompilerRunner and writes versions into
 * the pom. It then runs the orm_before_compile user scripts and moves settings.xml and
 * version.info from java to resources. Finally it packages the jar (OSGi or plain), optionally
 * repacks it, deploys it and runs the orm_after_compile scripts. The second constructor lets a
 * caller supply its own parameter objects.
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

@Parameters(commandDescription = "Сборка бизнес-модели.")
public class Model implements BMCommand {
    /**
     * Serves as the build directory name and as the prefix of every path below, for example
     * BusinessModel/src/main/resources/settings.xml.
     */
    private static String TYPE = "BusinessModel";
    private static final String POM = "pom_model.xml";
    private static final String CONFIG = "config_orm.xml";
    private static final String BUILD_PROPS = "build.properties";

    /**
     * These relative paths are appended to TYPE. The two files are moved from the java tree to the
     * resources tree before packaging.
     */
    private static final String SETTING_OLD_PATH = "/src/main/java/settings.xml";
    private static final String VERSION_OLD_PATH = "/src/main/java/version.info";
    private static final String SETTING_NEW_PATH = "/src/main/resources/settings.xml";
    private static final String VERSION_NEW_PATH = "/src/main/resources/version.info";

    final private static String ORM_BEFORE_COMPILE = "orm_before_compile";
    final private static String ORM_AFTER_COMPILE = "orm_after_compile";

    /**
     * Set in start and read by startCompilerRunner and the later download and repack steps, so it
     * must be initialized before any of them runs.
     */
    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
    @ParametersDelegate
    private ParameterList.ModelParameters modelParams = new ParameterList.ModelParameters();
    @ParametersDelegate
    private ParameterList.MainfestParameters manifestParams = new ParameterList.MainfestParameters();

    public Model(){}

    /**
     * Replaces all five parameter delegates. run still validates vParams and sParams, so the
     * objects passed in must hold valid values.
     */
    public Model(ParameterList.SchemaParameters sParams,
                 ParameterList.VersionParameters vParams,
                 ParameterList.ModelParameters modelParams,
                 ParameterList.MainfestParameters manifestParams,
                 ParameterList.PomParameters pomParams){
        this.sParams = sParams;
        this.modelParams = modelParams;
        this.manifestParams = manifestParams;
        this.vParams = vParams;
        this.pomParams = pomParams;
    }

    @Override
    public void run(){
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }

    private void start(){
        Script script = new Script();
        PropertiesXML prop_xml = new PropertiesXML();

        // создание каталога для файлов билда
        try {
            // forceMkdir does nothing when BusinessModel already exists, so a rerun builds into
            // the same directory.
            FileUtils.forceMkdir(new File(TYPE));
        } catch (IOException e1) {
            throw new RuntimeException(Messages.getString("Model.CanNotCreateDirectory"));
        }

        // обработка build.properties
        String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
        vParams.propsXml = changedPoms[0];
        pomParams.pom = changedPoms[1];
        versionMap = prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom);


        // инициализация скрипта сборки
        script.init(new String[]{sParams.schema, TYPE, POM, CONFIG});
        // если такой файла нет, то создать его
        File conf = new File(CONFIG);
        // An existing config_orm.xml is kept; only a missing one is generated by the script.
        if (!conf.exists()) {
            script.configReplacer();
        }

        //скачивание ddl2hbm и распаковка hibernate-mapping-3.0.dtd
        Utils.downloadDdl2hbm(versionMap);
        // The DTD is extracted from the classpath into the working directory on each run, before
        // ddl2hbm is started.
        Utils.extractResources("hibernate-mapping-3.0.dtd", Thread.currentThread().getContextClassLoader().getResourceAsStream("hibernate-mapping-3.0.dtd"));

        // построение классов модели
        Utils.startDdl2hbm(new String[]{CONFIG, "meta2class"});
        // если дано не построение констрейнов
        if (!modelParams.noConstraints) {
            // Constraint and index exports run after class generation and before the pom is
            // finalized. Each export is skipped when its own no- flag is set.
            startCompilerRunner(script, "-c", "/src/main/resources/ru/fentetec/platform/business/constraints/");
        }
        // если дано не построение индексов из constraints
        if (!modelParams.noIndexes) {
            startCompilerRunner(script, "-i", "/src/main/resources/ru/fentetec/platform/business/indexes/");
        }

        //подставленние вместо системных переменных реальные данные
        script.pomVersionReplacer();

        //в pom подставляется версия PLATFORM2MCA
        Utils.changeRepoPom(TYPE + "/pom.xml", "GlobalSettings.xml",
                Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));

        //выполнение пользовательских скриптов перед построением сборки
        Utils.userScripts(ORM_BEFORE_COMPILE);

        //перемещение settings.xml и version.info из java в resources
        try {
            System.out.println(Messages.getString("Model.Movement") + TYPE + SETTING_OLD_PATH
                    + Messages.getString("Model.And") + TYPE + VERSION_OLD_PATH + Messages.getString("Model.In")
                    + TYPE + SETTING_NEW_PATH + Messages.getString("Model.And") + TYPE + VERSION_NEW_PATH);
            // If a move fails, the exception is printed and the build continues to packaging with
            // the files where they are.
            FileUtils.moveFile(new File(TYPE + SETTING_OLD_PATH), new File(TYPE + SETTING_NEW_PATH));
            FileUtils.moveFile(new File(TYPE + VERSION_OLD_PATH), new File(TYPE + VERSION_NEW_PATH));
        } catch (IOException e) {
            System.out.println(Messages.getString("Model.CanNotMoveSettingsXmlAndVersionInfo"));
            e.printStackTrace();
        }
        //сборка и упаковка и развертывание модели
        System.out.println("Maven package " + TYPE);
        // osgiManifest selects the OSGi packaging call. Either way the jar name is then read from
        // BusinessModel/target.
        if (manifestParams.osgiManifest) {
            Utils.mvnOSGIPackage(TYPE);
        } else {
            Utils.mvnPackage(TYPE);
        }
        String jarName = Utils.getJarName(TYPE + "/target");

        // When downloadJarRepack returns false, the jar is deployed without repacking.
        if (Utils.downloadJarRepack(versionMap)) {
            Utils.startJarRepack(jarName);
        }
        Utils.mvnDeploy(TYPE, jarName);

        //выполнение пользовательских скриптов после построением сборки
        Utils.userScripts(ORM_AFTER_COMPILE);
    }

    /**
     * Runs CompilerRunner to export constraints or indexes SQL files into the given path.
     * If CompilerRunner can not be downloaded, building is skipped.
     *
     * @param flag -c for constraints, -i for indexes
     */
    private void startCompilerRunner(Script script, String flag, String path) {
        // A RuntimeException from the download skips only this one export, not the model build.
        // The download is attempted separately for -c and for -i.
        try{
            Utils.downloadCompilerRunner(versionMap);
        }
        catch (RuntimeException e){
            System.out.println(Messages.getString("Model.IgnoringBusinessConstraintsBuildingInModel"));
            return;
        }
        //достаем параметры схемы
        Map<String, String> schemaParameters = script.getSchemaParameters();

        //создание фиктивного набора данных для указания в CompilerRunner'е.
        Map<String, String> metamodelSchemaParameters = new HashMap<>();
        // A placeholder connection set is passed as the second map in place of real metamodel
        // connection data.
        metamodelSchemaParameters.put("host", "empty");
        metamodelSchemaParameters.put("port", "empty");
        metamodelSchemaParameters.put("user", "");
        metamodelSchemaParameters.put("psw", "");

        //достаем путь к /src/main/java
        path = Script.getJavaPath(CONFIG) + path;

        // Passes the flag, the resolved target path after -t and the value 500 after -b to
        // CompilerRunner.
        Utils.startCompilerRunner(schemaParameters, metamodelSchemaParameters, new String[]{flag, "-t", path, "-b", "500"});
    }
}
