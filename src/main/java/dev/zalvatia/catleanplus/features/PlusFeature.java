package dev.zalvatia.catleanplus.features;

public enum PlusFeature {
    HIT_CONFIRM("Hit Confirm Retry", "Combat", true),
    DISTANCE_RECOVERY("Distance Recovery", "Combat", true),
    SHIELD_BREAKER("Shield Breaker", "Combat", false),
    TARGET_STRAFE("Target Strafe", "Combat", false),
    RANGE_STANDOFF("Range Standoff", "Combat", false),
    PLAYER_FOLLOW("Player Follow", "Combat", false),
    CRITICALS("Criticals", "Combat", false),
    ANTI_BOT("Anti Bot", "Combat", true),
    BACKTRACK_LITE("BackTrack Lite", "Combat", true),
    TEAM_LINK("TeamLink [IN DEV]", "Combat", true),
    PULL_DOWN("Pull Down", "Combat", false),

    SAFE_WALK("Safe Walk", "Movement", false),
    PARKOUR("Parkour", "Movement", false),
    LONG_JUMP("Long Jump", "Movement", false),
    EDGE_JUMP("Edge Jump", "Movement", false),
    ELYTRA_TAKEOFF("Elytra Takeoff", "Movement", false),
    SCAFFOLD_PLUS("Scaffold Tower + KeepY", "Movement", false),
    NO_JUMP_DELAY("No Jump Delay", "Movement", false),

    AUTO_RECONNECT("Auto Reconnect", "Utility", false),
    AUTO_DISCONNECT("Low HP Disconnect", "Utility", false),
    STAFF_DETECTOR("Staff Detector", "Utility", false),
    INVENTORY_CLEANER("Inventory Cleaner", "Utility", false),
    PACKET_MONITOR("Packet Monitor", "Utility", true),
    AUTO_EZ("AutoEZ Plus", "Utility", false),
    CLIENT_GREETINGS("Client Greetings", "Utility", true),
    SERVER_PROFILES("Server Profiles", "Utility", true);

    public final String displayName;
    public final String category;
    public final boolean defaultEnabled;

    PlusFeature(String displayName, String category, boolean defaultEnabled) {
        this.displayName = displayName;
        this.category = category;
        this.defaultEnabled = defaultEnabled;
    }
}
