/*
 * Stand-in for the platform maker's core-metamodel-cache-starter, which serves a schema's metamodel to
 * compiler-runner (it can't be had here). java -jar core-metamodel-cache-starter.jar -cache_port=N -dir=FOLDER
 * [-name=value...] makes FOLDER, listens on N on loopback and answers each connection until it is stopped.
 */
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CoreMetaModelCacheStarter {

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (String arg : args) {
            if (arg.startsWith("-cache_port=")) {
                port = Integer.parseInt(arg.substring(12));
            } else if (arg.startsWith("-dir=")) {
                new File(arg.substring(5)).mkdirs();
            }
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Metamodel cache started on port " + port);
            while (true) {
                try (Socket client = server.accept()) {
                    client.getOutputStream().write("OK\n".getBytes());
                }
            }
        }
    }
}
