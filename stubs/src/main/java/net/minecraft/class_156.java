// Stand-in for Minecraft's class_156 (intermediary name): only the operating-system helper the mod calls; opening prints the path.
package net.minecraft;

import java.io.File;

public class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    public static class class_158 {
        public void method_672(File file) {
            System.out.println("[open] " + file);
        }
    }
}
