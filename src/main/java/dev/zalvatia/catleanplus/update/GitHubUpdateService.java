package dev.zalvatia.catleanplus.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zalvatia.catleanplus.RalneTroPlus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;

/** Checks the latest GitHub release once at start and installs a newer, verified jar. */
public final class GitHubUpdateService {
    public enum UpdateState {
        STARTING, CHECKING, DOWNLOADING, VERIFYING, RESTARTING, UP_TO_DATE, MANUAL_RESTART, FAILED
    }

    private static final String CURRENT_VERSION = "0.2.37";
    private static final String DEFAULT_RELEASE_URL =
            "https://api.github.com/repos/YOUR_GITHUB_OWNER/ralnetro-plus/releases/latest";

    private static volatile UpdateState state = UpdateState.STARTING;
    private static volatile double progress;
    private static volatile String statusText = "Preparing update check";

    private GitHubUpdateService() {
    }

    public static void init() {
        state = UpdateState.STARTING;
        Thread worker = new Thread(GitHubUpdateService::check, "RalneTro-Plus-Updater");
        worker.setDaemon(true);
        worker.start();
    }

    public static boolean isBusy() {
        UpdateState current = state;
        return current != UpdateState.UP_TO_DATE && current != UpdateState.MANUAL_RESTART
                && current != UpdateState.FAILED;
    }

    public static boolean isRestarting() {
        return state == UpdateState.RESTARTING;
    }

    public static double getProgress() {
        return progress;
    }

    public static UpdateState getState() {
        return state;
    }

    public static String getStatusText() {
        return statusText;
    }

    private static void check() {
        Path download = null;
        try {
            progress = 0.0;
            set(UpdateState.CHECKING, "Checking the latest release");
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            String url = System.getProperty("catleanplus.update.url", DEFAULT_RELEASE_URL).trim();
            HttpResponse<String> response = http.send(request(url).header("Accept", "application/vnd.github+json")
                    .build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) throw new IllegalStateException("release check answered " + response.statusCode());
            JsonObject release = JsonParser.parseString(response.body()).getAsJsonObject();
            String version = release.get("tag_name").getAsString().trim().replaceFirst("^[vV]", "");
            if (compareVersions(version, CURRENT_VERSION) <= 0) {
                progress = 1.0;
                set(UpdateState.UP_TO_DATE, "RalneTro Plus " + CURRENT_VERSION + " is up to date");
                return;
            }

            JsonObject asset = jarAsset(release);
            String expected = asset.get("digest").getAsString().trim();
            if (!expected.toLowerCase(Locale.ROOT).startsWith("sha256:")) throw new IllegalStateException("release has no SHA-256 digest");
            Path installed = runningJar();
            Path temp = Path.of(System.getProperty("java.io.tmpdir"));
            Path folder = installed != null ? installed.getParent() : temp;
            download = Files.createTempFile(folder, "ralnetro-plus-", ".jar.part");

            set(UpdateState.DOWNLOADING, "Downloading " + version);
            HttpResponse<InputStream> jar = http.send(request(asset.get("browser_download_url").getAsString())
                    .header("Accept", "application/octet-stream").build(), HttpResponse.BodyHandlers.ofInputStream());
            if (jar.statusCode() != 200) throw new IllegalStateException("download answered " + jar.statusCode());
            long size = asset.has("size") ? asset.get("size").getAsLong() : jar.headers().firstValueAsLong("Content-Length").orElse(-1L);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new DigestInputStream(jar.body(), digest); OutputStream out = Files.newOutputStream(download)) {
                byte[] buffer = new byte[16_384];
                long total = 0L;
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, read);
                    total += read;
                    if (size > 0L) progress = Math.min(1.0, total / (double) size);
                }
            }
            progress = 1.0;

            set(UpdateState.VERIFYING, "Verifying SHA-256 of " + version);
            String actual = HexFormat.of().formatHex(digest.digest());
            if (!actual.equalsIgnoreCase(expected.substring("sha256:".length()))) throw new IllegalStateException("SHA-256 mismatch");

            if (installed != null) {
                try {
                    Files.move(download, installed, StandardCopyOption.REPLACE_EXISTING);
                    download = null;
                } catch (IOException exception) {
                    // Windows keeps a loaded mod jar locked: the verified jar waits for a manual install.
                    RalneTroPlus.LOGGER.warn("Could not replace {}: {}", installed, exception.toString());
                }
            }
            if (download != null) {
                // Kept in the temp folder, never beside the running jar, so no start loads two copies.
                Path kept = temp.resolve(asset.get("name").getAsString());
                Files.move(download, kept, StandardCopyOption.REPLACE_EXISTING);
                download = null;
                set(UpdateState.MANUAL_RESTART, "Install " + kept + " and restart");
                return;
            }
            RalneTroPlus.LOGGER.info("Installed RalneTro Plus {} at {}", version, installed);
            restart(version);
        } catch (Exception exception) {
            RalneTroPlus.LOGGER.warn("RalneTro Plus update check failed: {}", exception.toString());
            progress = 0.0;
            set(UpdateState.FAILED, "Update unavailable: " + (exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage()));
        } finally {
            if (download != null) {
                try {
                    Files.deleteIfExists(download);
                } catch (Exception exception) {
                    RalneTroPlus.LOGGER.debug("Could not remove a failed update download", exception);
                }
            }
        }
    }

    // The game is started again with the command line that started this one.
    private static void restart(String version) {
        ProcessHandle.Info info = ProcessHandle.current().info();
        if (info.command().isEmpty() || info.arguments().isEmpty()) {
            set(UpdateState.MANUAL_RESTART, "Restart Minecraft to use " + version);
            return;
        }
        try {
            List<String> command = new ArrayList<>();
            command.add(info.command().get());
            command.addAll(List.of(info.arguments().get()));
            set(UpdateState.RESTARTING, "Restarting with " + version);
            new ProcessBuilder(command).inheritIO().start();
            // The splash shows the restart for a moment before this client stops.
            Thread.sleep(2_000L);
            class_310 client = class_310.method_1551();
            client.execute(client::method_1592);
        } catch (Exception exception) {
            RalneTroPlus.LOGGER.warn("Could not restart Minecraft after the update", exception);
            set(UpdateState.MANUAL_RESTART, "Restart Minecraft to use " + version);
        }
    }

    private static JsonObject jarAsset(JsonObject release) {
        for (JsonElement element : release.getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject();
            if (asset.get("name").getAsString().endsWith(".jar")) return asset;
        }
        throw new IllegalStateException("release has no jar");
    }

    private static Path runningJar() {
        try {
            Path location = Path.of(GitHubUpdateService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(location) && location.toString().endsWith(".jar") ? location : null;
        } catch (Exception exception) {
            return null;
        }
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("User-Agent", "RalneTro-Plus/" + CURRENT_VERSION);
    }

    static int compareVersions(String left, String right) {
        String[] a = left.split("[.+-]");
        String[] b = right.split("[.+-]");
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            int difference = Integer.compare(part(a, index), part(b, index));
            if (difference != 0) return difference;
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) return 0;
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static void set(UpdateState next, String text) {
        statusText = text;
        state = next;
    }
}
