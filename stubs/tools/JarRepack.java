/*
 * Stand-in for the platform maker's jar-repack (it can't be had here). java -jar jar-repack.jar JAR rewrites
 * JAR with its entries in name order and the manifest attribute Repacked-By: jar-repack.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarRepack {

    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]);
        File repacked = new File(args[0] + ".repack");
        try (JarFile in = new JarFile(jar)) {
            Manifest manifest = in.getManifest() == null ? new Manifest() : in.getManifest();
            manifest.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue("Repacked-By", "jar-repack");
            List<JarEntry> entries = Collections.list(in.entries());
            entries.sort((a, b) -> a.getName().compareTo(b.getName()));
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(repacked), manifest)) {
                for (JarEntry entry : entries) {
                    if (entry.getName().equals(JarFile.MANIFEST_NAME)) {
                        continue;
                    }
                    out.putNextEntry(new JarEntry(entry.getName()));
                    in.getInputStream(entry).transferTo(out);
                }
            }
        }
        if (!jar.delete() || !repacked.renameTo(jar)) {
            throw new IllegalStateException("Can't replace " + jar);
        }
        System.out.println("Repacked: " + jar);
    }
}
