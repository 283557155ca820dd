package su.ralnetro;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class CriticalAttackGate extends tt {
    public static final CriticalAttackGate INSTANCE = new CriticalAttackGate();
    private static final long ROTATION_KEY_XOR = 0x233EE696CA8CL;
    private static final long GATE_LIFETIME_NS = 250_000_000L;
    private static final long NEW_HOP_GRACE_NS = 90_000_000L;
    private static final long MAX_CRIT_WAIT_NS = 165_000_000L;
    private static final long RAPID_HOP_GRACE_NS = 12_000_000L;
    private static final long RAPID_CRIT_WAIT_NS = 75_000_000L;
    private static final long RAPID_HOP_MEMORY_NS = 1_500_000_000L;
    private static final double INSIDE_BOX_FRACTION_X = 0.5;
    private static final double INSIDE_BOX_FRACTION_Y = 0.56;
    private static final double INSIDE_BOX_FRACTION_Z = 0.5;

    private static volatile class_1297 armedTarget;
    private static volatile Object armedWorld;
    private static volatile long armedUntilNs;
    private static volatile boolean armedDecision = true;
    private static volatile class_1297 acceptedAttackTarget;
    private static volatile Object acceptedAttackWorld;
    private static class_1297 deniedTarget;
    private static long firstDeniedAtNs;
    private static int consecutiveDenials;
    private static class_1297 pendingHitTarget;
    private static Object pendingHitWorld;
    private static long pendingHitAtNs;
    private static long recoveryUntilNs;
    private static int pendingInitialHurtTime;
    private static int retryCount;
    private static boolean retryWanted;
    private static volatile boolean hitConfirmEnabled = true;
    private static volatile boolean distanceRecoveryEnabled = true;

    private static class_1297 trackedTarget;
    private static double lastFractionX = INSIDE_BOX_FRACTION_X;
    private static double lastFractionY = INSIDE_BOX_FRACTION_Y;
    private static double lastFractionZ = INSIDE_BOX_FRACTION_Z;
    private static double lastAimX;
    private static double lastAimY;
    private static double lastAimZ;
    private static class_1297 lastAimTarget;
    private static double previousVelocityY;
    private static boolean velocityInitialized;
    private static boolean sawUpwardMotion;
    private static long hopStartedNs;
    private static long previousHopImpulseNs;
    private static long rapidHopUntilNs;
    private static int rapidHopStreak;
    private static long critWaitStartedNs;
    private static Object activeWorld;
    private static class_1297 observedTarget;
    private static double observedDistanceSq = Double.NaN;

    private CriticalAttackGate() {
        super('\u0000', 1582722339, (short) -14696);
    }

    @Override
    public _w o(class_1297 target, long rotationKey, _w baseRotation, boolean spoofActive) {
        if (target == null || baseRotation == null) {
            disarmAttackGate();
            return baseRotation;
        }

        class_310 client = class_310.method_1551();
        ensureCurrentWorld(client);
        class_746 player = client.field_1724;
        if (player == null) {
            disarmAttackGate();
            return baseRotation;
        }

        long nowNs = System.nanoTime();
        double dy = player.method_18798().field_1351;
        updateHopState(player, dy, nowNs);
        int localPing = PingCompensation.localPing(player);
        int targetPing = PingCompensation.targetPing(client, target);
        updateHitConfirmation(target, nowNs, localPing, targetPing);
        if (!spoofActive) {
            disarmAttackGate();
            return baseRotation;
        }

        class_243 eye = player.method_33571();
        class_238 originalBox = target.method_5829();
        class_238 movedBox = PingCompensation.compensatedBox(eye, originalBox, target, localPing, targetPing);
        double[] aim = selectAim(eye, movedBox, baseRotation, target);

        double dx = aim[0] - eye.field_1352;
        double dyTo = aim[1] - eye.field_1351;
        double dzTo = aim[2] - eye.field_1350;
        double horizontal = Math.hypot(dx, dzTo);
        float yaw;
        float pitch;
        boolean deadCenter = aim[3] != 0.0;
        if (deadCenter) {
            yaw = baseRotation.q();
            pitch = baseRotation.N();
        } else {
            float targetYaw = (float) (Math.toDegrees(Math.atan2(dzTo, dx)) - 90.0);
            float targetPitch = (float) -Math.toDegrees(Math.atan2(dyTo, horizontal));
            yaw = baseRotation.q() + wrapDegrees(targetYaw - baseRotation.q());
            pitch = (float) clamp(targetPitch, -89.9, 89.9);
        }

        boolean allowAttack = retryWanted && pendingHitTarget == target;
        if (!allowAttack) {
            allowAttack = shouldAllowAttackForCritical(player, dy, nowNs, localPing);
        }
        armAttackGate(target, allowAttack, nowNs, localPing, targetPing);
        if (!allowAttack || isCriticalDescent(player, dy)) {
            player.method_5728(false);
        }

        return new _w(yaw, rotationKey ^ ROTATION_KEY_XOR, pitch, false, null, 12, null);
    }

    @Override
    public class_243 B(long seed, class_1297 target) {
        if (target == null) return class_243.field_1353;
        if (target == lastAimTarget) {
            return new class_243(lastAimX, lastAimY, lastAimZ);
        }
        class_746 player = class_310.method_1551().field_1724;
        class_238 box = target.method_5829();
        if (player == null) {
            return new class_243(
                    (box.field_1323 + box.field_1320) * 0.5,
                    box.field_1322 + (box.field_1325 - box.field_1322) * INSIDE_BOX_FRACTION_Y,
                    (box.field_1321 + box.field_1324) * 0.5
            );
        }
        class_243 eye = player.method_33571();
        double marginX = Math.min(0.04, (box.field_1320 - box.field_1323) * 0.12);
        double marginY = Math.min(0.05, (box.field_1325 - box.field_1322) * 0.08);
        double marginZ = Math.min(0.04, (box.field_1324 - box.field_1321) * 0.12);
        return new class_243(
                clamp(eye.field_1352, box.field_1323 + marginX, box.field_1320 - marginX),
                clamp(eye.field_1351, box.field_1322 + Math.max(marginY, (box.field_1325 - box.field_1322) * 0.32), box.field_1325 - Math.max(marginY, (box.field_1325 - box.field_1322) * 0.18)),
                clamp(eye.field_1350, box.field_1321 + marginZ, box.field_1324 - marginZ)
        );
    }

    @Override
    public boolean p() {
        return false;
    }

    @Override
    public boolean i() {
        return false;
    }

    public static boolean allowAttack(class_1297 target) {
        long nowNs = System.nanoTime();
        class_1297 suggestedTarget = armedTarget;
        if (suggestedTarget == null || suggestedTarget != target || nowNs > armedUntilNs) return true;
        boolean decision = armedDecision;
        if (!decision) {
            if (deniedTarget == target && firstDeniedAtNs != 0L) {
                consecutiveDenials++;
            } else {
                deniedTarget = target;
                firstDeniedAtNs = nowNs;
                consecutiveDenials = 1;
            }
            if (consecutiveDenials >= 4 || nowNs - firstDeniedAtNs >= 240_000_000L) {
                decision = true;
                critWaitStartedNs = 0L;
            }
        }
        if (decision) {
            acceptedAttackTarget = target;
            acceptedAttackWorld = armedWorld;
            deniedTarget = null;
            firstDeniedAtNs = 0L;
            consecutiveDenials = 0;
        }
        armedTarget = null;
        armedWorld = null;
        armedUntilNs = 0L;
        armedDecision = true;
        return decision;
    }

    public static void afterAttack(class_1297 target) {
        class_310 client = class_310.method_1551();
        class_638 currentWorld = client.field_1687;
        if (!hitConfirmEnabled || target == null || acceptedAttackTarget != target || acceptedAttackWorld == null || acceptedAttackWorld != currentWorld) {
            acceptedAttackTarget = null;
            acceptedAttackWorld = null;
            clearPendingHit();
            return;
        }
        acceptedAttackTarget = null;
        acceptedAttackWorld = null;
        int hurtTime = hurtTime(target);
        if (hurtTime < 0) {
            clearPendingHit();
            return;
        }

        long nowNs = System.nanoTime();
        if (retryWanted && pendingHitTarget == target) {
            retryCount = 1;
            retryWanted = false;
        } else {
            retryCount = 0;
        }
        pendingHitTarget = target;
        pendingHitWorld = currentWorld;
        pendingInitialHurtTime = hurtTime;
        pendingHitAtNs = nowNs;
        recoveryUntilNs = nowNs + 1_150_000_000L;
    }

    public static void configureRecovery(boolean hitConfirm, boolean distanceRecovery, boolean backtrack) {
        hitConfirmEnabled = hitConfirm;
        distanceRecoveryEnabled = distanceRecovery;
        PingCompensation.setBacktrackEnabled(backtrack);
        if (!hitConfirm) clearPendingHit();
    }

    public static void notifyTargetState(class_1297 target, double distanceSq) {
        ensureCurrentWorld(class_310.method_1551());
        if (target == null) {
            if (observedTarget != null) {
                clearTargetTransientState();
            }
            observedTarget = null;
            observedDistanceSq = Double.NaN;
            return;
        }

        boolean targetChanged = observedTarget != target;
        boolean zoneChanged = !targetChanged
                && Double.isFinite(observedDistanceSq)
                && Double.isFinite(distanceSq)
                && ((observedDistanceSq <= 3.5 * 3.5 && distanceSq > 3.5 * 3.5)
                || (observedDistanceSq > 3.5 * 3.5 && distanceSq <= 3.5 * 3.5));
        boolean rangeChanged = !targetChanged
                && Double.isFinite(observedDistanceSq)
                && Double.isFinite(distanceSq)
                && ((observedDistanceSq <= 6.0 * 6.0 && distanceSq > 6.0 * 6.0)
                || (observedDistanceSq > 6.0 * 6.0 && distanceSq <= 6.0 * 6.0));

        if (targetChanged || zoneChanged || rangeChanged) {
            clearTargetTransientState();
        }
        observedTarget = target;
        observedDistanceSq = distanceSq;
    }

    private static double[] selectAim(class_243 eye, class_238 box, _w base, class_1297 target) {
        double minX = box.field_1323;
        double minY = box.field_1322;
        double minZ = box.field_1321;
        double maxX = box.field_1320;
        double maxY = box.field_1325;
        double maxZ = box.field_1324;
        double width = Math.max(0.01, maxX - minX);
        double height = Math.max(0.01, maxY - minY);
        double depth = Math.max(0.01, maxZ - minZ);

        if (eye.field_1352 >= minX && eye.field_1352 <= maxX
                && eye.field_1351 >= minY && eye.field_1351 <= maxY
                && eye.field_1350 >= minZ && eye.field_1350 <= maxZ) {
            return new double[]{eye.field_1352, eye.field_1351, eye.field_1350, 1.0};
        }

        double safeMarginX = Math.min(0.04, width * 0.12);
        double safeMarginY = Math.min(0.05, height * 0.08);
        double safeMarginZ = Math.min(0.04, depth * 0.12);
        double safeMinY = minY + Math.max(safeMarginY, height * 0.30);
        double safeMaxY = maxY - Math.max(safeMarginY, height * 0.18);

        double[][] candidates = new double[][]{
                {lastFractionX, lastFractionY, lastFractionZ},
                {fraction(clamp(eye.field_1352, minX + safeMarginX, maxX - safeMarginX), minX, width), fraction(clamp(eye.field_1351, safeMinY, safeMaxY), minY, height), fraction(clamp(eye.field_1350, minZ + safeMarginZ, maxZ - safeMarginZ), minZ, depth)},
                {INSIDE_BOX_FRACTION_X, INSIDE_BOX_FRACTION_Y, INSIDE_BOX_FRACTION_Z},
                {INSIDE_BOX_FRACTION_X, 0.70, INSIDE_BOX_FRACTION_Z},
                {0.22, INSIDE_BOX_FRACTION_Y, INSIDE_BOX_FRACTION_Z},
                {0.78, INSIDE_BOX_FRACTION_Y, INSIDE_BOX_FRACTION_Z},
                {INSIDE_BOX_FRACTION_X, INSIDE_BOX_FRACTION_Y, 0.22},
                {INSIDE_BOX_FRACTION_X, INSIDE_BOX_FRACTION_Y, 0.78},
                {0.28, 0.70, 0.28},
                {0.72, 0.70, 0.28},
                {0.28, 0.70, 0.72},
                {0.72, 0.70, 0.72}
        };

        double bestScore = Double.POSITIVE_INFINITY;
        double bestX = (minX + maxX) * 0.5;
        double bestY = minY + height * INSIDE_BOX_FRACTION_Y;
        double bestZ = (minZ + maxZ) * 0.5;
        double bestFX = INSIDE_BOX_FRACTION_X;
        double bestFY = INSIDE_BOX_FRACTION_Y;
        double bestFZ = INSIDE_BOX_FRACTION_Z;

        for (int i = 0; i < candidates.length; i++) {
            double fx = clamp(candidates[i][0], safeMarginX / width, 1.0 - safeMarginX / width);
            double fy = clamp(candidates[i][1], (safeMinY - minY) / height, (safeMaxY - minY) / height);
            double fz = clamp(candidates[i][2], safeMarginZ / depth, 1.0 - safeMarginZ / depth);
            double ax = minX + width * fx;
            double ay = minY + height * fy;
            double az = minZ + depth * fz;

            double dx = ax - eye.field_1352;
            double dy = ay - eye.field_1351;
            double dz = az - eye.field_1350;
            double horizontal = Math.hypot(dx, dz);
            if (horizontal < 1.0e-8 && Math.abs(dy) < 1.0e-8) continue;

            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            if (!rayIntersectsBox(eye, yaw, pitch, box, Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.25)) {
                continue;
            }

            double score = Math.abs(wrapDegrees(yaw - base.q())) + Math.abs(pitch - base.N()) * 0.65;
            if (i == 0 && trackedTarget == target) score -= 10.0;
            else if (i == 1) score -= 4.0;
            if (score < bestScore) {
                bestScore = score;
                bestX = ax;
                bestY = ay;
                bestZ = az;
                bestFX = fx;
                bestFY = fy;
                bestFZ = fz;
            }
        }

        trackedTarget = target;
        lastFractionX = bestFX;
        lastFractionY = bestFY;
        lastFractionZ = bestFZ;
        lastAimTarget = target;
        lastAimX = bestX;
        lastAimY = bestY;
        lastAimZ = bestZ;
        return new double[]{bestX, bestY, bestZ, 0.0};
    }

    private static boolean rayIntersectsBox(class_243 eye, float yaw, float pitch, class_238 box, double maxDistance) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double pitchCos = Math.cos(pitchRad);
        double lookX = -Math.sin(yawRad) * pitchCos;
        double lookY = -Math.sin(pitchRad);
        double lookZ = Math.cos(yawRad) * pitchCos;

        double tMin = 0.0;
        double tMax = maxDistance;
        double[] start = new double[]{eye.field_1352, eye.field_1351, eye.field_1350};
        double[] direction = new double[]{lookX, lookY, lookZ};
        double[] minBounds = new double[]{box.field_1323, box.field_1322, box.field_1321};
        double[] maxBounds = new double[]{box.field_1320, box.field_1325, box.field_1324};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(direction[axis]) < 1.0e-9) {
                if (start[axis] < minBounds[axis] || start[axis] > maxBounds[axis]) return false;
                continue;
            }
            double t1 = (minBounds[axis] - start[axis]) / direction[axis];
            double t2 = (maxBounds[axis] - start[axis]) / direction[axis];
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMax < tMin) return false;
        }
        return tMax >= 0.0 && tMin <= maxDistance;
    }

    private static void updateHopState(class_746 player, double dy, long nowNs) {
        boolean grounded = player.method_24828();
        if (grounded) {
            sawUpwardMotion = false;
            hopStartedNs = 0L;
            critWaitStartedNs = 0L;
        } else {
            if (sawUpwardMotion && previousVelocityY > 0.10 && dy < 0.035 && hopStartedNs != 0L && nowNs - hopStartedNs < 140_000_000L) {
                rapidHopStreak = Math.max(rapidHopStreak, 2);
                rapidHopUntilNs = nowNs + RAPID_HOP_MEMORY_NS;
            }

            boolean freshJump = dy > 0.08 && (!velocityInitialized || previousVelocityY <= 0.020 || dy - previousVelocityY > 0.09);
            if (freshJump) {
                if (previousHopImpulseNs != 0L) {
                    long delta = nowNs - previousHopImpulseNs;
                    if (delta >= 80_000_000L && delta <= 330_000_000L) {
                        rapidHopStreak++;
                        if (rapidHopStreak >= 2) rapidHopUntilNs = nowNs + RAPID_HOP_MEMORY_NS;
                    } else {
                        rapidHopStreak = 0;
                    }
                }
                previousHopImpulseNs = nowNs;
                sawUpwardMotion = true;
                hopStartedNs = nowNs;
                critWaitStartedNs = 0L;
            } else if (dy > 0.04) {
                sawUpwardMotion = true;
                if (hopStartedNs == 0L) hopStartedNs = nowNs;
            }
        }
        previousVelocityY = dy;
        velocityInitialized = true;
    }

    private static boolean shouldAllowAttackForCritical(class_746 player, double dy, long nowNs, int localPing) {
        if (!canAttemptCritical(player)) {
            critWaitStartedNs = 0L;
            return true;
        }
        if (isCriticalDescent(player, dy)) {
            critWaitStartedNs = 0L;
            return true;
        }
        if (!sawUpwardMotion) {
            critWaitStartedNs = 0L;
            return true;
        }
        boolean rapidMode = nowNs < rapidHopUntilNs;
        long hopGrace = rapidMode ? RAPID_HOP_GRACE_NS : NEW_HOP_GRACE_NS;
        if (hopStartedNs != 0L && nowNs - hopStartedNs < hopGrace) {
            critWaitStartedNs = 0L;
            return true;
        }

        int ticksToFalling = rapidMode && dy > -0.025 ? 1 : estimateTicksUntilFalling(dy);
        if (dy >= -0.025 && ticksToFalling <= 3) {
            if (critWaitStartedNs == 0L) critWaitStartedNs = nowNs;
            long waitLimit = PingCompensation.criticalWaitNs(rapidMode ? RAPID_CRIT_WAIT_NS : MAX_CRIT_WAIT_NS, localPing);
            if (nowNs - critWaitStartedNs < waitLimit) return false;
        }
        critWaitStartedNs = 0L;
        deniedTarget = null;
        firstDeniedAtNs = 0L;
        consecutiveDenials = 0;
        return true;
    }

    private static int estimateTicksUntilFalling(double dy) {
        if (dy < -0.025) return 0;
        double motion = dy;
        for (int tick = 1; tick <= 8; tick++) {
            motion = (motion - 0.08) * 0.98;
            if (motion < -0.025) return tick;
        }
        return 9;
    }

    private static boolean canAttemptCritical(class_746 player) {
        return !player.method_24828()
                && !player.method_5799()
                && !player.method_5771()
                && !player.method_6101()
                && !player.method_6128();
    }

    private static boolean isCriticalDescent(class_746 player, double dy) {
        return canAttemptCritical(player) && dy < -0.025;
    }

    private static void updateHitConfirmation(class_1297 currentTarget, long nowNs, int localPing, int targetPing) {
        class_1297 target = pendingHitTarget;
        if (!hitConfirmEnabled || target == null) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || pendingHitWorld != client.field_1687) {
            clearPendingHit();
            return;
        }
        int currentHurtTime = hurtTime(target);
        if (currentHurtTime < 0) {
            clearPendingHit();
            return;
        }
        if (currentHurtTime > pendingInitialHurtTime) {
            clearPendingHit();
            return;
        }
        long confirmNs = (long) clamp(110_000_000.0 + localPing * 700_000.0 + targetPing * 250_000.0, 120_000_000.0, 360_000_000.0);
        if (nowNs - pendingHitAtNs < confirmNs) return;

        long recoveryEndNs = distanceRecoveryEnabled ? recoveryUntilNs : pendingHitAtNs + confirmNs + 250_000_000L;
        if (retryCount == 0 && nowNs <= recoveryEndNs && currentTarget == target) {
            retryWanted = true;
            return;
        }
        if (nowNs > recoveryEndNs || retryCount > 0 || currentTarget != target) {
            clearPendingHit();
        }
    }

    private static void clearPendingHit() {
        pendingHitTarget = null;
        pendingHitWorld = null;
        pendingHitAtNs = 0L;
        recoveryUntilNs = 0L;
        pendingInitialHurtTime = 0;
        retryCount = 0;
        retryWanted = false;
    }

    private static int hurtTime(class_1297 target) {
        return target instanceof class_1309 living ? living.field_6235 : -1;
    }

    public static void resetWorldState() {
        activeWorld = class_310.method_1551().field_1687;
        clearPendingHit();
        disarmAttackGate();
        acceptedAttackTarget = null;
        acceptedAttackWorld = null;
        trackedTarget = null;
        lastAimTarget = null;
        velocityInitialized = false;
        sawUpwardMotion = false;
        hopStartedNs = 0L;
        previousHopImpulseNs = 0L;
        rapidHopUntilNs = 0L;
        rapidHopStreak = 0;
        critWaitStartedNs = 0L;
    }

    private static void ensureCurrentWorld(class_310 client) {
        class_638 currentWorld = client.field_1687;
        if (activeWorld != currentWorld) {
            resetWorldState();
            activeWorld = currentWorld;
        }
    }

    private static void armAttackGate(class_1297 target, boolean decision, long nowNs, int localPing, int targetPing) {
        armedDecision = decision;
        armedUntilNs = nowNs + Math.max(GATE_LIFETIME_NS, PingCompensation.gateLifetimeNs(localPing, targetPing));
        armedTarget = target;
        armedWorld = class_310.method_1551().field_1687;
    }

    private static void disarmAttackGate() {
        armedTarget = null;
        armedWorld = null;
        armedUntilNs = 0L;
        armedDecision = true;
    }

    private static void clearTargetTransientState() {
        clearPendingHit();
        disarmAttackGate();
        acceptedAttackTarget = null;
        acceptedAttackWorld = null;
        deniedTarget = null;
        firstDeniedAtNs = 0L;
        consecutiveDenials = 0;
        trackedTarget = null;
        lastAimTarget = null;
        critWaitStartedNs = 0L;
    }

    private static double fraction(double value, double min, double size) {
        return size <= 1.0e-9 ? 0.5 : (value - min) / size;
    }

    private static double clamp(double value, double min, double max) {
        if (min > max) return (min + max) * 0.5;
        return Math.max(min, Math.min(max, value));
    }

    private static float wrapDegrees(float value) {
        value %= 360.0f;
        if (value >= 180.0f) value -= 360.0f;
        if (value < -180.0f) value += 360.0f;
        return value;
    }
}
