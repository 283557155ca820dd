// Stand-in for Minecraft's class_338 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_338 {
    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        System.out.println("[chat] " + message.getString());
    }
}
