// Stand-in for the host client's _w (rotation): only the members the mod calls, holding their values.
package su.ralnetro;

public final class _w {
    private final float yaw;
    private final float pitch;

    public _w(float yaw, long key, float pitch, boolean silent, Object source, int priority, Object callback) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float q() {
        return yaw;
    }

    public float N() {
        return pitch;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "yaw=%.2f pitch=%.2f", yaw, pitch);
    }
}
