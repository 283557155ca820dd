// Stand-in for Minecraft's class_1041 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

public class class_1041 {
    public String title = "Minecraft 1.21.11";

    public void method_24286(String title) {
        // Printed when it changes, not on every repeat of the same title.
        if (!title.equals(this.title)) System.out.println("[title] " + title);
        this.title = title;
    }
}
