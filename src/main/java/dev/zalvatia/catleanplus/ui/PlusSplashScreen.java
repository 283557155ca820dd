/*
 * Plays a timed, animated splash screen, shows the state of GitHubUpdateService while it runs, and
 * then switches to the screen it was given. The tick method drives the timing. Fading starts once
 * the intro has run for 3.4 s and the update service is no longer busy, and the screen finishes
 * 1.15 s after the fade starts, or at a 60 s cap. Every frame, the render method derives each
 * fade, slide and sweep from the nanoseconds elapsed since construction. During the fade it draws
 * the return screen underneath, so the splash dissolves into it. The two methods share state
 * through fadeStartedNs, lastRenderNs, displayedUpdateProgress and finished.
 */
package dev.zalvatia.catleanplus.ui;

import dev.zalvatia.catleanplus.update.GitHubUpdateService;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;

public final class PlusSplashScreen extends class_437 {

    /**
     * Intro length; render measures progress as elapsed / INTRO_NS, and each entrance animation
     * starts and ends at a fraction of it.
     */
    private static final long INTRO_NS = 3_400_000_000L;
    /**
     * Hard cap: once reached, the tick method finishes even if the update service is still busy
     * and no fade has begun.
     */
    private static final long MAX_WAIT_NS = 60_000_000_000L;
    /**
     * Fade length, counted from fadeStartedNs; tick finishes the screen after it and render eases
     * the exit over it.
     */
    private static final long FADE_OUT_NS = 1_150_000_000L;

    /**
     * Shown after the intro; both finishIntro and the fade underlay ignore it when it is null or
     * this same object.
     */
    private final class_437 returnScreen;
    /**
     * Captured at construction, so all timing starts when the screen is built, not when it is
     * first drawn.
     */
    private final long startedNs = System.nanoTime();

    /**
     * Zero means no fade yet; tick sets it once and nothing resets it.
     */
    private long fadeStartedNs;
    /**
     * Zero before the first frame, so the first frame gets a frame time of zero and leaves the
     * smoothed progress unchanged.
     */
    private long lastRenderNs;
    /**
     * Smoothed copy of the service progress; it eases toward the live value every frame so the bar
     * never jumps.
     */
    private double displayedUpdateProgress;
    /**
     * Stops finishIntro from running again on later ticks while the screen switch takes effect.
     */
    private boolean finished;

    public PlusSplashScreen(class_437 returnScreen) {
        super(class_2561.method_43470("RalneTro Plus v0.2.37"));
        this.returnScreen = returnScreen;
    }

    @Override
    public void method_25393() {
        long now = System.nanoTime();
        long elapsed = now - this.startedNs;

        // The cap is checked first, and the return skips the fade logic on the tick that finishes.
        if (!this.finished && elapsed >= MAX_WAIT_NS) {
            finishIntro();
            return;
        }

        // Start fading out once the intro has played and no update work is running.
        if (this.fadeStartedNs == 0L && elapsed >= INTRO_NS && !GitHubUpdateService.isBusy()) {
            this.fadeStartedNs = now;
        }

        // Finishes only after a full fade, so the last rendered frame has alpha near zero and the
        // switch is not visible.
        if (!this.finished && this.fadeStartedNs != 0L && now - this.fadeStartedNs >= FADE_OUT_NS) {
            finishIntro();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        long now = System.nanoTime();
        // Clamped at zero so a negative difference cannot give negative progress.
        long elapsed = Math.max(0L, now - this.startedNs);
        double progress = clamp(elapsed / (double) INTRO_NS, 0.0, 1.0);

        // The entrance reaches full strength at 32% of the intro, about 1.09 s; for example, 0.5 s
        // gives 0.5/3.4/0.32 ≈ 0.46, eased to about 0.95.
        double enter = easeOutQuint(clamp(progress / 0.32, 0.0, 1.0));
        // easeInOutQuint(0.5) is 0.5, so halfway through the fade, with enter at 1, alpha is about
        // 128.
        double exitProgress = this.fadeStartedNs == 0L ? 0.0 : easeInOutQuint((now - this.fadeStartedNs) / (double) FADE_OUT_NS);
        double exit = this.fadeStartedNs == 0L ? 1.0 : 1.0 - exitProgress;
        int alpha = (int) Math.round(255.0 * clamp(enter * exit, 0.0, 1.0));

        // The return screen is drawn first so the fading layers on top reveal it.
        if (this.fadeStartedNs != 0L && this.returnScreen != null && this.returnScreen != this) {
            this.returnScreen.method_25394(context, mouseX, mouseY, deltaTicks);
        }

        // The background stays fully opaque until the fade starts, then follows exit down to zero.
        int backgroundAlpha = this.fadeStartedNs == 0L ? 255 : (int) Math.round(255.0 * exit);
        renderBackground(context, elapsed, backgroundAlpha);

        // Capped at 0.1 s so a stalled frame cannot jump the bar. At 60 fps the blend 1 - e^(-9t)
        // is about 0.14, so each frame closes roughly 14% of the remaining gap whatever the frame
        // rate.
        double frameSeconds = this.lastRenderNs == 0L ? 0.0 : Math.min(0.1, (now - this.lastRenderNs) / 1_000_000_000.0);
        this.lastRenderNs = now;
        double progressBlend = 1.0 - Math.exp(-9.0 * frameSeconds);
        this.displayedUpdateProgress += (GitHubUpdateService.getProgress() - this.displayedUpdateProgress) * progressBlend;

        // Window width minus a 44 px margin, clamped to 260–460 px; a 300 px window gives 256,
        // raised to 260.
        int cardWidth = Math.min(460, Math.max(260, this.field_22789 - 44));
        int cardHeight = 166;
        int cardX = this.field_22789 / 2 - cardWidth / 2;
        int targetY = this.field_22790 / 2 - cardHeight / 2;
        // The card slides up from 34 px below centre as it enters and rises a further 16 px as it
        // fades.
        int cardY = targetY + (int) Math.round((1.0 - enter) * 34.0) - (int) Math.round(exitProgress * 16.0);

        int cardAlpha = alpha * 238 / 255;
        // Shadow and glow rectangles are offset below and around the card, and their alphas scale
        // with the shared alpha.
        context.method_25294(cardX - 7, cardY + 9, cardX + cardWidth + 7, cardY + cardHeight + 10, argb(alpha * 44 / 255, 0, 0, 0));
        context.method_25294(cardX - 3, cardY + 4, cardX + cardWidth + 3, cardY + cardHeight + 5, argb(alpha * 58 / 255, 104, 18, 145));
        context.method_25296(cardX, cardY, cardX + cardWidth, cardY + cardHeight, argb(cardAlpha, 20, 15, 31), argb(cardAlpha, 9, 8, 17));
        drawFrame(context, cardX, cardY, cardWidth, cardHeight, argb(alpha * 135 / 255, 126, 73, 159));

        int accentY = cardY + 1;
        context.method_25294(cardX + 1, accentY, cardX + cardWidth - 1, accentY + 2, argb(alpha * 105 / 255, 119, 46, 150));
        int accentWidth = Math.max(44, cardWidth / 5);
        // One sweep takes 1.9 s; accentX runs from cardX - accentWidth to cardX + cardWidth, so
        // the highlight enters at the left and leaves at the right, clipped to the card's inner
        // edge.
        double accentPhase = (elapsed % 1_900_000_000L) / 1_900_000_000.0;
        int accentX = cardX + (int) Math.round((cardWidth + accentWidth) * accentPhase) - accentWidth;
        int accentLeft = Math.max(cardX + 1, accentX);
        int accentRight = Math.min(cardX + cardWidth - 1, accentX + accentWidth);
        if (accentRight > accentLeft) {
            context.method_25294(accentLeft, accentY, accentRight, accentY + 2, argb(alpha, 232, 76, 255));
        }

        // The logo starts at 6% of the intro and is fully in at 32%.
        double logoEnter = easeOutCubic(clamp((progress - 0.06) / 0.26, 0.0, 1.0));
        int logoAlpha = (int) Math.round(alpha * logoEnter);
        int logoY = cardY + 30;
        String main = "RALNETRO";
        String plus = " PLUS v0.2.37";
        int mainWidth = this.field_22793.method_1727(main);
        int plusWidth = this.field_22793.method_1727(plus);
        // Centres the combined width of both strings; the second string is drawn straight after
        // the first.
        int textX = (this.field_22789 - mainWidth - plusWidth) / 2;
        // The 4 px extra lets the reveal clear the last glyph. The rectangle passed before the
        // text draws ends at textX + revealWidth, so the text is uncovered left to right as
        // logoEnter grows.
        int revealWidth = (int) Math.ceil((mainWidth + plusWidth + 4) * logoEnter);
        if (revealWidth > 0) {
            context.method_44379(textX - 2, logoY - 2, textX + revealWidth, logoY + 12);
            context.method_27535(this.field_22793, class_2561.method_43470(main), textX, logoY, argb(logoAlpha, 247, 245, 251));
            context.method_27535(this.field_22793, class_2561.method_43470(plus), textX + mainWidth, logoY, argb(logoAlpha, 232, 79, 255));
            context.method_44380();
        }

        // The subtitle fades in between 16% and 40% of the intro.
        int subtitleAlpha = (int) Math.round(alpha * clamp((progress - 0.16) / 0.24, 0.0, 1.0));
        context.method_27534(this.field_22793, class_2561.method_43470("PREMIUM CLIENT EXPERIENCE"), this.field_22789 / 2, logoY + 18, argb(subtitleAlpha, 175, 160, 190));

        int dividerY = cardY + 66;
        context.method_25294(cardX + 24, dividerY, cardX + cardWidth - 24, dividerY + 1, argb(alpha * 42 / 255, 255, 255, 255));
        // The dot crosses the divider every 2.6 s, inset 24 px from each side.
        int dotX = cardX + 24 + (int) Math.round((cardWidth - 48) * ((elapsed % 2_600_000_000L) / 2_600_000_000.0));
        context.method_25294(dotX - 1, dividerY - 1, dotX + 2, dividerY + 2, argb(alpha * 190 / 255, 224, 64, 255));

        renderUpdateStatus(context, elapsed, alpha, cardX, cardY, cardWidth);

        // 18 px below the card, but never lower than 20 px above the window bottom.
        context.method_27534(this.field_22793, class_2561.method_43470("ENHANCED BY EXAMPLEDEV  \u2022  SECURE UPDATE CHANNEL"), this.field_22789 / 2, Math.min(this.field_22790 - 20, cardY + cardHeight + 18), argb(alpha * 150 / 255, 140, 127, 153));
    }

    /**
     * The status block fades in between 23% and 48% of the intro, on top of the shared alpha.
     */
    private void renderUpdateStatus(class_332 context, long elapsed, int alpha, int cardX, int cardY, int cardWidth) {
        int contentAlpha = (int) Math.round(alpha * clamp((elapsed / (double) INTRO_NS - 0.23) / 0.25, 0.0, 1.0));
        GitHubUpdateService.UpdateState updateState = GitHubUpdateService.getState();
        // A switch expression over the enum must cover every constant, so adding a state needs a
        // label here.
        String stateLabel = switch (updateState) {
            case STARTING -> "INITIALIZING";
            case CHECKING -> "CHECKING GITHUB";
            case DOWNLOADING -> "DOWNLOADING UPDATE";
            case VERIFYING -> "VERIFYING SHA-256";
            case RESTARTING -> "RESTARTING MINECRAFT";
            case UP_TO_DATE -> "READY";
            case MANUAL_RESTART -> "RESTART REQUIRED";
            case FAILED -> "OFFLINE MODE";
        };

        int labelWidth = this.field_22793.method_1727(stateLabel);
        int labelX = this.field_22789 / 2 - labelWidth / 2;
        int labelY = cardY + 79;
        context.method_25294(labelX - 8, labelY - 4, labelX + labelWidth + 8, labelY + 13, argb(contentAlpha * 48 / 255, 219, 66, 255));
        context.method_27534(this.field_22793, class_2561.method_43470(stateLabel), this.field_22789 / 2, labelY, argb(contentAlpha, 229, 213, 235));

        // Trimmed to the track width so long messages stay inside the card.
        String status = ellipsize(GitHubUpdateService.getStatusText(), cardWidth - 52);
        context.method_27534(this.field_22793, class_2561.method_43470(status), this.field_22789 / 2, cardY + 104, argb(contentAlpha * 210 / 255, 181, 166, 194));

        int trackX = cardX + 26;
        int trackY = cardY + 126;
        int trackWidth = cardWidth - 52;
        context.method_25294(trackX, trackY, trackX + trackWidth, trackY + 5, argb(contentAlpha * 48 / 255, 255, 255, 255));
        context.method_25294(trackX, trackY + 1, trackX + trackWidth, trackY + 4, argb(contentAlpha * 90 / 255, 40, 29, 49));

        // States without measurable progress show an indeterminate sweep instead of a filled bar.
        if (updateState == GitHubUpdateService.UpdateState.CHECKING || updateState == GitHubUpdateService.UpdateState.STARTING || updateState == GitHubUpdateService.UpdateState.VERIFYING) {
            // Cycles every 1.1 s and uses the same enter, exit and clipping as the card accent.
            int sweepWidth = Math.max(36, trackWidth / 5);
            double phase = (elapsed % 1_100_000_000L) / 1_100_000_000.0;
            int sweepX = trackX + (int) Math.round((trackWidth + sweepWidth) * phase) - sweepWidth;
            int left = Math.max(trackX, sweepX);
            int right = Math.min(trackX + trackWidth, sweepX + sweepWidth);
            if (right > left) {
                context.method_25294(left, trackY, right, trackY + 5, argb(contentAlpha, 224, 69, 255));
            }
        } else {
            // The filled width uses the smoothed progress clamped to 0–1; the 4 px head highlight
            // is clipped to the track.
            int updateWidth = (int) Math.round(trackWidth * clamp(this.displayedUpdateProgress, 0.0, 1.0));
            if (updateWidth > 0) {
                context.method_25296(trackX, trackY, trackX + updateWidth, trackY + 5, argb(contentAlpha, 178, 48, 245), argb(contentAlpha, 243, 83, 255));
                int head = trackX + updateWidth;
                context.method_25294(Math.max(trackX, head - 2), trackY - 1, Math.min(trackX + trackWidth, head + 2), trackY + 6, argb(contentAlpha * 190 / 255, 250, 190, 255));
            }
        }

        context.method_27534(this.field_22793, class_2561.method_43470("STABLE  /  v0.2.37"), this.field_22789 / 2, cardY + 143, argb(contentAlpha * 150 / 255, 142, 126, 157));
    }

    private void renderBackground(class_332 context, long elapsed, int alpha) {
        // A solid fill under a vertical gradient, both using the given alpha, so the whole
        // backdrop fades together.
        context.method_25294(0, 0, this.field_22789, this.field_22790, argb(alpha, 4, 3, 9));
        context.method_25296(0, 0, this.field_22789, this.field_22790, argb(alpha, 19, 8, 33), argb(alpha, 3, 3, 7));

        // pulse swings between 0 and 1 with a period of about 2.64 s, so the glow alpha varies
        // from 18 to 36.
        double pulse = 0.5 + Math.sin(elapsed / 420_000_000.0) * 0.5;
        int glowWidth = Math.max(220, this.field_22789 / 2);
        int glowLeft = this.field_22789 / 2 - glowWidth / 2;
        context.method_25296(glowLeft, 0, glowLeft + glowWidth, this.field_22790, argb((int) (18.0 + pulse * 18.0), 147, 39, 206), argb(2, 235, 62, 255));

        // travel advances once every 14 ms. Particles move at one to three times that speed (index
        // % 3), wrap over width + 48 and shift by -24 so they enter and leave off-screen.
        // Math.max(1, ...) keeps floorMod from dividing by zero on a zero-height window.
        long travel = elapsed / 14_000_000L;
        for (int index = 0; index < 30; index++) {
            int x = Math.floorMod((int) (index * 137L + travel * (1 + (index % 3))), this.field_22789 + 48) - 24;
            int baseY = Math.floorMod(index * 71, Math.max(1, this.field_22790));
            int y = baseY + (int) Math.round(Math.sin(elapsed / 510_000_000.0 + index * 0.73) * 10.0);
            int particleAlpha = alpha * (30 + (index % 5) * 12) / 255;
            // Indices 0, 9, 18 and 27 are 2 px; all others are 1 px.
            int size = index % 9 == 0 ? 2 : 1;
            context.method_25294(x, y, x + size, y + size, argb(particleAlpha, 225, 126, 255));
        }

        // The 90 px band moves 1 px every 7.5 ms and wraps over width + 180, starting 90 px off
        // the left edge.
        int scanX = Math.floorMod((int) (elapsed / 7_500_000L), this.field_22789 + 180) - 90;
        context.method_25296(scanX, 0, scanX + 90, this.field_22790, argb(alpha * 10 / 255, 255, 255, 255), argb(0, 255, 255, 255));
    }

    /**
     * Four 1 px edges drawn inside the given rectangle.
     */
    private void drawFrame(class_332 context, int x, int y, int frameWidth, int frameHeight, int color) {
        context.method_25294(x, y, x + frameWidth, y + 1, color);
        context.method_25294(x, y + frameHeight - 1, x + frameWidth, y + frameHeight, color);
        context.method_25294(x, y, x + 1, y + frameHeight, color);
        context.method_25294(x + frameWidth - 1, y, x + frameWidth, y + frameHeight, color);
    }

    /**
     * Returns the value unchanged if it fits. Otherwise it drops characters from the end until the
     * prefix plus "..." fits, and returns just "..." if no prefix does.
     */
    private String ellipsize(String value, int maxWidth) {
        if (this.field_22793.method_1727(value) <= maxWidth) return value;
        String suffix = "...";
        int end = value.length();
        while (end > 0 && this.field_22793.method_1727(value.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return value.substring(0, end) + suffix;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Falls back to a new class_442 when there is no usable return screen.
     */
    private void finishIntro() {
        this.finished = true;
        class_310 minecraft = class_310.method_1551();
        minecraft.method_1507(this.returnScreen != null && this.returnScreen != this ? this.returnScreen : new class_442());
    }

    /**
     * Each channel is clamped, so an alpha that goes negative during a fade becomes 0 and cannot
     * wrap into the colour bits.
     */
    private static int argb(int alpha, int red, int green, int blue) {
        return (clampInt(alpha, 0, 255) << 24) | (clampInt(red, 0, 255) << 16) | (clampInt(green, 0, 255) << 8) | clampInt(blue, 0, 255);
    }

    private static int clampInt(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * These two easings do not clamp their input, so callers clamp it to 0–1 first.
     */
    private static double easeOutCubic(double value) {
        double inverse = 1.0 - value;
        return 1.0 - inverse * inverse * inverse;
    }

    private static double easeOutQuint(double value) {
        double inverse = 1.0 - value;
        return 1.0 - inverse * inverse * inverse * inverse * inverse;
    }

    /**
     * 4x³ on the first half and its mirror on the second; both branches give 0.5 at x = 0.5, and
     * the input is clamped.
     */
    private static double easeInOutCubic(double value) {
        double clamped = clamp(value, 0.0, 1.0);
        return clamped < 0.5 ? 4.0 * clamped * clamped * clamped : 1.0 - Math.pow(-2.0 * clamped + 2.0, 3.0) / 2.0;
    }

    /**
     * The quintic form of the same curve: 16x⁵ up to the midpoint, mirrored above it.
     */
    private static double easeInOutQuint(double value) {
        double clamped = clamp(value, 0.0, 1.0);
        return clamped < 0.5 ? 16.0 * clamped * clamped * clamped * clamped * clamped : 1.0 - Math.pow(-2.0 * clamped + 2.0, 5.0) / 2.0;
    }
}
