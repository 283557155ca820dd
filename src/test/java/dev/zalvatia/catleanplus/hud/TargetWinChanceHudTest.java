package dev.zalvatia.catleanplus.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalvatia.catleanplus.TestHost;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import net.minecraft.class_1657;
import net.minecraft.class_332;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;
import standin.Host;

class TargetWinChanceHudTest {
    @Test
    void footerIsDrawnAndTheChanceFollowsTheHealthLead() throws Exception {
        TestHost.start();
        class_746 self = Host.join("PlayerOne");
        class_1657 target = Host.addPlayer("PlayerTwo");
        target.health = 4.0f;
        assertTrue(chanceAfterTicks(target) > 55.0);
        target.health = 20.0f;
        self.health = 4.0f;
        assertTrue(chanceAfterTicks(target) < 50.0);

        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        TargetWinChanceHud.render(new class_332(image), target, 20.0f, 20.0f);
        // Footer starts under the 55 px panel; its bar is 36 px lower and coloured by the chance.
        assertEquals(0xFFFF657A, image.getRGB(27, 20 + 55 + 36));
        assertNotEquals(0, image.getRGB(20 + 60, 20 + 55 + 10) >>> 24);
    }

    private static double chanceAfterTicks(class_1657 target) throws Exception {
        for (int tick = 0; tick < 40; tick++) {
            TargetWinChanceHud.render(new class_332(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)), target, 0.0f, 0.0f);
            Host.tick();
        }
        Field chance = TargetWinChanceHud.class.getDeclaredField("smoothedChance");
        chance.setAccessible(true);
        return chance.getDouble(null);
    }
}
