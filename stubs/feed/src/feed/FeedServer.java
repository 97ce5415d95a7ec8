/*
 * Stand-in for the Ministry of Finance's draw-results server: serves stubs/feed/invoice.xml over
 * HTTP on 127.0.0.1, on a free port.
 */
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer implements AutoCloseable {

    private static final Path FEED = Paths.get("stubs/feed/invoice.xml");

    private final HttpServer server;

    public FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/invoice.xml", exchange -> {
            byte[] body = Files.readAllBytes(FEED);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give AppConfig.feedUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/invoice.xml";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
