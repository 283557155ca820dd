package dev.zalvatia.catleanplus.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalvatia.catleanplus.TestHost;
import dev.zalvatia.catleanplus.autoez.mixin.ClientPlayerInteractionManagerMixin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_746;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class CombatFeaturesTest {
    private static final ClientPlayerInteractionManagerMixin ATTACK = new ClientPlayerInteractionManagerMixin() { };
    private static class_746 self;
    private static class_1657 target;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        self = Host.join("PlayerOne");
        target = Host.addPlayer("PlayerTwo");
    }

    @BeforeEach
    void clear() {
        self.onGround = true;
        self.sprinting = true;
        self.world.ceiling = Double.POSITIVE_INFINITY;
        TestHost.take();
    }

    @Test
    void criticalsStopSprintSendFourFallPacketsAndRestartSprint() throws Exception {
        Host.module("Criticals").D(true, 0L);
        attack();
        String[] packets = TestHost.take().split("\n");
        assertEquals(7, packets.length);
        assertTrue(packets[0].contains("STOP_SPRINTING"));
        assertTrue(packets[1].contains("y=0.0625") && packets[3].contains("y=0.0125"));
        assertTrue(packets[5].contains("ATTACK PlayerTwo"));
        assertTrue(packets[6].contains("START_SPRINTING"));

        // No room above, or cooldown not charged: only the attack goes out.
        self.world.ceiling = self.y + 1.8;
        attack();
        self.world.ceiling = Double.POSITIVE_INFINITY;
        self.attackCooldown = 0.5f;
        attack();
        self.attackCooldown = 1.0f;
        Host.module("Criticals").D(false, 0L);
        attack();
        assertEquals(3, TestHost.take().split("\n").length);
    }

    @Test
    void combatHooksRefuseNpcsAndTeammatesAndRememberTheTarget() {
        class_1657 npc = Host.addPlayer("NPC_Shop");
        assertFalse(PlusCombatHooks.allowAttack(npc));
        // An NPC name not in the player list is a real entity to the host.
        Host.CLIENT.method_1562().playerList.remove(npc.method_5667());
        assertTrue(PlusCombatHooks.allowAttack(npc));
        assertTrue(PlusCombatHooks.allowAttack(target));

        PlusCombatHooks.onAttackSent(target);
        assertEquals("PlayerTwo", PlusCombatHooks.recentCombatTargetName(12_000L));
        assertTrue(PlusCombatHooks.lastAttackSentNs(target) > 0L);
        Host.leave();
        Host.tick();
        assertNull(PlusCombatHooks.recentCombatTargetName(12_000L));
        self = Host.join("PlayerOne");
        target = Host.addPlayer("PlayerTwo");
    }

    @Test
    void criticalHoldBackNearTheApexOfAJump() {
        Host.module("Criticals").D(true, 0L);
        self.onGround = false;
        self.velocity = new net.minecraft.class_243(0.0, 0.05, 0.0);
        assertFalse(PlusCombatHooks.allowAttack(target));
        self.velocity = new net.minecraft.class_243(0.0, 0.3, 0.0);
        assertTrue(PlusCombatHooks.allowAttack(target));
        Host.module("Criticals").D(false, 0L);
        self.velocity = net.minecraft.class_243.field_1353;
    }

    @Test
    void greetingsOnlyWhileEnabled() throws Exception {
        List<Long> played = new ArrayList<>();
        Object sound = new Sound(played);
        Host.leave();
        self = Host.join("PlayerOne");
        target = Host.addPlayer("PlayerTwo");
        Host.tick();
        assertTrue(TestHost.take().contains("[chat] §d[RalneTro Plus]"));
        ClientMessageSettings.playWelcome(sound, 7L);
        ClientMessageSettings.playFarewell(sound, 8L);
        assertEquals(List.of(7L), played);

        Host.module("Client Greetings").D(false, 0L);
        Host.join("PlayerOne");
        Host.tick();
        ClientMessageSettings.playWelcome(sound, 9L);
        assertFalse(TestHost.take().contains("[chat] §d[RalneTro Plus]"));
        assertEquals(List.of(7L), played);
        Host.module("Client Greetings").D(true, 0L);
        self = Host.CLIENT.field_1724;
        target = Host.addPlayer("PlayerTwo");
    }

    private static void attack() throws Exception {
        Host.hook(ATTACK, "ralnetroPlus$recordAttack", self, target);
        Host.CLIENT.field_1761.method_2918(self, target);
        Host.hook(ATTACK, "ralnetroPlus$finishAttack", self, target);
    }

    public static final class Sound {
        private final List<Long> played;

        Sound(List<Long> played) {
            this.played = played;
        }

        public void L(long seed) {
            played.add(seed);
        }
    }
}
