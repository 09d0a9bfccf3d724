/*
 * Runs a two-stage Ant build for the given schema. It first fills build.properties and
 * download_jar.xml from the version XML and pom, then runs download_jar.xml. Next it runs
 * build_upload.xml, extracting it from the classpath when no copy is in the working directory. Any
 * exception, or a raised Utils.error flag, ends the process with exit code 1.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Запрет использования пакетов Oracle, не поддержанных на стороне Сервера Приложений.", hidden = true)
public class Interface implements BMCommand {
    private static String DOWNLOAD_JAR_XML = "download_jar.xml";
    private static String UPLOAD_INTERFACE_XML = "build_upload.xml";
    private static final String BUILD_PROPS = "build.properties";

    @ParametersDelegate
    private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    @Override
    public void run(){
        vParams.validateCommonParameters();
        sParams.validateCommonParameters();
        start();
    }

    private void start(){
        try{
            PropertiesXML prop_xml = new PropertiesXML();
            // extractPropsXml returns the props path at index 0 and the pom path at index 1. Both
            // fields are overwritten, so the init calls below use the returned paths.
            String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
            vParams.propsXml = changedPoms[0];
            pomParams.pom = changedPoms[1];
            prop_xml.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom);
            prop_xml.init(vParams.propsXml, DOWNLOAD_JAR_XML, sParams.schema, pomParams.pom);

            // Ant runs on download_jar.xml only after both init calls have been given the updated
            // paths.
            Utils.callAnt("./", sParams.schema, DOWNLOAD_JAR_XML);

            File props = new File(UPLOAD_INTERFACE_XML);
            // A build_upload.xml already in the working directory is used as is. Only a missing
            // one is written from the packaged resource.
            if (!props.exists()) {
                Utils.extractResources(UPLOAD_INTERFACE_XML, Thread.currentThread().getContextClassLoader().getResourceAsStream(UPLOAD_INTERFACE_XML));
            }
            Utils.callAnt("./", sParams.schema, UPLOAD_INTERFACE_XML);

            // Utils.error is read once, after both Ant runs have been started.
            if (Utils.error) {
                System.out.println(Messages.getString("Interface.ErrorOccured"));
                System.exit(1);
            }
        } catch (Exception e) {
            System.out.println(Messages.getString("Interface.ErrorOccured") + "\n");
            e.printStackTrace();
            System.exit(1);
        }
    }
}
