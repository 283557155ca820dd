// Stand-in for Minecraft's class_2848 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_2848 implements class_2596 {
    private final class_1297 entity;
    private final class_2849 mode;

    public class_2848(class_1297 entity, class_2849 mode) {
        this.entity = entity;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "ClientCommand " + mode + " " + entity.method_5477().getString();
    }

    public enum class_2849 {
        field_12981("START_SPRINTING"), field_12985("STOP_SPRINTING");

        private final String label;

        class_2849(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
