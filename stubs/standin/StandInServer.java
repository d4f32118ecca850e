package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for every outside host the app and its libraries talk to (the JSON feed host, the GraphQL CMS,
 * the video platform's APIs, media files and beacon endpoints), on localhost only.
 * - GET (or any request) of a path answers the file at that path under the data folder;
 * - a POST whose body holds a GraphQL "query" answers data/graphql/&lt;root field&gt;.json;
 * - a path X.json asked with ?code=C, where a folder X/ stands, answers X/C.json (C without its hyphens, as a
 *   postcode is typed: 530-0001), or X/404.json with status 404;
 * - a path under /beacon/ with no file answers 200 with no body, as a beacon host does;
 * - every request is recorded, so that a test can read what was sent.
 * Start: java -cp target/classes standin.StandInServer [port] [data folder]  (defaults 18080, stubs/standin/data)
 */
public final class StandInServer {
    public static final int DEFAULT_PORT = 18080;
    private static final Pattern ROOT_FIELD = Pattern.compile("\\{(?:\\s|\\\\n)*(\\w+)");
    private static final Pattern CODE = Pattern.compile("(?:^|&)code=([\\w-]+)");

    /** One request as the server saw it. */
    public static final class Request {
        public final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final File data;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port, File data) throws IOException {
        return new StandInServer(port, data);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body));
        File file = new File(data, path);
        if ("POST".equals(exchange.getRequestMethod()) && body.contains("\"query\"")) {
            Matcher m = ROOT_FIELD.matcher(body.substring(body.indexOf("\"query\"")));
            file = new File(data, "graphql/" + (m.find() ? m.group(1) : "") + ".json");
        }
        File byCode = new File(data, path.replaceFirst("\\.json$", ""));
        Matcher code = CODE.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
        if (byCode.isDirectory() && code.find()) {
            file = new File(byCode, code.group(1).replace("-", "") + ".json");
            if (!file.isFile()) {
                send(exchange, 404, Files.readAllBytes(new File(byCode, "404.json").toPath()), type(".json"));
                return;
            }
        }
        if (file.isFile() && file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
            send(exchange, 200, Files.readAllBytes(file.toPath()), type(file.getName()));
        } else if (path.startsWith("/beacon/")) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static String type(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".vtt")) return "text/vtt; charset=utf-8";
        if (name.endsWith(".xml")) return "application/xml; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/standin/data");
        StandInServer s = start(port, data);
        System.out.println("stand-in server on http://localhost:" + s.port() + "/ serving " + data.getAbsolutePath());
    }
}
