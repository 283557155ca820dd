// Stand-in for the TeamLink relay server: forwards messages between connected clients on this machine.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Beacon, chat and combat messages go to every other client with the sender's name; a pair
 * request is answered with a fresh code. Console: {@code say NAME TEXT}, {@code paired THREAD}.
 */
public final class TeamLinkRelay extends WebSocketServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    public TeamLinkRelay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        TeamLinkRelay relay = new TeamLinkRelay(Integer.parseInt(args[0]));
        relay.start();
        System.out.println("[relay] listening on ws://127.0.0.1:" + args[0] + "/teamlink");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("say") && words.length == 3) relay.broadcast("{\"type\":\"chat\",\"sender\":" + quote(words[1])
                    + ",\"content\":" + quote(words[2]) + "}");
            else if (words[0].equals("paired") && words.length >= 2) relay.broadcast("{\"type\":\"paired\",\"thread\":"
                    + quote(line.trim().substring(7)) + "}");
            else if (words[0].equals("quit")) break;
        }
        relay.stop(1000);
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        String type = field(message, "type");
        System.out.println("[relay] " + type + " from " + connection.getAttachment());
        switch (type) {
            case "hello" -> connection.setAttachment(field(message, "name"));
            case "pair" -> connection.send("{\"type\":\"pair_code\",\"code\":\""
                    + String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000)) + "\"}");
            case "beacon", "chat", "combat" -> {
                // The relay names the sender itself, from the hello of that connection.
                String forwarded = "{\"sender\":" + quote(String.valueOf((Object) connection.getAttachment()))
                        + "," + message.trim().substring(1);
                for (WebSocket other : getConnections()) if (other != connection) other.send(forwarded);
            }
            default -> { }
        }
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        System.out.println("[relay] open " + connection.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        System.out.println("[relay] closed " + connection.getAttachment());
    }

    @Override
    public void onError(WebSocket connection, Exception exception) {
        System.out.println("[relay] error " + exception);
    }

    @Override
    public void onStart() {
    }

    /** Reads a top-level string field of a flat JSON object. */
    private static String field(String json, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
