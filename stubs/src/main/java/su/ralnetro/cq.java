// Stand-in for the host client's cq (boolean setting): only the members the mod calls, holding their values.
package su.ralnetro;

import java.util.function.BooleanSupplier;

public final class cq {
    public final String name;
    private Object value;

    public cq(String name, boolean value, Object parent, long key, BooleanSupplier visible) {
        this.name = name;
        this.value = value;
    }

    public Object F() {
        return value;
    }

    public void H(Object value) {
        this.value = value;
    }
}
