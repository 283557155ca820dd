// Stand-in for Minecraft's class_1309 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_1309 extends class_1297 {
    /**
     * Plain field; the game's setter clamps health between zero and max.
     */
    public float health = 20.0f;
    public float absorption;
    public float maxHealth = 20.0f;
    public int armor;
    public int field_6235;
    public boolean climbing;
    public boolean gliding;
    public boolean blocking;
    public boolean usingItem;
    public class_1799 mainHand = class_1799.field_8037;
    public class_1799 offHand = class_1799.field_8037;
    public final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    public class_1309(String name) {
        super(name);
    }

    public float method_6032() {
        return health;
    }

    public float method_6067() {
        return absorption;
    }

    public float method_6063() {
        return maxHealth;
    }

    public int method_6096() {
        return armor;
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    public class_1799 method_6079() {
        return offHand;
    }

    public boolean method_6115() {
        return usingItem;
    }

    /**
     * While using, always the main hand; the game returns whichever hand's item is being used.
     */
    public class_1799 method_6030() {
        return usingItem ? mainHand : class_1799.field_8037;
    }

    public boolean method_6101() {
        return climbing;
    }

    public boolean method_6128() {
        return gliding;
    }

    public boolean method_6123() {
        return blocking;
    }

    public boolean method_29504() {
        return health <= 0.0f;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0f;
    }
}
