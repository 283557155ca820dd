// Stand-in for Minecraft's class_442 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_25296(0, 0, field_22789, field_22790, 0xFF2B4A6F, 0xFF10202F);
        context.method_27534(field_22793, class_2561.method_43470("MINECRAFT"), field_22789 / 2, field_22790 / 3, 0xFFFFFFFF);
        context.method_27534(field_22793, class_2561.method_43470("Singleplayer  |  Multiplayer  |  Options"),
                field_22789 / 2, field_22790 / 2, 0xFFE0E0E0);
    }
}
