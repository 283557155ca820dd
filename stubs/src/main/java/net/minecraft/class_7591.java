// Stand-in for Minecraft's class_7591 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_7591 {
}
