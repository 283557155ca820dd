// Stand-in for Minecraft's class_1802 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = new class_1792("air");
    public static final class_1792 field_8463 = new class_1792("golden_apple");
    public static final class_1792 field_8367 = new class_1792("enchanted_golden_apple");

    private class_1802() {
    }
}
