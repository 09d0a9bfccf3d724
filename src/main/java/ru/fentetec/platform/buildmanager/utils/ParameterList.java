/*
 * Declares the command-line option holders that JCommander fills by reflection. Each nested static
 * class groups related options as public annotated fields, so a parser can be handed several of
 * these objects and set all of their fields from one argument list. Field initialisers are the
 * defaults and stay in place whenever an option is absent. Two holders also have a
 * validateCommonParameters method that normalises or checks the parsed value, so it only sees user
 * input when called after parsing.
 */
package ru.fentetec.platform.buildmanager.utils;

import com.beust.jcommander.Parameter;

import java.util.ArrayList;
import java.util.List;

import ru.fentetec.platform.buildmanager.Messages;

public class ParameterList {
   
    /**
     * The annotation has no names, so JCommander treats this field as the main parameter and
     * appends every positional argument to the list in order; an empty list means no command names
     * were given.
     */
    public static class HelpParameters {
        @Parameter(description=" [<название команды> [<..>]]", required = false)
        public List<String> name = new ArrayList<String>();
    }

    public static class MetaModelParameters {
        @Parameter(names = "-local", description = "Флаг, генерация metamodel-local", required = false)
        public boolean local;
    }
    
    public static class MainfestParameters {
        @Parameter(names = "-o", description = "Флаг, собрать в качестве OSGI-модуля.", required = false)
        public boolean osgiManifest;
    }
    
    /**
     * Without -v the value stays "PROD", which validateCommonParameters then turns into a file
     * name.
     */
    public static class VersionParameters {
        @Parameter(names = "-v", description = "Версия Сервера Приложений.", required = false)
        public String propsXml = "PROD";
        
        /**
         * Appends the extension only when it is missing, so repeated calls change nothing: "PROD"
         * becomes "PROD.xml", while "TEST.xml" is kept as is. The check is case-sensitive, so
         * "X.XML" becomes "X.XML.xml".
         */
        public void validateCommonParameters() {
            if (!propsXml.endsWith(".xml"))
                propsXml = propsXml + ".xml";
        }
    }
    
    /**
     * Neither field has an initialiser, so an omitted -p or -l leaves the value null rather than
     * empty.
     */
    public static class UserParameters {
        @Parameter(names = "-p", description = "Пароль учетной записи пользователя.", required = false)
        public String password;
        @Parameter(names = "-l", description = "Учетная запись пользователя.", required = false)
        public String user;
    }
    
    /**
     * Because -s is marked required, JCommander rejects a command line without it, so after a
     * successful parse schema is never null.
     */
    public static class SchemaParameters {
        @Parameter(names = "-s", description = "С какой схемы получать информацию.", required = true)
        public String schema;
        
        /**
         * Rejects an empty value and the literal text "${version}" by throwing a RuntimeException
         * with a localized message. If this runs before any parse, schema is still null and
         * isEmpty throws a NullPointerException instead.
         */
        public void validateCommonParameters() {
            if (schema.isEmpty() || "${version}".equals(schema))
                throw new RuntimeException(Messages.getString("ParameterList.NoSchemaDefined"));
        }
    }
    
    /**
     * Both flags default to false, and their descriptions limit them to DBI builds.
     */
    public static class ModelParameters {
        @Parameter(names = "-no_constraints", description = "Флаг, не добавлять ограничения целостности (только для DBI).", required = false)
        public boolean noConstraints;
        @Parameter(names = "-no_indexes", description = "Флаг, не добавлять индексы (только для DBI).", required = false)
        public boolean noIndexes;
    }
    
    public static class PomParameters {
        @Parameter(names = "-pom", description = "Имя pom со списком зависимостей", required = false)
        public String pom;
    }
    
    /**
     * All eight flags default to false. The -deploy and -proxy_job flags are hidden, so JCommander
     * leaves them out of the usage text while still accepting them.
     */
    public static class WarParameters {
        @Parameter(names = "-skip_adg", description = "Флаг, удалить из war классы для ADG.", required = false)
        public boolean skip_adg;
        @Parameter(names = "-no_schema", description = "Флаг, исключить из сборки бизнес-модель и бизнес-приложение.", required = false)
        public boolean no_schema;
        @Parameter(names = "-deploy", description = "Флаг, генерация служебного файла с расширением .deploy.", required = false, hidden=true)
        public boolean deploy;
        @Parameter(names = "-exclude_libs", description = "Флаг, без драйверов БД.", required = false)
        public boolean exclude_libs;
        @Parameter(names = "-debug", description = "Флаг, включить режим отладки.", required = false)
        public boolean debug;
        @Parameter(names = "-proxy_job", description = "Флаг, сборка proxy war.", required = false, hidden=true)
        public boolean proxy_job;
        @Parameter(names = "-metamodel", description = "Флаг, добавить собранную метамодель в war (только для DBI).", required = false)
        public boolean metamodel;
        @Parameter(names = "-skip_movement_linux", description = "Флаг, не копировать war через scp.", required = false)
        public boolean skip_movement_linux = false;
    }
    
    /**
     * Defaults to "" rather than null, so an absent -sql yields an empty query string.
     */
    public static class TestParameters {
        @Parameter(names = "-sql", description = "SQL-запрос со списком тестов для Машины Тестирования.", required = false)
        public String sql = "";
    }
    
    /**
     * Without -d the destination is the current directory ".". This -u option shares its name with
     * the one in ImportParameters but has a default without a trailing slash.
     */
    public static class ExportParameters {
        @Parameter(names = "-d", description = "Директория назначения.", required = false)
        public String destFolder = ".";
        @Parameter(names = "-u", description = "URL Artifactory.", required = false)
        public String repoUrl = "http://localhost/artifactory";
        @Parameter(names = "-full", description = "Флаг, сборка полного maven-репозитория при выпуске Сервера Приложений.", required = false)
        public boolean fullRepo;
    }
    
    /**
     * The default -u URL ends with "/", and the description requires URLs to end with
     * "repository/". This matches REPOUtils, which removes "repository" from the URL to build its
     * REST search base. The default repository names are used when -libs_repo and -ibso_repo are
     * omitted.
     */
    public static class ImportParameters {
        @Parameter(names = "-f", description = "Имя файла-архива с библиотеками Сервера Приложений.", required = false)
        public String targetFile = "PROD";
        @Parameter(names = "-u", description = "Ссылка на репозиторий в Nexus. Ссылка должна оканчиваться на \"repository/\".", required = false)
        public String repoUrl = "http://localhost/artifactory/";
        @Parameter(names = "-i", description = "Идентификатор (ID) сервера, на который будут импортированы библиотеки.", required = false)
        public String id = "localhost";
        @Parameter(names = "-repo", description = "Значение = \"nexus\" - указание, что в качестве репозитория выступает Nexus.",required = false)
        public String repoType = "Artifactory";
        @Parameter(names = "-libs_repo", description = "Название репозитория для третьесторонних библиотек.", required = false)
        public String libsRepo = "libs-releases-local";
        @Parameter(names = "-ibso_repo", description = "Название репозитория, в который будут импортироваться модули Сервера Приложений.", required = false)
        public String ibsoRepo = "pdt";
    }
    
    /**
     * The -i_upload flag is hidden from usage output, and the -view flag is stored in the
     * upper-case field VIEW.
     */
    public static class ApplicationParameters {
        @Parameter(names = "-nogen", description = "Флаг, отключить генерацию исходных кодов при сборке бизнес-приложения.", required = false)
        public boolean noGen;
        @Parameter(names = "-i_upload", description = "Флаг, запрет использования пакетов Oracle, не поддержанных на стороне Сервера Приложений.", required = false, hidden=true)
        public boolean uploadInterface;
        @Parameter(names = "-view", description = "Флаг, генерация представлений через compiller-runner.", required = false)
        public boolean VIEW;
    }
    
    /**
     * A single flag that defaults to false.
     */
    public static class OptimizeParameters {
        @Parameter(names = "-update", description = "Флаг, валидация и деплой ТБП и операций, изменённых с момента последнего запуска бизнес-приложения.", required = false)
        public boolean update;
    }
}
