// Stand-in for Minecraft's class_2556 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_2556 {
    public static class class_7602 {
    }
}
