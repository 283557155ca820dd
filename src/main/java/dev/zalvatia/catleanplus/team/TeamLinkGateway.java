package dev.zalvatia.catleanplus.team;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zalvatia.catleanplus.RalneTroPlus;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraft.class_310;

/** TeamLink's WebSocket link to the relay; each send returns false when it is not connected. */
final class TeamLinkGateway {
    private static final long RETRY_MS = 5_000L;
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private static volatile WebSocket socket;
    private static volatile boolean connecting;
    private static volatile long nextAttemptMs;
    // Callbacks of a socket from before the last disconnect are ignored.
    private static volatile int generation;
    private static CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    private TeamLinkGateway() {
    }

    static void tick(class_310 client) {
        String url = TeamLink.getGatewayUrl();
        if (client.field_1724 == null || url.isBlank() || socket != null || connecting
                || System.currentTimeMillis() < nextAttemptMs) return;
        connect(client.field_1724.method_7334().name(), url);
    }

    static synchronized void disconnect() {
        generation++;
        WebSocket current = socket;
        socket = null;
        connecting = false;
        nextAttemptMs = 0L;
        if (current != null) current.abort();
    }

    static boolean isReady() {
        return socket != null;
    }

    static boolean sendBeacon(String self, String token) {
        JsonObject message = message("beacon");
        message.addProperty("name", self);
        message.addProperty("token", token);
        return send(message);
    }

    static boolean sendChat(String content) {
        JsonObject message = message("chat");
        message.addProperty("content", content);
        return send(message);
    }

    static boolean requestPair() {
        return send(message("pair"));
    }

    static boolean sendCombat(String killer, String target, String autoEz, float remainingHp, double distance,
                              int pops, int kills) {
        JsonObject message = message("combat");
        // The id lets every teammate show the same kill once.
        message.addProperty("id", UUID.randomUUID().toString());
        message.addProperty("killer", killer);
        message.addProperty("target", target);
        message.addProperty("autoEz", autoEz);
        message.addProperty("hp", remainingHp);
        message.addProperty("distance", distance);
        message.addProperty("pops", pops);
        message.addProperty("kills", kills);
        return send(message);
    }

    private static synchronized void connect(String name, String url) {
        connecting = true;
        int current = ++generation;
        try {
            HTTP.newWebSocketBuilder().buildAsync(URI.create(url), new Listener(current, name, new StringBuilder()))
                    .whenComplete((webSocket, error) -> {
                        if (error != null) failed(current, error.toString());
                    });
        } catch (IllegalArgumentException exception) {
            failed(current, exception.toString());
        }
    }

    private static synchronized void failed(int current, String error) {
        if (current != generation) return;
        socket = null;
        connecting = false;
        nextAttemptMs = System.currentTimeMillis() + RETRY_MS;
        TeamLink.onGatewayState(false, error);
    }

    private static synchronized boolean send(JsonObject message) {
        WebSocket current = socket;
        if (current == null) return false;
        String text = message.toString();
        // The JDK socket takes one text at a time, so sends are chained.
        sending = sending.handle((ignored, error) -> null)
                .thenCompose(ignored -> current.sendText(text, true));
        return true;
    }

    private static JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    private static void receive(String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        switch (string(message, "type")) {
            case "beacon" -> TeamLink.onGatewayBeacon(string(message, "sender"), string(message, "token"));
            case "chat" -> TeamLink.onGatewayChat(string(message, "sender"), string(message, "content"));
            case "pair_code" -> TeamLink.onGatewayPairCode(string(message, "code"));
            case "paired" -> TeamLink.onGatewayPaired(string(message, "thread"));
            case "combat" -> TeamLink.onGatewayCombat(string(message, "id"), string(message, "killer"),
                    string(message, "target"), string(message, "autoEz"));
            default -> RalneTroPlus.LOGGER.debug("TeamLink gateway sent an unknown message: {}", text);
        }
    }

    private static String string(JsonObject message, String key) {
        return message.has(key) && !message.get(key).isJsonNull() ? message.get(key).getAsString() : "";
    }

    // Each connection gathers its own message parts.
    private record Listener(int current, String name, StringBuilder buffer) implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket webSocket) {
            synchronized (TeamLinkGateway.class) {
                if (current != generation) {
                    webSocket.abort();
                    return;
                }
                socket = webSocket;
                connecting = false;
            }
            JsonObject hello = message("hello");
            hello.addProperty("name", name);
            hello.addProperty("token", TeamLink.createGatewayToken('A', name));
            send(hello);
            TeamLink.onGatewayState(true, null);
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                String text = buffer.toString();
                buffer.setLength(0);
                try {
                    if (current == generation) receive(text);
                } catch (RuntimeException exception) {
                    RalneTroPlus.LOGGER.debug("TeamLink gateway sent an unreadable message", exception);
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            failed(current, "closed " + statusCode + " " + reason);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            failed(current, error.toString());
        }
    }
}
