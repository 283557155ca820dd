// Stand-in for Minecraft's class_7469 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_7469 {
}
