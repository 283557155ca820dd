// Stand-in for the host client's um (aura module): only the members the mod calls, holding their values.
package su.ralnetro;

public final class um extends _g {
    public static final um E = new um();

    private um() {
        super("Aura", jt.a());
    }
}
