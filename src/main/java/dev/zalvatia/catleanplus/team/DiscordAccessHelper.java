/*
 * Adds client commands that look for a Zapret folder on disk, report whether a winws.exe process
 * is running and, on request, launch its profile batch file. /discordfix and /discordfix status
 * both go to status, and /discordfix start goes to start. Each call re-runs findRoot rather than
 * caching a path, and every outcome is reported through message. Command results are 1 on success
 * and 0 when nothing was found or launched.
 */
package dev.zalvatia.catleanplus.team;

import com.mojang.brigadier.CommandDispatcher;

import dev.zalvatia.catleanplus.RalneTroPlus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Starts the locally installed Zapret 1.9.8c profile, but only after checking the SHA-256
 * hashes of the profile script and winws.exe.
 */
final class DiscordAccessHelper {
    private static final String PROFILE = "general (FAKE TLS AUTO ALT3).bat";
    private static final String PROFILE_SHA256 = "7679E6F52CE95ED5C554DE668286A40F2AC9B845CC69A3619A313F10E43CEF46";
    private static final String WINWS_SHA256 = "AFFB4F69D2EA302A7ABCCD5325D81826E140DDAE014F1E070BC4A6C0DD555188";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private DiscordAccessHelper() {
    }

    static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("discordfix")
                .executes(context -> status())
                .then(ClientCommandManager.literal("status").executes(context -> status()))
                .then(ClientCommandManager.literal("start").executes(context -> start())));
    }

    /**
     * Returns 0 when no folder qualifies; otherwise it reports the process state and returns 1
     * without launching anything.
     */
    private static int status() {
        Path root = findRoot();
        if (root == null) {
            message("§9[Discord] §fZapret 1.9.8c не найден. Ожидается папка §bC:\\zapret-discord-youtube-1.9.8c§f.");
            return 0;
        }
        boolean running = isWinwsRunning();
        message("§9[Discord] §fZapret найден; winws: " + (running ? "§aзапущен" : "§eостановлен")
                + "§f. Запуск: §b/discordfix start§f.");
        return 1;
    }

    /**
     * The hash comparison runs before the process check, so a folder with changed files is refused
     * even if winws is already running. An already running winws counts as success. Read or launch
     * failures are logged and shown through safe.
     */
    private static int start() {
        Path root = findRoot();
        if (root == null) {
            message("§9[Discord] §cПапка Zapret не найдена; запуск отменён.");
            return 0;
        }
        Path profile = root.resolve(PROFILE);
        Path winws = root.resolve("bin").resolve("winws.exe");
        try {
            if (!PROFILE_SHA256.equals(sha256(profile)) || !WINWS_SHA256.equals(sha256(winws))) {
                message("§9[Discord] §cХеш Zapret не совпадает с проверенной версией 1.9.8c; запуск отменён.");
                return 0;
            }
            if (isWinwsRunning()) {
                message("§9[Discord] §fwinws уже запущен.");
                return 1;
            }
            // The first quoted argument to start is taken as the window title, so the quoted
            // profile path must follow it; /min opens the window minimized.
            String script = "start \"RalneTro Discord Access\" /min \"" + profile + "\"";
            // /d skips cmd AutoRun commands. The working directory is the Zapret folder, and the
            // launched process is not waited for.
            new ProcessBuilder("cmd.exe", "/d", "/s", "/c", script)
                    .directory(root.toFile()).start();
            message("§9[Discord] §fЗапущен проверенный профиль §bgeneral (FAKE TLS AUTO ALT3).bat§f.");
            return 1;
        } catch (IOException exception) {
            RalneTroPlus.LOGGER.error("Could not start Discord access helper", exception);
            message("§9[Discord] §cНе удалось запустить Zapret: " + safe(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Candidates are checked in this order: the ralnetro.zapret.path property, the
     * RALNETRO_ZAPRET_DIR variable, the fixed C: folder, then Downloads under user.home. Blank
     * settings are skipped. The first candidate that, once made absolute and normalized, holds
     * both the profile and bin\winws.exe as regular files is returned.
     */
    private static Path findRoot() {
        String configured = System.getProperty("ralnetro.zapret.path", "").trim();
        String envConfigured = System.getenv().getOrDefault("RALNETRO_ZAPRET_DIR", "").trim();
        List<Path> candidates = new ArrayList<>();
        if (!configured.isEmpty()) candidates.add(Path.of(configured));
        if (!envConfigured.isEmpty()) candidates.add(Path.of(envConfigured));
        candidates.add(Path.of("C:\\zapret-discord-youtube-1.9.8c"));
        candidates.add(Path.of(System.getProperty("user.home", "."), "Downloads", "zapret-discord-youtube-1.9.8c"));
        for (Path candidate : candidates) {
            Path root = candidate.toAbsolutePath().normalize();
            if (Files.isRegularFile(root.resolve(PROFILE))
                    && Files.isRegularFile(root.resolve("bin").resolve("winws.exe"))) return root;
        }
        return null;
    }

    /**
     * Matches any process whose reported command path ends with winws.exe, ignoring case;
     * processes whose command is not visible count as not matching.
     */
    private static boolean isWinwsRunning() {
        return ProcessHandle.allProcesses().anyMatch(process -> process.info().command()
                .map(command -> command.toLowerCase(Locale.ROOT).endsWith("winws.exe"))
                .orElse(false));
    }

    /**
     * Reads the whole file into memory and returns uppercase hex, so the result compares directly
     * with the stored constants; a missing file throws IOException, which start handles.
     */
    private static String sha256(Path path) throws IOException {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * When field_1724 is null the text is dropped and the caller only sees the return value.
     */
    private static void message(String value) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(value), false);
    }

    /**
     * Replaces § with ? so the error text does not change the message's formatting codes, and
     * turns newlines into spaces. It keeps at most 140 characters, so a 200-character message is
     * cut to its first 140. A null message becomes a fixed fallback text.
     */
    private static String safe(String value) {
        String string = value == null ? "неизвестная ошибка"
                : value.replace('§', '?').replace('\n', ' ');
        return string.length() <= 140 ? string : string.substring(0, 140);
    }
}
