// Stand-in for the host client's iq (module registry): only the members the mod calls, holding their values.
package su.ralnetro;

import java.util.ArrayList;
import java.util.List;

public final class iq {
    public static final iq a = new iq();
    private final ArrayList<_g> modules = new ArrayList<>(List.of(um.E, uc.Y, qv.x));

    private iq() {
    }

    public ArrayList<_g> L() {
        return modules;
    }
}
