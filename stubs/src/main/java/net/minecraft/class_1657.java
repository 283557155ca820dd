// Stand-in for Minecraft's class_1657 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    public final GameProfile profile;
    public final class_1656 abilities = new class_1656();
    public final class_1661 inventory = new class_1661();
    public boolean spectator;
    public float attackCooldown = 1.0f;

    public class_1657(String name) {
        super(name);
        this.profile = new GameProfile(uuid, name);
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public boolean method_7325() {
        return spectator;
    }

    /**
     * Ignores baseTime; the game computes this from ticks since the last attack.
     */
    public float method_7261(float baseTime) {
        return attackCooldown;
    }
}
