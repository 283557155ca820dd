// Stand-in for Minecraft's class_8589 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public record class_8589(class_5321 comp_1554) {
}
