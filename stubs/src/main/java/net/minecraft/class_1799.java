// Stand-in for Minecraft's class_1799 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);
    public final class_1792 item;
    public int count;
    public int damage;
    public int maxDamage;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    /**
     * Checks only maxDamage; the game also excludes unbreakable stacks.
     */
    public boolean method_7963() {
        return maxDamage > 0;
    }

    public int method_7919() {
        return damage;
    }

    public int method_7936() {
        return maxDamage;
    }

    public int method_7947() {
        return count;
    }

    public boolean method_31574(class_1792 other) {
        return item == other;
    }
}
