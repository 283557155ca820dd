// Stand-in for the host client's uc (sprint module): only the members the mod calls, holding their values.
package su.ralnetro;

public final class uc extends _g {
    public static final uc Y = new uc();

    private uc() {
        super("Sprint", jt.b());
    }
}
