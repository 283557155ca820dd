package dev.zalvatia.catleanplus.autoez.mixin;

import dev.zalvatia.catleanplus.autoez.IntegratedAutoEz;
import dev.zalvatia.catleanplus.features.PacketCriticals;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_636.class)
public abstract class ClientPlayerInteractionManagerMixin {
    @Inject(method = "method_2918", at = @At("HEAD"))
    private void ralnetroPlus$recordAttack(class_1657 player, class_1297 target, CallbackInfo ci) {
        PacketCriticals.beforeAttack(player, target);
        IntegratedAutoEz.recordAttack(target);
    }

    @Inject(method = "method_2918", at = @At("RETURN"))
    private void ralnetroPlus$finishAttack(class_1657 player, class_1297 target, CallbackInfo ci) {
        PacketCriticals.afterAttack(player);
    }
}
