// Stand-in for Minecraft's class_7827 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public record class_7827(class_2561 comp_1097) {
}
