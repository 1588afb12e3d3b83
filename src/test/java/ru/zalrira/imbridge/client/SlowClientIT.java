/*
 * These tests give the shared client a 3 GiB sparse resource pack, so hashing keeps the baseline
 * and full check busy for a while. This exposes the in-between states: a data screen opened before
 * the baseline arrives must ask the player to wait, and a finish event from the server must close
 * a check that is still running.
 */
package ru.zalrira.imbridge.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A client whose reports take a while: a large resource pack (a sparse file) keeps the baseline and the full
 * check hashing for a second or two after they start.
 */
class SlowClientIT {
    @BeforeAll
    static void start() throws Exception {
        StandIn.start(dir -> {
            try (RandomAccessFile pack = new RandomAccessFile(Files.createDirectories(dir.resolve("resourcepacks")).resolve("large.zip").toFile(), "rw")) {
                // 3L << 30 is 3 × 2^30, which is 3,221,225,472 bytes. setLength extends the file
                // without writing its content.
                pack.setLength(3L << 30);
            }
        });
    }

    @Test
    void dataScreenAsksToWaitUntilTheBaselineArrives() throws Exception {
        StandIn.leave();
        int mark = StandIn.printed().length();
        StandIn.run("join");
        StandIn.await(mark, "Trusted ZalriRa session activated");
        // The account tile is clicked right after activation, while the baseline is still being
        // hashed.
        String screen = StandIn.run("key z", "tick 2", "click Мой аккаунт", "tick 4", "screen");
        assertTrue(screen.contains("text: Дождитесь завершения проверки ImTrust"), screen);
        // Confirms the wait notice was shown before the baseline had been sent.
        assertFalse(StandIn.printed().substring(mark).contains("ImTrust baseline submitted successfully."));
    }

    @Test
    void finishEventClosesARunningCheck() throws Exception {
        StandIn.joinWithSession();
        int mark = StandIn.printed().length();
        assertTrue(StandIn.run("server check s1", "tick 2", "screen").contains("screen: ImTrustCheckScreen"));
        // The server ends s1 before the client submits. The client shows the finished text, closes
        // the screen and never submits s1.
        StandIn.run("server finish s1 ok");
        assertTrue(StandIn.run("tick 2", "screen").contains("text: Проверка завершена"));
        StandIn.awaitScreen("screen: none");
        assertFalse(StandIn.printed().substring(mark).contains("full check s1 submitted"));
    }
}
