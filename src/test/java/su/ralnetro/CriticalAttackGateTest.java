package su.ralnetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalvatia.catleanplus.TestHost;

import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_746;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class CriticalAttackGateTest {
    private static final _w BASE = new _w(0.0f, 0L, 0.0f, false, null, 0, null);
    private static class_746 self;
    private static class_1657 target;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        self = Host.join("PlayerOne");
        target = Host.addPlayer("PlayerTwo");
        Host.CLIENT.method_1562().method_2871(self.method_5667()).latency = 100;
        Host.CLIENT.method_1562().method_2871(target.method_5667()).latency = 150;
    }

    @BeforeEach
    void land() {
        self.onGround = true;
        self.velocity = class_243.field_1353;
        target.velocity = class_243.field_1353;
        CriticalAttackGate.INSTANCE.o(target, 1L, BASE, true);
        CriticalAttackGate.allowAttack(target);
    }

    @Test
    void auraAimsAtTheCompensatedBoxOnlyWithBackTrack() {
        target.velocity = new class_243(0.3, 0.0, 0.0);
        CriticalAttackGate.configureRecovery(true, true, true);
        CriticalAttackGate.notifyTargetState(target, 9.0);
        CriticalAttackGate.INSTANCE.o(target, 1L, BASE, true);
        // 125 ms of lead at 0.3 blocks a tick moves the box 0.75 to +x.
        assertTrue(CriticalAttackGate.INSTANCE.B(0L, target).field_1352 > 0.45);
        CriticalAttackGate.configureRecovery(true, true, false);
        CriticalAttackGate.notifyTargetState(null, Double.NaN);
        CriticalAttackGate.INSTANCE.o(target, 1L, BASE, true);
        assertTrue(CriticalAttackGate.INSTANCE.B(0L, target).field_1352 <= 0.3);
        CriticalAttackGate.configureRecovery(true, true, true);
    }

    @Test
    void attackIsHeldWhileRisingAndAllowedOnTheWayDown() throws Exception {
        jumpToApex();
        assertFalse(CriticalAttackGate.allowAttack(target));
        self.velocity = new class_243(0.0, -0.2, 0.0);
        CriticalAttackGate.INSTANCE.o(target, 1L, BASE, true);
        assertTrue(CriticalAttackGate.allowAttack(target));
    }

    @Test
    void unconfirmedHitIsRetriedOnlyWithHitConfirm() throws Exception {
        CriticalAttackGate.configureRecovery(true, true, true);
        assertTrue(CriticalAttackGate.allowAttack(target));
        CriticalAttackGate.afterAttack(target);
        // hurtTime never rises, so the hit counts as missed and the gate lets a retry through.
        jumpToApex();
        assertTrue(CriticalAttackGate.allowAttack(target));

        land();
        CriticalAttackGate.configureRecovery(false, true, true);
        CriticalAttackGate.INSTANCE.o(target, 1L, BASE, true);
        assertTrue(CriticalAttackGate.allowAttack(target));
        CriticalAttackGate.afterAttack(target);
        jumpToApex();
        assertFalse(CriticalAttackGate.allowAttack(target));
        CriticalAttackGate.configureRecovery(true, true, true);
    }

    @Test
    void targetNotifiedAgainAfterAnAllowedAttackKeepsItsRetry() throws Exception {
        CriticalAttackGate.resetWorldState();
        CriticalAttackGate.configureRecovery(true, true, true);
        self.onGround = false;
        auraTurn(0.42);
        Thread.sleep(150L);
        // Past the hop's grace and still rising fast, so the attack goes through at once.
        assertTrue(auraTurn(0.3));
        CriticalAttackGate.afterAttack(target);
        Thread.sleep(400L);
        assertTrue(auraTurn(0.02));
    }

    @Test
    void pingStretchesWaitsWithinBoundsAndLeadStaysInReach() {
        assertEquals(165_000_000L, PingCompensation.criticalWaitNs(165_000_000L, 0));
        assertEquals(215_000_000L, PingCompensation.criticalWaitNs(165_000_000L, 100));
        assertEquals(330_000_000L, PingCompensation.criticalWaitNs(165_000_000L, 5_000));
        assertEquals(200_000_000L, PingCompensation.gateLifetimeNs(0, 0));
        assertEquals(600_000_000L, PingCompensation.gateLifetimeNs(1_000, 1_000));
        assertEquals(150, PingCompensation.targetPing(Host.CLIENT, target));
        assertEquals(0, PingCompensation.targetPing(Host.CLIENT, new net.minecraft.class_1309("Zombie")));

        target.velocity = new class_243(0.5, 0.0, 0.0);
        class_243 eye = self.method_33571();
        class_238 box = target.method_5829();
        // The lead is capped at 300 ms, six ticks.
        assertEquals(box.field_1323 + 3.0, PingCompensation.compensatedBox(eye, box, target, 5_000, 5_000).field_1323, 1.0e-9);
        target.velocity = new class_243(2.0, 0.0, 0.0);
        assertSame(box, PingCompensation.compensatedBox(eye, box, target, 300, 300));
    }

    private static boolean auraTurn(double velocityY) {
        self.velocity = new class_243(0.0, velocityY, 0.0);
        CriticalAttackGate.notifyTargetState(target, 9.0);
        CriticalAttackGate.INSTANCE.o(target, 1L, BASE, true);
        return CriticalAttackGate.allowAttack(target);
    }

    private static void jumpToApex() throws InterruptedException {
        self.onGround = false;
        self.velocity = new class_243(0.0, 0.42, 0.0);
        CriticalAttackGate.INSTANCE.o(target, 1L, BASE, true);
        CriticalAttackGate.allowAttack(target);
        Thread.sleep(400L);
        self.velocity = new class_243(0.0, 0.02, 0.0);
        CriticalAttackGate.INSTANCE.o(target, 1L, BASE, true);
    }
}
