/*
 * Runs the inherited export with the "bundle" tag and then writes a Maven pom-fragment.xml that
 * lists every exported library as an artifactItem. start fixes the order: export fills the static
 * list shared with Export, and createArtifactItems reads it. The constructor changes the working
 * folder to "bundle" before anything runs. As a result, both the downloads and the fragment land
 * under that folder, or under "target/bundle" when export adds its prefix.
 */
package unnamed;

import com.beust.jcommander.Parameters;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.configuration.utils.PropertiesXML;

/**
 * Выкачивание jar-ов модулей с тегом bundle
 */

@Parameters(commandDescription = "Выкачивать jar-ы, версий модулей с тегом bundle, по файлу из параметра -version.", hidden = true)
public class Bundle extends Export {

    private static final String MODE = "bundle";

    /**
     * Шаблон тега artifactItem для pom-fragment.xml
     */
    private static final String TEMPLATE = "<artifactItem>" + "\r\n"
            + "    <groupId>${groupId}</groupId>" + "\r\n"
            + "    <artifactId>${artifactId}</artifactId>" + "\r\n"
            + "    <version>${version}</version>" + "\r\n"
            + "    <type>jar</type>" + "\r\n"
            + "    <overWrite>true</overWrite>" + "\r\n"
            + "    <destFileName>${destFileName}</destFileName>" + "\r\n"
            + "    <outputDirectory>${outputDirectory}</outputDirectory>" + "\r\n"
            + "</artifactItem>" + "\r\n";

    private static Logger logger = Logger.getLogger(Bundle.class);

    public Bundle() {
        // TARGET_FOLDER is the instance field set to "export" in Export, so export's download
        // folders and the fragment path both use "bundle" instead.
        TARGET_FOLDER = MODE;
    }

    @Override
    public void start() {
        export(MODE);
        // Must follow export, because export replaces the shared list; run the other way round,
        // the fragment would list whatever the list held before, initially nothing.
        createArtifactItems();
    }

    /**
     * Конфигурирование pom-fragment.xml
     */
    private void createArtifactItems() {
        StringBuilder fragment = new StringBuilder("<artifactItems xmlns=\"http://maven.apache.org/POM/4.0.0\">" + "\r\n");
        for (PropertiesXML.Property library : list) {
            String libraryName = library.getArtifactId().concat("-").concat(library.getVersion());
            // The check runs on the joined artifactId-version string, so "core-parent" with
            // version "1.0" gives "core-parent-1.0" and is skipped, as is any version containing
            // "-parent".
            if (libraryName.contains("-parent"))
                continue;
            // Each placeholder is a literal text replacement. For artifactId "core" and version
            // "1.2", destFileName becomes "core-1.2.jar". Every item gets the same
            // outputDirectory, the -destFolder parameter.
            fragment.append(TEMPLATE
                    .replace("${groupId}", library.getGroupId())
                    .replace("${artifactId}", library.getArtifactId())
                    .replace("${version}", library.getVersion())
                    .replace("${destFileName}", libraryName.concat(".jar"))
                    .replace("${outputDirectory}", exportParams.destFolder));
        }
        fragment.append("</artifactItems>" + "\r\n");
        File file = new File(TARGET_FOLDER.concat("/pom-fragment.xml"));
        // The path always contains "/", so getParentFile is non-null; mkdirs creates the target
        // folder if export has not.
        file.getParentFile().mkdirs();
        logger.info(Messages.getString("Bundle.WritingPomFragment")
                + file.getAbsolutePath());
        try (Writer writer = new FileWriter(file)) {
            writer.write(fragment.toString());
        } catch (Exception e) {
            logger.error(Messages.getString("Bundle.CanNotSaveFile")
                    + e.getMessage(), e);
            // A failed write ends the whole process with status 1 rather than returning to the
            // caller.
            System.exit(1);
        }
    }

}
