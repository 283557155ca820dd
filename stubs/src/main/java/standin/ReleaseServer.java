// Stand-in for GitHub's releases API: serves one latest-release JSON and its jar on this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * {@code ReleaseServer PORT VERSION [JAR]}: {@code /latest} answers with tag_name VERSION and, with a
 * jar, one asset whose digest is the jar's SHA-256 at start; {@code /download/NAME} serves the jar
 * as it is on disk when asked.
 */
public final class ReleaseServer {
    private ReleaseServer() {
    }

    public static HttpServer start(int port, String version, Path jar) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        String assets = "[]";
        if (jar != null) {
            byte[] bytes = Files.readAllBytes(jar);
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            String name = jar.getFileName().toString();
            assets = "[{\"name\":\"" + name + "\",\"size\":" + bytes.length + ",\"digest\":\"sha256:" + digest
                    + "\",\"browser_download_url\":\"http://127.0.0.1:" + port + "/download/" + name + "\"}]";
        }
        byte[] latest = ("{\"tag_name\":\"v" + version + "\",\"assets\":" + assets + "}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/latest", exchange -> answer(exchange, latest));
        server.createContext("/download/", exchange -> answer(exchange, Files.readAllBytes(jar)));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? Path.of(args[2]) : null);
        System.out.println("[release] serving " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/latest");
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
