// Stand-in for the host client's tt (rotation mode): only the members the mod calls, holding their values.
package su.ralnetro;

import net.minecraft.class_1297;
import net.minecraft.class_243;

public abstract class tt {
    protected tt(char kind, int key, short salt) {
    }

    public abstract _w o(class_1297 target, long rotationKey, _w baseRotation, boolean spoofActive);

    public abstract class_243 B(long seed, class_1297 target);

    public abstract boolean p();

    public abstract boolean i();
}
