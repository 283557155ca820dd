// Stand-in for Minecraft's class_1792 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_1792 {
    public final String name;

    public class_1792(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
