// Stand-in for Minecraft's class_332 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/** Draws onto a BufferedImage under the JOML matrix stack, so a screen can be saved as PNG. */
public class class_332 {
    public final BufferedImage image;
    private final Graphics2D graphics;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private int[] scissor;

    public class_332(BufferedImage image) {
        this.image = image;
        this.graphics = image.createGraphics();
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(class_327.FONT);
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        prepare();
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
        prepare();
        graphics.setPaint(new GradientPaint(x1, y1, new Color(top, true), x1, y2, new Color(bottom, true)));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * Keeps one rectangle, replacing any earlier one; the game pushes onto a stack, intersecting
     * with the current scissor.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        scissor = new int[]{x1, y1, x2 - x1, y2 - y1};
    }

    /**
     * Drops the clip entirely, where the game pops only the last pushed rectangle.
     */
    public void method_44380() {
        scissor = null;
    }

    /**
     * The renderer argument is ignored here; the game draws with that renderer's font.
     */
    public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        // Text whose alpha is zero is not drawn, as in the game.
        if ((color >>> 24) == 0) return;
        prepare();
        String value = class_327.strip(text.getString());
        int baseline = y + graphics.getFontMetrics().getAscent() - 1;
        if (shadow) {
            graphics.setColor(new Color((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2), true));
            graphics.drawString(value, x + 1, baseline + 1);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(value, x, baseline);
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        method_51439(renderer, text, x, y, color, true);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_51439(renderer, text, centerX - renderer.method_1727(text.getString()) / 2, y, color, true);
    }

    private void prepare() {
        Matrix3x2f m = matrices;
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissor == null ? null : new java.awt.Rectangle(scissor[0], scissor[1], scissor[2], scissor[3]));
        graphics.setTransform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
    }
}
