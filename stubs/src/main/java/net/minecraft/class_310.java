// Stand-in for Minecraft's client (MinecraftClient, intermediary class_310), not the game's code. It keeps the
// state the mod reads, runs tasks queued for the client thread, and ticks 20 times a second of real time:
// the current screen's tick, the end-of-tick listeners, then one frame drawn as text.
package net.minecraft;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile class_310 instance;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final class_1041 window = new class_1041();
    private final class_1060 textureManager = new class_1060();
    private final Thread thread = Thread.currentThread();
    private volatile boolean running = true;
    private long ticks;
    public final class_327 textRenderer = new class_327();
    public volatile class_746 field_1724;
    public volatile class_638 field_1687;
    public volatile class_437 field_1755;

    /** Made on the thread that becomes the client thread. */
    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    /** The connection of the player in game, or null. */
    public class_634 method_1562() {
        class_746 player = field_1724;
        return player == null ? null : player.field_3944;
    }

    public void method_1507(class_437 screen) {
        // Out of a world, the game shows the title screen where no screen is asked for.
        if (screen == null && field_1687 == null) screen = new class_442();
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4489(), window.method_4506());
    }

    /** The stand-in's own: draws the current screen as text. */
    public class_332 render() {
        class_332 context = new class_332();
        if (field_1755 != null) field_1755.method_25394(context, -1, -1, 0.0F);
        return context;
    }

    /** The stand-in's own: the client loop, on the client thread, until stop. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            next += TICK_NANOS;
            try {
                // Tasks run as they arrive until the deadline, so a task queued from another
                // thread waits at most one tick; when the loop falls behind, wait is not positive
                // and tick runs at once.
                for (long wait; (wait = next - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) task.run();
                }
                tick();
            } catch (InterruptedException stopped) {
                return;
            } catch (RuntimeException | LinkageError error) {
                System.err.println("Client thread error: " + error);
                error.printStackTrace();
            }
        }
    }

    private void tick() {
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        render();
        synchronized (this) {
            ticks++;
            notifyAll();
        }
    }

    /** The stand-in's own: waits on another thread until the client has ticked count more times. */
    public synchronized void awaitTicks(long count) throws InterruptedException {
        // The count starts from the ticks done at the moment of the call; the one-second waits
        // recheck running, so after stop the method returns without reaching the count.
        long target = ticks + count;
        while (ticks < target && running) wait(1_000L);
    }

    public void stop() {
        running = false;
    }
}
