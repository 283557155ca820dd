// Stand-in for Minecraft's class_636 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_636 {
    public void method_2918(class_1657 player, class_1297 target) {
        if (player instanceof class_746 local) local.field_3944.method_52787(new class_2824(target));
    }
}
