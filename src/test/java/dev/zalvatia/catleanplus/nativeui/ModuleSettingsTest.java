package dev.zalvatia.catleanplus.nativeui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalvatia.catleanplus.TestHost;
import dev.zalvatia.catleanplus.autoez.IntegratedAutoEz;
import dev.zalvatia.catleanplus.features.ClientMessageSettings;
import dev.zalvatia.catleanplus.features.PlusFeatureManager;
import dev.zalvatia.catleanplus.team.TeamLink;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Host;
import su.ralnetro.PingCompensation;
import su.ralnetro.StandInSetting;
import su.ralnetro._g;
import su.ralnetro.cl;
import su.ralnetro.cq;
import su.ralnetro.cw;
import su.ralnetro.lj;

class ModuleSettingsTest {
    @BeforeAll
    static void start() throws Exception {
        // Values stored by an earlier run.
        Files.createDirectories(TestHost.CTL);
        Files.writeString(TestHost.CTL.resolve("plus-features.properties"),
                "CRITICALS.enabled=true\nCRITICALS.bindKey=71\nCRITICALS.holdBind=true\nplayerFollowMode=orbit\n");
        TestHost.start();
    }

    @Test
    void storedStateReachesTheClickGuiAndChangesAreSaved() throws Exception {
        _g criticals = Host.module("Criticals");
        assertTrue(criticals.f(0L));
        assertEquals(71, criticals.m(0L).X());
        assertTrue(criticals.m(0L).A());
        assertEquals("Orbit", ((cw) setting(Host.module("Player Follow"), "Mode")).F().toString());

        criticals.D(false, 0L);
        Host.module("Safe Walk").N(new lj(32, true, false), 0L);
        choose((cw) setting(Host.module("Pull Down"), "Mode"), "Motion");
        TestHost.ticks(1);

        Properties stored = new Properties();
        try (Reader reader = Files.newBufferedReader(TestHost.CTL.resolve("plus-features.properties"))) {
            stored.load(reader);
        }
        assertEquals("false", stored.getProperty("CRITICALS.enabled"));
        assertEquals("32", stored.getProperty("SAFE_WALK.bindKey"));
        assertEquals("true", stored.getProperty("SAFE_WALK.mouseBind"));
        assertEquals("motion", stored.getProperty("pullDownMode"));
    }

    @Test
    void clickGuiValuesReachTheFeaturesAndStoredValuesComeBack() {
        _g autoEz = Host.module("AutoEZ Plus");
        ((cq) setting(autoEz, "Server Chat")).H(false);
        ((cl) setting(autoEz, "Suffix")).H("gg");
        ((cq) setting(Host.module("Client Greetings"), "Farewell Sound")).H(true);
        ((cl) setting(Host.module("TeamLink [IN DEV]"), "Code Word")).H("secret-word");
        choose((cw) setting(Host.module("Range Standoff"), "Mode"), "Pulse");
        ((cq) setting(autoEz, "Open Text Files")).H(true);
        TestHost.take();
        TestHost.ticks(1);
        assertTrue(TestHost.take().contains("[open] " + TestHost.CTL.resolve("autoez-messages")));
        assertEquals(false, ((cq) setting(autoEz, "Open Text Files")).F());
        assertFalse(IntegratedAutoEz.isServerChat());
        assertEquals("gg", IntegratedAutoEz.getSuffix());
        assertTrue(ClientMessageSettings.isFarewellEnabled());
        assertEquals("secret-word", TeamLink.getCodeWord());
        assertEquals("pulse", PlusFeatureManager.getRangeStandoffModeId());

        IntegratedAutoEz.applyUiSettings("hard", true, "ez", true);
        TestHost.ticks(1);
        assertEquals("ez", ((cl) setting(autoEz, "Suffix")).F());
        assertEquals(true, ((cq) setting(autoEz, "Team Sync")).F());
    }

    @Test
    void backTrackToggleReachesTheAuraBox() {
        class_1657 target = new class_1657("Mover");
        target.z = 3.0;
        target.velocity = new class_243(0.3, 0.0, 0.0);
        class_243 eye = new class_243(0.0, 1.62, 0.0);
        class_238 box = target.method_5829();
        assertNotSame(box, PingCompensation.compensatedBox(eye, box, target, 100, 100));
        Host.module("BackTrack Lite").D(false, 0L);
        assertSame(box, PingCompensation.compensatedBox(eye, box, target, 100, 100));
    }

    private static Object setting(_g module, String name) {
        for (Object setting : module.c()) {
            if (((StandInSetting) setting).name.equals(name)) return setting;
        }
        throw new IllegalArgumentException(name);
    }

    private static void choose(cw setting, String label) {
        for (Object constant : setting.F().getClass().getEnumConstants()) {
            if (constant.toString().equals(label)) setting.H(constant);
        }
    }
}
