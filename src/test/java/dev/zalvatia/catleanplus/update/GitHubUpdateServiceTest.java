package dev.zalvatia.catleanplus.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.zalvatia.catleanplus.update.GitHubUpdateService.UpdateState;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import standin.ReleaseServer;

class GitHubUpdateServiceTest {
    private static final Path TMP = Path.of(System.getProperty("java.io.tmpdir"));

    @Test
    void newerReleaseIsDownloadedAndVerifiedSameVersionIsReady() throws Exception {
        Path jar = Files.createTempDirectory("release").resolve("ralnetro-plus-0.2.38.jar");
        Files.write(jar, new byte[]{'P', 'K', 3, 4, 42});
        Files.deleteIfExists(TMP.resolve(jar.getFileName()));
        assertEquals(UpdateState.MANUAL_RESTART, check("0.2.38", jar, null));
        // The tests run from classes, not a jar, so the verified jar is kept for a manual install.
        assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(TMP.resolve(jar.getFileName())));
        assertEquals(1.0, GitHubUpdateService.getProgress());

        assertEquals(UpdateState.UP_TO_DATE, check("0.2.37", null, null));
        assertEquals(UpdateState.UP_TO_DATE, check("0.2.9", null, null));
    }

    @Test
    void changedJarFailsTheCheckAndInstallsNothing() throws Exception {
        Path jar = Files.createTempDirectory("release").resolve("ralnetro-plus-0.3.0.jar");
        Files.write(jar, new byte[]{'P', 'K', 3, 4, 1});
        assertEquals(UpdateState.FAILED, check("0.3.0", jar, new byte[]{'P', 'K', 3, 4, 2}));
        assertFalse(Files.exists(TMP.resolve(jar.getFileName())));
        try (var parts = Files.list(TMP)) {
            assertTrue(parts.noneMatch(path -> path.getFileName().toString().endsWith(".jar.part")));
        }
        // No server at all.
        System.setProperty("catleanplus.update.url", "http://127.0.0.1:1/latest");
        GitHubUpdateService.init();
        assertEquals(UpdateState.FAILED, awaitFinal());
    }

    private static UpdateState check(String version, Path jar, byte[] replacement) throws Exception {
        HttpServer server = ReleaseServer.start(0, version, jar);
        int port = server.getAddress().getPort();
        try {
            if (replacement != null) Files.write(jar, replacement);
            System.setProperty("catleanplus.update.url", "http://127.0.0.1:" + port + "/latest");
            GitHubUpdateService.init();
            return awaitFinal();
        } finally {
            server.stop(0);
        }
    }

    private static UpdateState awaitFinal() throws InterruptedException {
        for (int wait = 0; wait < 100 && GitHubUpdateService.isBusy(); wait++) Thread.sleep(100L);
        return GitHubUpdateService.getState();
    }
}
