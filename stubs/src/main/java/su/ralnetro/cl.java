// Stand-in for the host client's cl (text setting): only the members the mod calls, holding their values.
package su.ralnetro;

import java.util.function.BooleanSupplier;

public final class cl {
    public final String name;
    private Object value;

    public cl(String name, String value, Object parent, BooleanSupplier visible, long key) {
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
