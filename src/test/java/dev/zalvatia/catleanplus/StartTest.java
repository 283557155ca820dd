package dev.zalvatia.catleanplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalvatia.catleanplus.features.PlusFeature;
import dev.zalvatia.catleanplus.ui.PlusSplashScreen;

import java.awt.image.BufferedImage;

import net.minecraft.class_332;
import net.minecraft.class_442;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;
import su.ralnetro._g;
import su.ralnetro.iq;
import su.ralnetro.os;
import su.ralnetro.qv;

class StartTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    @Test
    void entrypointAddsEveryFeatureOnceAndBrandsTheWindow() {
        for (PlusFeature feature : PlusFeature.values()) {
            long count = iq.a.L().stream().filter(module -> module.U().equals(feature.displayName)).count();
            assertEquals(1, count, feature.displayName);
            _g module = Host.module(feature.displayName);
            String expected = switch (feature.category) {
                case "Combat" -> "Combat";
                case "Movement" -> "Movement";
                default -> "Misc";
            };
            assertEquals(expected, module.N().q(), feature.displayName);
        }
        TestHost.ticks(20);
        assertEquals("RalneTro Plus v0.2.37", Host.CLIENT.method_22683().title);
        // Rich Presence takes over from the host's legacy module on the first tick.
        assertFalse(qv.x.f(0L));
        assertFalse(os.D.running);
    }

    @Test
    void splashHandsBackToTheTitleScreenOnceTheUpdaterIsIdle() throws Exception {
        TestHost.ticks(1);
        assertInstanceOf(PlusSplashScreen.class, Host.CLIENT.field_1755);
        BufferedImage image = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
        Host.CLIENT.field_1755.method_25394(new class_332(image), 0, 0, 1.0f);
        assertEquals(0xFF, image.getRGB(427, 240) >>> 24);
        // The intro lasts 3.4 s and the fade 1.15 s; the update check fails fast with no server.
        assertTrue(TestHost.await(() -> Host.CLIENT.field_1755 instanceof class_442, 8_000L));
        TestHost.ticks(5);
        assertInstanceOf(class_442.class, Host.CLIENT.field_1755);
    }
}
