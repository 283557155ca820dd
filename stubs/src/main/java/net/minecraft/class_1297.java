// Stand-in for Minecraft's class_1297 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity whose state is set from outside; it never moves by itself. */
public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    public final String name;
    public final UUID uuid;
    public class_1937 world;
    public double x;
    public double y;
    public double z;
    public double width = 0.6;
    public double height = 1.8;
    public class_243 velocity = class_243.field_1353;
    public boolean onGround = true;
    public boolean sprinting;
    public boolean removed;
    public boolean inWater;
    public boolean inLava;
    public boolean riding;
    public boolean field_5976;
    public double field_6017;

    public class_1297(String name) {
        this.name = name;
        // Derived from the name for every entity; in the game only player UUIDs come from the
        // profile, others are random.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public class_1937 method_73183() {
        return world;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public boolean method_24828() {
        return onGround;
    }

    public class_238 method_5829() {
        return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    /**
     * Eye height is fixed at 90% of height; the game uses each entity type's own eye height.
     */
    public class_243 method_33571() {
        return new class_243(x, y + height * 0.9, z);
    }

    public float method_5739(class_1297 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public boolean method_5624() {
        return sprinting;
    }

    public void method_5728(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean method_5799() {
        return inWater;
    }

    public boolean method_5771() {
        return inLava;
    }

    public boolean method_5765() {
        return riding;
    }

    public boolean method_31481() {
        return removed;
    }

    public boolean method_5805() {
        return !removed;
    }
}
