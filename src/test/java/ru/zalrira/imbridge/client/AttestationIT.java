package ru.zalrira.imbridge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.zalrira.imbridge.client.net.BridgeRpcClient;
import ru.zalrira.imbridge.client.trust.ImTrustClient;

/** ImTrust attestation against the server stand-in: baseline, runtime samples, full check, status, and their rules. */
class AttestationIT {
    @BeforeAll
    static void start() throws Exception {
        // Runs only if this class starts the client first. One zip and one folder are why the
        // baseline must report resourcePacks=2.
        StandIn.start(dir -> {
            Path packs = Files.createDirectories(dir.resolve("resourcepacks"));
            Files.writeString(packs.resolve("faithful.zip"), "pack");
            Files.createDirectories(packs.resolve("unpacked"));
        });
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // matches. For example, "a,b," split on "," gives 3 pieces, so the count is 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void baselineHoldsTheModsWithTheJarHashAndTheResourcePacks() throws Exception {
        StandIn.joinWithSession();
        Path jar = Path.of(FabricEntrypoint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The expected hash covers the jar's file name bytes first, then its whole content.
        digest.update(jar.getFileName().toString().getBytes(StandardCharsets.UTF_8));
        String hash = HexFormat.of().formatHex(digest.digest(Files.readAllBytes(jar)));
        String status = StandIn.run("server status");
        assertTrue(status.contains("baseline of this session received"), status);
        assertTrue(status.contains("clientJarSha256=" + hash + " mods=fabricloader,imtrust,minecraft resourcePacks=2"), status);
    }

    @Test
    void runtimeSamplesStartEightSecondsAfterActivationRepeatAndStopWithTheSession() throws Exception {
        StandIn.joinWithSession();
        long first = System.currentTimeMillis();
        // The first session lasts only about 3 s, which is too short for its first sample, due 8 s
        // after activation.
        StandIn.run("wait 3000", "disconnect");
        int mark = StandIn.printed().length();
        StandIn.joinWithSession();
        StandIn.await(mark, "Kept the runtime report");
        // The sample from the second session comes at least 3 s plus 8 s after the first join, so
        // 10 s rules out a sample from the first session.
        assertTrue(System.currentTimeMillis() - first >= 10_000L, "a sample of the first session arrived");
        mark = StandIn.printed().length();
        long sample = System.currentTimeMillis();
        // No sample within 29 s, yet one within 32 s, places the repeat interval between 29 and 32
        // seconds.
        StandIn.run("wait 29000");
        assertFalse(StandIn.printed().substring(mark).contains("Kept the runtime report"));
        StandIn.await(mark, "Kept the runtime report");
        assertTrue(System.currentTimeMillis() - sample < 32_000L);
        String status = StandIn.run("server status");
        Matcher runtime = Pattern.compile("runtime \\d+ bytes installationId=\\S+ nativeModules=(\\d+)").matcher(status);
        assertTrue(runtime.find() && Integer.parseInt(runtime.group(1)) > 0, status);
    }

    @Test
    void fullCheckProbesClassesSubmitsAndClosesItsScreen() throws Exception {
        StandIn.joinWithSession();
        int mark = StandIn.printed().length();
        // The check names one class that exists and one that does not. The screen printed after
        // Escape must still be the check screen, so Escape does not close it.
        String screen = StandIn.run("server check c1 net.minecraft.class_310 com.example.Missing", "tick 1", "key escape", "tick 1", "screen");
        assertTrue(screen.contains("screen: ImTrustCheckScreen \"ImTrust — проверка клиента\""), screen);
        StandIn.await(mark, "ImTrust full check c1 submitted successfully.");
        // The screen closes by itself once the submission succeeds.
        StandIn.awaitScreen("screen: none");
        String status = StandIn.run("server status");
        assertTrue(status.contains("checkId=c1") && status.contains("[{\"class\":\"net.minecraft.class_310\",\"present\":true},"
                + "{\"class\":\"com.example.Missing\",\"present\":false}]"), status);
    }

    @Test
    void statusWithServerAddsTheServersStatusOnlyDuringASession() throws Exception {
        StandIn.joinWithSession();
        // During a session the data carries a server object. After leave the state drops back to
        // not-sent and the server key is absent.
        JsonObject data = ImTrustClient.get().statusWithServer().join().getAsJsonObject("data");
        assertEquals("baseline-sent", data.get("state").getAsString());
        assertTrue(data.getAsJsonObject("server").get("baselineReceived").getAsBoolean());
        StandIn.leave();
        data = ImTrustClient.get().statusWithServer().join().getAsJsonObject("data");
        assertEquals("not-sent", data.get("state").getAsString());
        assertFalse(data.has("server"));
    }

    @Test
    void baselineIsSentAtMostOnceAMinute() throws Exception {
        StandIn.joinWithSession();
        // Counts the baseline lines in the status, with the two leading spaces. This avoids
        // matching other text that contains the word.
        int baselines = count(StandIn.run("server status"), "  baseline ");
        ImTrustClient.get().submitBaselineAsync();
        // The join's own baseline was sent moments ago, so a second submit within the minute adds
        // no line, even after 10 ticks.
        assertEquals(baselines, count(StandIn.run("tick 10", "server status"), "  baseline "));
    }

    @Test
    void checkStartIsIgnoredPastItsDeadlineOrWhileACheckRuns() throws Exception {
        StandIn.joinWithSession();
        // Uses the live session's nonce, so only the past deadline, 10 s ago, can be why the event
        // is ignored.
        String nonce = BridgeSession.get().signal().orElseThrow().nonce();
        String late = "{\"type\":\"event\",\"protocol\":2,\"nonce\":\"" + nonce + "\",\"event\":\"imtrust:check/start\","
                + "\"payload\":{\"checkId\":\"late\",\"deadline\":" + (System.currentTimeMillis() - 10_000L) + "}}";
        BridgeRpcClient.get().receive(late.getBytes(StandardCharsets.UTF_8));
        assertTrue(StandIn.run("tick 2", "screen").contains("screen: none"));
        int mark = StandIn.printed().length();
        // c3 arrives while c2 is still running. The status must hold c2 alone, not c3 and not the
        // late check.
        StandIn.run("server check c2", "server check c3");
        StandIn.await(mark, "ImTrust full check c2 submitted successfully.");
        String status = StandIn.run("tick 10", "server status");
        assertTrue(status.contains("checkId=c2") && !status.contains("checkId=c3") && !status.contains("checkId=late"), status);
    }
}
