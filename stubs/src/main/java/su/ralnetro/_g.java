// Stand-in for the host client's _g (module): only the members the mod calls, holding their values.
package su.ralnetro;

import java.util.ArrayList;

public class _g {
    private final String name;
    private final fu category;
    private final ArrayList<Object> settings = new ArrayList<>();
    private boolean enabled;
    private lj bind = new lj(-1, false, false);

    public _g(String name, fu category) {
        this.name = name;
        this.category = category;
    }

    public boolean f(long time) {
        return enabled;
    }

    public void D(boolean active, long time) {
        enabled = active;
    }

    public lj m(long time) {
        return bind;
    }

    public void N(lj value, long time) {
        bind = value;
    }

    public fu N() {
        return category;
    }

    public String U() {
        return name;
    }

    public ArrayList<Object> c() {
        return settings;
    }
}
