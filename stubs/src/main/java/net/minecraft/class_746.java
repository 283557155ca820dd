// Stand-in for Minecraft's class_746 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_746 extends class_1657 {
    public final class_634 field_3944;

    public class_746(String name, class_634 networkHandler) {
        super(name);
        this.field_3944 = networkHandler;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[overlay] " : "[chat] ") + message.getString());
    }
}
