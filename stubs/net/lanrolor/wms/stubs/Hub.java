// Stand-in for the WMS hub's registry server, which is not here: an HTTPS server on 127.0.0.1:443
// that answers GET /unified-login/api.php?action=registry with a version-1 registry built at each
// request from the origins it was started with, expiring a day later; any other path gets 404.
// Run it as its own process: java -Djavax.net.ssl.keyStore=target/hub.p12
// -Djavax.net.ssl.keyStorePassword=changeit stubs/net/lanrolor/wms/stubs/Hub.java
// [login_url=URL] ORIGIN... (the build makes that key store for portal.wms-hub.example).
package net.lanrolor.wms.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public final class Hub {
    public static void main(String[] args) throws Exception {
        String loginURL = "https://login.wms-hub.example/";
        StringBuilder servers = new StringBuilder();
        for (String arg : args) {
            if (arg.startsWith("login_url=")) loginURL = arg.substring("login_url=".length());
            else servers.append(servers.length() == 0 ? "" : ",").append("{\"origin\":").append(quote(arg)).append('}');
        }
        String login = loginURL;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            boolean registry = "GET".equals(exchange.getRequestMethod()) && "/unified-login/api.php".equals(exchange.getRequestURI().getPath())
                && "action=registry".equals(exchange.getRequestURI().getQuery());
            byte[] body = (registry ? "{\"version\":1,\"expires_at\":" + (System.currentTimeMillis() / 1000 + 86400)
                + ",\"servers\":[" + servers + "],\"login_url\":" + quote(login) + "}" : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", registry ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(registry ? 200 : 404, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        System.out.println("hub: listening on https://portal.wms-hub.example/");
    }

    private static String quote(String value) { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }

    /** Starts the hub as its own process, with the key store that this JVM trusts, once it listens. */
    public static Process start(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.trustStore"),
            "-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
            "stubs/net/lanrolor/wms/stubs/Hub.java"));
        command.addAll(List.of(args));
        Process hub = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(hub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("hub: listening")) {
            hub.destroy();
            throw new IllegalStateException("the hub did not start: " + line);
        }
        return hub;
    }
}
