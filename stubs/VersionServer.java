// Stand-in for the maker's version server, which can't be had: serves a version file on this
// machine, so that the app's version check (the version_url setting) has something to ask.
// Start: java stubs/VersionServer.java PORT FILE   (FILE holds e.g. version="1.1")
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class VersionServer {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length != 0 ? 200 : 404, body.length != 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("serving " + file + " on http://127.0.0.1:" + args[0] + "/");
    }
}
