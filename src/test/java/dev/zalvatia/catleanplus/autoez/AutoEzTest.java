package dev.zalvatia.catleanplus.autoez;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalvatia.catleanplus.TestHost;
import dev.zalvatia.catleanplus.autoez.mixin.ClientPlayNetworkHandlerMixin;
import dev.zalvatia.catleanplus.autoez.mixin.ClientPlayerInteractionManagerMixin;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2663;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;

class AutoEzTest {
    private static final ClientPlayerInteractionManagerMixin ATTACK = new ClientPlayerInteractionManagerMixin() { };
    private static final ClientPlayNetworkHandlerMixin NETWORK = new ClientPlayNetworkHandlerMixin() { };
    private static class_1657 target;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        Host.join("PlayerOne");
        target = Host.addPlayer("PlayerTwo");
        Host.module("AutoEZ Plus").D(true, 0L);
        TestHost.take();
    }

    @Test
    void killAfterOurAttackSendsOneLineToServerChatOrLocally() throws Exception {
        attack(target);
        status(target, 35);
        status(target, 3);
        String sent = TestHost.take();
        assertTrue(sent.contains("[server chat] ") && sent.contains("PlayerTwo"), sent);
        status(target, 3);
        assertFalse(TestHost.take().contains("[server chat]"));

        IntegratedAutoEz.applyUiSettings("hard", false, "| gg", false);
        attack(target);
        status(target, 3);
        String local = TestHost.take();
        assertTrue(local.contains("[chat] §d[AutoEZ] §f") && local.trim().endsWith("| gg"), local);
        assertFalse(local.contains("[server chat]"));
        IntegratedAutoEz.applyUiSettings("hard", true, "", false);
    }

    @Test
    void deathOfAPlayerWeDidNotHitSendsNothing() throws Exception {
        class_1657 other = Host.addPlayer("Stranger");
        attack(target);
        status(other, 3);
        assertEquals("", TestHost.take().replaceAll("\\[packet\\].*\\n", ""));
    }

    @Test
    void editedMessagesFileChangesTheLines() throws Exception {
        Path file = TestHost.CTL.resolve("autoez-messages").resolve("hard.txt");
        Files.writeString(file, "# comment\nbye {target} from {team}\n");
        attack(target);
        status(target, 3);
        assertTrue(TestHost.take().contains("[server chat] bye PlayerTwo from RALNETRO PLUS"));
    }

    @Test
    void teammateKillShowsOncePerEventIdWithTeamSync() {
        IntegratedAutoEz.receiveTeamAutoEz("event-1", "Mate", "Enemy", "ez");
        assertFalse(TestHost.take().contains("Mate"));
        IntegratedAutoEz.applyUiSettings("hard", true, "", true);
        IntegratedAutoEz.receiveTeamAutoEz("event-2", "Mate", "Enemy", "ez");
        IntegratedAutoEz.receiveTeamAutoEz("event-2", "Mate", "Enemy", "ez");
        String shown = TestHost.take();
        assertEquals(1, shown.split("Mate", -1).length - 1, shown);
        IntegratedAutoEz.applyUiSettings("hard", true, "", false);
    }

    @Test
    void deathLongAfterOurHitIsNoKill() throws Exception {
        attack(target);
        Thread.sleep(5_200L);
        status(target, 3);
        assertFalse(TestHost.take().contains("[server chat]"));
    }

    private static void attack(class_1297 entity) throws Exception {
        Host.hook(ATTACK, "ralnetroPlus$recordAttack", Host.CLIENT.field_1724, entity);
        Host.CLIENT.field_1761.method_2918(Host.CLIENT.field_1724, entity);
        Host.hook(ATTACK, "ralnetroPlus$finishAttack", Host.CLIENT.field_1724, entity);
    }

    private static void status(class_1297 entity, int code) throws Exception {
        Host.hook(NETWORK, "ralnetroPlus$onEntityStatus", new class_2663(entity, (byte) code));
    }
}
