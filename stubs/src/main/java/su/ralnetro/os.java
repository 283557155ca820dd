// Stand-in for the host client's os (Discord presence): only the members the mod calls, holding their values.
package su.ralnetro;

public final class os {
    public static final os D = new os();
    public volatile boolean running = true;

    private os() {
    }

    public void U() {
        running = false;
    }
}
