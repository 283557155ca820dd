// Stand-in for the host client's cq (boolean setting): only the members the mod calls, holding their values.
package su.ralnetro;

import java.util.function.BooleanSupplier;

public final class cq extends StandInSetting {
    public cq(String name, boolean value, Object parent, long key, BooleanSupplier visible) {
        super(name, value);
    }
}
