/*
 * Builds the metamodel jar in the MetaModel directory and deploys it. It prepares version
 * properties, then initializes the build script with either the regular or the local pom. It runs
 * ddl2hbm in meta2metamodel mode, moves the produced jar into the build directory and passes its
 * absolute path to Utils.mvnDeploy. The local flag switches the pom, the output file name and the
 * ddl2hbm argument together. Only non-local builds get the PLATFORM2MCA version written into the
 * pom.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Сборка метамодели (только для DBI).")
public class MetaModel implements BMCommand {
    private static final String TYPE = "MetaModel";
    private static final String META_MODEL_FILE_NAME = "metamodel.jar";
    private static final String META_MODEL_LOCAL_FILE_NAME = "metamodel-local.jar";
    private static final String POM_METAMODEL = "pom_metamodel.xml";
    private static final String POM_METAMODEL_LOCAL = "pom_metamodel_local.xml";
    private static final String CONFIG = "config_orm.xml";
    private static final String BUILD_PROPS = "build.properties";

    /**
     * Filled by PropertiesXML.init in start. It is later read for the ddl2hbm download and the
     * PLATFORM2MCA version, so it must be set before those calls.
     */
    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
    @ParametersDelegate
    private ParameterList.MetaModelParameters metaParams = new ParameterList.MetaModelParameters();

    @Override
    public void run(){
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }

    private void start(){
        // pom-файл сборки
        String pom = POM_METAMODEL;
        // имя собраной метамодели
        String fileName = META_MODEL_FILE_NAME;
        // local параметр упаковщика
        String localParam = "";

        Script script = new Script();
        PropertiesXML propsXML = new PropertiesXML();

        // создание директории для файлов билда
        try {
            // forceMkdir does nothing when the directory already exists, so repeated runs reuse
            // MetaModel.
            FileUtils.forceMkdir(new File(TYPE));
        } catch (IOException e1) {
            throw new RuntimeException(Messages.getString("MetaModel.CanNotCreateDirectory"), e1);
        }

        // обработка build.properties
        String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
        vParams.propsXml = changedPoms[0];
        pomParams.pom = changedPoms[1];
        versionMap = propsXML.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom);


        // для local-сборки указывается отдельная константы pom-файла
        if (metaParams.local) {
            // The pom, the file name and the ddl2hbm argument change together. With local set,
            // ddl2hbm gets "local", and metamodel-local.jar is moved from the working directory to
            // MetaModel/metamodel-local.jar.
            pom = POM_METAMODEL_LOCAL;
            fileName = META_MODEL_LOCAL_FILE_NAME;
            localParam = "local";
        }

        // инициализация скрипта сборки
        script.init(new String[]{sParams.schema, TYPE, pom, CONFIG});
        // если такой файла нет, то создать его
        File conf = new File(CONFIG);
        // config_orm.xml is generated only when it is absent, so an existing file is kept as it
        // is.
        if (!conf.exists()) {
            script.configReplacer();
        }

        //подставленные вместо системных переменных реальные данные
        script.pomVersionReplacer();

        // для не-local сборки в pom подставляется версия PLATFORM2MCA
        if (!metaParams.local) {
            // Rewrites MetaModel/pom.xml, which must already exist after the script init and
            // version replacement above.
            Utils.changeRepoPom(TYPE + "/pom.xml", "GlobalSettings.xml",
                    Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));
        }

        // скачивание ddl2hbm
        Utils.downloadDdl2hbm(versionMap);
        // запуск ddl2hbm в режиме meta2metamodel с учетом local параметра
        Utils.startDdl2hbm(new String[]{CONFIG, "meta2metamodel", localParam});

        // перемещение собранной метамодели в каталог сборки
        File mmFile = new File(TYPE + File.separator + fileName);
        try {
            // FileUtils.moveFile throws when the destination already exists, so a jar left from an
            // earlier run in MetaModel stops the build here.
            FileUtils.moveFile(new File(fileName), mmFile);
        } catch (IOException e) {
            throw new RuntimeException(Messages.getString("MetaModel.CanNotMove") + fileName, e);
        }
        // развертывание метамодели в репозиторий
        Utils.mvnDeploy(TYPE, mmFile.getAbsolutePath(), false);
    }
}
