/*
 * What the replacement servers in this folder share, for runs and tests without the internet. Not part of the app.
 * An HTTP server on 127.0.0.1 with a free port: start, stop, its address, reading a request's body and answering.
 */
package mic.app.gastosdiarios.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;

public abstract class LocalServer {

    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Base address to store in the app's preference: "http://127.0.0.1:port/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    /** The request's body, unzipped when it came with gzip. */
    protected static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream input = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            input = new GZIPInputStream(input);
        }
        try (InputStream body = input) {
            return body.readAllBytes();
        }
    }

    /** Answers with that status and body; the Content-Type too, unless it is null. */
    protected static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
