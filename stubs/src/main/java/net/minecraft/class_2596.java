// Stand-in for Minecraft's class_2596 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public interface class_2596 {
}
