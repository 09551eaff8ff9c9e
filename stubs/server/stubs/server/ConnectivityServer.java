/*
 * Stand-in for the connectivity check that app/ui/DispatchRunnable (kind 2, InternetChecker) calls
 * at connectivitycheck.gstatic.com/generate_204: GET /generate_204 answers 204 with an empty body.
 * setOnline(false) makes it answer 200 with a body, which the app counts as no connection (a
 * captive portal), so a test can take the machine "off line" without stopping the server.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class ConnectivityServer extends StubServer {
    private volatile boolean online = true;

    @Override
    public String name() {
        return "connectivity";
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        if (!path.equals("/generate_204")) {
            notFound(exchange);
        } else if (online) {
            // The app counts only a 204 whose Content-Length is 0 (HttpURLConnection reads -1
            // when the header is absent), as the real check sends it.
            exchange.getResponseHeaders().set("Content-Length", "0");
            send(exchange, 204, null, new byte[0]);
        } else {
            sendText(exchange, 200, "text/html; charset=utf-8", "<html><body>Sign in to this network</body></html>");
        }
    }

    /** The full URL of the check, for the setting that replaces the fixed one. */
    public String checkUrl() {
        return baseUrl() + "generate_204";
    }
}
