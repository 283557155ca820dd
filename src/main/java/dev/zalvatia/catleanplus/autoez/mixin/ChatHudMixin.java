package dev.zalvatia.catleanplus.autoez.mixin;

import dev.zalvatia.catleanplus.team.TeamLink;

import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_338.class)
public abstract class ChatHudMixin {
    @Inject(method = "method_44811", at = @At("HEAD"))
    private void ralnetroPlus$onRenderedMessage(class_2561 message, class_7469 signatureData,
                                               class_7591 indicator, CallbackInfo ci) {
        TeamLink.onRenderedChatMessage(message);
    }
}
