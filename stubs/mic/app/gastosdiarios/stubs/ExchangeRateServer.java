/*
 * Stand-in for the exchange-rate service that utils.RequestExchangeRate calls (by default
 * https://open.er-api.com/v6/latest/), for runs and tests without the internet. Not part of the app.
 * A local HTTP server on 127.0.0.1 with a free port, given a table of rates against one base
 * currency. GET /<FROM> answers, in the service's format,
 *   {"result":"success","base_code":"FROM","rates":{"TO":rate(TO)/rate(FROM),...}}
 * and an unknown FROM gets 404 {"result":"error","error-type":"unsupported-code"}.
 * Point the app at it with the pref "exchange_rate_url" (file "store_values") = getUrl().
 */
package mic.app.gastosdiarios.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExchangeRateServer {

    private final Map<String, Double> rates;
    private HttpServer server;

    /**
     * @param rates value of 1 base currency in each currency, e.g. USD=1.0, EUR=0.92, MXN=17.0
     */
    public ExchangeRateServer(Map<String, Double> rates) {
        this.rates = new LinkedHashMap<>(rates);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Base address to store in "exchange_rate_url"; the app appends the source ISO code. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String from = exchange.getRequestURI().getPath().substring(1).toUpperCase();
        Double base = rates.get(from);

        int code;
        StringBuilder json = new StringBuilder();
        if (base == null || base <= 0) {
            code = 404;
            json.append("{\"result\":\"error\",\"error-type\":\"unsupported-code\"}");
        } else {
            code = 200;
            json.append("{\"result\":\"success\",\"base_code\":\"").append(from).append("\",\"rates\":{");
            String separator = "";
            for (Map.Entry<String, Double> entry : rates.entrySet()) {
                json.append(separator).append('"').append(entry.getKey()).append("\":")
                        .append(entry.getValue() / base);
                separator = ",";
            }
            json.append("}}");
        }

        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
