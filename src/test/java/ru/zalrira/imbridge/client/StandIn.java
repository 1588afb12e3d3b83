package ru.zalrira.imbridge.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;

import net.minecraft.class_310;

import standin.Launcher;

/**
 * Test helper: the stand-in client of this test JVM, started once with the mod's packaged jar on the class path,
 * driven by the launcher's commands. Everything printed, log lines included, is kept to be read back.
 */
final class StandIn {
    /**
     * A fixed UUID for the player Steve, so every start uses the same identity.
     */
    static final UUID PLAYER = UUID.fromString("3d8f2c41-7b1e-4a55-9c0d-2f6e8a1b4c77");
    /**
     * Grows for the life of the JVM and is locked on itself, since any thread may print.
     */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    private static Launcher launcher;
    private static Path gameDir;

    private StandIn() {
    }

    /** Starts the client in a new game directory, which prepare may fill first; later calls reuse it. */
    static synchronized Path start(ThrowingConsumer<Path> prepare) throws Exception {
        // Only the first call creates the client. A later class's prepare never runs, and that
        // class gets the directory the first class made.
        if (launcher == null) {
            gameDir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "games")), "client").toAbsolutePath();
            prepare.accept(gameDir);
            PrintStream console = System.out;
            // Copies every write into PRINTED and then to the console, so the output still appears
            // in the console.
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(byte[] bytes, int offset, int length) {
                    synchronized (PRINTED) {
                        PRINTED.write(bytes, offset, length);
                    }
                    console.write(bytes, offset, length);
                }

                @Override
                public void write(int b) {
                    // Routes single bytes through the array form, so both paths are recorded in
                    // the same way.
                    write(new byte[]{(byte) b}, 0, 1);
                }
            }, true, StandardCharsets.UTF_8));
            launcher = Launcher.start(gameDir, "Steve", PLAYER);
        }
        return gameDir;
    }

    static Path start() throws Exception {
        return start(dir -> { });
    }

    /** Everything printed since the start. */
    static String printed() {
        synchronized (PRINTED) {
            return PRINTED.toString(StandardCharsets.UTF_8);
        }
    }

    /** Runs the commands; returns what was printed meanwhile. */
    static String run(String... commands) throws Exception {
        // Marks are lengths of the decoded string, so they stay valid as long as the buffer only
        // grows.
        int mark = printed().length();
        for (String command : commands) launcher.command(command);
        return printed().substring(mark);
    }

    /** Waits until what was printed from mark on holds text; returns it. */
    static String await(int mark, String text) throws Exception {
        // Polls every 20 ms for up to 15 s. fail throws, so its generic return only satisfies the
        // compiler.
        long end = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < end) {
            String since = printed().substring(mark);
            if (since.contains(text)) return since;
            Thread.sleep(20L);
        }
        return fail("Not printed: " + text + "\n--- printed:\n" + printed().substring(mark));
    }

    /** Prints the screen every few ticks until it shows text; returns that printout. */
    static String awaitScreen(String text) throws Exception {
        long end = System.currentTimeMillis() + 15_000L;
        String screen = "";
        while (System.currentTimeMillis() < end) {
            screen = run("screen");
            if (screen.contains(text)) return screen;
            // Advances 4 ticks between printouts, so the screen has a chance to change.
            run("tick 4");
        }
        return fail("The screen never showed: " + text + "\n--- last:\n" + screen);
    }

    /** Leaves any server, joins the bridge server and waits for the baseline; returns what was printed. */
    static String joinWithSession() throws Exception {
        leave();
        int mark = printed().length();
        run("join");
        // Waits for the baseline rather than for activation alone, because data requests depend on
        // the baseline.
        return await(mark, "ImTrust baseline submitted successfully.");
    }

    static void leave() throws Exception {
        // The check runs on the client thread. A disconnect is issued only when
        // class_310.method_1551().field_1724 is non-null, so calling leave when not in a game is
        // harmless.
        if (onClient(() -> class_310.method_1551().field_1724 != null)) run("disconnect");
    }

    /** Runs on the client thread and returns its result. */
    static <T> T onClient(Callable<T> task) throws Exception {
        // Hands the task to the client's executor. A checked exception is wrapped, and join
        // rethrows it as a CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.call();
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }, class_310.method_1551()::execute).join();
    }

    /**
     * Lets the prepare lambda throw checked I/O exceptions, which Consumer cannot do.
     */
    @FunctionalInterface
    interface ThrowingConsumer<T> {
        void accept(T value) throws Exception;
    }
}
