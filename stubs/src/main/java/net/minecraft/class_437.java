// Stand-in for Minecraft's class_437 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_437 {
    public final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
    }

    public void method_25393() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
    }

    public boolean method_25421() {
        return true;
    }
}
