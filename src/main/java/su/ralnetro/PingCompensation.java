package su.ralnetro;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_746;

/** Ping figures and the BackTrack Lite box for CriticalAttackGate. */
public final class PingCompensation {
    private static final double MAX_LEAD_MS = 300.0;
    private static final double MAX_REACH = 6.0;
    private static volatile boolean backtrackEnabled = true;

    private PingCompensation() {
    }

    public static int localPing(class_746 player) {
        return player == null ? 0 : ping(class_310.method_1551(), player);
    }

    public static int targetPing(class_310 client, class_1297 target) {
        return target instanceof class_1657 player ? ping(client, player) : 0;
    }

    public static void setBacktrackEnabled(boolean enabled) {
        backtrackEnabled = enabled;
    }

    /**
     * The server sees a moving target where it will be once our attack arrives, half of both
     * round trips from now, so the box is moved along its horizontal velocity by that lead.
     */
    public static class_238 compensatedBox(class_243 eye, class_238 box, class_1297 target, int localPing,
                                           int targetPing) {
        if (!backtrackEnabled || target == null) return box;
        double leadTicks = Math.min(MAX_LEAD_MS, (Math.max(0, localPing) + Math.max(0, targetPing)) / 2.0) / 50.0;
        class_243 velocity = target.method_18798();
        class_238 moved = box.method_989(velocity.field_1352 * leadTicks, 0.0, velocity.field_1350 * leadTicks);
        // A box moved out of reach could not be hit there anyway, so the plain box is kept.
        double dx = (moved.field_1323 + moved.field_1320) * 0.5 - eye.field_1352;
        double dz = (moved.field_1321 + moved.field_1324) * 0.5 - eye.field_1350;
        return Math.hypot(dx, dz) > MAX_REACH ? box : moved;
    }

    /** The wait for a critical grows with our ping by half of it, up to twice the base. */
    public static long criticalWaitNs(long baseNs, int localPing) {
        return Math.min(baseNs * 2L, baseNs + Math.max(0, localPing) * 500_000L);
    }

    /** The gate lives 200 ms plus both pings, at most 600 ms. */
    public static long gateLifetimeNs(int localPing, int targetPing) {
        return Math.min(600_000_000L, 200_000_000L + (Math.max(0, localPing) + Math.max(0, targetPing)) * 1_000_000L);
    }

    private static int ping(class_310 client, class_1657 player) {
        if (client.method_1562() == null) return 0;
        class_640 entry = client.method_1562().method_2871(player.method_5667());
        return entry == null ? 0 : Math.max(0, entry.method_2959());
    }
}
