package dev.zalvatia.catleanplus.autoez;

import dev.zalvatia.catleanplus.RalneTroPlus;
import dev.zalvatia.catleanplus.features.PlusFeature;
import dev.zalvatia.catleanplus.features.PlusFeatureManager;
import dev.zalvatia.catleanplus.team.TeamLink;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2663;
import net.minecraft.class_310;

public final class IntegratedAutoEz {
    private static final Path ROOT = Path.of(System.getProperty("user.home", "."), ".ctl");
    private static final Path SETTINGS_FILE = ROOT.resolve("autoez.properties");
    private static final Path MESSAGES_DIR = ROOT.resolve("autoez-messages");
    private static final List<String> DEFAULT_LINES = List.of(
            "ez {target}, {team} сильнее",
            "{target}, иди тренируйся. GG от {team}",
            "GG {target}! Победа за {team}");
    // A death counts as our kill only this soon after our last hit on that player.
    private static final long KILL_WINDOW_MS = 5_000L;
    private static final int SEEN_EVENTS_LIMIT = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile String presetId = "hard";
    private static volatile boolean serverChat = true;
    private static volatile boolean teamSync;
    private static volatile String suffix = "";

    private static UUID lastTargetId;
    private static String lastTargetName;
    private static long lastAttackMs;
    private static int targetPops;
    private static int kills;
    private static List<String> cachedLines = List.of();
    private static Path cachedFile;
    private static long cachedStamp;
    private static final Map<String, Boolean> SEEN_EVENTS = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > SEEN_EVENTS_LIMIT;
        }
    };

    private IntegratedAutoEz() {
    }

    public static void init() {
        load();
        messagesFile();
    }

    public static synchronized void recordAttack(class_1297 target) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.AUTO_EZ) || !(target instanceof class_1657 player)
                || player == class_310.method_1551().field_1724) return;
        // Pops are counted per victim, so a new target starts from zero.
        if (!player.method_5667().equals(lastTargetId)) targetPops = 0;
        lastTargetId = player.method_5667();
        lastTargetName = player.method_7334().name();
        lastAttackMs = System.currentTimeMillis();
    }

    public static void handleEntityStatus(class_2663 packet) {
        class_310 client = class_310.method_1551();
        if (!PlusFeatureManager.isEnabled(PlusFeature.AUTO_EZ) || client.field_1687 == null
                || client.field_1724 == null) return;
        class_1297 entity = packet.method_11469(client.field_1687);
        if (!(entity instanceof class_1657 player)) return;
        String target;
        int pops;
        synchronized (IntegratedAutoEz.class) {
            if (!player.method_5667().equals(lastTargetId)) return;
            if (packet.method_11470() == 35) {
                targetPops++;
                return;
            }
            if (packet.method_11470() != 3 || System.currentTimeMillis() - lastAttackMs > KILL_WINDOW_MS) return;
            target = lastTargetName;
            pops = targetPops;
            kills++;
            lastTargetId = null;
            targetPops = 0;
        }
        String line = composeLine(target);
        if (line == null) return;
        if (serverChat && client.method_1562() != null) client.method_1562().method_45729(line);
        else client.field_1724.method_7353(class_2561.method_43470("§d[AutoEZ] §f" + line), false);
        if (teamSync) {
            TeamLink.publishCombatEvent(client.field_1724.method_7334().name(), target, line,
                    client.field_1724.method_6032() + client.field_1724.method_6067(),
                    client.field_1724.method_5739(player), pops, kills);
        }
    }

    public static void receiveTeamAutoEz(String eventId, String killer, String target, String autoEz) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.AUTO_EZ) || !teamSync || eventId == null) return;
        synchronized (SEEN_EVENTS) {
            if (SEEN_EVENTS.put(eventId, Boolean.TRUE) != null) return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        String text = autoEz == null || autoEz.isBlank() ? "" : "§7: §f" + plain(autoEz);
        client.field_1724.method_7353(class_2561.method_43470(
                "§d[AutoEZ] §b" + plain(killer) + "§f убил §c" + plain(target) + text), false);
    }

    public static void openMessagesFolder() {
        Path folder = messagesFile().getParent();
        try {
            // The game runs AWT headless, so the folder opens through its own operating-system helper.
            class_156.method_668().method_672(folder.toFile());
        } catch (RuntimeException exception) {
            RalneTroPlus.LOGGER.warn("Could not open the AutoEZ messages folder {}", folder, exception);
        }
    }

    public static synchronized void applyUiSettings(String nextPresetId, boolean nextServerChat,
                                                    String nextSuffix, boolean nextTeamSync) {
        String normalizedPreset = normalizePreset(nextPresetId);
        String normalizedSuffix = nextSuffix == null ? "" : nextSuffix.trim();
        if (presetId.equals(normalizedPreset) && serverChat == nextServerChat
                && suffix.equals(normalizedSuffix) && teamSync == nextTeamSync) return;
        presetId = normalizedPreset;
        serverChat = nextServerChat;
        suffix = normalizedSuffix;
        teamSync = nextTeamSync;
        save();
        messagesFile();
    }

    public static String getPresetId() {
        return presetId;
    }

    public static boolean isServerChat() {
        return serverChat;
    }

    public static boolean isTeamSync() {
        return teamSync;
    }

    public static String getSuffix() {
        return suffix;
    }

    private static String composeLine(String target) {
        List<String> lines = lines();
        if (lines.isEmpty()) return null;
        String line = lines.get(RANDOM.nextInt(lines.size()))
                .replace("{target}", target)
                .replace("{team}", TeamLink.randomTeamSummary(3, target));
        return suffix.isEmpty() ? line : line + " " + suffix;
    }

    // The preset's file is read again whenever its size or modification time changes.
    private static synchronized List<String> lines() {
        Path file = messagesFile();
        try {
            long stamp = Files.getLastModifiedTime(file).toMillis() * 31L + Files.size(file);
            if (!file.equals(cachedFile) || stamp != cachedStamp) {
                List<String> lines = new ArrayList<>();
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    if (!line.isBlank() && !line.startsWith("#")) lines.add(line.trim());
                }
                cachedLines = lines;
                cachedFile = file;
                cachedStamp = stamp;
            }
        } catch (IOException exception) {
            RalneTroPlus.LOGGER.warn("Could not read AutoEZ messages from {}", file, exception);
        }
        return cachedLines;
    }

    private static Path messagesFile() {
        Path file = MESSAGES_DIR.resolve(presetId + ".txt");
        try {
            Files.createDirectories(MESSAGES_DIR);
            if (!Files.exists(file)) {
                List<String> content = new ArrayList<>();
                content.add("# One message per line; {target} is the victim, {team} the TeamLink teammates.");
                content.addAll(DEFAULT_LINES);
                Files.write(file, content, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            RalneTroPlus.LOGGER.warn("Could not write default AutoEZ messages to {}", file, exception);
        }
        return file;
    }

    private static String normalizePreset(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.matches("[a-z0-9_-]{1,32}") ? normalized : "hard";
    }

    private static String plain(String value) {
        // Remote text may not carry its own formatting codes.
        return value == null ? "" : value.replace('§', '?');
    }

    private static synchronized void load() {
        try {
            Properties properties = new Properties();
            if (Files.isRegularFile(SETTINGS_FILE)) {
                try (Reader reader = Files.newBufferedReader(SETTINGS_FILE, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
            presetId = normalizePreset(properties.getProperty("preset", "hard"));
            serverChat = Boolean.parseBoolean(properties.getProperty("serverChat", "true"));
            teamSync = Boolean.parseBoolean(properties.getProperty("teamSync", "false"));
            suffix = properties.getProperty("suffix", "").trim();
            save();
        } catch (Exception exception) {
            RalneTroPlus.LOGGER.warn("Could not load AutoEZ settings", exception);
        }
    }

    private static synchronized void save() {
        try {
            Files.createDirectories(SETTINGS_FILE.getParent());
            Properties properties = new Properties();
            properties.setProperty("preset", presetId);
            properties.setProperty("serverChat", Boolean.toString(serverChat));
            properties.setProperty("teamSync", Boolean.toString(teamSync));
            properties.setProperty("suffix", suffix);
            try (Writer writer = Files.newBufferedWriter(SETTINGS_FILE, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE)) {
                properties.store(writer, "RalneTro Plus AutoEZ");
            }
        } catch (IOException exception) {
            RalneTroPlus.LOGGER.warn("Could not save AutoEZ settings", exception);
        }
    }
}
