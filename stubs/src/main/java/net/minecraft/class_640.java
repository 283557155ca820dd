// Stand-in for Minecraft's class_640 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    public final GameProfile profile;
    public int latency;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    public int method_2959() {
        return latency;
    }
}
