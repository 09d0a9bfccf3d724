/*
 * Runs the DDL2HBM recompile of operations on a schema: parameters are validated, the properties
 * and pom paths are resolved, the version map is built from build.properties, config_app.xml is
 * generated only if it is absent, and then the downloaded ddl2hbm.jar is started with the
 * recompile action on that config. start depends on the validated parameters and on the config
 * file existing before the external program runs.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.util.ArrayList;

import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Команда перекомпиляции операций на схеме с помощью DDL2HBM.
 * 
 */
@Parameters(commandDescription = "Перекомпиляция операций на схеме с помощью DDL2HBM.")
public class Recompile implements BMCommand {

    private static final String POM = "pom_app.xml";

    private static final String BUILD_PROPS = "build.properties";

    private static final String CONFIG = "config_app.xml";

    /**
     * Properties from PropertiesXML.init; they select which ddl2hbm to download.
     */
    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();

    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    @Override
    public void run() {
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }

    private void start() {
    	Script script = new Script();

        String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
        vParams.propsXml = changedPoms[0];
        pomParams.pom = changedPoms[1];
        versionMap = new PropertiesXML().init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom);
    	
        // Script is initialised with the working directory, pom_app.xml and config_app.xml, which
        // configReplacer uses to produce the config.
        script.init(new String[] {sParams.schema, "./", POM, CONFIG});
        
        File conf = new File(CONFIG);
        if (!conf.exists()) {
            script.configReplacer();
        }
        
		Utils.downloadDdl2hbm(versionMap);
		// The jar is started from the working directory, where downloadDdl2hbm is expected to have
		// placed ddl2hbm.jar.
		Utils.execProgram("java -cp ddl2hbm.jar recompile " + CONFIG, "./");
    }
}
