/*
 * Estimates and draws a win-chance footer under the target panel, fed by two paths. render records
 * the target it was given and draws from the latest smoothed values. tick runs at the end of every
 * client tick and samples both fighters into the two CombatantStats. It then folds a fresh
 * logistic estimate into smoothedChance. If render stops supplying a target for over a second,
 * tick clears all state, and a change of target UUID restarts the statistics.
 */
package dev.zalvatia.catleanplus.hud;

import dev.zalvatia.catleanplus.RalneTroPlus;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_640;

/**
 * Adds a win-chance footer below the Target Info panel.
 *
 * <p>The estimate combines health, armor and armor durability, golden apple reserve and use,
 * observed damage and healing exchange, ping and distance.</p>
 */
public final class TargetWinChanceHud {
    private static final int PANEL_WIDTH = 120;
    private static final int ORIGINAL_HEIGHT = 55;
    private static final int EXTENDED_HEIGHT = 94;
    private static final float TEXT_SCALE = 0.72f;
    /**
     * One second in nanoseconds; tick resets everything once render has not run for longer than
     * this.
     */
    private static final long TARGET_RENDER_TIMEOUT_NS = 1_000_000_000L;

    /**
     * Written by render and read by tick; the timestamp below decides whether the reference is
     * still current.
     */
    private static volatile class_1309 renderedTarget;
    private static volatile long lastTargetRenderNs;
    private static UUID trackedTarget;
    private static final CombatantStats SELF = new CombatantStats();
    private static final CombatantStats ENEMY = new CombatantStats();
    /**
     * Exponential moving average of calculateChance, starting at the neutral 50.
     */
    private static double smoothedChance = 50.0;
    private static boolean initialized;
    private static long lastErrorNs;

    private TargetWinChanceHud() {
    }

    /**
     * Guarded so repeated calls register the tick listener only once.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(TargetWinChanceHud::tick);
    }

    /**
     * Draws from state tick has already built, so the footer shows the smoothed value rather than
     * a fresh estimate. Nothing is drawn when the local player is missing or is the target itself.
     */
    public static void render(class_332 context, class_1309 target, float x, float y) {
        if (context == null || target == null) return;
        // Recorded before any early return, so tick keeps sampling this target even when the
        // footer is skipped.
        renderedTarget = target;
        lastTargetRenderNs = System.nanoTime();
        try {
            class_310 client = class_310.method_1551();
            if (client.field_1724 == null || target == client.field_1724) return;
            Snapshot snapshot = snapshot(client, target);
            drawFooter(context, client, Math.round(x), Math.round(y) + ORIGINAL_HEIGHT, snapshot);
        } catch (RuntimeException exception) {
            long now = System.nanoTime();
            // Logs at most one skipped render per ten seconds to keep a per-frame failure from
            // flooding the log.
            if (now - lastErrorNs > 10_000_000_000L) {
                lastErrorNs = now;
                RalneTroPlus.LOGGER.debug("Target Info win chance render skipped", exception);
            }
        }
    }

    private static void tick(class_310 client) {
        long now = System.nanoTime();
        class_1309 target = renderedTarget;
        if (client.field_1724 == null || client.field_1687 == null || target == null
                || now - lastTargetRenderNs > TARGET_RENDER_TIMEOUT_NS || target.method_31481() || !target.method_5805()) {
            // A dead or removed target only pauses sampling; state is cleared just when rendering
            // has lapsed past the timeout.
            if (now - lastTargetRenderNs > TARGET_RENDER_TIMEOUT_NS) reset();
            return;
        }

        UUID targetId = target.method_5667();
        // A new target UUID discards the previous fight's history so the two opponents' numbers
        // are never mixed.
        if (!targetId.equals(trackedTarget)) {
            trackedTarget = targetId;
            SELF.reset();
            ENEMY.reset();
            smoothedChance = 50.0;
        }

        SELF.sample(client.field_1724, now);
        ENEMY.sample(target, now);
        double raw = calculateChance(client, client.field_1724, target);
        // Moves 12% of the gap per tick: from 50 toward a raw 80 it becomes 53.6, then about 56.8.
        smoothedChance += (raw - smoothedChance) * 0.12;
    }

    private static Snapshot snapshot(class_310 client, class_1309 target) {
        class_1657 self = client.field_1724;
        int selfGaps = countAllGaps(self);
        int visibleEnemyGaps = countVisibleGaps(target);
        // Positive when the enemy has recently lost more health than the local player.
        double pressure = ENEMY.recentDamage - SELF.recentDamage;
        return new Snapshot(
                (int) Math.round(clamp(smoothedChance, 3.0, 97.0)), selfGaps, visibleEnemyGaps,
                SELF.lastGapTriggerHealth, ENEMY.lastGapTriggerHealth, pressure
        );
    }

    /**
     * Sums weighted differences into a score, then maps it through a logistic curve. A score of 0
     * gives 50%, and 1 gives about 73%. Results are clamped to 3–97.
     */
    private static double calculateChance(class_310 client, class_1657 self, class_1309 target) {
        double selfHealth = effectiveHealthRatio(self);
        double enemyHealth = effectiveHealthRatio(target);
        // With a maximum of 20, full health gives 20/36 ≈ 0.56 per side, so the health gap is
        // weighted by 1.85.
        double score = (selfHealth - enemyHealth) * 1.85;
        score += ((self.method_6096() - target.method_6096()) / 20.0) * 0.48;
        score += (armorDurability(self) - armorDurability(target)) * 0.42;

        int selfGaps = countAllGaps(self);
        int visibleEnemyGaps = countVisibleGaps(target);
        score += selfGapReserveScore(selfGaps);
        // Only gaps held in hand are visible. One visible gap costs log1p(1)·0.13 ≈ 0.09, and the
        // 0.42 cap is reached at 25.
        if (visibleEnemyGaps > 0) score -= Math.min(0.42, Math.log1p(visibleEnemyGaps) * 0.13);

        // Each extra gap the enemy has eaten adds 0.07, capped at a difference of four uses.
        score += clamp((ENEMY.gapUses - SELF.gapUses) * 0.07, -0.28, 0.28);
        // Applied only once both sides have eaten a gap during this fight.
        if (!Double.isNaN(SELF.lastGapTriggerRatio) && !Double.isNaN(ENEMY.lastGapTriggerRatio)) {
            score += (SELF.lastGapTriggerRatio - ENEMY.lastGapTriggerRatio) * 0.55;
        }

        double exchanged = SELF.recentDamage + ENEMY.recentDamage;
        // Normalised by the total plus 3, so small trades count little. If the enemy took 6 and
        // self took 2, this adds 4/11·1.05 ≈ 0.38.
        if (exchanged > 0.25) score += ((ENEMY.recentDamage - SELF.recentDamage) / (exchanged + 3.0)) * 1.05;
        score += clamp((SELF.recentHealing - ENEMY.recentHealing) / 20.0, -0.20, 0.20);

        if (target instanceof class_1657 enemyPlayer) {
            int selfPing = ping(client, self);
            int enemyPing = ping(client, enemyPlayer);
            // A ping gap of 50 ms or more already hits the ±0.10 cap.
            score += clamp((enemyPing - selfPing) / 500.0, -0.10, 0.10);
        }

        double distance = self.method_5739(target);
        // At close range the health gap gets a small extra weight, capped at ±0.12.
        if (distance < 2.2) score += clamp((selfHealth - enemyHealth) * 0.15, -0.12, 0.12);
        return clamp(100.0 / (1.0 + Math.exp(-score)), 3.0, 97.0);
    }

    /**
     * Lays out a divider, a vertical separator at x+60, and a 2×2 grid of stats. Below them sits a
     * progress track whose filled width is the chance share of 108 pixels, so 50% fills 54.
     */
    private static void drawFooter(class_332 context, class_310 client, int x, int top, Snapshot snapshot) {
        int chanceColor = chanceColor(snapshot.chance);
        // Only hand-held gaps are known, so the count is shown as a lower bound, or "?" when none
        // are seen.
        String enemyGaps = snapshot.visibleEnemyGaps > 0 ? snapshot.visibleEnemyGaps + "+" : "?";
        String gaps = snapshot.selfGaps + "/" + enemyGaps;
        String health = healthValue(snapshot.selfGapHealth) + "/" + healthValue(snapshot.enemyGapHealth);
        String pressure = String.format(Locale.ROOT, "%+.1f", snapshot.damagePressure);

        context.method_25294(x + 5, top, x + PANEL_WIDTH - 5, top + 1, 0x553D3548);
        context.method_25294(x + 60, top + 4, x + 61, top + 32, 0x343D3548);

        drawInlineStat(context, client, x + 7, top + 6, "WIN", snapshot.chance + "%", chanceColor);
        drawInlineStat(context, client, x + 64, top + 6, "GAPS", gaps, 0xFFD9D3E1);
        drawInlineStat(context, client, x + 7, top + 21, "HP", health, 0xFFD9D3E1);
        drawInlineStat(context, client, x + 64, top + 21, "DMG", pressure, pressureColor(snapshot.damagePressure));

        int trackLeft = x + 6;
        int trackRight = x + PANEL_WIDTH - 6;
        int trackY = top + 36;
        context.method_25294(trackLeft, trackY, trackRight, trackY + 1, 0x55332C40);
        int progressRight = trackLeft + Math.round((trackRight - trackLeft) * snapshot.chance / 100.0f);
        // At least one pixel is filled so even the 3% floor shows a mark.
        context.method_25294(trackLeft, trackY, Math.max(trackLeft + 1, progressRight), trackY + 1, chanceColor);
    }

    private static void drawInlineStat(class_332 context, class_310 client, int x, int y, String label, String value,
                                       int valueColor) {
        // Right edge for the value, in scaled text coordinates
        int scaledWidth = Math.round(49.0f / TEXT_SCALE);
        // The value is right-aligned, but never starts before 18, so a long value cannot overlap
        // the label.
        int valueX = Math.max(18, scaledWidth - client.field_1772.method_1727(value));
        // The push/pop pair keeps the translate and scale from leaking into later drawing.
        context.method_51448().pushMatrix();
        context.method_51448().translate(x, y);
        context.method_51448().scale(TEXT_SCALE, TEXT_SCALE);
        context.method_51439(client.field_1772, class_2561.method_43470(label), 0, 0, 0xFFAAA1B4, false);
        context.method_51439(client.field_1772, class_2561.method_43470(value), valueX, 0, valueColor, false);
        context.method_51448().popMatrix();
    }

    private static String healthValue(double value) {
        // NaN means that side has not eaten a gap in this fight, so a dash is shown.
        return Double.isNaN(value) ? "—" : String.format(Locale.ROOT, "%.1f", value);
    }

    private static int pressureColor(double pressure) {
        if (pressure > 0.25) return 0xFF63E68A;
        if (pressure < -0.25) return 0xFFFF657A;
        return 0xFFD9D3E1;
    }

    private static int chanceColor(int chance) {
        if (chance >= 67) return 0xFF63E68A;
        if (chance >= 45) return 0xFFFFC857;
        return 0xFFFF657A;
    }

    private static double effectiveHealthRatio(class_1309 entity) {
        double maximum = Math.max(1.0, entity.method_6063());
        // Adds 16 to the maximum so extra health above the maximum still raises the ratio. The
        // result is capped at 1.5.
        return clamp((entity.method_6032() + entity.method_6067()) / (maximum + 16.0), 0.0, 1.5);
    }

    /**
     * Averages the remaining-durability fraction over the four armor slots. Only items that take
     * damage are counted, and with none it returns 0.
     */
    private static double armorDurability(class_1309 entity) {
        double remaining = 0.0;
        int pieces = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            class_1799 stack = entity.method_6118(slot);
            if (!stack.method_7960() && stack.method_7963()) {
                remaining += 1.0 - ((double) stack.method_7919() / Math.max(1, stack.method_7936()));
                pieces++;
            }
        }
        // Half-worn and new pieces give (0.5 + 1.0)/2 = 0.75.
        return pieces == 0 ? 0.0 : remaining / pieces;
    }

    /**
     * Counts whole stacks across every inventory slot.
     */
    private static int countAllGaps(class_1657 player) {
        int count = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (isGap(stack)) count += stack.method_7947();
        }
        return count;
    }

    /**
     * Only the two hand stacks can be inspected for other entities.
     */
    private static int countVisibleGaps(class_1309 entity) {
        int count = isGap(entity.method_6047()) ? entity.method_6047().method_7947() : 0;
        if (isGap(entity.method_6079())) count += entity.method_6079().method_7947();
        return count;
    }

    private static boolean isGap(class_1799 stack) {
        return stack != null && (stack.method_31574(class_1802.field_8463) || stack.method_31574(class_1802.field_8367));
    }

    private static boolean isEatingGap(class_1309 entity) {
        return entity.method_6115() && isGap(entity.method_6030());
    }

    /**
     * 0 gaps gives −0.52 and 1–2 give −0.18. From 3 up it is log1p·0.12, so 3 gives about 0.17,
     * and the 0.46 cap is reached at 46.
     */
    private static double selfGapReserveScore(int gaps) {
        if (gaps <= 0) return -0.52;
        if (gaps <= 2) return -0.18;
        return Math.min(0.46, Math.log1p(gaps) * 0.12);
    }

    private static int ping(class_310 client, class_1657 player) {
        // Falls back to 0 when there is no connection or no entry for the player.
        if (client.method_1562() == null) return 0;
        class_640 entry = client.method_1562().method_2871(player.method_5667());
        return entry == null ? 0 : Math.max(0, entry.method_2959());
    }

    private static void reset() {
        renderedTarget = null;
        trackedTarget = null;
        SELF.reset();
        ENEMY.reset();
        smoothedChance = 50.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static final class CombatantStats {
        private double lastHealth = Double.NaN;
        private double recentDamage;
        private double recentHealing;
        private boolean wasEatingGap;
        private int gapUses;
        private double lastGapTriggerHealth = Double.NaN;
        private double lastGapTriggerRatio = Double.NaN;
        private long lastSampleNs;

        /**
         * Must run once per tick per fighter. Damage and healing totals decay by 0.94 per 50 ms
         * tick, so after 20 ticks about 29% remains.
         */
        private void sample(class_1309 entity, long now) {
            double health = entity.method_6032() + entity.method_6067();
            double elapsedTicks = lastSampleNs == 0L ? 1.0
                    : clamp((now - lastSampleNs) / 50_000_000.0, 0.25, 5.0);
            double decay = Math.pow(0.94, elapsedTicks);
            recentDamage *= decay;
            recentHealing *= decay;
            if (!Double.isNaN(lastHealth)) {
                double delta = health - lastHealth;
                // Changes within ±0.05 are ignored as noise.
                if (delta < -0.05) recentDamage += -delta;
                else if (delta > 0.05) recentHealing += delta;
            }

            boolean eatingGap = isEatingGap(entity);
            // A gap use is counted only on the first tick of eating, not on each tick the bite
            // continues.
            if (eatingGap && !wasEatingGap) {
                gapUses++;
                lastGapTriggerHealth = health;
                lastGapTriggerRatio = health / Math.max(1.0, entity.method_6063());
            }
            wasEatingGap = eatingGap;
            lastHealth = health;
            lastSampleNs = now;
        }

        private void reset() {
            lastHealth = Double.NaN;
            recentDamage = 0.0;
            recentHealing = 0.0;
            wasEatingGap = false;
            gapUses = 0;
            lastGapTriggerHealth = Double.NaN;
            lastGapTriggerRatio = Double.NaN;
            lastSampleNs = 0L;
        }
    }

    private record Snapshot(int chance, int selfGaps, int visibleEnemyGaps, double selfGapHealth,
                            double enemyGapHealth, double damagePressure) {
    }
}
