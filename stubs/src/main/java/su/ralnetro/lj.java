// Stand-in for the host client's lj (key bind): only the members the mod calls, holding their values.
package su.ralnetro;

public final class lj {
    private final int key;
    private final boolean mouse;
    private final boolean hold;

    public lj(int key, boolean mouse, boolean hold) {
        this.key = key;
        this.mouse = mouse;
        this.hold = hold;
    }

    public int X() {
        return key;
    }

    public boolean e() {
        return mouse;
    }

    public boolean A() {
        return hold;
    }

    @Override
    public String toString() {
        return key < 0 ? "none" : key + (mouse ? " mouse" : "") + (hold ? " hold" : "");
    }
}
