package dev.zalvatia.catleanplus.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalvatia.catleanplus.TestHost;
import dev.zalvatia.catleanplus.autoez.mixin.ClientPlayNetworkHandlerMixin;
import dev.zalvatia.catleanplus.features.PlusCombatHooks;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_1657;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2663;
import net.minecraft.class_7471;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class TeamLinkBeaconTest {
    private static final String FOUND = "[chat] §d[TeamLink] §fСвой обнаружен: §dPlayerTwo";
    private static class_1657 mate;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        // No gateway: beacons go through game chat.
        TeamLink.applyUiSettings("furry1", false, true, true, "", true, true);
        Host.join("PlayerOne");
        mate = Host.addPlayer("PlayerTwo");
        TestHost.take();
    }

    @Test
    void signedBeaconReportsTheTeammateOnceAndGreetsIt() {
        String token = TeamLink.createGatewayToken('B', "PlayerTwo");
        chat("PlayerTwo", "!" + token);
        String seen = TestHost.take();
        assertTrue(seen.contains(FOUND), seen);
        assertTrue(seen.contains("[server chat] !Привет, PlayerTwo!"), seen);
        // A replay is ignored.
        chat("PlayerTwo", "!" + token);
        assertEquals("", TestHost.take());

        TeamLink.applyUiSettings("furry1", true, true, true, "", true, true);
        assertFalse(PlusCombatHooks.allowAttack(mate));
        TeamLink.applyUiSettings("furry1", false, true, true, "", true, true);
        assertTrue(PlusCombatHooks.allowAttack(mate));
    }

    @Test
    void wrongCodeWordStaleBucketAndOwnNameAreIgnored() throws Exception {
        String foreign = TeamLink.createGatewayToken('B', "PlayerTwo");
        TeamLink.applyUiSettings("another-word", false, true, true, "", true, true);
        chat("PlayerTwo", "!" + foreign);
        chat("PlayerOne", "!" + TeamLink.createGatewayToken('B', "PlayerOne"));

        Method tag = TeamLink.class.getDeclaredMethod("tag", int.class, char.class, long.class, String.class, String.class);
        tag.setAccessible(true);
        long stale = System.currentTimeMillis() / 30_000L - 2_000L;
        String stamp = String.format(Locale.ROOT, "%08X", stale);
        chat("PlayerTwo", "!FURRY2BPlayerTwo_" + stamp + "0000ABCD" + tag.invoke(null, 2, 'B', stale, "0000ABCD", "PlayerTwo") + "FEMBOY");
        assertEquals("", TestHost.take());
        TeamLink.applyUiSettings("furry1", false, true, true, "", true, true);
    }

    @Test
    void joinBeaconFollowsSeventyTicksUnlessWeDied() throws Exception {
        Host.join("PlayerOne");
        TestHost.ticks(69);
        assertFalse(TestHost.take().contains("FURRY"));
        TestHost.ticks(1);
        String beacon = TestHost.take();
        assertTrue(beacon.contains("[server chat] !FURRY1B") && beacon.contains(" FURRY2BPlayerOne_"), beacon);

        Host.join("PlayerOne");
        TestHost.ticks(1);
        Host.hook(new ClientPlayNetworkHandlerMixin() { }, "ralnetroPlus$onEntityStatus",
                new class_2663(Host.CLIENT.field_1724, (byte) 3));
        TestHost.ticks(80);
        assertFalse(TestHost.take().contains("FURRY"));
        mate = Host.addPlayer("PlayerTwo");
    }

    @Test
    void discordFixFindsTheFolderAndRefusesChangedFiles() throws Exception {
        Host.command("discordfix status");
        assertTrue(TestHost.take().contains("Zapret 1.9.8c не найден"));
        Path root = Files.createTempDirectory("zapret");
        Files.createDirectories(root.resolve("bin"));
        Files.writeString(root.resolve("general (FAKE TLS AUTO ALT3).bat"), "@echo off");
        Files.writeString(root.resolve("bin").resolve("winws.exe"), "MZ");
        System.setProperty("ralnetro.zapret.path", root.toString());
        Host.command("discordfix status");
        assertTrue(TestHost.take().contains("Zapret найден"));
        assertEquals(0, Host.command("discordfix start"));
        assertTrue(TestHost.take().contains("Хеш Zapret не совпадает"));
    }

    private static void chat(String sender, String text) {
        class_1657 profile = new class_1657(sender);
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(class_2561.method_43470("<" + sender + "> " + text),
                new class_7471(), profile.method_7334(), new class_2556.class_7602(), Instant.now());
    }
}
