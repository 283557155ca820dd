package dev.zalvatia.catleanplus.features;

import dev.zalvatia.catleanplus.team.TeamLink;

import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_640;

public final class PlusCombatHooks {
    private static volatile long lastAttackSentNs;
    private static volatile class_1297 lastAttackTarget;
    private static volatile String lastCombatTargetName;

    private PlusCombatHooks() {
    }

    public static boolean allowAttack(class_1297 entity) {
        if (!TeamLink.allowAttack(entity)) return false;
        if (!PacketCriticals.allowAttack(entity)) return false;
        if (!PlusFeatureManager.isEnabled(PlusFeature.ANTI_BOT)
                || !(entity instanceof class_1657 player)) return true;
        final class_310 minecraft = class_310.method_1551();
        if (minecraft.method_1562() == null) return true;
        final class_640 entry = minecraft.method_1562()
                .method_2871(player.method_5667());
        if (entry == null) return true;
        final String name = player.method_5477().getString().toLowerCase(Locale.ROOT);
        return !name.contains("[npc]") && !name.startsWith("npc_");
    }

    public static void onAttackSent(class_1297 entity) {
        lastAttackTarget = entity;
        lastAttackSentNs = System.nanoTime();
        if (entity instanceof class_1657 player) {
            lastCombatTargetName = player.method_7334().name();
        } else {
            lastCombatTargetName = null;
        }
    }

    public static long lastAttackSentNs(class_1297 entity) {
        return lastAttackTarget == entity ? lastAttackSentNs : 0L;
    }

    public static String recentCombatTargetName(long maximumAgeMs) {
        final String name = lastCombatTargetName;
        return name != null && System.nanoTime() - lastAttackSentNs <= maximumAgeMs * 1_000_000L
                ? name : null;
    }

    public static void resetWorldState() {
        lastAttackSentNs = 0L;
        lastAttackTarget = null;
        lastCombatTargetName = null;
        PacketCriticals.reset();
    }
}
