// Stand-in for Minecraft's class_327 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Measures text with the same AWT font that class_332 draws it in. */
public class class_327 {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    public static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private static final FontMetrics METRICS;

    static {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        METRICS = graphics.getFontMetrics(FONT);
        graphics.dispose();
    }

    public int method_1727(String text) {
        return METRICS.stringWidth(strip(text));
    }

    static String strip(String text) {
        return text.replaceAll("§.", "");
    }
}
