package dev.zalvatia.catleanplus.team;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalvatia.catleanplus.TestHost;
import dev.zalvatia.catleanplus.autoez.IntegratedAutoEz;
import dev.zalvatia.catleanplus.autoez.mixin.ClientPlayNetworkHandlerMixin;
import dev.zalvatia.catleanplus.autoez.mixin.ClientPlayerInteractionManagerMixin;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1657;
import net.minecraft.class_2663;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TeamLinkRelay;

class TeamLinkGatewayTest {
    private final StringBuilder seen = new StringBuilder();

    @Test
    void gatewayCarriesBeaconsChatPairingAndKills() throws Exception {
        TestHost.start();
        assertFalse(TeamLinkGateway.sendChat("offline"));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TeamLinkRelay relay = new TeamLinkRelay(port);
        relay.start();
        Thread.sleep(300L);
        String url = "ws://127.0.0.1:" + port + "/teamlink";
        TeamLink.applyUiSettings("furry1", false, false, true, url, true, true);
        Host.join("PlayerOne");
        class_1657 mate = Host.addPlayer("PlayerTwo");
        assertTrue(awaitSeen("WSS подключён"));

        // PlayerTwo's client, talking to the relay directly.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket peer = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                received.add(data.toString());
                webSocket.request(1);
                return null;
            }
        }).get(5, TimeUnit.SECONDS);
        peer.sendText("{\"type\":\"hello\",\"name\":\"PlayerTwo\"}", true).get();
        peer.sendText("{\"type\":\"beacon\",\"name\":\"PlayerTwo\",\"token\":\""
                + TeamLink.createGatewayToken('B', "PlayerTwo") + "\"}", true).get();
        assertTrue(awaitSeen("Свой обнаружен: §dPlayerTwo"));
        assertTrue(received.poll(5, TimeUnit.SECONDS).contains("Привет, PlayerTwo!"));

        Host.command("tlmsg hi");
        assertTrue(received.poll(5, TimeUnit.SECONDS).contains("\"content\":\"hi\""));
        peer.sendText("{\"type\":\"chat\",\"content\":\"hello back\"}", true).get();
        assertTrue(awaitSeen("[chat] §9[Discord] §bPlayerTwo§7: §fhello back"));
        Host.command("tlpair");
        assertTrue(awaitSeen("Код привязки Discord: §b"));

        // A kill published with Team Sync reaches the peer, and a peer's kill shows here once.
        Host.module("AutoEZ Plus").D(true, 0L);
        IntegratedAutoEz.applyUiSettings("hard", true, "", true);
        Host.hook(new ClientPlayerInteractionManagerMixin() { }, "ralnetroPlus$recordAttack", Host.CLIENT.field_1724, mate);
        ClientPlayNetworkHandlerMixin network = new ClientPlayNetworkHandlerMixin() { };
        Host.hook(network, "ralnetroPlus$onEntityStatus", new class_2663(mate, (byte) 35));
        Host.hook(network, "ralnetroPlus$onEntityStatus", new class_2663(mate, (byte) 3));
        String combat = received.poll(5, TimeUnit.SECONDS);
        assertTrue(combat.contains("\"type\":\"combat\"") && combat.contains("\"pops\":1") && combat.contains("\"kills\":1"), combat);
        String kill = "{\"type\":\"combat\",\"id\":\"e-1\",\"killer\":\"PlayerTwo\",\"target\":\"Enemy\",\"autoEz\":\"ez\"}";
        peer.sendText(kill, true).get();
        peer.sendText(kill, true).get();
        assertTrue(awaitSeen("§bPlayerTwo§f убил §cEnemy"));
        TestHost.ticks(5);
        assertFalse(seen.append(TestHost.take()).toString().contains("убил §cEnemy"));

        relay.stop(1000);
        assertTrue(awaitSeen("WSS недоступен. Включён резерв через игровой чат."));
        Host.command("tl");
        String fallback = TestHost.take();
        assertTrue(fallback.contains("[server chat] !FURRY1B"), fallback);
        // Retries fail quietly: one notice per run of failures.
        TestHost.await(() -> false, 6_000L);
        assertFalse((seen + TestHost.take()).contains("WSS недоступен."));
    }

    private boolean awaitSeen(String text) throws InterruptedException {
        return TestHost.await(() -> seen.append(TestHost.take()).toString().contains(text) && clear(text), 8_000L);
    }

    private boolean clear(String text) {
        seen.delete(0, seen.indexOf(text) + text.length());
        return true;
    }
}
