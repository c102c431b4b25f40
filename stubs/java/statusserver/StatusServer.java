package statusserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app maker's status server (status-server.example and ads-config.example, which
 * can't be had here). It listens on 127.0.0.1 at the given port and answers each GET with the file
 * under the root folder at the request's path, read at each request, or 404 when there is none.
 * The app reaches it unchanged through Java's proxy settings: http.proxyHost=127.0.0.1 and
 * http.proxyPort=the port.
 *
 * Usage: java -cp target/classes statusserver.StatusServer PORT ROOT
 */
public class StatusServer {

    public static HttpServer start(int port, final Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
                boolean found = Files.isRegularFile(file);
                byte[] body = found ? Files.readAllBytes(file) : new byte[0];
                int code = found ? 200 : 404;
                System.out.println("StatusServer: GET " + exchange.getRequestURI() + " -> " + code);
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("StatusServer: 127.0.0.1:" + server.getAddress().getPort() + " serves " + args[1]);
    }
}
