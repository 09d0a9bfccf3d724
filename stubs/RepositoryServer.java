/*
 * Stand-in for the repository manager (Artifactory or Nexus, neither can be had here).
 * One storage tree serves every repository name, under both /artifactory/<repo>/ and /repository/<repo>/:
 * Maven GET, HEAD and PUT; Artifactory's artifact search by file name (/artifactory/api/search/artifact?name=,
 * '*' allowed) and Nexus's asset search by artifactId (/service/rest/v1/search/assets?name=, paged with
 * continuationToken). No authentication.
 * Usage: java RepositoryServer <port> <storage folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RepositoryServer {

    private static final int PAGE = 50;

    private static Path storage;

    public static void main(String[] args) throws IOException {
        storage = Paths.get(args[1]).toAbsolutePath().normalize();
        Files.createDirectories(storage);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", RepositoryServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Repository stand-in on port " + args[0] + ", storage " + storage);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (path.equals("/artifactory/api/search/artifact")) {
                artifactSearch(exchange, param(query, "name"));
            } else if (path.endsWith("/service/rest/v1/search/assets")) {
                String token = param(query, "continuationToken");
                assetSearch(exchange, param(query, "name"), token == null ? 0 : Integer.parseInt(token));
            } else {
                String[] parts = path.split("/", 4);
                Path file = parts.length == 4 ? storage.resolve(parts[3]).normalize() : storage;
                if (!parts[1].equals("artifactory") && !parts[1].equals("repository") || !file.startsWith(storage) || file.equals(storage)) {
                    send(exchange, 404, null);
                } else if (exchange.getRequestMethod().equals("PUT")) {
                    Files.createDirectories(file.getParent());
                    try (InputStream in = exchange.getRequestBody()) {
                        Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    send(exchange, 201, null);
                } else if (!Files.isRegularFile(file)) {
                    send(exchange, 404, null);
                } else if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    send(exchange, 200, Files.readAllBytes(file));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    /** Artifactory: every stored file whose name matches, '*' standing for any text. */
    private static void artifactSearch(HttpExchange exchange, String name) throws IOException {
        Pattern pattern = Pattern.compile(Stream.of(name.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
        // Every hit links into a repository named repo, whatever repository was asked for, while
        // Artifactory puts the key of the repository that holds the file into this storage URI.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/artifactory/api/storage/repo/";
        String results = files().stream().filter(p -> pattern.matcher(p.getFileName().toString()).matches())
                .map(p -> "{\"uri\":\"" + json(base + relative(p)) + "\"}").collect(Collectors.joining(","));
        json(exchange, "{\"results\":[" + results + "]}");
    }

    /** Nexus: the assets of every version of the artifactId, a page at a time. */
    private static void assetSearch(HttpExchange exchange, String name, int from) throws IOException {
        List<String> paths = files().stream().filter(p -> p.getNameCount() >= 3
                && p.getParent().getParent().getFileName().toString().equals(name)).map(RepositoryServer::relative)
                .collect(Collectors.toList());
        int to = Math.min(paths.size(), from + PAGE);
        String items = paths.subList(Math.min(from, to), to).stream()
                .map(p -> "{\"path\":\"" + json(p) + "\",\"repository\":\"repo\",\"format\":\"maven2\"}")
                .collect(Collectors.joining(","));
        // The token is the decimal offset of the next page, so 120 assets give tokens 50 and 100,
        // then null; Nexus hands out opaque tokens, and a token here that isn't a number fails in
        // parseInt and answers 500.
        json(exchange, "{\"items\":[" + items + "],\"continuationToken\":" + (to < paths.size() ? "\"" + to + "\"" : "null") + "}");
    }

    private static List<Path> files() throws IOException {
        try (Stream<Path> walk = Files.walk(storage)) {
            return walk.filter(Files::isRegularFile).map(storage::relativize).sorted().collect(Collectors.toList());
        }
    }

    private static String relative(Path path) {
        return path.toString().replace('\\', '/');
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
