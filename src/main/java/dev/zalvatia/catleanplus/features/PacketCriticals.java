package dev.zalvatia.catleanplus.features;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2828;
import net.minecraft.class_2848;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class PacketCriticals {
    private static final double[] FALL_SEQUENCE = new double[] {0.0625, 0.0, 0.0125, 0.0};

    private static boolean restartSprint;

    private PacketCriticals() {
    }

    public static boolean allowAttack(class_1297 target) {
        final class_746 player = class_310.method_1551().field_1724;
        if (!PlusFeatureManager.isEnabled(PlusFeature.CRITICALS) || player == null
                || !(target instanceof class_1309 livingTarget) || !livingTarget.method_5805()) return true;
        if (!isEligible(player)) return true;
        if (player.method_24828() || isRealCriticalWindow(player)) return true;
        // Holds back a fully charged attack near the top of a jump.
        final class_243 velocity = player.method_18798();
        final boolean nearApex = velocity.field_1351 <= 0.18 && velocity.field_1351 > -0.075;
        final boolean attackCharged = player.method_7261(0.0f) >= 0.86f;
        return !nearApex || !attackCharged;
    }

    public static void beforeAttack(class_1657 attacker, class_1297 target) {
        restartSprint = false;
        if (!PlusFeatureManager.isEnabled(PlusFeature.CRITICALS)
                || !(attacker instanceof class_746 player)
                || !(target instanceof class_1309 livingTarget) || !livingTarget.method_5805()
                || target == player || player.method_7261(0.0f) < 0.86f
                || !isEligible(player)) return;
        // Fake fall packets are only sent when standing on the ground with room above.
        final boolean realCritical = isRealCriticalWindow(player);
        final boolean packetFallback = player.method_24828() && player.method_73183()
                .method_8587(player, player.method_5829().method_989(0.0, FALL_SEQUENCE[0], 0.0));
        if (!realCritical && !packetFallback) return;

        restartSprint = player.method_5624();
        if (restartSprint) {
            player.field_3944.method_52787(new class_2848(player,
                    class_2848.class_2849.field_12985));
        }

        if (packetFallback) {
            final double x = player.method_23317();
            final double y = player.method_23318();
            final double z = player.method_23321();
            for (final double offset : FALL_SEQUENCE) {
                player.field_3944.method_52787(new class_2828.class_2829(
                        x, y + offset, z, false, player.field_5976));
            }
        }
    }

    public static void afterAttack(class_1657 attacker) {
        if (restartSprint && attacker instanceof class_746 player) {
            player.field_3944.method_52787(new class_2848(player,
                    class_2848.class_2849.field_12981));
        }
        restartSprint = false;
    }

    public static void reset() {
        restartSprint = false;
    }

    private static boolean isRealCriticalWindow(class_746 player) {
        return !player.method_24828() && player.field_6017 > 0.0
                && player.method_18798().field_1351 < -0.03;
    }

    private static boolean isEligible(class_746 player) {
        return !player.method_5799() && !player.method_5771() && !player.method_6101()
                && !player.method_6128() && !player.method_6123() && !player.method_5765()
                && !(player.method_31549().field_7479) && !player.method_7325();
    }
}
