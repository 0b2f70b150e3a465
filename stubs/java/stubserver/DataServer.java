// Small working replacement for the app's data server: serves the files under a data folder
// (default stubs/data) at their relative paths, with the basic auth of server_user/server_password
// in src/main/res/values/settings.xml (run from the project root) for all but /twitter/ and the tip
// pages (a WebView opens them); "${server}" in JSON files becomes this server's address as the
// client names it (http://host:port/).
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataServer {

    private final HttpServer server;

    private DataServer(HttpServer server) {
        this.server = server;
    }

    public static DataServer start(int port, File dataDir) {
        try {
            return new DataServer(serve(port, dataDir));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static HttpServer serve(int port, File dataDir) throws IOException {
        String settings = new String(Files.readAllBytes(new File("src/main/res/values/settings.xml").toPath()), StandardCharsets.UTF_8);
        String credentials = setting(settings, "server_user") + ":" + setting(settings, "server_password");
        String auth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dataDir, path);
            byte[] body = new byte[0];
            int status = 200;
            if (!path.startsWith("/twitter/") && !path.contains("/tips/") && !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"data\"");
                status = 401;
            } else if (path.contains("..") || !file.isFile()) {
                status = 404;
            } else {
                body = Files.readAllBytes(file.toPath());
                if (path.endsWith(".json")) {
                    String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                    body = new String(body, StandardCharsets.UTF_8).replace("${server}", base).getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png"
                        : path.endsWith(".json") ? "application/json" : "text/html; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    private static String setting(String settings, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(settings);
        if (!m.find()) {
            throw new IllegalStateException(name + " missing from settings.xml");
        }
        return m.group(1);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        start(port, dataDir);
        System.out.println("Data server listening on http://localhost:" + port + "/ serving " + dataDir.getAbsolutePath());
    }
}
