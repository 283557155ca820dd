package dev.zalvatia.catleanplus.features;

import dev.zalvatia.catleanplus.RalneTroPlus;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Properties;

import su.ralnetro.CriticalAttackGate;

public final class PlusFeatureManager {
    private static final Path SETTINGS_FILE = Path.of(
            System.getProperty("user.home", "."), ".ctl", "plus-features.properties");
    private static final PlusFeature[] FEATURES = PlusFeature.values();

    private static final boolean[] enabled = new boolean[FEATURES.length];
    private static final int[] bindKeys = new int[FEATURES.length];
    private static final boolean[] mouseBinds = new boolean[FEATURES.length];
    private static final boolean[] holdBinds = new boolean[FEATURES.length];
    private static volatile String pullDownModeId = "adaptive";
    private static volatile String rangeStandoffModeId = "adaptive";
    private static volatile String playerFollowModeId = "predictive";

    static {
        // Defaults hold until init loads the stored values.
        for (PlusFeature feature : FEATURES) {
            enabled[feature.ordinal()] = feature.defaultEnabled;
            bindKeys[feature.ordinal()] = -1;
        }
    }

    private PlusFeatureManager() {
    }

    public static void init() {
        load();
        configureRecovery();
    }

    public static synchronized boolean isEnabled(PlusFeature feature) {
        return enabled[feature.ordinal()];
    }

    public static void setEnabled(PlusFeature feature, boolean active) {
        synchronized (PlusFeatureManager.class) {
            if (enabled[feature.ordinal()] == active) return;
            enabled[feature.ordinal()] = active;
            save();
        }
        if (feature == PlusFeature.HIT_CONFIRM || feature == PlusFeature.DISTANCE_RECOVERY
                || feature == PlusFeature.BACKTRACK_LITE) {
            configureRecovery();
        }
    }

    public static synchronized int getBindKey(PlusFeature feature) {
        return bindKeys[feature.ordinal()];
    }

    public static synchronized boolean isMouseBind(PlusFeature feature) {
        return mouseBinds[feature.ordinal()];
    }

    public static synchronized boolean isHoldBind(PlusFeature feature) {
        return holdBinds[feature.ordinal()];
    }

    public static synchronized void setBind(PlusFeature feature, int key, boolean mouse, boolean hold) {
        int index = feature.ordinal();
        if (bindKeys[index] == key && mouseBinds[index] == mouse && holdBinds[index] == hold) return;
        bindKeys[index] = key;
        mouseBinds[index] = mouse;
        holdBinds[index] = hold;
        save();
    }

    public static String getPullDownModeId() {
        return pullDownModeId;
    }

    public static synchronized void applyPullDownUiSettings(String modeId) {
        String normalized = normalizeMode(modeId, "adaptive");
        if (normalized.equals(pullDownModeId)) return;
        pullDownModeId = normalized;
        save();
    }

    public static String getRangeStandoffModeId() {
        return rangeStandoffModeId;
    }

    public static synchronized void applyRangeStandoffUiSettings(String modeId) {
        String normalized = normalizeMode(modeId, "adaptive");
        if (normalized.equals(rangeStandoffModeId)) return;
        rangeStandoffModeId = normalized;
        save();
    }

    public static String getPlayerFollowModeId() {
        return playerFollowModeId;
    }

    public static synchronized void applyPlayerFollowUiSettings(String modeId) {
        String normalized = normalizeMode(modeId, "predictive");
        if (normalized.equals(playerFollowModeId)) return;
        playerFollowModeId = normalized;
        save();
    }

    // The crit-timed aura keeps its own flags; this is the one place that knows the three toggles.
    private static void configureRecovery() {
        CriticalAttackGate.configureRecovery(isEnabled(PlusFeature.HIT_CONFIRM),
                isEnabled(PlusFeature.DISTANCE_RECOVERY), isEnabled(PlusFeature.BACKTRACK_LITE));
    }

    private static String normalizeMode(String value, String fallback) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? fallback : normalized;
    }

    private static synchronized void load() {
        try {
            Properties properties = new Properties();
            if (Files.isRegularFile(SETTINGS_FILE)) {
                try (Reader reader = Files.newBufferedReader(SETTINGS_FILE, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
            for (PlusFeature feature : FEATURES) {
                int index = feature.ordinal();
                String prefix = feature.name() + ".";
                enabled[index] = Boolean.parseBoolean(properties.getProperty(prefix + "enabled",
                        Boolean.toString(feature.defaultEnabled)));
                bindKeys[index] = parseInt(properties.getProperty(prefix + "bindKey"), -1);
                mouseBinds[index] = Boolean.parseBoolean(properties.getProperty(prefix + "mouseBind", "false"));
                holdBinds[index] = Boolean.parseBoolean(properties.getProperty(prefix + "holdBind", "false"));
            }
            pullDownModeId = normalizeMode(properties.getProperty("pullDownMode"), "adaptive");
            rangeStandoffModeId = normalizeMode(properties.getProperty("rangeStandoffMode"), "adaptive");
            playerFollowModeId = normalizeMode(properties.getProperty("playerFollowMode"), "predictive");
            save();
        } catch (Exception exception) {
            RalneTroPlus.LOGGER.warn("Could not load RalneTro Plus feature settings", exception);
        }
    }

    private static synchronized void save() {
        try {
            Files.createDirectories(SETTINGS_FILE.getParent());
            Properties properties = new Properties();
            for (PlusFeature feature : FEATURES) {
                int index = feature.ordinal();
                String prefix = feature.name() + ".";
                properties.setProperty(prefix + "enabled", Boolean.toString(enabled[index]));
                properties.setProperty(prefix + "bindKey", Integer.toString(bindKeys[index]));
                properties.setProperty(prefix + "mouseBind", Boolean.toString(mouseBinds[index]));
                properties.setProperty(prefix + "holdBind", Boolean.toString(holdBinds[index]));
            }
            properties.setProperty("pullDownMode", pullDownModeId);
            properties.setProperty("rangeStandoffMode", rangeStandoffModeId);
            properties.setProperty("playerFollowMode", playerFollowModeId);
            try (Writer writer = Files.newBufferedWriter(SETTINGS_FILE, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE)) {
                properties.store(writer, "RalneTro Plus features");
            }
        } catch (IOException exception) {
            RalneTroPlus.LOGGER.warn("Could not save RalneTro Plus feature settings", exception);
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
