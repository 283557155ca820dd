// Stand-in for Minecraft's class_7157 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public interface class_7157 {
}
