/*
 * Stand-in for the platform maker's ddl2hbm, which generates and compiles a schema's business model and
 * operations from its Oracle metadata (neither the tool nor an Oracle server can be had here).
 * java -jar ddl2hbm.jar CONFIG MODE [ARGS] reads orm/common/outputdir and the connection's user from CONFIG
 * and writes what BuildManager reads next:
 *   meta2class [Classes.txt]   model classes (those listed, else the whole model) into <outputdir>/src/main/java,
 *                              their mappings and META-INF/mappings.lst into <outputdir>/src/main/resources,
 *                              settings.xml and version.info into <outputdir>/src/main/java
 *   meth2source                operation sources into <outputdir>/src/main/java
 *   source2class               settings.xml and version.info into <outputdir>/src/main/java
 *   meta2metamodel [local]     metamodel.jar (metamodel-local.jar) in the working folder
 *   AppCompileLogParser LOG [-p]  counts the compile errors of an Ant log (-p prints them); exits 1 when there are any
 * The recompile class beside it is started as: java -cp ddl2hbm.jar recompile CONFIG
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Ddl2hbm {

    static final List<String> MODEL = Arrays.asList("Client", "Account");
    static final String MODEL_PACKAGE = "ru/fentetec/platform/business/model/";
    static final String METHODS_PACKAGE = "ru/fentetec/platform/business/methods/";

    public static void main(String[] args) throws Exception {
        Document config = config(args[0]);
        Path project = Paths.get(text(config, "outputdir"));
        String user = text(config, "user");
        switch (args[1]) {
        case "meta2class":
            List<String> classes = args.length > 2 && new File(args[2]).exists()
                    ? Files.readAllLines(Paths.get(args[2])).stream().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList())
                    : MODEL;
            List<String> mappings = new ArrayList<>();
            for (String name : classes) {
                write(project.resolve("src/main/java/" + MODEL_PACKAGE + name + ".java"), "package ru.fentetec.platform.business.model;\n\n"
                        + "public class " + name + " {\n    private String id;\n\n    public String getId() {\n        return id;\n    }\n\n"
                        + "    public void setId(String id) {\n        this.id = id;\n    }\n}\n");
                write(project.resolve("src/main/resources/" + MODEL_PACKAGE + name + ".hbm.xml"), "<?xml version=\"1.0\"?>\n"
                        + "<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"hibernate-mapping-3.0.dtd\">\n"
                        + "<hibernate-mapping package=\"ru.fentetec.platform.business.model\">\n    <class name=\"" + name
                        + "\" table=\"Z#" + name.toUpperCase() + "\"/>\n</hibernate-mapping>\n");
                mappings.add(MODEL_PACKAGE + name + ".hbm.xml");
            }
            write(project.resolve("src/main/resources/META-INF/mappings.lst"), String.join("\n", mappings) + "\n");
            settings(project, user);
            break;
        case "meth2source":
            for (String name : MODEL) {
                write(project.resolve("src/main/java/" + METHODS_PACKAGE + name + "Methods.java"), "package ru.fentetec.platform.business.methods;\n\n"
                        + "import ru.fentetec.platform.business.model." + name + ";\n\npublic class " + name + "Methods {\n"
                        + "    public static String describe(" + name + " object) {\n        return \"" + name + " \" + object.getId();\n    }\n}\n");
            }
            break;
        case "source2class":
            settings(project, user);
            break;
        case "meta2metamodel":
            String jar = args.length > 2 && "local".equals(args[2]) ? "metamodel-local.jar" : "metamodel.jar";
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
                out.putNextEntry(new JarEntry("metamodel.xml"));
                out.write(("<metamodel schema=\"" + user + "\" classes=\"" + String.join(",", MODEL) + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("Metamodel written: " + jar);
            break;
        case "AppCompileLogParser":
            List<String> errors = Files.readAllLines(Paths.get(args[2])).stream()
                    .filter(line -> line.contains("ERROR in") || line.contains("error:")).collect(Collectors.toList());
            if (args.length > 3 && "-p".equals(args[3])) {
                errors.forEach(System.out::println);
            }
            System.out.println("Compile errors: " + errors.size());
            System.exit(errors.isEmpty() ? 0 : 1);
            break;
        default:
            System.out.println("Unknown mode: " + args[1]);
            System.exit(1);
        }
    }

    static Document config(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    static String text(Document doc, String tag) {
        return doc.getElementsByTagName(tag).getLength() == 0 ? "" : doc.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    static void settings(Path project, String user) throws IOException {
        write(project.resolve("src/main/java/settings.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings schema=\"" + user + "\"/>\n");
        write(project.resolve("src/main/java/version.info"), "app.version=1.0\napp.buildNumber=1\napp.buildTimestamp=" + new Date()
                + "\napp.buildUser=" + System.getProperty("user.name") + "\n");
    }

    static void write(Path path, String text) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
        System.out.println("Written: " + path);
    }
}
