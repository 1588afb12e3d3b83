/*
 * Sends allow-listed JSON actions to the server as request envelopes and matches the responses to
 * their callers by requestId. request() checks the action, the session and the size, then sends
 * either one envelope or, for LARGE_ACTIONS, a chain of base64 chunks sent one after another. Each
 * send puts a future in the shared pending map, runs later through execute, and gets its sequence
 * number from SessionGate only if the epoch it captured is still current. receive() parses
 * incoming packets, sends events to reprobe or ImTrustClient handling and completes pending
 * futures with responses. beginSession() and reset() rotate the epoch and fail every outstanding
 * future.
 */
package ru.zalrira.imbridge.client.net;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

import ru.zalrira.imbridge.client.BridgeSession;
import ru.zalrira.imbridge.client.ImBridgeClient;
import ru.zalrira.imbridge.client.platform.Platform;
import ru.zalrira.imbridge.client.security.TrustedSignal;
import ru.zalrira.imbridge.client.trust.ImTrustClient;

public final class BridgeRpcClient {
    private static final BridgeRpcClient INSTANCE = new BridgeRpcClient();
    private static final Gson GSON = new Gson();
    private static final int PROTOCOL = 2;
    // Size limit of a single request envelope; larger payloads of LARGE_ACTIONS are split into chunks.
    private static final int MAX_BYTES = 24 * 1024;
    /**
     * Raw bytes per chunk: base64 turns 14336 bytes into 19116 characters, which leaves room for
     * the other envelope fields under MAX_BYTES.
     */
    private static final int CHUNK_BYTES = 14 * 1024;
    /**
     * Limit on the serialized payload, checked before any chunking is tried.
     */
    private static final int MAX_LARGE_BYTES = 2 * 1024 * 1024;
    /**
     * With the 2 MiB cap, the chunk count is at most ceil(2097152 / 14336) = 147, which is below
     * this limit.
     */
    private static final int MAX_CHUNKS = 160;
    /**
     * Any other action completes at once with unknown_action and sends nothing.
     * imtrust:upload/chunk is not listed because only requestChunked sends it, and it bypasses
     * this check.
     */
    private static final Set<String> ALLOWED = Set.of("imtrust:map/info", "imtrust:map/tile", "imbridge:economy/overview", "imbridge:economy/price_history", "imbridge:account/overview", "imbridge:daily/overview",
        "imbridge:alchemy/overview", "imbridge:alchemy/purchase", "imbridge:alchemy/publish", "imbridge:exchange/overview", "imbridge:exchange/candles", "imbridge:exchange/orderbook", "imbridge:exchange/trades", "imbridge:exchange/order/place", "imbridge:exchange/order/cancel",
        "imbridge:spawners/details", "imbridge:spawners/storage", "imbridge:spawners/upgrade",
        "imbridge:spawners/autosell",
        "imbridge:spawners/hopper",
        "imtrust:attestation/submit", "imtrust:attestation/status", "imtrust:runtime/submit", "imtrust:events/list", "imtrust:events/join", "imtrust:check/submit");
    /**
     * Only these actions may be split into chunks. Any other action whose envelope is over
     * MAX_BYTES fails with payload_too_large.
     */
    private static final Set<String> LARGE_ACTIONS = Set.of("imtrust:attestation/submit", "imtrust:runtime/submit", "imtrust:check/submit");
    /**
     * Holds the gate epoch and the signal nonce as they were when the request was made. active()
     * compares both with the current state, so work left over from an older session is dropped.
     */
    private record Session(long epoch, String nonce) {}

    /**
     * Futures waiting for a response, keyed by requestId. An entry leaves on completion, on
     * timeout or on a reset, and the map holds at most 128 entries.
     */
    private final Map<String, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();
    private final SessionGate gate = new SessionGate();

    private BridgeRpcClient() {}

    public static BridgeRpcClient get() { return INSTANCE; }

    /**
     * The rotate comes first so that tasks still queued with the old epoch fail in dispatch or
     * active(). After that, every outstanding future gets session_rotated.
     */
    public void beginSession() {
        gate.rotate();
        resetPending("session_rotated");
    }

    public CompletableFuture<JsonObject> request(String action, JsonObject payload) {
        if (!ALLOWED.contains(action)) return CompletableFuture.completedFuture(error("unknown_action"));
        TrustedSignal signal = BridgeSession.get().signal().orElse(null);
        if (signal == null) return CompletableFuture.completedFuture(error("inactive_session"));
        // The session is captured once, so every chunk of a request is tied to the same epoch and
        // nonce.
        Session session = new Session(gate.epoch(), signal.nonce());
        // The deep copy stops later changes by the caller from altering what the deferred send
        // serializes. A null payload becomes an empty object.
        JsonObject safe = payload == null ? new JsonObject() : payload.deepCopy();
        byte[] payloadBytes = GSON.toJson(safe).getBytes(StandardCharsets.UTF_8);
        if (payloadBytes.length > MAX_LARGE_BYTES) return CompletableFuture.completedFuture(error("payload_too_large"));
        // The probe uses sequence Long.MAX_VALUE, the longest the field can be, and a UUID the
        // same length as the real one. If the probe fits under MAX_BYTES, the real envelope fits
        // too.
        byte[] direct = encodeRequest(session, action, safe, UUID.randomUUID().toString(), Long.MAX_VALUE);
        if (direct == null) return CompletableFuture.completedFuture(error("inactive_session"));
        // The action is passed as timeoutAction, so imtrust:check/submit gets the 30 s timeout.
        if (direct.length <= MAX_BYTES) return sendRequest(session, action, safe, action);
        if (!LARGE_ACTIONS.contains(action)) return CompletableFuture.completedFuture(error("payload_too_large"));
        return requestChunked(session, action, payloadBytes);
    }

    /**
     * Example: a 40000-byte payload gives total = (40000 + 14335) / 14336 = 3 chunks, covering
     * bytes 0–14335, 14336–28671 and 28672–39999. Every chunk carries the SHA-256 of the whole
     * payload, not of its own slice.
     */
    private CompletableFuture<JsonObject> requestChunked(Session session, String targetAction, byte[] payloadBytes) {
        String uploadId = UUID.randomUUID().toString();
        String payloadSha256 = sha256(payloadBytes);
        int total = (payloadBytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
        if (total <= 0 || total > MAX_CHUNKS) return CompletableFuture.completedFuture(error("payload_too_large"));
        // The chain starts from a success result so the first chunk is sent. After a failure, each
        // later link passes that same failed response on and sends nothing more.
        CompletableFuture<JsonObject> chain = CompletableFuture.completedFuture(ok());
        for (int index = 0; index < total; index++) {
            int from = index * CHUNK_BYTES, to = Math.min(payloadBytes.length, from + CHUNK_BYTES);
            byte[] slice = Arrays.copyOfRange(payloadBytes, from, to);
            JsonObject chunk = new JsonObject();
            chunk.addProperty("uploadId", uploadId);
            chunk.addProperty("targetAction", targetAction);
            chunk.addProperty("index", index);
            chunk.addProperty("total", total);
            chunk.addProperty("payloadSha256", payloadSha256);
            chunk.addProperty("data", Base64.getEncoder().encodeToString(slice));
            // thenCompose makes the chunks strictly sequential: a chunk is registered and sent
            // only after the previous chunk has a response or a timeout error.
            chain = chain.thenCompose(previous -> {
                if (previous == null || !previous.has("success") || !previous.get("success").getAsBoolean()) return CompletableFuture.completedFuture(previous == null ? error("chunk_failed") : previous);
                return sendRequest(session, "imtrust:upload/chunk", chunk, targetAction);
            });
        }
        return chain;
    }

    /**
     * False when no signal is present, when the epoch has rotated, or when the nonce differs.
     */
    private boolean active(Session s) { return gate.current(s.epoch()) && BridgeSession.get().signal().map(x -> x.nonce().equals(s.nonce())).orElse(false); }

    private byte[] encodeRequest(Session session, String action, JsonObject payload, String requestId, long sequence) {
        if (!active(session)) return null;
        JsonObject request = new JsonObject();
        request.addProperty("type", "request");
        request.addProperty("protocol", PROTOCOL);
        request.addProperty("requestId", requestId);
        request.addProperty("nonce", session.nonce());
        request.addProperty("sequence", sequence);
        request.addProperty("action", action);
        request.add("payload", payload);
        return GSON.toJson(request).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The future is registered before the send is scheduled, so a response can always find its
     * requestId.
     */
    private CompletableFuture<JsonObject> sendRequest(Session session, String action, JsonObject payload, String timeoutAction) {
        if (!active(session)) return CompletableFuture.completedFuture(error("session_changed"));
        String requestId = UUID.randomUUID().toString();
        CompletableFuture<JsonObject> future = new CompletableFuture<>();
        synchronized (pending) {
            // The size check and the put share a lock, so concurrent callers cannot push the map
            // past 128.
            if (pending.size() >= 128) return CompletableFuture.completedFuture(error("too_many_requests"));
            pending.put(requestId, future);
        }
        // The timeout is 30 s for check/submit, including its chunks, and 10 s for everything
        // else. remove(key, value) clears only this future's own entry.
        future.orTimeout("imtrust:check/submit".equals(timeoutAction) ? 30L : 10L, TimeUnit.SECONDS).whenComplete((value, ex) -> pending.remove(requestId, future));
        class_310.method_1551().execute(() -> {
            // The sequence is assigned inside dispatch under the gate's lock, so numbers follow
            // real send order and start again at 1 after each rotate. A stale epoch makes dispatch
            // return false.
            boolean dispatched = gate.dispatch(session.epoch(), sequence -> {
                if (!active(session)) { complete(requestId, error("session_changed")); return; }
                try {
                    if (!Platform.canSend()) { complete(requestId, error("server_bridge_unavailable")); return; }
                    // The envelope is encoded again with the real requestId and sequence in place
                    // of the probe values.
                    byte[] bytes = encodeRequest(session, action, payload, requestId, sequence);
                    if (bytes == null || bytes.length > MAX_BYTES) { complete(requestId, error("payload_too_large")); return; }
                    Platform.send(new ClientRequestPayload(bytes));
                } catch (Exception ex) {
                    ImBridgeClient.LOGGER.debug("Could not send ImTrust request {}: {}", timeoutAction, ex.getMessage());
                    complete(requestId, error("send_failed"));
                }
            });
            if (!dispatched) complete(requestId, error("session_changed"));
        });
        // Any exceptional completion, including the TimeoutException from orTimeout, becomes the
        // timeout error, so callers always get a JsonObject.
        return future.exceptionally(ex -> error("timeout"));
    }

    public void receive(byte[] bytes) {
        // Packets over MAX_BYTES are dropped without parsing, matching the bound used by the
        // payload codecs.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) return;
        // The epoch is captured on arrival, so a packet that was received before a rotate but
        // handled after it is ignored.
        final long receivedEpoch = gate.epoch();
        try {
            JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("protocol") || json.get("protocol").getAsInt() != PROTOCOL) return;
            String type = json.has("type") ? json.get("type").getAsString() : "";
            if ("event".equals(type)) {
                TrustedSignal signal = BridgeSession.get().signal().orElse(null);
                if (signal == null) return;
                String nonce = json.has("nonce") ? json.get("nonce").getAsString() : "";
                // Events must carry the current signal's nonce. This is checked again inside the
                // deferred task, because the signal may change before the task runs.
                if (!signal.nonce().equals(nonce)) return;
                String event = json.has("event") ? json.get("event").getAsString() : "";
                // Event names that are blank or longer than 128 characters are dropped.
                if (event.isBlank() || event.length() > 128) return;
                JsonObject payload = json.has("payload") && json.get("payload").isJsonObject()
                    ? json.getAsJsonObject("payload") : new JsonObject();
                class_310.method_1551().execute(() -> {
                    if (!gate.current(receivedEpoch) || BridgeSession.get().signal().map(x -> !x.nonce().equals(nonce)).orElse(true)) return;
                    if ("imtrust:session/reprobe".equals(event)) ImBridgeClient.prepareReprobe();
                    else ImTrustClient.get().handleServerEvent(event, payload);
                });
                return;
            }
            if (!"response".equals(type)) return;
            String requestId = json.has("requestId") ? json.get("requestId").getAsString() : "";
            // Ids are at most 80 characters; generated UUIDs are 36.
            if (requestId.isBlank() || requestId.length() > 80) return;
            // complete() ignores ids that are unknown, already answered or already timed out.
            class_310.method_1551().execute(() -> { if (gate.current(receivedEpoch)) complete(requestId, json); });
        } catch (Throwable ex) {
            ImBridgeClient.LOGGER.debug("Rejected malformed ImTrust data packet: {}", ex.getMessage());
        }
    }

    public void reset() {
        gate.rotate();
        resetPending("disconnected");
    }

    private void resetPending(String code) {
        // The loop iterates over a snapshot. remove(key, value) makes sure each future is
        // completed only by the caller that removed it, so a response racing the reset cannot
        // complete it twice.
        List<Map.Entry<String, CompletableFuture<JsonObject>>> old = List.copyOf(pending.entrySet());
        for (Map.Entry<String, CompletableFuture<JsonObject>> entry : old) {
            if (pending.remove(entry.getKey(), entry.getValue())) entry.getValue().complete(error(code));
        }
    }

    private void complete(String requestId, JsonObject response) {
        // The entry is removed before completing, so only the first completion for a given id
        // takes effect.
        CompletableFuture<JsonObject> future = pending.remove(requestId);
        if (future != null) future.complete(response);
    }

    /**
     * Lowercase hex digest of the whole array. SHA-256 must be supported by every Java platform,
     * so the catch branch is not expected to run.
     */
    private static String sha256(byte[] data) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); } catch (Exception e) { throw new IllegalStateException(e); } }
    private static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("success", true); return o; }

    /**
     * Every failure result has the same shape: success false plus an error code string.
     */
    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", code);
        return o;
    }
}
