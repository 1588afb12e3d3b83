package ru.zalrira.imbridge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.zalrira.imbridge.client.net.BridgeRpcClient;

/** The RPC rules the jobs rest on, through BridgeRpcClient and the server stand-in. */
class RpcRulesIT {
    private static final String ACCOUNT = "imbridge:account/overview";

    /** 120 resource packs with long names make the baseline pass 24 KiB. */
    @BeforeAll
    static void start() throws Exception {
        // Each name repeats "pack-i-" 12 times, so 120 entries push the baseline's size past one
        // chunk.
        StandIn.start(dir -> {
            Path packs = Files.createDirectories(dir.resolve("resourcepacks"));
            for (int i = 0; i < 120; i++) Files.writeString(packs.resolve(("pack-" + i + "-").repeat(12) + ".zip"), "pack " + i);
        });
    }

    private static String error(CompletableFuture<JsonObject> response) {
        JsonObject json = response.join();
        // Joins the future, so every test waits for the response before asserting.
        return json.has("error") ? json.get("error").getAsString() : "success=" + json.get("success");
    }

    @Test
    void unknownActionsAndInactiveSessionsNeverReachTheServer() throws Exception {
        // Refused before sending, because no session is active.
        StandIn.leave();
        assertEquals("inactive_session", error(BridgeRpcClient.get().request(ACCOUNT, new JsonObject())));
        StandIn.joinWithSession();
        // Names outside the client's known actions are refused locally.
        assertEquals("unknown_action", error(BridgeRpcClient.get().request("imbridge:admin/give", new JsonObject())));
        assertEquals("unknown_action", error(BridgeRpcClient.get().request("imtrust:upload/chunk", new JsonObject())));
        assertEquals("success=true", error(BridgeRpcClient.get().request(ACCOUNT, new JsonObject())));
    }

    @Test
    void oversizedRequestsAreRefused() throws Exception {
        StandIn.joinWithSession();
        JsonObject large = new JsonObject();
        // 30,000 characters is over the limit for this action.
        large.addProperty("text", "x".repeat(30_000));
        assertEquals("payload_too_large", error(BridgeRpcClient.get().request(ACCOUNT, large)));
        JsonObject huge = new JsonObject();
        // 2 MiB is over the limit even for the runtime submit action.
        huge.addProperty("text", "x".repeat(2 * 1024 * 1024));
        assertEquals("payload_too_large", error(BridgeRpcClient.get().request("imtrust:runtime/submit", huge)));
    }

    @Test
    void atMost128RequestsAreInFlight() throws Exception {
        StandIn.joinWithSession();
        // All 129 requests are sent in one task on the client thread, so none can finish before
        // the last is sent. The 129th meets the cap of 128.
        List<CompletableFuture<JsonObject>> responses = StandIn.onClient(() -> {
            List<CompletableFuture<JsonObject>> sent = new ArrayList<>();
            for (int i = 0; i < 129; i++) sent.add(BridgeRpcClient.get().request(ACCOUNT, new JsonObject()));
            return sent;
        });
        assertEquals("too_many_requests", error(responses.get(128)));
        for (CompletableFuture<JsonObject> response : responses.subList(0, 128)) assertEquals("success=true", error(response));
    }

    @Test
    void largeBaselineIsChunkedJoinedAndChecked() throws Exception {
        StandIn.joinWithSession();
        String status = StandIn.run("server status");
        assertTrue(status.contains("baseline of this session received"), status);
        assertTrue(status.contains("resourcePacks=120"), status);
        // The baseline must arrive split into 2 to 9 chunks, then be joined and its SHA-256
        // checked.
        assertTrue(status.matches("(?s).*for imtrust:attestation/submit: [2-9] chunks joined, \\d+ bytes, SHA-256 checked.*"), status);
    }

    @Test
    void responsesAndEventsOfAnOldSessionAreDropped() throws Exception {
        StandIn.joinWithSession();
        String oldNonce = BridgeSession.get().signal().orElseThrow().nonce();
        int mark = StandIn.printed().length();
        // The request and the reprobe run in one task on the client thread, so the response is
        // still pending when the session rotates, and it must end with session_rotated.
        CompletableFuture<JsonObject> old = StandIn.onClient(() -> {
            CompletableFuture<JsonObject> response = BridgeRpcClient.get().request(ACCOUNT, new JsonObject());
            ImBridgeClient.prepareReprobe();
            return response;
        });
        assertEquals("session_rotated", error(old));
        StandIn.await(mark, "ImTrust baseline submitted successfully.");
        // An event carrying the nonce of the session that was replaced must be dropped: no check
        // screen opens, and no check old appears in the status.
        String event = "{\"type\":\"event\",\"protocol\":2,\"nonce\":\"" + oldNonce
                + "\",\"event\":\"imtrust:check/start\",\"payload\":{\"checkId\":\"old\"}}";
        BridgeRpcClient.get().receive(event.getBytes(StandardCharsets.UTF_8));
        String screen = StandIn.run("tick 5", "screen", "server status");
        assertTrue(screen.contains("screen: none, in the world") && !screen.contains("checkId=old"), screen);
    }
}
