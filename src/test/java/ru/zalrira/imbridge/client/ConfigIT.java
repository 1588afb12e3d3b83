/*
 * These tests check the imtrust.json config in two ways. One starts separate client processes on a
 * private game directory and reads the installation id from each start's baseline. The other uses
 * the shared client's ImTrustConfig to check how the UI page, scroll and scale are clamped and
 * saved at once.
 */
package ru.zalrira.imbridge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.zalrira.imbridge.client.trust.ImTrustConfig;

/** <config>/imtrust.json across starts of the client, and the UI rules it keeps. */
class ConfigIT {
    private static Path gameDir;

    @BeforeAll
    static void start() throws Exception {
        // The shared client's game directory, read back by the UI test to inspect its saved file.
        gameDir = StandIn.start();
    }

    /** Starts the client as the README does, the mod's jar in <gameDir>/mods; returns the installation id of its baseline. */
    private static String baselineId(Path dir) throws Exception {
        // The packaged jar this test JVM loaded FabricEntrypoint from.
        Path jar = Path.of(FabricEntrypoint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(jar, Files.createDirectories(dir.resolve("mods")).resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        // Drops the jar from the child's class path, so the mod can load only from the mods
        // folder, as the copy above places it.
        String classPath = String.join(File.pathSeparator, Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !Path.of(entry).equals(jar)).toList());
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "standin.Launcher", "--gameDir", dir.toString()).redirectErrorStream(true).start();
        // Commands go in through stdin. Closing the stream after them ends the input, so the child
        // reaches quit and exits.
        client.getOutputStream().write("join\ntick 60\nserver status\nquit\n".getBytes(StandardCharsets.UTF_8));
        client.getOutputStream().close();
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A child that is still running after 60 s fails the test rather than hanging it.
        assertTrue(client.waitFor(60, TimeUnit.SECONDS));
        Matcher baseline = Pattern.compile("baseline \\d+ bytes installationId=(\\S+)").matcher(out);
        assertTrue(baseline.find(), out);
        return baseline.group(1);
    }

    @Test
    void installationIdIsKeptAcrossStartsAndABrokenFileGivesANewOne() throws Exception {
        // A directory of its own, apart from the shared client's, so the three starts see only
        // their own config.
        Path dir = Files.createTempDirectory(Path.of("target", "games"), "restarted").toAbsolutePath();
        String first = baselineId(dir);
        // A second start with an intact file must reuse the id.
        assertEquals(first, baselineId(dir));
        Path file = dir.resolve("config").resolve("imtrust.json");
        // Unparseable JSON must lead to a fresh id and a file rewritten with defaults: page home
        // and scale 100.
        Files.writeString(file, "{\"installationId\": [broken");
        String renewed = baselineId(dir);
        assertNotEquals(first, renewed);
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(renewed, saved.get("installationId").getAsString());
        assertEquals("home", saved.get("uiPage").getAsString());
        assertEquals(100, saved.get("uiScalePercent").getAsInt());
    }

    @Test
    void uiPageScrollAndScaleAreClampedAndSaved() throws Exception {
        ImTrustConfig config = ImTrustConfig.get();
        config.setUiScalePercent(200);
        // 200 is clamped to 140, the top, which uiScale gives as 1.4.
        assertEquals(1.4, config.uiScale());
        config.setUiScalePercent(10);
        // 10 is raised to 70, the bottom of the range.
        assertEquals(70, config.uiScalePercent());
        // The page is trimmed and lowercased, and a negative scroll becomes 0.
        config.setUiState(" Settings", -5);
        assertEquals("settings", config.uiPage());
        assertEquals(0, config.uiScroll());
        // A page name with a space is not accepted and falls back to home. Scroll is capped at
        // 2,000,000.
        config.setUiState("a b", 3_000_000);
        assertEquals("home", config.uiPage());
        assertEquals(2_000_000, config.uiScroll());
        // The setters write the file straight away, with no save call.
        JsonObject saved = JsonParser.parseString(Files.readString(gameDir.resolve("config").resolve("imtrust.json"))).getAsJsonObject();
        assertEquals(70, saved.get("uiScalePercent").getAsInt());
        assertEquals(2_000_000, saved.get("uiScroll").getAsInt());
    }
}
