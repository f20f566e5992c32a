// Stand-in for the rope SDKs' licence server (stubs/start), which can't be had here: a small HTTP server
// on loopback, at the port of the setting licence_server_url, that answers every check with a refusal,
// {"success":false,...}. Nothing passes the check through it. The example and the tests start it; to
// start it alone (it reads the setting from src/main/res/values/strings.xml):
// mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=host.LicenceServerStandIn
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceServerStandIn {

    /** Starts the stand-in for the given licence URL unless one already answers on its port. */
    public static void startFor(String licenceUrl) throws IOException {
        try {
            start(URI.create(licenceUrl).getPort());
        } catch (BindException alreadyRunning) {
            // a stand-in started earlier in this JVM or by hand answers on that port
        }
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "{\"success\":false,\"msg\":\"licence refused by the stand-in\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("name=\"licence_server_url\">([^<]+)<").matcher(strings);
        if (!url.find()) {
            throw new IllegalStateException("no licence_server_url in strings.xml");
        }
        start(URI.create(url.group(1)).getPort());
        System.out.println("licence stand-in refusing every check at " + url.group(1));
    }
}
