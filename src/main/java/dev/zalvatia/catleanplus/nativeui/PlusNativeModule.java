/*
 * Exposes one PlusFeature as a module in the host GUI. Its enabled state and key bind are read
 * from or written to PlusFeatureManager on every call, not cached here. Feature-specific widgets
 * are built once in the constructor, and syncSettings then reconciles them with their backing
 * store (IntegratedAutoEz, TeamLink, ClientMessageSettings or PlusFeatureManager). Each group
 * keeps last* snapshot fields. A widget value that differs from the snapshot is pushed to the
 * store, and the call returns. Only when no widget changed is the store read and any difference
 * copied back into the widgets. The private enums turn stored string ids into choice values, with
 * a default for unknown ids.
 */
package dev.zalvatia.catleanplus.nativeui;

import dev.zalvatia.catleanplus.autoez.IntegratedAutoEz;
import dev.zalvatia.catleanplus.features.ClientMessageSettings;
import dev.zalvatia.catleanplus.features.PlusFeature;
import dev.zalvatia.catleanplus.features.PlusFeatureManager;
import dev.zalvatia.catleanplus.team.TeamLink;

import su.ralnetro._g;
import su.ralnetro.cl;
import su.ralnetro.cq;
import su.ralnetro.cw;
import su.ralnetro.fu;
import su.ralnetro.lj;

/**
 * One instance serves one feature. Features without an init method below get no extra widgets, so
 * their sync path stops at the null checks.
 */
public final class PlusNativeModule extends _g {
    private final PlusFeature feature;
    /**
     * Kept locally so m can return it without querying the manager; N replaces it and persists it
     * in the same call.
     */
    private lj bind;
    private cw autoEzPreset;
    private cq autoEzServerChat;
    private cq autoEzTeamSync;
    private cq autoEzOpenTexts;
    private cl autoEzSuffix;
    /**
     * Snapshot of the last values the widgets and the store agreed on. syncSettings compares both
     * sides against these fields to tell which side changed since the previous call.
     */
    private AutoEzPreset lastPreset;
    private boolean lastServerChat;
    private boolean lastTeamSync;
    private String lastSuffix;

    private cl teamLinkCodeWord;
    private cq teamLinkProtect;
    private cq teamLinkAnnounce;
    private cq teamLinkReply;
    private cl teamLinkGatewayUrl;
    private cq teamLinkFallback;
    private cq teamLinkDiscordMessages;
    private String lastCodeWord;
    private boolean lastProtect;
    private boolean lastAnnounce;
    private boolean lastReply;
    private String lastGatewayUrl;
    private boolean lastFallback;
    private boolean lastDiscordMessages;

    private cq welcomeMessage;
    private cq farewellMessage;
    private boolean lastWelcomeMessage;
    private boolean lastFarewellMessage;
    private cw pullDownMode;
    private PullDownMode lastPullDownMode;
    private cw rangeStandoffMode;
    private RangeStandoffMode lastRangeStandoffMode;
    private cw playerFollowMode;
    private PlayerFollowMode lastPlayerFollowMode;

    /**
     * The bind is seeded from the manager's stored key, mouse flag and hold flag, so a module
     * created after a bind was saved starts with that bind.
     */
    PlusNativeModule(PlusFeature feature, fu category) {
        super(feature.displayName, category);
        this.feature = feature;
        this.bind = new lj(
            PlusFeatureManager.getBindKey(feature),
            PlusFeatureManager.isMouseBind(feature),
            PlusFeatureManager.isHoldBind(feature)
        );
        // At most one branch runs. Every widget field belonging to other features stays null, and
        // the sync methods rely on that null to skip work.
        if (feature == PlusFeature.AUTO_EZ) {
            initAutoEzSettings();
        } else if (feature == PlusFeature.TEAM_LINK) {
            initTeamLinkSettings();
        } else if (feature == PlusFeature.CLIENT_GREETINGS) {
            initClientGreetingSettings();
        } else if (feature == PlusFeature.PULL_DOWN) {
            initPullDownSettings();
        } else if (feature == PlusFeature.RANGE_STANDOFF) {
            initRangeStandoffSettings();
        } else if (feature == PlusFeature.PLAYER_FOLLOW) {
            initPlayerFollowSettings();
        }
    }

    @Override
    public boolean f(long time) {
        return PlusFeatureManager.isEnabled(feature);
    }

    @Override
    public void D(boolean active, long time) {
        PlusFeatureManager.setEnabled(feature, active);
    }

    @Override
    public lj m(long time) {
        return bind;
    }

    @Override
    public void N(lj value, long time) {
        // A null value is ignored, and the previous bind stays both here and in the manager.
        if (value == null) {
            return;
        }
        // Updated before persisting so m returns the new bind even while setBind is still running.
        bind = value;
        PlusFeatureManager.setBind(feature, value.X(), value.e(), value.A());
    }

    /**
     * Intended to be called repeatedly; each call moves changes in at most one direction (widget
     * to store, or store to widget) for the module's feature.
     */
    void syncSettings() {
        if (feature == PlusFeature.AUTO_EZ) {
            syncAutoEzSettings();
        } else if (feature == PlusFeature.TEAM_LINK) {
            syncTeamLinkSettings();
        } else if (feature == PlusFeature.CLIENT_GREETINGS) {
            syncClientGreetingSettings();
        } else if (feature == PlusFeature.PULL_DOWN) {
            syncPullDownSettings();
        } else if (feature == PlusFeature.RANGE_STANDOFF) {
            syncRangeStandoffSettings();
        } else if (feature == PlusFeature.PLAYER_FOLLOW) {
            syncPlayerFollowSettings();
        }
    }

    /**
     * Same two-step pattern as the pull-down and player-follow methods, with a single choice
     * widget.
     */
    private void syncRangeStandoffSettings() {
        if (rangeStandoffMode == null) return;
        RangeStandoffMode uiMode = (RangeStandoffMode) rangeStandoffMode.F();
        // Widget edits win. After applying, the method returns without reading the store, so a
        // store change is picked up on a later call, and only if it differs from the value just
        // applied.
        if (uiMode != lastRangeStandoffMode) {
            PlusFeatureManager.applyRangeStandoffUiSettings(uiMode.id);
            lastRangeStandoffMode = uiMode;
            return;
        }
        // An id such as "Orbit" matches ORBIT case-insensitively; an unknown or null id yields
        // ADAPTIVE, which is then written into the widget if it differs from the snapshot.
        RangeStandoffMode storedMode = RangeStandoffMode.fromId(PlusFeatureManager.getRangeStandoffModeId());
        if (storedMode != lastRangeStandoffMode) {
            rangeStandoffMode.H(storedMode);
            lastRangeStandoffMode = storedMode;
        }
    }

    private void syncPlayerFollowSettings() {
        if (playerFollowMode == null) return;
        // The cast assumes the widget holds a PlayerFollowMode, which holds because
        // initPlayerFollowSettings seeds it with one.
        PlayerFollowMode uiMode = (PlayerFollowMode) playerFollowMode.F();
        if (uiMode != lastPlayerFollowMode) {
            PlusFeatureManager.applyPlayerFollowUiSettings(uiMode.id);
            lastPlayerFollowMode = uiMode;
            return;
        }
        // Unknown or null ids resolve to PREDICTIVE.
        PlayerFollowMode storedMode = PlayerFollowMode.fromId(PlusFeatureManager.getPlayerFollowModeId());
        if (storedMode != lastPlayerFollowMode) {
            playerFollowMode.H(storedMode);
            lastPlayerFollowMode = storedMode;
        }
    }

    private void syncPullDownSettings() {
        if (pullDownMode == null) return;
        PullDownMode uiMode = (PullDownMode) pullDownMode.F();
        if (uiMode != lastPullDownMode) {
            PlusFeatureManager.applyPullDownUiSettings(uiMode.id);
            lastPullDownMode = uiMode;
            return;
        }
        // fromId also maps the alias "smart" to ADAPTIVE, so a store holding that alias shows as
        // Adaptive.
        PullDownMode storedMode = PullDownMode.fromId(PlusFeatureManager.getPullDownModeId());
        if (storedMode != lastPullDownMode) {
            pullDownMode.H(storedMode);
            lastPullDownMode = storedMode;
        }
    }

    private void syncClientGreetingSettings() {
        // Only welcomeMessage is checked because farewellMessage is created in the same init
        // method and is never null when welcomeMessage is set.
        if (welcomeMessage == null) return;
        boolean uiWelcome = (Boolean) welcomeMessage.F();
        boolean uiFarewell = (Boolean) farewellMessage.F();
        // A change to either toggle sends both current values, so the store always receives a
        // consistent pair.
        if (uiWelcome != lastWelcomeMessage || uiFarewell != lastFarewellMessage) {
            ClientMessageSettings.applyUiSettings(uiWelcome, uiFarewell);
            rememberClientGreetings(uiWelcome, uiFarewell);
            return;
        }

        boolean storedWelcome = ClientMessageSettings.isWelcomeEnabled();
        boolean storedFarewell = ClientMessageSettings.isFarewellEnabled();
        if (storedWelcome != lastWelcomeMessage || storedFarewell != lastFarewellMessage) {
            welcomeMessage.H(storedWelcome);
            farewellMessage.H(storedFarewell);
            rememberClientGreetings(storedWelcome, storedFarewell);
        }
    }

    private void syncAutoEzSettings() {
        if (autoEzPreset == null) return;
        // Open Text Files acts as a one-shot trigger: it is reset to false before the folder is
        // opened. It is not part of the snapshot, so firing it never triggers applyUiSettings.
        if (autoEzOpenTexts != null && (Boolean) autoEzOpenTexts.F()) {
            autoEzOpenTexts.H(false);
            IntegratedAutoEz.openMessagesFolder();
        }
        AutoEzPreset uiPreset = (AutoEzPreset) autoEzPreset.F();
        boolean uiServerChat = (Boolean) autoEzServerChat.F();
        boolean uiTeamSync = (Boolean) autoEzTeamSync.F();
        // String.valueOf turns whatever the widget holds into text, so the suffix is compared as a
        // string; a null value becomes the text "null".
        String uiSuffix = String.valueOf(autoEzSuffix.F());

        // Example: with snapshot (HARD, false, false, "") and Server Chat switched on,
        // uiServerChat true differs from false. All four current values go to applyUiSettings, and
        // the snapshot becomes (HARD, true, false, "").
        if (uiPreset != lastPreset || uiServerChat != lastServerChat || uiTeamSync != lastTeamSync || !uiSuffix.equals(lastSuffix)) {
            IntegratedAutoEz.applyUiSettings(uiPreset.id, uiServerChat, uiSuffix, uiTeamSync);
            remember(uiPreset, uiServerChat, uiSuffix, uiTeamSync);
            return;
        }

        // Reached only when no widget changed. A store value that differs here, for example a
        // suffix rewritten by the store after the last apply, is pushed into all four widgets.
        AutoEzPreset storedPreset = AutoEzPreset.fromId(IntegratedAutoEz.getPresetId());
        boolean storedServerChat = IntegratedAutoEz.isServerChat();
        boolean storedTeamSync = IntegratedAutoEz.isTeamSync();
        String storedSuffix = IntegratedAutoEz.getSuffix();
        if (storedPreset != lastPreset || storedServerChat != lastServerChat || storedTeamSync != lastTeamSync || !storedSuffix.equals(lastSuffix)) {
            autoEzPreset.H(storedPreset);
            autoEzServerChat.H(storedServerChat);
            autoEzTeamSync.H(storedTeamSync);
            autoEzSuffix.H(storedSuffix);
            remember(storedPreset, storedServerChat, storedSuffix, storedTeamSync);
        }
    }

    private void syncTeamLinkSettings() {
        if (teamLinkCodeWord == null) return;
        // The code word and gateway URL are read as text the same way as the auto-ez suffix.
        String uiCodeWord = String.valueOf(teamLinkCodeWord.F());
        boolean uiProtect = (Boolean) teamLinkProtect.F();
        boolean uiAnnounce = (Boolean) teamLinkAnnounce.F();
        boolean uiReply = (Boolean) teamLinkReply.F();
        String uiGatewayUrl = String.valueOf(teamLinkGatewayUrl.F());
        boolean uiFallback = (Boolean) teamLinkFallback.F();
        boolean uiDiscordMessages = (Boolean) teamLinkDiscordMessages.F();

        // Any one of the seven values differing sends all seven, in the parameter order
        // TeamLink.applyUiSettings takes.
        if (!uiCodeWord.equals(lastCodeWord) || uiProtect != lastProtect || uiAnnounce != lastAnnounce
            || uiReply != lastReply || !uiGatewayUrl.equals(lastGatewayUrl) || uiFallback != lastFallback
            || uiDiscordMessages != lastDiscordMessages) {
            TeamLink.applyUiSettings(uiCodeWord, uiProtect, uiAnnounce, uiReply, uiGatewayUrl, uiFallback, uiDiscordMessages);
            rememberTeamLink(uiCodeWord, uiProtect, uiAnnounce, uiReply, uiGatewayUrl, uiFallback, uiDiscordMessages);
            return;
        }

        String storedCodeWord = TeamLink.getCodeWord();
        boolean storedProtect = TeamLink.isProtectTeammates();
        boolean storedAnnounce = TeamLink.isAnnounceOnJoin();
        boolean storedReply = TeamLink.isGlobalWelcome();
        String storedGatewayUrl = TeamLink.getGatewayUrl();
        boolean storedFallback = TeamLink.isChatFallback();
        boolean storedDiscordMessages = TeamLink.isDiscordMessages();
        // The store's code word and gateway URL are compared with equals, so the getters must
        // return non-null strings on this path.
        if (!storedCodeWord.equals(lastCodeWord) || storedProtect != lastProtect || storedAnnounce != lastAnnounce
            || storedReply != lastReply || !storedGatewayUrl.equals(lastGatewayUrl) || storedFallback != lastFallback
            || storedDiscordMessages != lastDiscordMessages) {
            teamLinkCodeWord.H(storedCodeWord);
            teamLinkProtect.H(storedProtect);
            teamLinkAnnounce.H(storedAnnounce);
            teamLinkReply.H(storedReply);
            teamLinkGatewayUrl.H(storedGatewayUrl);
            teamLinkFallback.H(storedFallback);
            teamLinkDiscordMessages.H(storedDiscordMessages);
            rememberTeamLink(storedCodeWord, storedProtect, storedAnnounce, storedReply, storedGatewayUrl, storedFallback, storedDiscordMessages);
        }
    }

    private void initAutoEzSettings() {
        // The snapshot is taken before the widgets are built and the widgets start from these same
        // values, so the first sync finds no difference and writes nothing.
        lastPreset = AutoEzPreset.fromId(IntegratedAutoEz.getPresetId());
        lastServerChat = IntegratedAutoEz.isServerChat();
        lastTeamSync = IntegratedAutoEz.isTeamSync();
        lastSuffix = IntegratedAutoEz.getSuffix();

        autoEzPreset = new cw("Preset", lastPreset, null, 4851586606446236485L, () -> true);
        autoEzServerChat = new cq("Server Chat", lastServerChat, null, 4851586550443627603L, () -> true);
        autoEzTeamSync = new cq("Team Sync", lastTeamSync, null, 4851586542073041753L, () -> true);
        autoEzSuffix = new cl("Suffix", lastSuffix, null, () -> true, 4851586619381532233L);
        // Always starts false, whatever was stored; syncAutoEzSettings resets it after each use.
        autoEzOpenTexts = new cq("Open Text Files", false, null, 4851586602117713492L, () -> true);

        c().add(autoEzPreset);
        c().add(autoEzServerChat);
        c().add(autoEzTeamSync);
        c().add(autoEzSuffix);
        c().add(autoEzOpenTexts);
    }

    private void initTeamLinkSettings() {
        // The snapshot is filled from TeamLink first so the widgets below start at the stored
        // values.
        lastCodeWord = TeamLink.getCodeWord();
        lastProtect = TeamLink.isProtectTeammates();
        lastAnnounce = TeamLink.isAnnounceOnJoin();
        lastReply = TeamLink.isGlobalWelcome();
        lastGatewayUrl = TeamLink.getGatewayUrl();
        lastFallback = TeamLink.isChatFallback();
        lastDiscordMessages = TeamLink.isDiscordMessages();

        teamLinkCodeWord = new cl("Code Word", lastCodeWord, null, () -> true, 4851586623525310276L);
        teamLinkProtect = new cq("Protect Teammates", lastProtect, null, 4851586623526163023L, () -> true);
        teamLinkAnnounce = new cq("Announce On Join", lastAnnounce, null, 4851586623525178958L, () -> true);
        teamLinkReply = new cq("Global Welcome", lastReply, null, 4851586623526290768L, () -> true);
        teamLinkGatewayUrl = new cl("Gateway URL", lastGatewayUrl, null, () -> true, 4851586623525574482L);
        teamLinkFallback = new cq("Chat Fallback", lastFallback, null, 4851586623525503308L, () -> true);
        teamLinkDiscordMessages = new cq("Discord Messages", lastDiscordMessages, null, 4851586623525375315L, () -> true);

        c().add(teamLinkCodeWord);
        c().add(teamLinkProtect);
        c().add(teamLinkAnnounce);
        c().add(teamLinkReply);
        c().add(teamLinkGatewayUrl);
        c().add(teamLinkFallback);
        c().add(teamLinkDiscordMessages);
    }

    private void initClientGreetingSettings() {
        // The snapshot mirrors ClientMessageSettings at creation time, matching the two widgets'
        // initial values.
        lastWelcomeMessage = ClientMessageSettings.isWelcomeEnabled();
        lastFarewellMessage = ClientMessageSettings.isFarewellEnabled();

        welcomeMessage = new cq("Welcome Sound", lastWelcomeMessage, null, 4851586636293358415L, () -> true);
        farewellMessage = new cq("Farewell Sound", lastFarewellMessage, null, 4851586563212199255L, () -> true);

        c().add(welcomeMessage);
        c().add(farewellMessage);
    }

    private void initPullDownSettings() {
        // The store's id is resolved through fromId, so an unknown id starts the widget at the
        // enum's default.
        lastPullDownMode = PullDownMode.fromId(PlusFeatureManager.getPullDownModeId());
        pullDownMode = new cw("Mode", lastPullDownMode, null, 4851586606497025092L, () -> true);
        c().add(pullDownMode);
    }

    private void initRangeStandoffSettings() {
        lastRangeStandoffMode = RangeStandoffMode.fromId(PlusFeatureManager.getRangeStandoffModeId());
        rangeStandoffMode = new cw("Mode", lastRangeStandoffMode, null, 4851586619364429380L, () -> true);
        c().add(rangeStandoffMode);
    }

    private void initPlayerFollowSettings() {
        lastPlayerFollowMode = PlayerFollowMode.fromId(PlusFeatureManager.getPlayerFollowModeId());
        playerFollowMode = new cw("Mode", lastPlayerFollowMode, null, 4851586563446688847L, () -> true);
        c().add(playerFollowMode);
    }

    /**
     * The parameter order (preset, serverChat, suffix, teamSync) matches
     * IntegratedAutoEz.applyUiSettings rather than the field order above.
     */
    private void remember(AutoEzPreset preset, boolean serverChat, String suffix, boolean teamSync) {
        lastPreset = preset;
        lastServerChat = serverChat;
        lastSuffix = suffix;
        lastTeamSync = teamSync;
    }

    /**
     * Records all seven values together so a later comparison never mixes old and new snapshots.
     */
    private void rememberTeamLink(String codeWord, boolean protect, boolean announce, boolean reply, String gatewayUrl, boolean fallback, boolean discordMessages) {
        lastCodeWord = codeWord;
        lastProtect = protect;
        lastAnnounce = announce;
        lastReply = reply;
        lastGatewayUrl = gatewayUrl;
        lastFallback = fallback;
        lastDiscordMessages = discordMessages;
    }

    private void rememberClientGreetings(boolean welcome, boolean farewell) {
        lastWelcomeMessage = welcome;
        lastFarewellMessage = farewell;
    }

    /**
     * With a single constant, fromId always resolves to HARD, whether the id matches or not.
     */
    private enum AutoEzPreset {
        HARD("hard", "Hard");

        private final String id;
        private final String label;

        AutoEzPreset(String id, String label) {
            this.id = id;
            this.label = label;
        }

        private static AutoEzPreset fromId(String id) {
            for (AutoEzPreset preset : values()) {
                // A null id is compared as the empty string, which matches no constant, so the
                // loop falls through to the default.
                if (preset.id.equalsIgnoreCase(id == null ? "" : id)) return preset;
            }
            return HARD;
        }

        /**
         * The label is the string form, so anything printing the enum shows "Hard" rather than
         * "HARD".
         */
        @Override
        public String toString() {
            return label;
        }
    }

    private enum RangeStandoffMode {
        EDGE("edge", "Edge"),
        PULSE("pulse", "Pulse"),
        ORBIT("orbit", "Orbit"),
        ADAPTIVE("adaptive", "Adaptive");

        private final String id;
        private final String label;

        RangeStandoffMode(String id, String label) {
            this.id = id;
            this.label = label;
        }

        private static RangeStandoffMode fromId(String id) {
            for (RangeStandoffMode mode : values()) {
                if (mode.id.equalsIgnoreCase(id == null ? "" : id)) return mode;
            }
            // ADAPTIVE is the fallback for unknown ids.
            return ADAPTIVE;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private enum PlayerFollowMode {
        CHASE("chase", "Chase"),
        PREDICTIVE("predictive", "Predictive"),
        FLANK("flank", "Flank"),
        ORBIT("orbit", "Orbit"),
        /**
         * The label differs from the id here: the string form is "Bunny Chase" while the stored id
         * stays "bunny".
         */
        BUNNY("bunny", "Bunny Chase");

        private final String id;
        private final String label;

        PlayerFollowMode(String id, String label) {
            this.id = id;
            this.label = label;
        }

        private static PlayerFollowMode fromId(String id) {
            for (PlayerFollowMode mode : values()) {
                if (mode.id.equalsIgnoreCase(id == null ? "" : id)) return mode;
            }
            return PREDICTIVE;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private enum PullDownMode {
        ADAPTIVE("adaptive", "Adaptive"),
        MOTION("motion", "Motion");

        private final String id;
        private final String label;

        PullDownMode(String id, String label) {
            this.id = id;
            this.label = label;
        }

        private static PullDownMode fromId(String id) {
            // The alias check comes first; "smart".equalsIgnoreCase(null) is false, so a null id
            // still reaches the loop and then the default.
            if ("smart".equalsIgnoreCase(id)) return ADAPTIVE;
            for (PullDownMode mode : values()) {
                if (mode.id.equalsIgnoreCase(id == null ? "" : id)) return mode;
            }
            return ADAPTIVE;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
