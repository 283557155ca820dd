// Stand-in for the host client's qv (legacy Rich Presence module): only the members the mod calls, holding their values.
package su.ralnetro;

public final class qv extends _g {
    public static final qv x = new qv();

    private qv() {
        super("Discord RPC", jt.e());
        D(true, 0L);
    }
}
