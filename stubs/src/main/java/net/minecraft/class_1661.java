// Stand-in for Minecraft's class_1661 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_1661 {
    public final class_1799[] stacks = new class_1799[36];

    public class_1661() {
        java.util.Arrays.fill(stacks, class_1799.field_8037);
    }

    public int method_5439() {
        return stacks.length;
    }

    public class_1799 method_5438(int slot) {
        return stacks[slot];
    }
}
