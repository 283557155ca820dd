// Stand-in for Minecraft's class_1656 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_1656 {
    public boolean field_7479;
}
