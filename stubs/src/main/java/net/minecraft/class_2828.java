// Stand-in for Minecraft's class_2828 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import java.util.Locale;

public abstract class class_2828 implements class_2596 {
    public static class class_2829 extends class_2828 {
        private final double x;
        private final double y;
        private final double z;
        private final boolean onGround;
        private final boolean horizontalCollision;

        public class_2829(double x, double y, double z, boolean onGround, boolean horizontalCollision) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.onGround = onGround;
            this.horizontalCollision = horizontalCollision;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "PositionAndOnGround x=%.4f y=%.4f z=%.4f onGround=%s collision=%s",
                    x, y, z, onGround, horizontalCollision);
        }
    }
}
