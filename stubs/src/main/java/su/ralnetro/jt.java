// Stand-in for the host client's jt (the category list): only the members the mod calls, holding their values.
package su.ralnetro;

public final class jt {
    private static final fu COMBAT = new fu("Combat");
    private static final fu MOVEMENT = new fu("Movement");
    private static final fu RENDER = new fu("Render");
    private static final fu PLAYER = new fu("Player");
    private static final fu MISC = new fu("Misc");

    private jt() {
    }

    public static fu a() {
        return COMBAT;
    }

    public static fu b() {
        return MOVEMENT;
    }

    public static fu c() {
        return RENDER;
    }

    public static fu d() {
        return PLAYER;
    }

    public static fu e() {
        return MISC;
    }
}
