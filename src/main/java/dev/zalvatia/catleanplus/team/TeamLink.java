/*
 * Finds other clients that share the same code word by exchanging HMAC-signed beacon tokens, and
 * keeps the verified senders in a member table that allowAttack and randomTeamSummary read.
 * Beacons go out through TeamLinkGateway first, and as a chat message only when the gateway
 * refuses and chat fallback is on. init loads the settings file and registers tick, connection,
 * chat and command hooks; a join schedules a delayed beacon that tick later fires. Tokens from
 * chat and from the gateway's onGatewayBeacon all pass through processIncoming, which checks name,
 * tag, clock bucket and replay before recording the member and perhaps greeting it. The static
 * maps and volatile fields are shared with gateway callbacks, which move their work onto the
 * client thread with execute.
 */
package dev.zalvatia.catleanplus.team;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.zalvatia.catleanplus.RalneTroPlus;
import dev.zalvatia.catleanplus.autoez.IntegratedAutoEz;
import dev.zalvatia.catleanplus.features.PlusFeature;
import dev.zalvatia.catleanplus.features.PlusFeatureManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7471;

public final class TeamLink {
    /**
     * v1 token: type letter B or A, then 8 hex digits of time bucket, 8 hex digits of nonce and 24
     * hex digits of tag (the first 12 bytes of the HMAC). It has no name field, so the sender has
     * to come from the chat profile.
     */
    private static final Pattern TOKEN_V1 = Pattern.compile("FURRY1([BA])([0-9A-F]{8})([0-9A-F]{8})([0-9A-F]{24})FEMBOY");
    /**
     * v2 adds the sender name and an underscore before the bucket. Because the name may itself
     * contain underscores, the regex backtracks to the last underscore that is followed by 40 hex
     * digits and FEMBOY.
     */
    private static final Pattern TOKEN_V2 =
            Pattern.compile("FURRY2([BA])([A-Za-z0-9_]{1,16})_([0-9A-F]{8})([0-9A-F]{8})([0-9A-F]{24})FEMBOY");
    /**
     * Name check used both for incoming sender names and before a welcome is typed into chat.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /**
     * Uses the current directory as the base when user.home is not set.
     */
    private static final Path SETTINGS_FILE =
            Path.of(System.getProperty("user.home", "."), ".ctl", "teamlink.properties");

    // Tokens are time-bucketed and authenticated by the shared code word.
    private static final long BUCKET_MS = 30_000L;
    /**
     * Counted in 30-second buckets, in either direction from the local clock.
     */
    private static final long MAX_CLOCK_SKEW_BUCKETS = 1_440L; // 12 hours
    /**
     * A member is dropped 20 minutes after its last verified beacon, and allowAttack stops sparing
     * it from then on.
     */
    private static final long MEMBER_TTL_MS = 20L * 60L * 1000L;
    /**
     * How long a replay key stays in SEEN_TOKENS before cleanup removes it.
     */
    private static final long REPLAY_TTL_MS = 30L * 60L * 1000L;
    /**
     * Minimum gap between automatic 'B' beacons; announceManually clears lastAnnounceMs to get
     * past it.
     */
    private static final long ANNOUNCE_COOLDOWN_MS = 3_000L;
    /**
     * Minimum gap between two welcomes to the same sender.
     */
    private static final long REPLY_COOLDOWN_MS = 60_000L;
    private static final String DEFAULT_GATEWAY_URL =
            "wss://relay-host.example/ws";
    /**
     * A stored gatewayUrl equal to this value is rewritten to DEFAULT_GATEWAY_URL on load.
     */
    private static final String LEGACY_LOCAL_GATEWAY_URL = "ws://127.0.0.1:8788/teamlink";

    /**
     * Keyed by lower-cased name; the value keeps the name as it was sent, plus the time it was
     * last seen.
     */
    private static final Map<String, TeamMember> MEMBERS = new ConcurrentHashMap<>();
    /**
     * Lower-cased sender name mapped to the time of the last welcome sent to it.
     */
    private static final Map<String, Long> LAST_REPLIES = new ConcurrentHashMap<>();
    /**
     * Replay key mapped to the time it was first accepted; putIfAbsent on it turns away repeats.
     */
    private static final Map<String, Long> SEEN_TOKENS = new ConcurrentHashMap<>();

    /**
     * HMAC key for every tag. sendBeacon sends nothing while it is shorter than 4 characters.
     */
    private static volatile String codeWord = "furry1";
    private static volatile boolean protectTeammates;
    private static volatile boolean announceOnJoin = true;
    private static volatile boolean globalWelcome = true;
    private static volatile boolean chatFallback = true;
    private static volatile boolean discordMessages = true;
    private static volatile String gatewayUrl = DEFAULT_GATEWAY_URL;

    /**
     * Client ticks left until the join beacon; 0 means none is pending.
     */
    private static volatile int pendingAnnounceTicks;
    private static volatile long lastAnnounceMs;
    /**
     * Wall-clock millis before which scheduleAnnouncement does nothing.
     */
    private static volatile long suppressAnnouncementsUntilMs;
    /**
     * Lets onGatewayState report a new connection only on the change from disconnected to
     * connected.
     */
    private static volatile boolean lastGatewayConnected;
    /**
     * Set once a gateway failure has been shown, so repeated failures stay quiet until a connect
     * or a rejoin.
     */
    private static volatile boolean gatewayFailureReported;

    private TeamLink() {}

    /**
     * Only name and lastSeenMs are used; a newer beacon replaces the record instead of updating
     * it.
     */
    private record TeamMember(String name, long lastSeenMs) {}

    /**
     * Loads settings before any hook is registered, so the first tick and join already see the
     * stored code word and URL.
     */
    public static void init() {
        load();
        ClientTickEvents.END_CLIENT_TICK.register(TeamLink::tick);

        // Members, replies and replay keys are tied to one server, so a join starts empty. It also
        // clears gatewayFailureReported so that a failure on the new server is reported again.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            MEMBERS.clear();
            LAST_REPLIES.clear();
            SEEN_TOKENS.clear();
            suppressAnnouncementsUntilMs = 0L;
            gatewayFailureReported = false;
            scheduleAnnouncement();
        });
        // Cancels any pending beacon as well, so it cannot fire after leaving.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            MEMBERS.clear();
            LAST_REPLIES.clear();
            SEEN_TOKENS.clear();
            pendingAnnounceTicks = 0;
            suppressAnnouncementsUntilMs = 0L;
            TeamLinkGateway.disconnect();
        });

        ClientReceiveMessageEvents.CHAT.register(TeamLink::receiveChat);
        ClientReceiveMessageEvents.GAME.register(TeamLink::receiveGameMessage);

        // Registers /tl for a manual beacon, /tlmsg for gateway chat and /tlpair for a pairing
        // code, plus DiscordAccessHelper's own commands.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("tl")
                    .executes(context -> announceManually()));
            dispatcher.register(ClientCommandManager.literal("tlmsg")
                    .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                            .executes(context -> sendGatewayChat(StringArgumentType.getString(context, "message")))));
            dispatcher.register(ClientCommandManager.literal("tlpair")
                    .executes(context -> requestGatewayPair()));
            DiscordAccessHelper.registerCommands(dispatcher);
        });

        RalneTroPlus.LOGGER.info("TeamLink initialized (WSS primary, chat fallback={}, protect={})",
                chatFallback, protectTeammates);
    }

    // ---------------------------------------------------------------------
    // Public module integration
    // ---------------------------------------------------------------------

    public static void onLocalEntityStatus(class_2663 packet) {
        // The world and the player are checked first because the entity lookup needs the world and
        // the comparison needs the player.
        class_310 client = class_310.method_1551();
        // Status 3 on the local player is its death; hold back beacons for a while after it.
        if (packet.method_11470() == 3
                && client.field_1687 != null
                && client.field_1724 != null
                && packet.method_11469(client.field_1687) == client.field_1724) {
            suppressAnnouncements();
        }
    }

    /**
     * A respawn that changes dimension, is not alive, or does not keep all data is handled like a
     * death: the pending beacon is cancelled and a 10-second hold starts.
     */
    public static void onRespawnTransition(boolean sameDimension, boolean alive, boolean keepAll) {
        if (!sameDimension || !alive || !keepAll) {
            suppressAnnouncements();
            return;
        }
        // Otherwise a fresh beacon is scheduled, unless a hold from a recent death is still
        // running.
        if (System.currentTimeMillis() >= suppressAnnouncementsUntilMs) {
            scheduleAnnouncement();
        }
    }

    /**
     * No sender is passed, so only v2 tokens, which carry their own name, can be accepted here.
     */
    public static void onProfilelessChatMessage(class_2561 message) {
        if (PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK) && message != null) {
            processIncoming(message.getString(), null);
        }
    }

    /**
     * Same path as profileless messages: no sender, so only v2 tokens count.
     */
    public static void onRenderedChatMessage(class_2561 message) {
        if (PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK) && message != null) {
            processIncoming(message.getString(), null);
        }
    }

    /**
     * Returns false only when the feature and protection are both on and the entity is a player
     * whose profile name is a live member; anything else may be attacked.
     */
    public static boolean allowAttack(class_1297 entity) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK) || !protectTeammates) {
            return true;
        }
        if (entity instanceof class_1657 player) {
            return !isTeammate(player.method_7334().name());
        }
        return true;
    }

    /**
     * Example: live members Alice, Bob and Carol, excludedName "bob", maximum 0. Bob is filtered
     * out case-insensitively, maximum is raised to 1, and the shuffled list gives one random name
     * of the two. With no one left, a fixed label is returned.
     */
    public static String randomTeamSummary(int maximum, String excludedName) {
        long now = System.currentTimeMillis();
        cleanup(now);
        List<String> names = new ArrayList<>();
        for (TeamMember member : MEMBERS.values()) {
            // A null excludedName turns into "", which no member name matches, since stored names
            // always match SAFE_NAME and so have 1 to 16 characters.
            if (now - member.lastSeenMs <= MEMBER_TTL_MS && !member.name.equalsIgnoreCase(excludedName == null ? "" : excludedName)) {
                names.add(member.name);
            }
        }
        Collections.shuffle(names, RANDOM);
        if (names.isEmpty()) return "RALNETRO PLUS";
        return String.join(", ", names.subList(0, Math.min(Math.max(1, maximum), names.size())));
    }

    public static String getCodeWord() {
        return codeWord;
    }

    public static boolean isProtectTeammates() {
        return protectTeammates;
    }

    public static boolean isAnnounceOnJoin() {
        return announceOnJoin;
    }

    public static boolean isGlobalWelcome() {
        return globalWelcome;
    }

    public static boolean isChatFallback() {
        return chatFallback;
    }

    public static boolean isDiscordMessages() {
        return discordMessages;
    }

    public static String getGatewayUrl() {
        return gatewayUrl;
    }

    /**
     * Both text values are normalized before comparing, so input that differs only in surrounding
     * spaces changes nothing and the file is not rewritten.
     */
    public static synchronized void applyUiSettings(String nextCodeWord, boolean nextProtect,
                                                    boolean nextAnnounce, boolean nextWelcome,
                                                    String nextGatewayUrl, boolean nextChatFallback,
                                                    boolean nextDiscordMessages) {
        String normalized = normalizeCodeWord(nextCodeWord);
        String normalizedUrl = normalizeGatewayUrl(nextGatewayUrl);
        if (codeWord.equals(normalized) && protectTeammates == nextProtect
                && announceOnJoin == nextAnnounce && globalWelcome == nextWelcome
                && gatewayUrl.equals(normalizedUrl)
                && chatFallback == nextChatFallback
                && discordMessages == nextDiscordMessages) {
            return;
        }
        // A new code word or URL makes the known members' tags and the open connection stale. Only
        // then are the tables cleared, the gateway dropped and a beacon rescheduled; other toggles
        // just take effect and are saved.
        boolean connectionChanged = !codeWord.equals(normalized) || !gatewayUrl.equals(normalizedUrl);
        codeWord = normalized;
        protectTeammates = nextProtect;
        announceOnJoin = nextAnnounce;
        globalWelcome = nextWelcome;
        gatewayUrl = normalizedUrl;
        chatFallback = nextChatFallback;
        discordMessages = nextDiscordMessages;
        if (connectionChanged) {
            MEMBERS.clear();
            LAST_REPLIES.clear();
            SEEN_TOKENS.clear();
            TeamLinkGateway.disconnect();
            scheduleAnnouncement();
        }
        save();
    }

    // ---------------------------------------------------------------------
    // Runtime
    // ---------------------------------------------------------------------

    private static void tick(class_310 client) {
        // Runs on every tick, even while the feature is off, so expired entries never pile up.
        cleanup(System.currentTimeMillis());
        // Turning the feature off cancels the beacon, resets the gateway report flags and drops
        // the connection, and it keeps doing so on every tick while off.
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) {
            pendingAnnounceTicks = 0;
            lastGatewayConnected = false;
            gatewayFailureReported = false;
            TeamLinkGateway.disconnect();
            return;
        }
        TeamLinkGateway.tick(client);
        // Counts down only while positive, and sends when it reaches exactly zero. At 20 ticks per
        // second, 70 ticks is about 3.5 s.
        if (pendingAnnounceTicks > 0 && --pendingAnnounceTicks == 0) {
            sendBeacon(client, 'B');
        }
    }

    private static void scheduleAnnouncement() {
        if (announceOnJoin && PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)
                && System.currentTimeMillis() >= suppressAnnouncementsUntilMs) {
            // Math.max never shortens a countdown: a pending 30 becomes 70, and a pending 0
            // becomes 70.
            pendingAnnounceTicks = Math.max(pendingAnnounceTicks, 70); // ~3.5s
        }
    }

    private static void suppressAnnouncements() {
        pendingAnnounceTicks = 0;
        // Cancels any pending beacon and blocks scheduling for 10 s; a manual /tl still sends.
        suppressAnnouncementsUntilMs = System.currentTimeMillis() + 10_000L;
    }

    private static void receiveChat(class_2561 message, class_7471 signedMessage, GameProfile sender,
                                    class_2556.class_7602 parameters, Instant receptionTimestamp) {
        // Signed chat without a profile is skipped here; onProfilelessChatMessage handles those
        // messages.
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK) || sender == null) return;
        processIncoming(message.getString(), sender.name());
    }

    private static void receiveGameMessage(class_2561 message, boolean overlay) {
        // Overlay messages are skipped; every other game message can carry only v2 tokens, since
        // no sender is passed.
        if (overlay || !PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) return;
        processIncoming(message.getString(), null);
    }

    private static void processIncoming(String message, String authenticatedSender) {
        processIncoming(message, authenticatedSender, false);
    }

    /**
     * Order of checks: parse the token, check the sender name, verify the tag, check the clock
     * bucket, drop replays, record the member, then maybe send one welcome. The gateway flag only
     * chooses where the welcome goes.
     */
    private static void processIncoming(String message, String authenticatedSender, boolean gateway) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;

        String senderName;
        char type;
        long bucket;
        String nonce;
        String providedTag;
        int protocol;

        // v2 tokens carry the sender name themselves.
        Matcher matcher = TOKEN_V2.matcher(message);
        // find() lets the token sit anywhere in the text, for example after the "!" prefix. Since
        // v2 is tried first, a chat beacon that carries both tokens is read as v2.
        if (matcher.find()) {
            type = matcher.group(1).charAt(0);
            senderName = matcher.group(2);
            // When a chat profile is known, the name inside the token must match it
            // case-insensitively, so one player cannot claim another's name.
            if (authenticatedSender != null && !senderName.equalsIgnoreCase(authenticatedSender)) return;
            try {
                bucket = Long.parseUnsignedLong(matcher.group(3), 16);
            } catch (NumberFormatException ignored) {
                return;
            }
            nonce = matcher.group(4);
            providedTag = matcher.group(5);
            protocol = 2;
        } else {
            // v1 tokens carry no sender name, so they are only accepted with an authenticated sender.
            if (authenticatedSender == null) return;
            // Reached only with an authenticated sender, whose profile name is used as the sender.
            matcher = TOKEN_V1.matcher(message);
            if (!matcher.find()) return;
            type = matcher.group(1).charAt(0);
            senderName = authenticatedSender;
            try {
                bucket = Long.parseUnsignedLong(matcher.group(2), 16);
            } catch (NumberFormatException ignored) {
                return;
            }
            nonce = matcher.group(3);
            providedTag = matcher.group(4);
            protocol = 1;
        }
        // Drops names outside SAFE_NAME (a v1 sender comes straight from the profile) and the
        // local player's own beacons echoed back.
        if (!SAFE_NAME.matcher(senderName).matches() || senderName.equalsIgnoreCase(client.field_1724.method_7334().name())) {
            return;
        }
        // Recomputed with the local code word, so a token signed under a different code word fails
        // here.
        String expectedTag = tag(protocol, type, bucket, nonce, senderName);
        // MessageDigest.isEqual takes time that does not depend on where the bytes first differ;
        // both sides are 24 ASCII hex characters.
        if (!MessageDigest.isEqual(
                providedTag.getBytes(StandardCharsets.US_ASCII),
                expectedTag.getBytes(StandardCharsets.US_ASCII))) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: token bucket 1,000 and current bucket 2,441 give a skew of 1,441, which is over
        // 1,440, so the token is rejected and logged as 43,230 s.
        long currentBucket = now / BUCKET_MS;
        long skew = Math.abs(currentBucket - bucket);
        if (skew > MAX_CLOCK_SKEW_BUCKETS) {
            RalneTroPlus.LOGGER.info("TeamLink ignored a correctly signed but stale beacon from {} (clock skew={}s)",
                    senderName, skew * (BUCKET_MS / 1000L));
            return;
        }
        // A key with protocol, type, lower-cased name, bucket and nonce means the exact same token
        // is ignored until cleanup removes the key after REPLAY_TTL_MS.
        String replayKey = protocol + "|" + type + "|" + senderName.toLowerCase(Locale.ROOT) + "|" + bucket + "|" + nonce;
        if (SEEN_TOKENS.putIfAbsent(replayKey, now) != null) return;

        String key = senderName.toLowerCase(Locale.ROOT);
        // A sender whose entry has expired counts as discovered again, so the chat notice repeats
        // after 20 minutes of silence.
        boolean discovered = !MEMBERS.containsKey(key);
        MEMBERS.put(key, new TeamMember(senderName, now));

        if (discovered && client.field_1724 != null) {
            RalneTroPlus.LOGGER.info("TeamLink verified global beacon from {}", senderName);
            client.field_1724.method_7353(class_2561.method_43470(
                            "§d[TeamLink] §fСвой обнаружен: §d" + senderName),
                    false);
        }

        // Only 'B' tokens prompt a welcome; 'A' tokens refresh the member but get no reply.
        // Gateway beacons are answered over the gateway, chat beacons in chat.
        if (type == 'B' && globalWelcome
                && now - LAST_REPLIES.getOrDefault(key, 0L) >= REPLY_COOLDOWN_MS) {
            LAST_REPLIES.put(key, now);
            if (gateway) TeamLinkGateway.sendChat("Привет, " + senderName + "!");
            else sendGlobalWelcome(client, senderName);
        }
    }

    /**
     * Nothing is sent without the feature, a player, a connection, or a code word of at least 4
     * characters.
     */
    private static void sendBeacon(class_310 client, char type) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK) || client.field_1724 == null
                || client.method_1562() == null || codeWord.length() < 4) {
            return;
        }
        long now = System.currentTimeMillis();
        if (type == 'B' && now - lastAnnounceMs < ANNOUNCE_COOLDOWN_MS) return;
        String self = client.field_1724.method_7334().name();
        long bucket = now / BUCKET_MS;
        // %08X of an int always gives 8 digits, because negatives print as two's complement; for
        // example -1 becomes FFFFFFFF.
        String nonce = String.format(Locale.ROOT, "%08X", RANDOM.nextInt());
        String bucketHex = String.format(Locale.ROOT, "%08X", bucket);
        // Tags are computed for the local player's name, which processIncoming on the other side
        // lower-cases the same way.
        String legacyToken = "FURRY1" + type + bucketHex + nonce + tag(1, type, bucket, nonce, self) + "FEMBOY";
        String systemSafeToken = "FURRY2" + type + self + "_" + bucketHex + nonce
                + tag(2, type, bucket, nonce, self) + "FEMBOY";
        // Stamped before sending, so the cooldown starts even when both routes fail.
        lastAnnounceMs = now;
        // When the gateway accepts the beacon, chat is not used at all.
        if (TeamLinkGateway.sendBeacon(self, systemSafeToken)) return;
        if (chatFallback) {
            // Both token versions go out so that v1 and v2 clients can read the beacon.
            client.method_1562().method_45729("!" + legacyToken + " " + systemSafeToken);
        }
    }

    /**
     * Builds the same v2 token as sendBeacon, with a fresh bucket and nonce, for TeamLinkGateway
     * to send.
     */
    static String createGatewayToken(char type, String self) {
        long bucket = System.currentTimeMillis() / BUCKET_MS;
        String nonce = String.format(Locale.ROOT, "%08X", RANDOM.nextInt());
        String bucketHex = String.format(Locale.ROOT, "%08X", bucket);
        return "FURRY2" + type + self + "_" + bucketHex + nonce
                + tag(2, type, bucket, nonce, self) + "FEMBOY";
    }

    static void onGatewayBeacon(String sender, String token) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) return;
        // Runs on the client thread through execute. Passing the gateway's sender makes the name
        // check apply, and gateway=true sends any welcome back over the gateway.
        class_310.method_1551().execute(() -> processIncoming(token, sender, true));
    }

    /**
     * Ignored while Discord messages are off or the content is blank; sender and content go
     * through safeDisplay so they cannot add formatting codes or line breaks.
     */
    static void onGatewayChat(String sender, String content) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK) || !discordMessages
                || content == null || content.isBlank()) {
            return;
        }
        class_310.method_1551().execute(() -> {
            class_310 client = class_310.method_1551();
            if (client.field_1724 == null) return;
            client.field_1724.method_7353(class_2561.method_43470(
                            "§9[Discord] §b" + safeDisplay(sender, 64)
                                    + "§7: §f" + safeDisplay(content, 350)),
                    false);
        });
    }

    /**
     * The code is shortened to 12 characters and cleaned before it is shown twice in the message.
     */
    static void onGatewayPairCode(String code) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) return;
        class_310.method_1551().execute(() -> localMessage(
                "§d[TeamLink] §fКод привязки Discord: §b" + safeDisplay(code, 12)
                        + "§f. Используй §b/teamlink pair " + safeDisplay(code, 12) + "§f в Discord."));
    }

    static void onGatewayPaired(String thread) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) return;
        class_310.method_1551().execute(() -> localMessage(
                "§d[TeamLink] §fDiscord подключён: §b" + safeDisplay(thread, 100)));
    }

    /**
     * Forwards the combat details to the gateway only while the feature is on.
     */
    public static void publishCombatEvent(String killer, String target, String autoEz, float remainingHp,
                                          double distance, int pops, int kills) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) return;
        TeamLinkGateway.sendCombat(killer, target, autoEz, remainingHp, distance, pops, kills);
    }

    /**
     * Hands the team event to IntegratedAutoEz on the client thread.
     */
    static void onGatewayCombat(String eventId, String killer, String target, String autoEz) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) return;
        class_310.method_1551().execute(() ->
                IntegratedAutoEz.receiveTeamAutoEz(eventId, killer, target, autoEz));
    }

    /**
     * Example: two failures in a row show one notice, because the second finds
     * lastGatewayConnected false and the notice already shown. A drop after a working connection
     * shows it again, since lastGatewayConnected was true.
     */
    static void onGatewayState(boolean connected, String error) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) {
            lastGatewayConnected = false;
            gatewayFailureReported = false;
            return;
        }
        // The connect notice appears only on the change from disconnected to connected.
        if (connected) {
            gatewayFailureReported = false;
            if (!lastGatewayConnected) {
                class_310.method_1551().execute(() -> localMessage(
                        "§d[TeamLink] §fWSS подключён. Игровой чат не используется."));
            }
        } else if (!lastGatewayConnected && gatewayFailureReported) {
            // Failure already reported; stay silent.
        } else {
            gatewayFailureReported = true;
            String suffix = chatFallback
                    ? " Включён резерв через игровой чат."
                    : " Используй /discordfix start или проверь Gateway URL.";
            class_310.method_1551().execute(() -> localMessage(
                    "§d[TeamLink] §fWSS недоступен." + suffix));
        }
        // Updated after the message is chosen, because the branches above compare against the
        // previous state.
        lastGatewayConnected = connected;
        if (error != null && !error.isBlank()) {
            RalneTroPlus.LOGGER.debug("TeamLink gateway state: {}", error);
        }
    }

    /**
     * Returns the command result: 1 when the gateway took the message, 0 otherwise. It never falls
     * back to game chat.
     */
    private static int sendGatewayChat(String content) {
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) {
            localMessage("§d[TeamLink] §fСначала включи TeamLink в ClickGUI.");
            return 0;
        }
        if (!TeamLinkGateway.sendChat(content)) {
            localMessage("§d[TeamLink] §fWSS не подключён; сообщение не отправлено в игровой чат.");
            return 0;
        }
        localMessage("§d[TeamLink] §fСообщение отправлено в Discord.");
        return 1;
    }

    private static int requestGatewayPair() {
        // Only asks for the code; the code itself arrives later through onGatewayPairCode.
        if (!TeamLinkGateway.requestPair()) {
            localMessage("§d[TeamLink] §fWSS не подключён, код привязки пока недоступен.");
            return 0;
        }
        localMessage("§d[TeamLink] §fЗапрашиваю одноразовый код привязки…");
        return 1;
    }

    /**
     * The name is checked against SAFE_NAME again right before it is placed into chat text.
     */
    private static void sendGlobalWelcome(class_310 client, String playerName) {
        class_634 network = client.method_1562();
        if (network != null && SAFE_NAME.matcher(playerName).matches()) {
            network.method_45729("!Привет, " + playerName + "!");
        }
    }

    /**
     * Clearing lastAnnounceMs lets the 'B' cooldown check in sendBeacon pass right away. The
     * status line reads isReady after the send, so it reports the route that was probably used.
     */
    private static int announceManually() {
        class_310 client = class_310.method_1551();
        if (!PlusFeatureManager.isEnabled(PlusFeature.TEAM_LINK)) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(
                        class_2561.method_43470("§d[TeamLink] §fСначала включи TeamLink в ClickGUI."),
                        false);
            }
            return 0;
        }
        pendingAnnounceTicks = 0;
        lastAnnounceMs = 0L;
        sendBeacon(client, 'B');
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(
                            TeamLinkGateway.isReady()
                                    ? "§d[TeamLink] §fМаяк отправлен через WSS."
                                    : chatFallback
                                        ? "§d[TeamLink] §fWSS недоступен: маяк отправлен через резервный чат."
                                        : "§d[TeamLink] §fWSS недоступен: маяк не отправлен."),
                    false);
        }
        return 1;
    }

    // ---------------------------------------------------------------------
    // Security, persistence and helpers
    // ---------------------------------------------------------------------

    private static String tag(int protocol, char type, long bucket, String nonce, String senderName) {
        try {
            // A new Mac is created per call and keyed by the current code word. Payload example:
            // protocol 2, type B, bucket 255, nonce 0000ABCD, name Steve gives
            // "CTL2|B|255|0000ABCD|steve". The first 12 digest bytes become 24 uppercase hex
            // characters.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(codeWord.getBytes(StandardCharsets.UTF_8),
                    "HmacSHA256"));
            // The name is lower-cased, so the tag does not depend on the case of the name.
            String payload = "CTL" + protocol + "|" + type + "|" + Long.toUnsignedString(bucket)
                    + "|" + nonce + "|" + senderName.toLowerCase(Locale.ROOT);
            byte[] digest = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return HEX.formatHex(digest, 0, 12);
        } catch (Exception exception) {
            RalneTroPlus.LOGGER.error("TeamLink HMAC failed", exception);
            return "000000000000000000000000";
        }
    }

    private static boolean isTeammate(String name) {
        // The TTL is checked again because cleanup runs only once per tick.
        TeamMember member = MEMBERS.get(name.toLowerCase(Locale.ROOT));
        return member != null && System.currentTimeMillis() - member.lastSeenMs <= MEMBER_TTL_MS;
    }

    private static void cleanup(long now) {
        MEMBERS.entrySet().removeIf(entry -> now - entry.getValue().lastSeenMs > MEMBER_TTL_MS);
        // Reply stamps are kept for 20 times the cooldown, which is 20 minutes.
        LAST_REPLIES.entrySet().removeIf(entry -> now - entry.getValue() > REPLY_COOLDOWN_MS * 20L);
        SEEN_TOKENS.entrySet().removeIf(entry -> now - entry.getValue() > REPLAY_TTL_MS);
    }

    /**
     * A missing file leaves every value at its default. The stored values are normalized and then
     * saved at once, which creates the file and rewrites old values in their current form.
     */
    private static void load() {
        try {
            Properties properties = new Properties();
            if (Files.isRegularFile(SETTINGS_FILE)) {
                try (Reader reader = Files.newBufferedReader(SETTINGS_FILE, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
            String storedCodeWord = properties.getProperty("codeWord", "furry1");
            // A stored "ralnetro-plus" code word is replaced with the default.
            codeWord = normalizeCodeWord("ralnetro-plus".equals(storedCodeWord) ? "furry1" : storedCodeWord);
            protectTeammates = Boolean.parseBoolean(properties.getProperty("protectTeammates", "false"));
            announceOnJoin = Boolean.parseBoolean(properties.getProperty("announceOnJoin", "true"));
            // An older replyViaMsg key is used as the default when globalWelcome is missing.
            globalWelcome = Boolean.parseBoolean(properties.getProperty("globalWelcome",
                    properties.getProperty("replyViaMsg", "true")));
            String storedGatewayUrl = properties.getProperty("gatewayUrl", DEFAULT_GATEWAY_URL);
            gatewayUrl = normalizeGatewayUrl(LEGACY_LOCAL_GATEWAY_URL.equals(storedGatewayUrl)
                    ? DEFAULT_GATEWAY_URL
                    : storedGatewayUrl);
            chatFallback = Boolean.parseBoolean(properties.getProperty("chatFallback", "true"));
            discordMessages = Boolean.parseBoolean(properties.getProperty("discordMessages", "true"));
            save();
        } catch (Exception exception) {
            RalneTroPlus.LOGGER.error("Could not load TeamLink settings", exception);
        }
    }

    /**
     * Synchronized like applyUiSettings, so two saves cannot interleave their writes. The file is
     * truncated and rewritten in full each time.
     */
    private static synchronized void save() {
        try {
            Files.createDirectories(SETTINGS_FILE.getParent());
            Properties properties = new Properties();
            properties.setProperty("codeWord", codeWord);
            properties.setProperty("protectTeammates", Boolean.toString(protectTeammates));
            properties.setProperty("announceOnJoin", Boolean.toString(announceOnJoin));
            properties.setProperty("globalWelcome", Boolean.toString(globalWelcome));
            properties.setProperty("gatewayUrl", gatewayUrl);
            properties.setProperty("chatFallback", Boolean.toString(chatFallback));
            properties.setProperty("discordMessages", Boolean.toString(discordMessages));
            try (Writer writer = Files.newBufferedWriter(SETTINGS_FILE,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE)) {
                properties.store(writer, "RalneTro Plus TeamLink");
            }
        } catch (IOException exception) {
            RalneTroPlus.LOGGER.error("Could not save TeamLink settings", exception);
        }
    }

    /**
     * null becomes empty; the value is trimmed and cut to at most 64 characters.
     */
    private static String normalizeCodeWord(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.length() > 64) normalized = normalized.substring(0, 64);
        return normalized;
    }

    /**
     * Same rule as the code word, with a limit of 240 characters.
     */
    private static String normalizeGatewayUrl(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.length() > 240) normalized = normalized.substring(0, 240);
        return normalized;
    }

    private static String safeDisplay(String value, int maximum) {
        // § is replaced so the text cannot start formatting codes, and line breaks become spaces
        // before truncating. Example: "§cHi\nthere" becomes "?cHi there".
        String clean = value == null ? "" : value.replace('§', '?').replace('\r', ' ').replace('\n', ' ').trim();
        return clean.length() <= maximum ? clean : clean.substring(0, maximum);
    }

    /**
     * Does nothing when there is no local player, for example while not in a world.
     */
    private static void localMessage(String value) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(value), false);
        }
    }
}
