/*
 * Runs the client side of a challenge-based activation handshake and handles the portal and
 * diagnostics keys. Each join clears state and makes a fresh challenge. tick then sends probes
 * carrying that challenge until a signal arrives, and receiveSignal verifies it against
 * field_1724.method_5667() and the challenge before starting the RPC session, BridgeSession and
 * ImTrustClient. The static counters and last-error text feed the F8 diagnostics line, and a
 * server probe_request restarts the handshake through prepareReprobe.
 */
package ru.zalrira.imbridge.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalrira.imbridge.client.net.BridgeRpcClient;
import ru.zalrira.imbridge.client.net.ClientRequestPayload;
import ru.zalrira.imbridge.client.platform.Platform;
import ru.zalrira.imbridge.client.security.SignalVerifier;
import ru.zalrira.imbridge.client.security.TrustedSignal;
import ru.zalrira.imbridge.client.trust.ImTrustClient;
import ru.zalrira.imbridge.client.ui.PortalScreen;

/** Loader-neutral native client controller for ImTrust. */
public final class ImBridgeClient {
    public static final Logger LOGGER = LoggerFactory.getLogger("ImTrust");
    private static final SignalVerifier SIGNAL_VERIFIER = new SignalVerifier();

    /** Default key bindings: Z opens the portal, F8 logs diagnostics. */
    private class_304 openDocs = new class_304("key.imbridge.open_docs", class_3675.class_307.field_1668, GLFW.GLFW_KEY_Z, "key.category.imbridge.main");
    private class_304 diagnosticsKey = new class_304("key.imbridge.diagnostics", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F8, "key.category.imbridge.main");
    /**
     * These fields are static so that the static prepareReprobe can reset the challenge and probe
     * counters.
     */
    private static volatile int probeTicks;
    private static volatile int probeAttempts;
    private static volatile int signalPackets;
    private static volatile int signalAccepted;
    /**
     * Holds the outcome text of the latest signal or probe for the diagnostics line.
     */
    private static volatile String lastSignalError = "ещё не получен";
    private static volatile long lastSignalAt;
    /**
     * Remembers the previous tick's raw Z state so a press is detected only on the up-to-down
     * edge.
     */
    private boolean rawZWasDown;
    /**
     * Empty until joined, and a blank value makes trySendProbe create a challenge on demand.
     */
    private static volatile String clientChallenge = "";
    private static final SecureRandom RANDOM = new SecureRandom();

    public void initialize() {
        LOGGER.info("ImTrust native client initialized ({}).", Platform.loader());
    }

    public void receiveSignal(byte[] bytes) {
        // All handling runs through execute on class_310.method_1551(), so counter and session
        // changes happen there rather than on the calling thread.
        class_310.method_1551().execute(() -> {
            signalPackets++;
            lastSignalAt = System.currentTimeMillis();
            LOGGER.info("Received ImTrust activation payload ({} bytes).", bytes.length);
            try {
                // A probe_request with protocol 2 is not a signal: it triggers prepareReprobe and
                // stops. Any parse failure or other shape is swallowed, and the bytes still go on
                // to verification.
                JsonObject raw = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                if (raw.has("type") && "probe_request".equals(raw.get("type").getAsString())
                        && raw.has("protocol") && raw.get("protocol").getAsInt() == 2) {
                    prepareReprobe();
                    lastSignalError = "server requested challenge refresh";
                    return;
                }
            } catch (Throwable ignored) {
            }
            // Verification needs field_1724.method_5667(), so a packet that arrives before
            // field_1724 exists is dropped and counted only in signalPackets.
            if (class_310.method_1551().field_1724 == null) {
                lastSignalError = "пакет пришёл до создания игрока";
                LOGGER.warn("ImTrust activation payload arrived before the client player existed.");
                return;
            }
            // Once a session is active, later hellos are not re-verified. Only prepareReprobe,
            // joined or disconnected clear it so that a new signal can be accepted.
            if (BridgeSession.get().isActive()) {
                lastSignalError = "duplicate hello ignored";
                LOGGER.debug("Ignored duplicate ImTrust hello for an already active session.");
                return;
            }
            try {
                TrustedSignal trusted = SIGNAL_VERIFIER.verify(
                        bytes,
                        class_310.method_1551().field_1724.method_5667(),
                        clientChallenge);
                // If verify throws, none of these steps runs and the session stays inactive.
                BridgeRpcClient.get().beginSession();
                BridgeSession.get().activate(trusted);
                ImTrustClient.get().onSessionActivated();
                signalAccepted++;
                lastSignalError = "нет";
                LOGGER.info("Trusted ZalriRa session activated (docs {}).", trusted.docsVersion());
            } catch (Exception error) {
                lastSignalError = error.getClass().getSimpleName() + ": " + error.getMessage();
                LOGGER.warn("Rejected ImTrust activation signal: {}", lastSignalError);
            }
        });
    }

    public void joined() {
        // Clears everything again even after disconnected, so each join starts with zeroed
        // counters and a fresh challenge.
        ImTrustClient.get().onDisconnected();
        BridgeRpcClient.get().reset();
        BridgeSession.get().reset();
        probeTicks = 0;
        probeAttempts = 0;
        clientChallenge = newChallenge();
        signalPackets = 0;
        signalAccepted = 0;
        lastSignalError = "ожидание сигнала";
        lastSignalAt = 0L;
        LOGGER.info("Joined a server. Waiting for ImTrust capability/signed activation signal.");
    }

    public void disconnected() {
        BridgeRpcClient.get().reset();
        BridgeSession.get().reset();
        ImTrustClient.get().onDisconnected();
        probeTicks = 0;
        probeAttempts = 0;
        clientChallenge = "";
        LOGGER.info("Disconnected; ImTrust trusted session cleared.");
    }

    public class_304 docsKey() {
        return openDocs;
    }

    public class_304 diagnosticsKey() {
        return diagnosticsKey;
    }

    public void tick(class_310 client) {
        // Probing runs only while field_1724 is set and no session is active. With the 20-tick
        // threshold and the 8-attempt cap, probes go out at ticks 20, 40 and so on up to 160 after
        // a join.
        if (client.field_1724 != null && !BridgeSession.get().isActive()) {
            ++probeTicks;
            if (probeTicks >= 20 && probeAttempts < 8) {
                probeTicks = 0;
                trySendProbe();
            }
        }
        // Drain all queued clicks so repeats don't pile up.
        boolean mappedOpen = false;
        while (openDocs.method_1436()) {
            mappedOpen = true;
        }
        // Fallback: poll the physical Z key directly through GLFW.
        boolean rawZDown = false;
        try {
            rawZDown = GLFW.glfwGetKey(client.method_22683().method_4490(), GLFW.GLFW_KEY_Z) == GLFW.GLFW_PRESS;
        } catch (Throwable e) {
            LOGGER.debug("Raw Z fallback unavailable: {}", e.toString());
        }
        // True only on the tick the key goes down, so holding Z over several ticks counts once.
        boolean rawZPressed = rawZDown && !rawZWasDown;
        rawZWasDown = rawZDown;
        if (mappedOpen || (rawZPressed && openDocs.method_1417(GLFW.GLFW_KEY_Z, 0))) {
            // If PortalScreen is already shown, the trigger closes it through method_25419.
            // Otherwise a new PortalScreen receives the current field_1755.
            if (PortalScreen.canOpenOver(client.field_1755)) {
                LOGGER.info("Open UI trigger received (mapped={}, rawZ={}, playerPresent={}, activeSession={}, screen={}).",
                        mappedOpen, rawZPressed, client.field_1724 != null, BridgeSession.get().isActive(),
                        client.field_1755 == null ? "world" : client.field_1755.getClass().getSimpleName());
                if (client.field_1755 instanceof PortalScreen portal) {
                    portal.method_25419();
                } else {
                    client.method_1507(new PortalScreen(client.field_1755));
                }
            }
        }
        // Logs one diagnostics line for each queued press.
        while (diagnosticsKey.method_1436()) {
            showDiagnostics(client);
        }
    }

    private void trySendProbe() {
        try {
            if (!Platform.canSend()) {
                // probeAttempts grows only after canSend succeeds. While the channel is not yet
                // advertised, each 20-tick retry uses up none of the eight attempts, and the
                // message is logged each time.
                if (probeAttempts == 0) LOGGER.info("Server has not advertised the ImTrust bridge channel yet; activation probe not sent.");
                return;
            }
            ++probeAttempts;
            if (clientChallenge.isBlank()) clientChallenge = newChallenge();
            // The challenge is inserted as-is, and newChallenge output contains only letters,
            // digits, '-' and '_'.
            String json = "{\"type\":\"probe\",\"protocol\":2,\"clientChallenge\":\"" + clientChallenge + "\"}";
            Platform.send(new ClientRequestPayload(json.getBytes(StandardCharsets.UTF_8)));
            LOGGER.info("Sent ImTrust activation probe {}/8.", probeAttempts);
        } catch (Throwable error) {
            // Send failures are kept in lastSignalError so the diagnostics line shows them.
            lastSignalError = "probe: " + error.getClass().getSimpleName() + ": " + error.getMessage();
            LOGGER.warn("Could not send ImTrust activation probe: {}", lastSignalError);
        }
    }

    private static String newChallenge() {
        // 32 random bytes encode to 43 characters of unpadded base64url, because 256 bits divided
        // by 6 bits per character rounds up to 43.
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    /** Drops the current session and schedules an immediate probe with a fresh challenge. */
    public static void prepareReprobe() {
        BridgeSession.get().reset();
        BridgeRpcClient.get().beginSession();
        ImTrustClient.get().onSessionInvalidated();
        clientChallenge = newChallenge();
        probeAttempts = 0;
        // The next tick raises probeTicks to 21, which passes the 20-tick check, so a probe goes
        // out at once if field_1724 is set. Zeroing probeAttempts allows eight more probes.
        probeTicks = 20;
    }

    private void showDiagnostics(class_310 client) {
        // Does nothing when field_1724 is null.
        if (client.field_1724 == null) return;
        boolean active = BridgeSession.get().isActive();
        boolean sendable = false;
        try { sendable = Platform.canSend(); } catch (Throwable ignored) {}
        // The age is -1 until a signal arrives after a join. Otherwise it is whole seconds, so
        // 4500 ms gives 4, and Math.max keeps a clock step back from giving a negative value.
        LOGGER.info("IMTRUST DIAG active={}, sendable={}, probes={}, signals={}, accepted={}, lastError={}, lastSignalAgeSec={}",
                active, sendable, probeAttempts, signalPackets, signalAccepted, lastSignalError,
                lastSignalAt > 0 ? Math.max(0, (System.currentTimeMillis() - lastSignalAt) / 1000) : -1);
    }
}
