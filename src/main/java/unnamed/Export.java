/*
 * Builds a backup zip of the libraries named in a version file. run checks the parameters and
 * fills in default credentials, then start calls export("backup") and zips TARGET_FOLDER into the
 * destination folder under the platform version name. export takes one of two paths. If the
 * version list contains a platform-parent-pom-* artifact, it generates a pom.xml and lets Maven
 * back up the libraries. Otherwise it searches the artifact repository for each tagged library and
 * downloads its jar, and the pom next to it, into "ibso" or "other" subfolders. The library list
 * and the platform version are static, so a subclass such as Bundle reads what export left there.
 * Failures log and exit the process with status 1.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import net.lingala.zip4j.util.Zip4jUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.REPOUtils;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.pom.PomConfigurator;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Сборка резервной копии библиотек выпускаемого СП.", hidden = true)
public class Export implements BMCommand {

    private static Logger logger = Logger.getLogger(Export.class);

    /**
     * Replaced by each export call, with either the tagged entries of the version list or the
     * libraries parsed from the props file; Bundle reads it afterwards to build its fragment.
     */
    protected static List<PropertiesXML.Property> list = new ArrayList<PropertiesXML.Property>();

    /**
     * Папка с файлами бекэнда и библиотеками
     */
    protected String TARGET_FOLDER = "export";

    /**
     * Дата файла в имени
     */
    private static Pattern jarDatePattern = Pattern.compile("[\\w-]+[\\d.]+-([\\d]+\\.[\\d]+)-\\d+", Pattern.CASE_INSENSITIVE);

    /**
     * Set by export from the version list and used by start as the zip name, so it stays empty
     * until export has run.
     */
    private static String PLATFORM2MCAVERSION = "";

    /**
     * Loaded in export from the props-xml and pom; it decides the Maven path and supplies the
     * platform version.
     */
    ArrayList<PropertiesXML.Property> versionMap;

    @ParametersDelegate
    private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();

    @ParametersDelegate
    protected ParameterList.ExportParameters exportParams = new ParameterList.ExportParameters();

    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();

    /**
     * The user and password fields are filled with defaults in validateParams when not given on
     * the command line.
     */
    @ParametersDelegate
    private ParameterList.UserParameters uParams = new ParameterList.UserParameters();

    public Export() {
    }

    /**
     * Точка входа в команду $ Run start.
     */
    @Override
    public void run() {
        // Validation must run first so that export always has non-null credentials for the
        // repository connection.
        validateParams();

        start();
    }

    /**
     * Проверка параметров и подстановка учётных данных по умолчанию
     */
    private void validateParams() {
        vParams.validateCommonParameters();

        if (uParams.user == null) {
            uParams.user = "admin";
        }
        if (uParams.password == null) {
            uParams.password = "password";
        }
    }

    /**
     * Старт команды, производятся все файловые и инфраструктурные операции
     */
    protected void start() {
        export("backup");
        try {
            // The zip name comes from PLATFORM2MCAVERSION, which the export call just above sets;
            // TARGET_FOLDER may also have been prefixed by export.
            createZip(TARGET_FOLDER, exportParams.destFolder, PLATFORM2MCAVERSION);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            System.exit(1);
        }
    }


    /*
     * 1. Извлекаются файл версий и pom
     * 2. Если среди версий есть parent pom, библиотеки выкачиваются через maven
     * 3. Иначе библиотеки с указанным тегом ищутся в репозитории и скачиваются в папки ibso/other
     */
    protected void export(String buildTag) {
        logger.info(Messages.getString("Export.Unzipping").concat(vParams.propsXml));
        try {
            // Element 0 replaces the props-xml path and element 1 the pom path, so the rest of
            // export works on the returned files.
            String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
            vParams.propsXml = changedPoms[0];
            pomParams.pom = changedPoms[1];

            versionMap = new PropertiesXML().init(vParams.propsXml, "build.properties", "proxy", pomParams.pom);
            // Stored statically so that start can name the zip after the platform version.
            PLATFORM2MCAVERSION = Utils.getVersionProp(versionMap, Utils.PLATFORM2MCAVERSION);
            //Если существует пом-файл с именем platform-parent-pom-${platform2mcaversion}, значит нет необходимости выкачивать все бибилиотеки с репозитория :)
            Optional<PropertiesXML.Property> parentPom = versionMap.stream().filter(property -> property.getArtifactId().startsWith("platform-parent-pom-")).findFirst();
            // The first entry whose artifactId starts with "platform-parent-pom-" selects the
            // Maven path; without one, each library is fetched from the repository.
            if (parentPom != null && parentPom.isPresent()) {
                //Генерация war.pom без урла на репо, чтобы бибилиотеки качались локально
                PomConfigurator.createWarPomXml(versionMap, "pom.xml", "proxy", false);
                // Maven does the downloading here, in the current directory, with fullRepo passed
                // through to decide how much is backed up.
                Utils.mvnBackup("./", exportParams.fullRepo);
                // A substring test: an entry is kept when its build field contains the tag
                // anywhere, e.g. "backup" or "bundle".
                list = versionMap.stream().filter(property -> property.getBuild().contains(buildTag)).collect(Collectors.toList());
                if (!exportParams.fullRepo) {
                    // Without a full repository, the folder becomes "target/export" or
                    // "target/bundle", and createZip and Bundle use the prefixed path afterwards.
                    TARGET_FOLDER = "target/".concat(TARGET_FOLDER);
                }
            } else {
                logger.info(Messages.getString("Export.Connecting").concat(exportParams.repoUrl));
                REPOUtils repo = new REPOUtils(exportParams.repoUrl, uParams.user, uParams.password);

                logger.info(Messages.getString("Export.CreatingDirectories"));
                //папки для хранения пакетов
                FileUtils.forceMkdir(new File(TARGET_FOLDER.concat("/ibso")));
                // Both subfolders exist before any download, since downloadFile writes straight
                // into TARGET_FOLDER plus "/ibso/" or "/other/".
                FileUtils.forceMkdir(new File(TARGET_FOLDER.concat("/other")));
                // On this path the list comes from parsing the props file for the tag, not from
                // the version list.
                list = Utils.parseLibs(new File(vParams.propsXml), buildTag);
                for (PropertiesXML.Property library : list) {
                    String libraryName = library.getArtifactId().concat("-").concat(library.getVersion());
                    String searchJar = libraryName.concat(".jar");
                    // Maven repository layout: groupId "a.b", artifactId "c" and version "1.0"
                    // give "a/b/c/1.0", which is used to reject matches from other groups or
                    // versions.
                    String partPath = library.groupId.replace('.', '/').concat("/").concat(library.artifactId).concat("/").concat(library.version);

                    List<String> listFiles = null;

                    // Release versions are searched by exact file name; snapshot versions take the
                    // other branch, with a wildcard search and a pick of the newest build.
                    if (!searchJar.contains("-SNAPSHOT")) {
                        //searchFileInArtifactory ищет по вхождению name в пути, поэтому надо отфильтровать все подходящие и взять из них то, в котром найдется partPath
                        listFiles = repo.searchFileInArtifactory(searchJar);

                        // If no jar is found, the same name with ".pom" is tried, so pom-only
                        // artifacts are still backed up; if both are missing, the process exits.
                        if (listFiles.isEmpty()) {
                            logger.warn(Messages.getString("Export.Jar").concat(searchJar).concat(Messages.getString("Export.NotFound")));
                            //пытаемся поискать pom
                            searchJar = libraryName.concat(".pom");
                            listFiles = repo.searchFileInArtifactory(searchJar);
                            if (listFiles.isEmpty()) {
                                logger.error(Messages.getString("Export.Jar").concat(searchJar).concat(Messages.getString("Export.NotFound")));
                                System.exit(1);
                            }
                        }
                        boolean find = false;
                        for (String itemPath : listFiles) {
                            String jarName = itemPath.substring(itemPath.lastIndexOf("/") + 1, itemPath.length());
                            // Every result whose file name ends with the searched name and whose
                            // path contains partPath is downloaded, so several matches are all
                            // fetched.
                            if (jarName.endsWith(searchJar) && itemPath.contains(partPath)) {
                                find = true;
                                logger.info(Messages.getString("Export.Downloading").concat(searchJar).concat(Messages.getString("Export.ToPath")).concat(itemPath));
                                //сортировка файлов, которые выпускаются за нами
                                if (!library.groupId.contains("ibso") && !library.groupId.contains("ru.fentetec.platform")) {
                                    // Libraries whose groupId contains neither "ibso" nor
                                    // "ru.fentetec.platform" go to "other"; the rest go to "ibso".
                                    downloadFile(repo, "repo", itemPath, jarName, "/other/");
                                } else {
                                    downloadFile(repo, "repo", itemPath, jarName, "/ibso/");

                                }
                            }
                        }
                        // Exits when search results existed but none lay under the expected
                        // group/artifact/version path.
                        if (!find) {
                            logger.error(Messages.getString("Export.Jar").concat(partPath).concat("/").concat(searchJar).concat(Messages.getString("Export.NotFound")));
                            System.exit(1);
                        }

                    } else {
                        // "-SNAPSHOT" becomes a wildcard so that timestamped builds match, e.g.
                        // "c-1.0-SNAPSHOT.jar" is searched as "c-1.0*.jar".
                        listFiles = repo.searchFileInArtifactory(searchJar.replace("-SNAPSHOT", "*"));
                        // Sources jars also match the wildcard and are removed so that only binary
                        // jars compete for the newest build.
                        listFiles = filterSourcesJar(listFiles);
                        if (listFiles.isEmpty()) {
                            logger.error(Messages.getString("Export.Jar").concat(searchJar).concat(Messages.getString("Export.NotFound")));
                            //пытаемся поискать pom
                            searchJar = libraryName.concat(".pom");
                            listFiles = repo.searchFileInArtifactory(searchJar.replace("-SNAPSHOT", "*"));
                            if (listFiles.isEmpty()) {
                                logger.error(Messages.getString("Export.Jar").concat(searchJar).concat(Messages.getString("Export.NotFound")));
                                System.exit(1);
                            }
                        }
                        // The newest build by the date and build number in its name; the list is
                        // non-empty here because an empty result exits above.
                        String itemPath = getLastFile(listFiles);
                        String jarName = itemPath.substring(itemPath.lastIndexOf("/") + 1, itemPath.length());

                        // For "c-1.0-SNAPSHOT.jar", the part before the last hyphen is "c-1.0".
                        // The chosen file must contain it, and its path must contain partPath,
                        // e.g. "a/b/c/1.0-SNAPSHOT".
                        if (jarName.contains(StringUtils.substringBeforeLast(searchJar, "-")) && itemPath.contains(partPath)) {
                            logger.info(Messages.getString("Export.Downloading").concat(jarName).concat(Messages.getString("Export.ToPath")).concat(itemPath));
                            //сортировка файлов, которые выпускаются за нами
                            if (!library.groupId.contains("ibso") && !library.groupId.contains("ru.fentetec.platform")) {
                                downloadFile(repo, "repo", itemPath, jarName, "/other/");
                            } else {
                                downloadFile(repo, "repo", itemPath, jarName, "/ibso/");

                            }
                        } else {
                            logger.error(Messages.getString("Export.Jar").concat(partPath).concat("/").concat(searchJar).concat(Messages.getString("Export.NotFound")));
                            System.exit(1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including from the repository connection or search, ends the process
            // with status 1.
            logger.error(e.getMessage(), e);
            System.exit(1);
        }
    }

    /**
     * Keeps only paths without "-sources.jar", in their original order.
     */
    private List<String> filterSourcesJar(List<String> listFiles) {
        List<String> result = new ArrayList<String>();
        for (String repoPath : listFiles) {
            if (!repoPath.contains("-sources.jar"))
                result.add(repoPath);
        }
        return result;
    }

    /**
     * Также закачиваем pom файлы, вдруг они потребуются
     */
    private void downloadFile(REPOUtils repo, String repoKey, String itemPath, String jarName, String folder) {
        // The file is saved as TARGET_FOLDER + folder + file name, e.g. "export/ibso/c-1.0.jar".
        repo.downloadFileInArtifactory(repoKey, itemPath, TARGET_FOLDER.concat(folder).concat(jarName));
        // Only for jars is the matching pom fetched too, by replacing ".jar" with ".pom" in both
        // the repository path and the local name.
        if (itemPath.endsWith(".jar")) {
            repo.downloadFileInArtifactory(repoKey, itemPath.replace(".jar", ".pom"), TARGET_FOLDER.concat(folder).concat(jarName.replace(".jar", ".pom")));
        }
    }

    /**
     * Сортировка пакетов по дате и номеру сборки
     *
     * @param listFiles список найденных файлов
     * @return путь к последнему файлу после сортировки
     * @throws ParseException если дата в имени файла не разбирается
     */
    private String getLastFile(List<String> listFiles) throws ParseException {
        // The pattern matches the date-and-time group captured by jarDatePattern, a
        // yyyyMMdd.HHmmss stamp.
        DateFormat df = new SimpleDateFormat("yyyyMMdd.HHmmss");
        // For each i from the end down to 1, every earlier entry is compared and any newer one is
        // swapped into position i. The last position therefore ends up holding the newest build,
        // and a one-element list is returned unchanged.
        for (int i = listFiles.size() - 1; i > 0; i--) {
            //имя проверяемого архива
            String itempath = listFiles.get(i);
            // The name without directory and extension, so the build number is the last
            // hyphen-separated part.
            String jarName1 = itempath.substring(itempath.lastIndexOf("/") + 1, itempath.lastIndexOf("."));

            // Group 1 is the dotted digits stamp between hyphens after the name and version. Names
            // that do not match are skipped, both as position i and as a comparison partner.
            Matcher matcher = jarDatePattern.matcher(jarName1);
            // The build number is whatever follows the last hyphen, e.g. 7 for a name ending "-7";
            // a non-numeric tail throws.
            if (matcher.find()) {
                //дата под которой выпущен архив jarName1
                Date date1 = df.parse(matcher.group(1));
                //номер под которым выпущен архив
                Long id1 = Long.parseLong(StringUtils.substringAfterLast(jarName1, "-"));
                for (int j = 0; j < i; j++) {
                    itempath = listFiles.get(j);
                    String jarName2 = itempath.substring(itempath.lastIndexOf("/") + 1, itempath.lastIndexOf("."));
                    matcher = jarDatePattern.matcher(jarName2);
                    if (matcher.find()) {
                        Date date2 = df.parse(matcher.group(1));
                        Long id2 = Long.parseLong(StringUtils.substringAfterLast(jarName2, "-"));
                        // An entry counts as newer when its stamp is later, or when the stamps are
                        // equal and its build number is higher. After the swap, date1 and id1
                        // track the entry now at position i, so later comparisons are against the
                        // current newest.
                        if (date1.getTime() < date2.getTime() || (date1.getTime() == date2.getTime() && id1 < id2)) {
                            String tmp = listFiles.get(j);
                            listFiles.set(j, listFiles.get(i));
                            listFiles.set(i, tmp);
                            date1 = date2;
                            id1 = id2;
                        }
                    }
                }
            }
        }
        // The newest entry is at the end only when it could be sorted there; the last element is
        // returned regardless.
        return listFiles.get(listFiles.size() - 1);
    }

    /**
     * @param folder      путь к собранным файл
     * @param destFolder  папка, куда поместить архив
     * @param nameZip     наименование архива
     * @throws ZipException
     */
    private void createZip(String folder, String destFolder, String nameZip) throws ZipException {
        if (exportParams.fullRepo) {
            // A full Maven repository backup gets a distinct name, e.g. version "X" gives
            // "X_mvn_repo.zip".
            nameZip = nameZip + "_mvn_repo";
        }
        String zipPath = destFolder.concat("/").concat(nameZip).concat(".zip");
        // An existing zip with the same name is deleted first; if deletion fails, the error is
        // only logged and zipping still goes ahead.
        if (Zip4jUtil.checkFileExists(zipPath)) {
            logger.info(Messages.getString("Export.DeletingZip").concat(zipPath));
            try {
                FileUtils.forceDelete(new File(zipPath));
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.info(String.format(Messages.getString("Export.CreatingZip"), zipPath, folder));
        ZipFile zipFile = new ZipFile(zipPath);
        ZipParameters zipParams = new ZipParameters();
        zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        // Fastest deflate level, trading archive size for speed.
        zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
        // The folder's contents are added recursively with the given compression settings, without
        // splitting the archive.
        zipFile.createZipFileFromFolder(new File(folder), zipParams, false, 1L);
    }
}
