// Stand-in for the host client's fu (module category): only the members the mod calls, holding their values.
package su.ralnetro;

public final class fu {
    private final String name;

    public fu(String name) {
        this.name = name;
    }

    public String q() {
        return name;
    }
}
