package dev.zalvatia.catleanplus;

import dev.zalvatia.catleanplus.autoez.IntegratedAutoEz;
import dev.zalvatia.catleanplus.features.ClientMessageSettings;
import dev.zalvatia.catleanplus.features.PlusCombatHooks;
import dev.zalvatia.catleanplus.features.PlusFeatureManager;
import dev.zalvatia.catleanplus.hud.TargetWinChanceHud;
import dev.zalvatia.catleanplus.rpc.PlusRichPresence;
import dev.zalvatia.catleanplus.team.TeamLink;
import dev.zalvatia.catleanplus.ui.PlusSplashScreen;
import dev.zalvatia.catleanplus.update.GitHubUpdateService;

import java.lang.reflect.Method;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_442;

public final class RalneTroPlusClient implements ClientModInitializer {
    private static boolean introShown;
    private static int brandingTicks;
    private static Method nativeSync;

    @Override
    public void onInitializeClient() {
        GitHubUpdateService.init();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (++brandingTicks >= 20) {
                client.method_22683().method_24286("RalneTro Plus v0.2.37");
                brandingTicks = 0;
            }
            syncNativeSettings();
            if (!introShown && client.field_1755 instanceof class_442) {
                introShown = true;
                client.method_1507(new PlusSplashScreen(client.field_1755));
            }

        });

        PlusFeatureManager.init();
        ClientMessageSettings.init();
        IntegratedAutoEz.init();
        TeamLink.init();
        TargetWinChanceHud.init();
        registerNativeModules();
        PlusRichPresence.init();

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            resetCombatWorldState();
            if (client.field_1724 != null && ClientMessageSettings.shouldPlayWelcome())
                client.field_1724.method_7353(class_2561.method_43470("§d[RalneTro Plus] §fУлучшено examplemaker'ом"), false);
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(
                RalneTroPlusClient::resetCombatWorldState));

        RalneTroPlus.LOGGER.info("RalneTro Plus initialized (premium intro and Plus RPC)");
    }

    private static void registerNativeModules() {
        try {
            final Class<?> registry = Class.forName("dev.zalvatia.catleanplus.nativeui.PlusNativeRegistry");
            registry.getMethod("register").invoke(null);
            nativeSync = registry.getMethod("sync");
        } catch (ReflectiveOperationException | LinkageError exception) {
            RalneTroPlus.LOGGER.error("Could not register RalneTro Plus modules in native ClickGUI", exception);
        }
    }

    private static void syncNativeSettings() {
        if (nativeSync == null) return;
        try {
            nativeSync.invoke(null);
        } catch (ReflectiveOperationException | LinkageError exception) {
            nativeSync = null;
            RalneTroPlus.LOGGER.error("Could not synchronize native Plus settings", exception);
        }
    }

    private static void resetCombatWorldState() {
        PlusCombatHooks.resetWorldState();
        try {
            Class.forName("su.ralnetro.trage").getMethod("resetWorldState").invoke(null);
        } catch (ReflectiveOperationException | LinkageError exception) {
            RalneTroPlus.LOGGER.debug("Could not reset Rage state after world transition", exception);
        }
    }

}
