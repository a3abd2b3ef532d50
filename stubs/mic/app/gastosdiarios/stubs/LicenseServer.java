/*
 * Stand-in for the licence server (licenses/dbFunctions.php, which utils.RequestLicense calls), for runs and
 * tests without the internet. Not part of the app. It always refuses, in the JSON that RequestLicense reads:
 *   POST dbFunctions.php?apicall=search_license                  -> {"success":true,"found":false}
 *   POST dbFunctions.php?apicall=insert_license / refund_license -> {"success":false,"message":...}
 * Nothing it answers grants the PRO licence.
 * Point the app at it with the pref "license_url" (file "store_values") = getUrl().
 */
package mic.app.gastosdiarios.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LicenseServer extends LocalServer {

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        readBody(exchange);
        String call = exchange.getRequestURI().getPath().equals("/dbFunctions.php") ? exchange.getRequestURI().getQuery() : null;
        String answer = "apicall=search_license".equals(call) ? "{\"success\":true,\"found\":false}"
                : "{\"success\":false,\"message\":\"No licence can be registered here\"}";
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }
}
