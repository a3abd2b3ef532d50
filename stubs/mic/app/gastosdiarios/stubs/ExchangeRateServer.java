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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExchangeRateServer extends LocalServer {

    private final Map<String, Double> rates;

    /**
     * @param rates value of 1 base currency in each currency, e.g. USD=1.0, EUR=0.92, MXN=17.0
     */
    public ExchangeRateServer(Map<String, Double> rates) {
        this.rates = new LinkedHashMap<>(rates);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String from = exchange.getRequestURI().getPath().substring(1).toUpperCase();
        Double base = rates.get(from);

        int code;
        StringBuilder json = new StringBuilder();
        if (base == null || base <= 0) {
            code = 404;
            json.append("{\"result\":\"error\",\"error-type\":\"unsupported-code\"}");
        } else {
            code = 200;
            // Only result, base_code and rates are written; the service's answer also gives update
            // times, which this stub leaves out.
            json.append("{\"result\":\"success\",\"base_code\":\"").append(from).append("\",\"rates\":{");
            String separator = "";
            for (Map.Entry<String, Double> entry : rates.entrySet()) {
                json.append(separator).append('"').append(entry.getKey()).append("\":")
                        .append(entry.getValue() / base);
                separator = ",";
            }
            json.append("}}");
        }

        send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
