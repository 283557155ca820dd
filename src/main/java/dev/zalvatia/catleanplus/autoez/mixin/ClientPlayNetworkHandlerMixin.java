package dev.zalvatia.catleanplus.autoez.mixin;

import dev.zalvatia.catleanplus.autoez.IntegratedAutoEz;
import dev.zalvatia.catleanplus.team.TeamLink;

import net.minecraft.class_2663;
import net.minecraft.class_2724;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7827;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {
    @Inject(method = "method_11148", at = @At("TAIL"))
    private void ralnetroPlus$onEntityStatus(class_2663 packet, CallbackInfo ci) {
        IntegratedAutoEz.handleEntityStatus(packet);
        TeamLink.onLocalEntityStatus(packet);
    }

    @Inject(method = "method_11117", at = @At("HEAD"))
    private void ralnetroPlus$onServerRespawn(class_2724 packet, CallbackInfo ci) {
        final class_310 client = class_310.method_1551();
        final boolean alive = client.field_1724 != null && !client.field_1724.method_29504()
                && client.field_1724.method_6032() > 0.0f;
        final boolean sameDimension = client.field_1687 != null
                && client.field_1687.method_27983().equals(packet.comp_1728().comp_1554());
        TeamLink.onRespawnTransition(sameDimension, alive,
                packet.method_48016((byte) 3));
    }

    @Inject(method = "method_45724", at = @At("HEAD"))
    private void ralnetroPlus$onProfilelessChat(class_7827 packet, CallbackInfo ci) {
        TeamLink.onProfilelessChatMessage(packet.comp_1097());
    }
}
