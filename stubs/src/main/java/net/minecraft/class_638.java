// Stand-in for Minecraft's class_638 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_5321 dimension;

    public class_638(class_5321 dimension) {
        this.dimension = dimension;
    }

    public class_5321 method_27983() {
        return dimension;
    }
}
