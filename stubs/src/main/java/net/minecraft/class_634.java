// Stand-in for Minecraft's class_634 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Prints what it sends; the packet handlers are the targets the mod's mixins hook. */
public class class_634 {
    public final Map<UUID, class_640> playerList = new ConcurrentHashMap<>();

    public void method_52787(class_2596 packet) {
        System.out.println("[packet] " + packet);
    }

    public void method_45729(String message) {
        System.out.println("[server chat] " + message);
    }

    public class_640 method_2871(UUID id) {
        return playerList.get(id);
    }

    public void method_11148(class_2663 packet) {
    }

    public void method_11117(class_2724 packet) {
    }

    public void method_45724(class_7827 packet) {
    }
}
