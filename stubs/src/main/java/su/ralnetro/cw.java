// Stand-in for the host client's cw (choice setting): only the members the mod calls, holding their values.
package su.ralnetro;

import java.util.function.BooleanSupplier;

public final class cw extends StandInSetting {
    public cw(String name, Enum<?> value, Object parent, long key, BooleanSupplier visible) {
        super(name, value);
    }
}
