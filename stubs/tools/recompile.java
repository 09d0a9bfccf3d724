/*
 * Stand-in for ddl2hbm's recompile class, which recompiles a schema's operations in Oracle (neither the tool
 * nor an Oracle server can be had here): java -cp ddl2hbm.jar recompile CONFIG reads the connection of CONFIG
 * and the operation sources under its orm/common/outputdir, and reports each of them; exits 1 when CONFIG
 * can't be read.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.w3c.dom.Document;

public class recompile {

    public static void main(String[] args) throws Exception {
        Document config = Ddl2hbm.config(args[0]);
        System.out.println("Recompiling the operations of " + Ddl2hbm.text(config, "user") + "@" + Ddl2hbm.text(config, "server"));
        Path sources = Paths.get(Ddl2hbm.text(config, "outputdir"), "src/main/java");
        if (Files.isDirectory(sources)) {
            try (Stream<Path> walk = Files.walk(sources)) {
                walk.filter(p -> p.toString().endsWith(".java")).forEach(p -> System.out.println("Recompiled: " + sources.relativize(p)));
            }
        }
        System.out.println("Recompilation done");
    }
}
