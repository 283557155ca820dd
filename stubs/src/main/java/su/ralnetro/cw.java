// Stand-in for the host client's cw (choice setting): only the members the mod calls, holding their values.
package su.ralnetro;

import java.util.function.BooleanSupplier;

public final class cw {
    public final String name;
    private Object value;

    public cw(String name, Enum<?> value, Object parent, long key, BooleanSupplier visible) {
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
