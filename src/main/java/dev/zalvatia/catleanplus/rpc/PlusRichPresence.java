/*
 * Keeps a Discord Rich Presence activity up to date over Discord's local IPC pipe while the game
 * runs. init registers a per-tick callback and starts one daemon thread. The tick callback
 * rebuilds the two status strings at most every four seconds, and the thread independently pushes
 * whatever strings are current. Those two strings are the only state both threads touch, which is
 * why they are volatile. On its first tick the class also reflectively invokes members of two
 * other classes.
 */
package dev.zalvatia.catleanplus.rpc;

import com.google.gson.JsonObject;

import dev.zalvatia.catleanplus.RalneTroPlus;
import dev.zalvatia.catleanplus.features.PlusCombatHooks;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_640;

public final class PlusRichPresence {
    private static final String DEFAULT_CLIENT_ID = "YOUR_DISCORD_CLIENT_ID";
    /**
     * Captured once at class load in epoch seconds and sent as the start timestamp in every frame,
     * so the elapsed timer does not restart when the pipe reconnects.
     */
    private static final long SESSION_START = Instant.now().getEpochSecond();
    /**
     * Four seconds in nanoseconds, compared against System.nanoTime in tick.
     */
    private static final long UPDATE_INTERVAL_NS = 4_000_000_000L;

    private static volatile String details = "RalneTro PLUS • Premium build";
    private static volatile String activityState = "Главное меню • Minecraft 1.21.11";
    private static long nextUpdateNs;
    private static boolean legacyDisabled;
    private static boolean started;

    private PlusRichPresence() {
    }

    /**
     * Guarded by started, so repeated calls register no second callback and start no second
     * thread; the daemon flag keeps the thread from holding the JVM open on exit.
     */
    public static void init() {
        if (started) return;
        started = true;
        ClientTickEvents.END_CLIENT_TICK.register(PlusRichPresence::tick);
        Thread worker = new Thread(PlusRichPresence::runIpcLoop, "RalneTro-Plus-Discord-IPC");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * On the first call disableLegacyRpc runs exactly once. After that the strings are rebuilt
     * only when the deadline has passed: a refresh at nanoTime 10 s sets the next one to 14 s, and
     * calls in between return at once.
     */
    private static void tick(class_310 minecraft) {
        if (!legacyDisabled) {
            legacyDisabled = true;
            disableLegacyRpc();
        }
        long now = System.nanoTime();
        if (now < nextUpdateNs) return;
        nextUpdateNs = now + UPDATE_INTERVAL_NS;
        details = buildDetails(minecraft);
        activityState = buildState(minecraft);
    }

    /**
     * Reads a static field from each of two classes by name and invokes a method on it. A missing
     * class, field or method, or an exception thrown by the call, is logged at debug level and
     * otherwise ignored.
     */
    private static void disableLegacyRpc() {
        try {
            Class<?> rpc = Class.forName("su.ralnetro.qv");
            Object instance = rpc.getField("x").get(null);
            rpc.getMethod("D", boolean.class, long.class).invoke(instance, false, 0L);
            Class<?> discord = Class.forName("su.ralnetro.os");
            Object presence = discord.getField("D").get(null);
            discord.getMethod("U").invoke(presence);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RalneTroPlus.LOGGER.debug("Legacy RalneTro RPC could not be disabled", exception);
        }
    }

    private static void runIpcLoop() {
        // The system property is used only when, after trimming, it is 17 to 20 digits; otherwise
        // DEFAULT_CLIENT_ID is sent.
        String candidate = System.getProperty("catleanplus.discord.clientId", DEFAULT_CLIENT_ID).trim();
        final String clientId = candidate.matches("[0-9]{17,20}") ? candidate : DEFAULT_CLIENT_ID;
        // Each pass opens a pipe, handshakes with opcode 0, then sends an opcode 1 activity frame
        // every four seconds and reads one reply per frame. Any I/O or runtime failure closes the
        // pipe through try-with-resources, waits five seconds and starts a new pass. An interrupt
        // restores the flag and ends the thread.
        while (!Thread.currentThread().isInterrupted()) {
            try (RandomAccessFile pipe = openDiscordPipe()) {
                sendFrame(pipe, 0, handshake(clientId));
                readResponse(pipe);
                RalneTroPlus.LOGGER.info("RalneTro Plus Discord RPC connected");
                while (!Thread.currentThread().isInterrupted()) {
                    sendFrame(pipe, 1, activity());
                    readResponse(pipe);
                    Thread.sleep(4_000L);
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (IOException | RuntimeException exception) {
                RalneTroPlus.LOGGER.debug("Discord is unavailable; RalneTro Plus RPC will retry: {}", exception.getMessage());
                try {
                    Thread.sleep(5_000L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static RandomAccessFile openDiscordPipe() throws IOException {
        IOException lastFailure = null;
        // Tries discord-ipc-0 through discord-ipc-9 in order and returns the first that opens;
        // only FileNotFoundException moves on to the next index, and other I/O errors propagate.
        for (int index = 0; index < 10; index++) {
            try {
                return new RandomAccessFile("\\\\?\\pipe\\discord-ipc-" + index, "rw");
            } catch (FileNotFoundException exception) {
                lastFailure = exception;
            }
        }
        throw lastFailure == null ? new IOException("Discord IPC pipe not found") : lastFailure;
    }

    private static JsonObject handshake(String clientId) {
        JsonObject value = new JsonObject();
        value.addProperty("v", 1);
        value.addProperty("client_id", clientId);
        return value;
    }

    /**
     * Builds a SET_ACTIVITY command from the latest volatile strings, with this process's pid and
     * a fresh random nonce for each frame.
     */
    private static JsonObject activity() {
        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", SESSION_START);
        JsonObject activity = new JsonObject();
        activity.addProperty("details", details);
        activity.addProperty("state", activityState);
        activity.add("timestamps", timestamps);
        activity.addProperty("instance", false);

        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", activity);

        JsonObject payload = new JsonObject();
        payload.addProperty("cmd", "SET_ACTIVITY");
        payload.add("args", args);
        payload.addProperty("nonce", UUID.randomUUID().toString());
        return payload;
    }

    private static void sendFrame(RandomAccessFile pipe, int opcode, JsonObject value) throws IOException {
        sendFrame(pipe, opcode, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Frame header: opcode and body length, both little-endian.
    private static void sendFrame(RandomAccessFile pipe, int opcode, byte[] body) throws IOException {
        // RandomAccessFile.writeInt writes big-endian, so each value is byte-reversed first;
        // opcode 1 goes out as bytes 01 00 00 00.
        pipe.writeInt(Integer.reverseBytes(opcode));
        pipe.writeInt(Integer.reverseBytes(body.length));
        pipe.write(body);
    }

    /**
     * Reads exactly one frame. A pipe closed during the header becomes an IOException, so the
     * retry path in runIpcLoop handles it. Lengths outside 0 to 4 MiB (4,194,304 bytes) are
     * rejected before allocating. Frames with opcodes other than 2 and 3 are read and dropped.
     */
    private static void readResponse(RandomAccessFile pipe) throws IOException {
        int opcode;
        int length;
        try {
            opcode = Integer.reverseBytes(pipe.readInt());
            length = Integer.reverseBytes(pipe.readInt());
        } catch (EOFException exception) {
            throw new IOException("Discord closed the IPC pipe", exception);
        }
        if (length < 0 || length > 4 * 1024 * 1024) {
            throw new IOException("invalid Discord IPC frame length: " + length);
        }
        byte[] body = new byte[length];
        pipe.readFully(body);
        // Opcode 3 is a ping answered with a pong (4); opcode 2 means the connection was closed.
        if (opcode == 3) sendFrame(pipe, 4, body);
        else if (opcode == 2) throw new IOException("Discord rejected the Rich Presence handshake");
    }

    /**
     * A fixed text is returned while field_1724 is null. A recent combat target from
     * PlusCombatHooks wins over health. Otherwise method_6032 plus method_6067 is shown with one
     * decimal in Locale.ROOT, so 18 and 4 give "22.0 HP".
     */
    private static String buildDetails(class_310 minecraft) {
        if (minecraft.field_1724 == null) return "RalneTro PLUS • Premium build";
        String target = PlusCombatHooks.recentCombatTargetName(12_000L);
        if (target != null) return "In combat with " + target;
        float health = minecraft.field_1724.method_6032() + minecraft.field_1724.method_6067();
        return String.format(Locale.ROOT, "RalneTro PLUS • %.1f HP", health);
    }

    /**
     * Ping stays 0 when method_1562 returns null or no entry exists for field_1724.method_5667(),
     * and negative values are clamped to 0. When method_1542 is true that text wins regardless of
     * combat. Otherwise a recent combat target adds health, and anything else shows only the ping.
     */
    private static String buildState(class_310 minecraft) {
        if (minecraft.field_1724 == null) return "Главное меню • Minecraft 1.21.11";
        int ping = 0;
        class_640 entry = minecraft.method_1562() == null ? null
                : minecraft.method_1562().method_2871(minecraft.field_1724.method_5667());
        if (entry != null) {
            ping = Math.max(0, entry.method_2959());
        }
        if (minecraft.method_1542()) return "Одиночная игра • " + ping + " ms";
        float health = minecraft.field_1724.method_6032() + minecraft.field_1724.method_6067();
        if (PlusCombatHooks.recentCombatTargetName(12_000L) != null) {
            return String.format(Locale.ROOT, "%.1f HP • %d ms", health, ping);
        }
        return "Online • " + ping + " ms";
    }
}
