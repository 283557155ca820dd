package dev.zalvatia.catleanplus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.Host;

/** Starts the mod as the console example does, with a clean ~/.ctl, and collects what it prints. */
public final class TestHost {
    public static final Path CTL = Path.of(System.getProperty("user.home"), ".ctl");
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static boolean started;

    static {
        try (Stream<Path> files = Files.exists(CTL) ? Files.walk(CTL) : Stream.empty()) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            // No gateway unless a test names one, so nothing reaches past this machine.
            Files.createDirectories(CTL);
            Files.writeString(CTL.resolve("teamlink.properties"), "gatewayUrl=\n");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
    }

    private TestHost() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        Host.start();
    }

    /** What was printed since the last call. */
    public static synchronized String take() {
        String text = OUT.toString(StandardCharsets.UTF_8);
        OUT.reset();
        return text;
    }

    public static void ticks(int count) {
        for (int index = 0; index < count; index++) Host.tick();
    }

    /** Ticks every 50 ms until the condition holds; false after the timeout. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Host.tick();
            Thread.sleep(50L);
        }
        return true;
    }
}
