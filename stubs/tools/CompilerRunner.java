/*
 * Stand-in for the platform maker's compiler-runner (it reads the schema and, for views, the core metamodel
 * cache; neither an Oracle server nor the tool can be had here).
 * java -jar compiler-runner.jar -name=value... -mm_name=value... (-c|-i|-v) -t PATH [-b N] writes into PATH:
 *   -c constraints.sql, -i indexes.sql of the schema's model;
 *   -v view sources into PATH/src/main/java, after connecting to the metamodel cache at -mm_host:-mm_port
 *      (exits 1 when it doesn't answer).
 */
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CompilerRunner {

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        String mode = null;
        Path target = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].contains("=")) {
                params.put(args[i].substring(1, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else if (args[i].equals("-t")) {
                target = Paths.get(args[++i]);
            } else if (args[i].equals("-b")) {
                i++;
            } else {
                mode = args[i];
            }
        }
        String schema = params.getOrDefault("user", params.get("database"));
        if ("-v".equals(mode)) {
            try (Socket cache = new Socket(params.get("mm_host"), Integer.parseInt(params.get("mm_port")))) {
                System.out.println("Metamodel cache answers at " + params.get("mm_host") + ":" + params.get("mm_port"));
            }
            write(target.resolve("src/main/java/ru/fentetec/platform/business/views/ClientView.java"),
                    "package ru.fentetec.platform.business.views;\n\npublic class ClientView {\n    public static final String SCHEMA = \""
                            + schema + "\";\n}\n");
        } else if ("-c".equals(mode)) {
            write(target.resolve("constraints.sql"), "-- constraints of " + schema + "\nalter table Z#CLIENT add constraint PK_CLIENT primary key (ID);\n");
        } else if ("-i".equals(mode)) {
            write(target.resolve("indexes.sql"), "-- indexes of " + schema + "\ncreate index IDX_CLIENT_ID on Z#CLIENT (ID);\n");
        } else {
            System.out.println("Unknown mode: " + mode);
            System.exit(1);
        }
    }

    private static void write(Path path, String text) throws Exception {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
        System.out.println("Written: " + path);
    }
}
