// Stand-in for Minecraft's class_310 (intermediary name): only the members the mod calls, as plain state.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The client: its player, world, screen and task queue are set by whoever runs it. */
public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final class_1041 window = new class_1041();
    public final class_327 field_1772 = new class_327();
    public final class_636 field_1761 = new class_636();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_634 networkHandler;
    public boolean singleplayer;
    public volatile boolean running = true;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1041 method_22683() {
        return window;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, 854, 480);
        System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, as the client's render thread does each frame. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public void method_1592() {
        running = false;
    }

    public boolean method_1542() {
        return singleplayer;
    }
}
