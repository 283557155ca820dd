// Stand-in for the host client's setting base: a named value that the ClickGUI reads and sets.
package su.ralnetro;

public abstract class StandInSetting {
    public final String name;
    private Object value;

    protected StandInSetting(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public Object F() {
        return value;
    }

    public void H(Object value) {
        this.value = value;
    }
}
