// Stand-in for Minecraft's class_5321 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public final class class_5321 {
    private final String id;

    public class_5321(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5321 key && key.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
