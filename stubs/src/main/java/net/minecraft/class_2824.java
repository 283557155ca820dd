// Stand-in for Minecraft's class_2824 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_2824 implements class_2596 {
    private final class_1297 target;

    public class_2824(class_1297 target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return "InteractEntity ATTACK " + target.method_5477().getString();
    }
}
