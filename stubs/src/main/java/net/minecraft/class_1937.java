// Stand-in for Minecraft's class_1937 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1937 {
    public final List<class_1297> entities = new CopyOnWriteArrayList<>();
    /** Height of a ceiling over everything; a box reaching above it is not empty space. */
    public double ceiling = Double.POSITIVE_INFINITY;

    public boolean method_8587(class_1297 entity, class_238 box) {
        return box.field_1325 <= ceiling;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) {
            if (entity.method_5628() == id) return entity;
        }
        return null;
    }
}
