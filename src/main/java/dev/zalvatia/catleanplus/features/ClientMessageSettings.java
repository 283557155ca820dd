package dev.zalvatia.catleanplus.features;

import dev.zalvatia.catleanplus.RalneTroPlus;
import dev.zalvatia.catleanplus.update.GitHubUpdateService;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

public final class ClientMessageSettings {
    private static final Path SETTINGS_FILE = Path.of(
            System.getProperty("user.home", "."), ".ctl", "client-messages.properties");

    private static volatile boolean welcomeEnabled = true;
    private static volatile boolean farewellEnabled = false;
    private static volatile Method soundPlayMethod;

    private ClientMessageSettings() {
    }

    public static void init() {
        load();
    }

    public static boolean isWelcomeEnabled() {
        return welcomeEnabled;
    }

    public static boolean isFarewellEnabled() {
        return farewellEnabled;
    }

    public static boolean shouldPlayWelcome() {
        return PlusFeatureManager.isEnabled(PlusFeature.CLIENT_GREETINGS) && welcomeEnabled;
    }

    public static boolean shouldPlayFarewell() {
        // No farewell while the updater is restarting the client.
        return PlusFeatureManager.isEnabled(PlusFeature.CLIENT_GREETINGS)
                && farewellEnabled && !GitHubUpdateService.isRestarting();
    }

    public static void playWelcome(Object sound, long seed) {
        if (shouldPlayWelcome()) play(sound, seed);
    }

    public static void playFarewell(Object sound, long seed) {
        if (shouldPlayFarewell()) play(sound, seed);
    }

    private static void play(Object sound, long seed) {
        if (sound == null) return;
        try {
            Method method = soundPlayMethod;
            // The play method is looked up reflectively and cached per concrete sound class.
            if (method == null || method.getDeclaringClass() != sound.getClass()) {
                method = sound.getClass().getMethod("L", long.class);
                soundPlayMethod = method;
            }
            method.invoke(sound, seed);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RalneTroPlus.LOGGER.debug("Could not play a RalneTro client greeting", exception);
        }
    }

    public static synchronized void applyUiSettings(boolean welcome, boolean farewell) {
        if (welcomeEnabled == welcome && farewellEnabled == farewell) return;
        welcomeEnabled = welcome;
        farewellEnabled = farewell;
        save();
    }

    private static void load() {
        try {
            final Properties properties = new Properties();
            if (Files.isRegularFile(SETTINGS_FILE)) {
                try (Reader reader = Files.newBufferedReader(SETTINGS_FILE, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
            welcomeEnabled = Boolean.parseBoolean(properties.getProperty("welcome", "true"));
            farewellEnabled = Boolean.parseBoolean(properties.getProperty("farewell", "false"));
            save();
        } catch (Exception exception) {
            RalneTroPlus.LOGGER.warn("Could not load Client Greetings settings", exception);
        }
    }

    private static void save() {
        try {
            Files.createDirectories(SETTINGS_FILE.getParent());
            final Properties properties = new Properties();
            properties.setProperty("welcome", Boolean.toString(welcomeEnabled));
            properties.setProperty("farewell", Boolean.toString(farewellEnabled));
            try (Writer writer = Files.newBufferedWriter(SETTINGS_FILE, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE)) {
                properties.store(writer, "RalneTro Plus client greetings");
            }
        } catch (IOException exception) {
            RalneTroPlus.LOGGER.warn("Could not save Client Greetings settings", exception);
        }
    }
}
