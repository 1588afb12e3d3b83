// Stand-in for the game server that runs the mod's bridge: not a Minecraft server and no real server's code. It
// runs on its own thread as a network would. A probe gets a hello signed with the stand-in's private key, the
// pair of the mod's bridge-public-key.der; each request is answered from what it holds and from what this
// server keeps for the player; events and signals start from the console's server commands.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("GameServer");
    private static final Gson GSON = new Gson();
    private static final class_2960 CLIENT = class_2960.method_60655("imbridge", "client");
    private static final class_2960 SIGNAL = class_2960.method_60655("imbridge", "server");
    private static final class_2960 DATA = class_2960.method_60655("imbridge", "data");
    private static final int PROTOCOL = 2;
    private static final int MAP_RADIUS = 1024;
    private static final Set<String> READS = Set.of("imbridge:account/overview", "imbridge:daily/overview",
            "imbridge:economy/overview", "imbridge:economy/price_history", "imbridge:alchemy/overview",
            "imbridge:exchange/overview", "imbridge:exchange/candles", "imbridge:exchange/orderbook",
            "imbridge:exchange/trades", "imbridge:spawners/details", "imbridge:spawners/storage", "imtrust:events/list");
    private static final Set<String> CHANGES = Set.of("imbridge:alchemy/purchase", "imbridge:alchemy/publish",
            "imbridge:exchange/order/place", "imbridge:exchange/order/cancel", "imbridge:spawners/upgrade",
            "imbridge:spawners/autosell", "imbridge:spawners/hopper", "imtrust:events/join");
    private static final Set<String> REPORTS = Set.of("imtrust:attestation/submit", "imtrust:runtime/submit", "imtrust:check/submit");
    private static final Set<String> FAULTS = Set.of("other-player", "stale", "bad-signature", "wrong-challenge");

    /**
     * Minecraft's own server also works on a thread named Server thread, but there the thread runs
     * a tick loop. This one is a daemon executor that runs queued tasks one at a time in
     * submission order, so join, receive and leave take effect in the order they were called, and
     * the thread ends with the JVM.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread server = new Thread(task, "Server thread");
        server.setDaemon(true);
        return server;
    });
    private final SecureRandom random = new SecureRandom();
    private final PrivateKey key = loadKey();
    // Everything below is read and written on the server thread only.
    private final Set<String> attested = new HashSet<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<String> joinedUploads = new ArrayList<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, JsonArray> changes = new HashMap<>();
    private BiConsumer<class_2960, byte[]> client;
    private String player = "";
    private UUID playerUuid;
    private String challenge = "";
    private String nonce = "";
    private String fault = "";
    private int orders;

    /** A player joins; returns the channels this server receives, none when it has no bridge. */
    public Set<class_2960> join(String name, UUID uuid, boolean bridge, BiConsumer<class_2960, byte[]> client) {
        thread.execute(() -> {
            this.client = client;
            player = name;
            playerUuid = uuid;
            challenge = "";
            nonce = "";
        });
        // A server with Fabric's networking tells the client its receivable channels over the
        // connection. Here the caller gets them as the return value and builds the client's
        // handler from them. The set comes back at once, while the state reset above runs later on
        // the server thread.
        return bridge ? Set.of(CLIENT) : Set.of();
    }

    public void leave() {
        thread.execute(() -> {
            client = null;
            nonce = "";
        });
    }

    /** A payload from the client, handled on the server thread. */
    public void receive(class_2960 channel, byte[] bytes) {
        thread.execute(() -> {
            if (client == null || !CLIENT.equals(channel)) return;
            try {
                JsonObject message = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                switch (message.get("type").getAsString()) {
                    case "probe" -> {
                        challenge = message.get("clientChallenge").getAsString();
                        hello();
                    }
                    case "request" -> respond(message);
                    default -> LOGGER.warn("Ignored a client message of type {}.", message.get("type"));
                }
            } catch (RuntimeException error) {
                LOGGER.warn("Could not handle a client message: {}", error.toString());
            }
        });
    }

    private void hello() {
        long issuedAt = System.currentTimeMillis();
        String helloNonce = token();
        String helloChallenge = challenge;
        UUID uuid = playerUuid;
        // Only this server alters a hello on purpose, and only once per console command.
        // other-player signs a random UUID, and stale moves the time back 10 * 60000 = 600000 ms.
        // wrong-challenge swaps in a fresh token, and bad-signature flips a bit after signing. The
        // fault is cleared once the hello is built.
        switch (fault) {
            case "other-player" -> uuid = UUID.randomUUID();
            case "stale" -> issuedAt -= 10 * 60_000L;
            case "wrong-challenge" -> helloChallenge = token();
            default -> { }
        }
        String docsVersion = "2026.12";
        String mapUrl = "http://localhost:8100/map/";
        List<String> hosts = List.of("localhost");
        String canonical = "IMTRUST\n" + PROTOCOL + "\n" + issuedAt + "\n" + helloNonce + "\n" + helloChallenge + "\n" + uuid
                + "\n" + docsVersion + "\n" + Loader.MINECRAFT_VERSION + "\n" + mapUrl + "\n" + String.join(",", hosts);
        byte[] signature;
        try {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(key);
            signer.update(canonical.getBytes(StandardCharsets.UTF_8));
            signature = signer.sign();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        // The lowest bit of S (the signature's second half): still a well-formed signature, of other bytes.
        if (fault.equals("bad-signature")) signature[32] ^= 1;
        JsonObject hello = message("hello");
        hello.addProperty("issuedAt", issuedAt);
        hello.addProperty("nonce", helloNonce);
        hello.addProperty("clientChallenge", helloChallenge);
        hello.addProperty("playerUuid", uuid.toString());
        hello.addProperty("docsVersion", docsVersion);
        hello.addProperty("minecraftVersion", Loader.MINECRAFT_VERSION);
        hello.addProperty("mapUrl", mapUrl);
        hello.add("allowedMapHosts", GSON.toJsonTree(hosts));
        hello.addProperty("signature", Base64.getEncoder().encodeToString(signature));
        LOGGER.info("Answered the probe for challenge {}… with a hello{}.", challenge.substring(0, Math.min(8, challenge.length())),
                fault.isEmpty() ? "" : " (" + fault + ")");
        fault = "";
        nonce = helloNonce;
        send(SIGNAL, hello);
    }

    private void respond(JsonObject request) {
        JsonObject payload = request.has("payload") && request.get("payload").isJsonObject()
                ? request.getAsJsonObject("payload") : new JsonObject();
        JsonObject response = answer(request.get("action").getAsString(), payload, request.get("nonce").getAsString(),
                GSON.toJson(payload).getBytes(StandardCharsets.UTF_8).length);
        response.addProperty("type", "response");
        response.addProperty("protocol", PROTOCOL);
        response.add("requestId", request.get("requestId"));
        send(DATA, response);
    }

    private JsonObject answer(String action, JsonObject payload, String sessionNonce, int size) {
        if (action.startsWith("imbridge:") && !attested.contains(sessionNonce)) return error("security_rejected");
        return switch (action) {
            case "imtrust:map/info" -> ok(mapInfo());
            case "imtrust:map/tile" -> ok(tile(payload));
            case "imtrust:attestation/status" -> ok(status(sessionNonce));
            case "imtrust:upload/chunk" -> chunk(payload, sessionNonce);
            default -> REPORTS.contains(action) ? keep(action, payload, sessionNonce, size)
                    : READS.contains(action) ? ok(read(action, payload))
                    : CHANGES.contains(action) ? change(action, payload)
                    : error("unknown_action");
        };
    }

    private static JsonObject mapInfo() {
        JsonObject data = new JsonObject();
        data.addProperty("status", "ready");
        data.addProperty("world", "minecraft:overworld");
        data.addProperty("minX", -MAP_RADIUS);
        data.addProperty("minZ", -MAP_RADIUS);
        data.addProperty("maxX", MAP_RADIUS);
        data.addProperty("maxZ", MAP_RADIUS);
        return data;
    }

    /** 32 x 32 ARGB pixels of the surface, one every step blocks from the tile's corner. */
    private static JsonObject tile(JsonObject request) {
        int x = request.get("x").getAsInt(), z = request.get("z").getAsInt(), step = request.get("step").getAsInt();
        ByteBuffer pixels = ByteBuffer.allocate(32 * 32 * 4);
        for (int row = 0; row < 32; row++) {
            for (int column = 0; column < 32; column++) {
                double blockX = (x * 32.0 + column) * step, blockZ = (z * 32.0 + row) * step;
                // Heights come from sines and cosines of the block position, not from any world,
                // and are cut into four colour bands. For example, with tile 0, column 0, row 0
                // and step 1, the height is sin 0 + cos 0 + 0.5 sin 0 = 1. That is below 1.2, so
                // the pixel gets the third colour.
                double height = Math.sin(blockX / 173.0) + Math.cos(blockZ / 211.0) + 0.5 * Math.sin((blockX + blockZ) / 67.0);
                pixels.putInt(height < -0.8 ? 0xFF2F5A9E : height < -0.55 ? 0xFFD8C98A : height < 1.2 ? 0xFF4E8C3A : 0xFF8A8A8A);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", "ready");
        data.addProperty("pixels", Base64.getEncoder().encodeToString(pixels.array()));
        return data;
    }

    private JsonObject status(String sessionNonce) {
        JsonObject data = new JsonObject();
        data.addProperty("baselineReceived", attested.contains(sessionNonce));
        data.addProperty("reports", reports.size());
        data.addProperty("uploads", joinedUploads.size());
        JsonArray latest = new JsonArray();
        reports.subList(Math.max(0, reports.size() - 3), reports.size()).forEach(latest::add);
        data.add("latest", latest);
        return data;
    }

    /** Keeps a report and answers with what it counts; a baseline opens the imbridge actions for its session. */
    private JsonObject keep(String action, JsonObject report, String sessionNonce, int size) {
        JsonObject summary = new JsonObject();
        String kind = report.has("reportKind") ? report.get("reportKind").getAsString() : "";
        summary.addProperty("kind", kind);
        summary.addProperty("size", size);
        for (String field : List.of("checkId", "installationId", "modCount", "clientJarSha256")) {
            if (report.has(field)) summary.add(field, report.get(field));
        }
        if (report.has("mods")) {
            summary.addProperty("mods", String.join(",", report.getAsJsonArray("mods").asList().stream()
                    .map(mod -> mod.getAsJsonObject().get("id").getAsString()).toList()));
        }
        for (String field : List.of("resourcePacks", "nativeModules")) {
            if (report.has(field)) summary.addProperty(field, report.getAsJsonArray(field).size());
        }
        if (report.has("classProbes")) summary.add("classProbes", report.get("classProbes"));
        reports.add(summary);
        if (action.equals("imtrust:attestation/submit") && kind.equals("baseline")) attested.add(sessionNonce);
        LOGGER.info("Kept the {} report ({} bytes).", kind, size);
        return ok(summary.deepCopy());
    }

    /** Joins the chunks of an upload in index order; the last one is answered as the target action. */
    private JsonObject chunk(JsonObject chunk, String sessionNonce) {
        String uploadId = chunk.get("uploadId").getAsString(), target = chunk.get("targetAction").getAsString();
        String sha256 = chunk.get("payloadSha256").getAsString();
        int index = chunk.get("index").getAsInt(), total = chunk.get("total").getAsInt();
        if (!REPORTS.contains(target)) return error("invalid_target");
        Upload upload = uploads.computeIfAbsent(uploadId, id -> new Upload(target, total, sha256, new ArrayList<>()));
        if (index != upload.parts().size() || total != upload.total() || !target.equals(upload.target()) || !sha256.equals(upload.sha256())) {
            uploads.remove(uploadId);
            return error("invalid_chunk");
        }
        upload.parts().add(Base64.getDecoder().decode(chunk.get("data").getAsString()));
        if (index + 1 < total) {
            JsonObject data = new JsonObject();
            data.addProperty("uploadId", uploadId);
            data.addProperty("received", index + 1);
            return ok(data);
        }
        uploads.remove(uploadId);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        upload.parts().forEach(joined::writeBytes);
        byte[] bytes = joined.toByteArray();
        if (!sha256(bytes).equals(sha256)) return error("checksum_mismatch");
        joinedUploads.add("upload " + uploadId + " for " + target + ": " + total + " chunks joined, " + bytes.length + " bytes, SHA-256 checked");
        // The joined upload is answered as if its target had been requested directly, with the
        // joined length as its size. A baseline sent in chunks therefore opens the imbridge
        // actions just as a direct one does.
        return answer(target, JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(), sessionNonce, bytes.length);
    }

    /** A read: the player, the action, the fields asked for, and the changes this player made in that area. */
    private JsonObject read(String action, JsonObject payload) {
        JsonObject data = new JsonObject();
        data.addProperty("player", player);
        data.addProperty("title", action);
        payload.entrySet().forEach(field -> data.add(field.getKey(), field.getValue()));
        JsonArray done = changes.get(area(action));
        if (done != null && !done.isEmpty()) data.add("completed", done.deepCopy());
        return data;
    }

    /** A change is kept for the player, a placed order under a new orderId; a cancel removes the order it names. */
    private JsonObject change(String action, JsonObject payload) {
        JsonArray done = changes.computeIfAbsent(area(action), area -> new JsonArray());
        JsonObject data = new JsonObject();
        data.addProperty("player", player);
        data.addProperty("title", action);
        if (action.endsWith("/order/cancel")) {
            String orderId = payload.has("orderId") ? payload.get("orderId").getAsString() : "";
            if (!done.asList().removeIf(order -> order.getAsJsonObject().has("orderId")
                    && order.getAsJsonObject().get("orderId").getAsString().equals(orderId))) return error("not_found");
            data.addProperty("state", "отменено");
            data.addProperty("orderId", orderId);
            return ok(data);
        }
        JsonObject kept = payload.deepCopy();
        kept.addProperty("title", action);
        if (action.endsWith("/order/place")) kept.addProperty("orderId", String.valueOf(++orders));
        done.add(kept);
        data.addProperty("state", "принято");
        kept.entrySet().forEach(field -> data.add(field.getKey(), field.getValue()));
        return ok(data);
    }

    private static String area(String action) {
        return action.substring(action.indexOf(':') + 1).split("/")[0];
    }

    /** A console command (check, finish, reprobe, probe-request, hello, status), run on the server thread. */
    public void command(String line) throws InterruptedException {
        try {
            thread.submit(() -> console(line.strip().split("\\s+"))).get();
        } catch (java.util.concurrent.ExecutionException error) {
            System.out.println("server: " + error.getCause());
        }
    }

    private void console(String[] words) {
        if (words[0].equals("status")) {
            StringBuilder out = new StringBuilder("server: player " + (client == null ? "none" : player)
                    + ", baseline of this session " + (attested.contains(nonce) ? "received" : "not received"));
            for (JsonObject report : reports) {
                out.append("\n  ").append(report.get("kind").getAsString()).append(' ').append(report.get("size")).append(" bytes");
                report.entrySet().stream().filter(field -> !Set.of("kind", "size").contains(field.getKey())).forEach(field ->
                        out.append(' ').append(field.getKey()).append('=').append(field.getValue().isJsonPrimitive()
                                ? field.getValue().getAsString() : field.getValue().toString()));
            }
            joinedUploads.forEach(upload -> out.append("\n  ").append(upload));
            System.out.println(out);
            return;
        }
        if (client == null) {
            System.out.println("server: no player is in game");
            return;
        }
        JsonObject payload = new JsonObject();
        switch (words[0]) {
            case "check" -> {
                payload.addProperty("checkId", words[1]);
                payload.addProperty("deadline", System.currentTimeMillis() + 45_000L);
                payload.add("classProbes", GSON.toJsonTree(Arrays.asList(words).subList(2, words.length)));
                event("imtrust:check/start", payload);
            }
            case "finish" -> {
                payload.addProperty("checkId", words[1]);
                payload.addProperty("success", words[2].equals("ok"));
                event("imtrust:check/finish", payload);
            }
            case "reprobe" -> event("imtrust:session/reprobe", payload);
            case "probe-request" -> {
                send(SIGNAL, message("probe_request"));
                System.out.println("server: probe_request sent");
            }
            case "hello" -> {
                if (words.length == 1) {
                    hello();
                } else if (FAULTS.contains(words[1])) {
                    fault = words[1];
                    System.out.println("server: the next hello carries the fault " + fault);
                } else {
                    System.out.println("server: hello faults are " + String.join(", ", FAULTS));
                }
            }
            default -> System.out.println("server: commands are check ID [CLASS…], finish ID ok|fail, reprobe, probe-request, hello [FAULT], status");
        }
    }

    private void event(String event, JsonObject payload) {
        JsonObject message = message("event");
        message.addProperty("nonce", nonce);
        message.addProperty("event", event);
        message.add("payload", payload);
        send(DATA, message);
        System.out.println("server: event " + event + " sent");
    }

    private void send(class_2960 channel, JsonObject message) {
        try {
            if (client != null) client.accept(channel, GSON.toJson(message).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException error) {
            LOGGER.warn("Could not send on {}: {}", channel, error.toString());
        }
    }

    private static JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("protocol", PROTOCOL);
        return message;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.add("data", data);
        return response;
    }

    private static JsonObject error(String code) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("error", code);
        return response;
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static PrivateKey loadKey() {
        try (InputStream in = GameServer.class.getResourceAsStream("bridge-private-key.der")) {
            return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(in.readAllBytes()));
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load the server stand-in's private key", error);
        }
    }

    private record Upload(String target, int total, String sha256, List<byte[]> parts) {
    }
}
