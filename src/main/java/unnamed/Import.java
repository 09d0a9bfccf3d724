package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.REPOUtils;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Imports Application Server modules from an exported zip into a Nexus or Artifactory repository
 */

@Parameters(commandDescription = "Импорт модулей Сервера Приложений в Nexus.", hidden = true)
public class Import implements BMCommand {
    private static Logger logger = Logger.getLogger(Import.class);

    final private static String NEXUS = "nexus";
    final private static String IBSO_FOLDER = "./export/ibso";
    final private static String OTHER_FOLDER = "./export/other";

    @ParametersDelegate
    private ParameterList.ImportParameters importParams = new ParameterList.ImportParameters();
    @ParametersDelegate
    private ParameterList.UserParameters uParams = new ParameterList.UserParameters();

    @Override
    public void run() {
        validateParams();
        start();
    }

    /**
     * Normalizes parameters
     * Appends ".zip" to the target file if missing, sets default user and password if needed
     * and lowercases the repository type
     * If url ends with '/' or '\', removes it
     */
    private void validateParams() {
        if (!importParams.targetFile.endsWith(".zip")) {
            importParams.targetFile = importParams.targetFile + ".zip";
        }

        if (importParams.repoUrl.endsWith("/")) {
            importParams.repoUrl = StringUtils.removeEnd(importParams.repoUrl, "/");
        } else if (importParams.repoUrl.endsWith("\\")) {
            importParams.repoUrl = StringUtils.removeEnd(importParams.repoUrl, "\\");
        }

        // The defaults replace only null values. An empty string is kept as given.
        if (uParams.user == null) {
            uParams.user = "admin";
        }

        if (uParams.password == null) {
            uParams.password = "password";
        }

        // Lowercasing lets "Nexus" or "NEXUS" match the NEXUS constant in checkJar.
        importParams.repoType = importParams.repoType.toLowerCase();
    }

    /**
     * Extracts all from zip and launches checkAndDeployJars method
     */
    private void start() {
        try {
            // extracting zip in folder with export script
            ZipFile libsZip = new ZipFile(importParams.targetFile);
            // The folder constants are relative to the current directory, so the zip must hold
            // export/ibso and export/other at its root.
            libsZip.extractAll(".");

            // initialization of repository connection
            REPOUtils repo = new REPOUtils(importParams.repoUrl, uParams.user, uParams.password);

            // deploy jars
            logger.info(Messages.getString("Import.DeployIbsoJars"));
            // The ibso jars are deployed before the other jars. The leading "/" is needed because
            // validateParams strips the URL's trailing separator.
            checkAndDeployJars(IBSO_FOLDER, repo, "/" + importParams.ibsoRepo);
            logger.info(Messages.getString("Import.DeployOtherJars"));
            checkAndDeployJars(OTHER_FOLDER, repo, "/" + importParams.libsRepo);
        } catch (Exception e) {
            // Any failure, including an empty folder, exits with status 1, so ImportDone is logged
            // only after both folders are deployed.
            logger.info(Messages.getString("Import.ImportError"));
            logger.info(e.getMessage(), e);
            System.exit(1);
        }

        logger.info(Messages.getString("Import.ImportDone"));
    }

    /**
     * Deploys every jar and pom of the folder that is not yet in the repository
     * Files already present in the repository are skipped
     *
     * @param repo репозиторий, с которым производится работа
     */

    private void checkAndDeployJars(String folder, REPOUtils repo, String repository) throws ZipException, IOException {
        File[] fileList = new File(folder).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar") || name.endsWith(".pom");
            }
        });

        // A missing folder (listFiles returns null) and a folder with no jar or pom both abort the
        // import.
        if (fileList == null || fileList.length == 0) {
            throw new RuntimeException(String.format(Messages.getString("Import.FolderDoesNotExist"), folder));
        }

        // listFiles gives no guaranteed order, so sorting by name makes the deploy order
        // repeatable.
        Arrays.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        for (File file : fileList) {
            String libName = file.getName();
            if (!checkJar(repo, libName)) {
                if (libName.endsWith(".pom")) {
                    // A pom that has a jar beside it is skipped here because it is deployed with
                    // that jar. For example, a-1.0.pom is skipped when a-1.0.jar exists.
                    if (!new File(file.getPath().replace(".pom", ".jar")).exists()) {
                        deployPom(file, folder, repository);
                    }
                } else {
                    String pom = libName.replace(".jar", ".pom");
                    if (new File(file.getPath().replace(".jar", ".pom")).exists()) {
                        deployJarWithPom(file, pom, folder, repository);
                    } else {
                        // Falls back to the pom.xml packed inside the jar.
                        logger.warn(pom.concat(Messages.getString("Import.NotFound")));
                        deployJar(file, folder, repository);
                    }
                }
            }
        }
    }

    /**
     * Deploys a pom without a jar (e.g. a parent pom) into repository.
     * If deploy fails, program gives error and stops.
     */
    private void deployPom(File pomFile, String jarFolder, String repository) {
        logger.info(Messages.getString("Import.DeployParentPomToArtifactory"));
        boolean result = Utils.mvnDeployPom(pomFile.getName(), jarFolder, importParams.repoUrl.concat(repository), importParams.id);
        if (!result) {
            logger.error(Messages.getString("Import.ErrorParentPom").concat(pomFile.getName()).concat(Messages.getString("Import.NotDeployedToRepository")));
            System.exit(1);
        }
    }

    /**
     * Deploys jar together with its pom file into repository
     *
     * @param jarFile   jar file to deploy
     * @param pom       name of the pom file lying next to the jar
     * @param jarFolder folder that contains the jar and the pom
     */
    private void deployJarWithPom(File jarFile, String pom, String jarFolder, String repository) {
        logger.info(Messages.getString("Import.DeployJarToArtifactory"));
        boolean result = Utils.mvnDeploy(jarFile.getName(), jarFolder, pom, importParams.repoUrl.concat(repository), importParams.id);
        if (!result) {
            logger.error(Messages.getString("Import.ErrorJar").concat(jarFile.getName()).concat(Messages.getString("Import.NotDeployedToRepository")));
            System.exit(1);
        }
    }

    /**
     * Checks if the given jar already exists in repository.
     *
     * @param repo repository, where to find this jar
     */
    private boolean checkJar(REPOUtils repo, String file) {
        logger.info(Messages.getString("Import.Searching").concat(file).concat(Messages.getString("Import.InRepository")));
        List<String> paths;
        // Any repoType other than "nexus" is searched as Artifactory.
        if (importParams.repoType.equals(NEXUS)) {
            paths = repo.searchFileInNexus(file);
        } else {
            paths = repo.searchFileInArtifactory(file);
        }
        if (!paths.isEmpty()) {
            for (String libPath : paths) {
                // Keeps the text after the last "/", so "org/a/1.0/a-1.0.jar" gives "a-1.0.jar".
                // With no slash, lastIndexOf gives -1 and the whole path is kept.
                String jarName = libPath.substring(libPath.lastIndexOf("/") + 1, libPath.length());
                // Presence is decided by file name alone, ignoring case and the path in the
                // repository.
                if (jarName.equalsIgnoreCase(file)) {
                    logger.warn(Messages.getString("Import.Jar").concat(jarName).concat(Messages.getString("Import.AlreadyExists")));
                    return true;
                }
            }
        }
        logger.info(Messages.getString("Import.JarNotFound"));
        return false;
    }

    /**
     * Deploys jar into repository using the pom.xml packed inside the jar
     *
     * @param jarFile   jar file without a pom file next to it
     * @param jarFolder folder that contains the jar
     */
    private void deployJar(File jarFile, String jarFolder, String repository) throws ZipException {
        boolean isExist = false;
        ZipFile jar = new ZipFile(jarFile);
        for (int i = 0; i < jar.getFileHeaders().size(); i++) {
            FileHeader file = (FileHeader) jar.getFileHeaders().get(i);
            if (file.getFileName().contains("pom.xml")) {
                // если у jar-файла есть pom.xml, то извлечь его
                file.setFileName("./export/pom.xml");
                jar.extractFile(file, ".");
                isExist = true;
                break;
            }
        }

        if (isExist) {
            logger.info(Messages.getString("Import.DeployJarToRepository"));
            // The pom was extracted to ./export/pom.xml, one level above both ./export/ibso and
            // ./export/other, which is where "../pom.xml" points from jarFolder.
            boolean result = Utils.mvnDeploy(jarFile.getName(), jarFolder, "../pom.xml", importParams.repoUrl.concat(repository), importParams.id);

            if (!result) {
                logger.error(Messages.getString("Import.ErrorJar").concat(jarFile.getName()).concat(Messages.getString("Import.NotDeployedToRepository")));
                System.exit(1);
            }

            // deleting extracted from jar pom.xml in the end
            try {
                // The shared pom is removed so the next jar without its own pom cannot pick up
                // this one. A false result means the file was already gone, and that also stops
                // the import.
                boolean deleted = Files.deleteIfExists(Paths.get("./export/pom.xml"));
                if (!deleted) {
                    logger.error(Messages.getString("Import.ErrorPomXmlNotDeleted"));
                    System.exit(1);
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                System.exit(1);
            }
        } else {
            // A jar with neither a pom beside it nor a pom.xml inside stops the whole import.
            logger.error(Messages.getString("Import.Error").concat(jarFile.getName()).concat(Messages.getString("Import.NotDeployedPomNotFound")));
            System.exit(1);
        }
    }
}
