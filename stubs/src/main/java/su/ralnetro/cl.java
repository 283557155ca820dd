// Stand-in for the host client's cl (text setting): only the members the mod calls, holding their values.
package su.ralnetro;

import java.util.function.BooleanSupplier;

public final class cl extends StandInSetting {
    public cl(String name, String value, Object parent, BooleanSupplier visible, long key) {
        super(name, value);
    }
}
