// Stand-in for Minecraft's class_1304 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public enum class_1304 {
    field_6169, field_6174, field_6172, field_6166
}
