/*
 * Fetches a bounded top-down map of the current world from a server over the bridge RPC client and
 * draws it as 32x32 pixel tiles with pan and zoom. Each method_25393 call first asks
 * "imtrust:map/info" for the world bounds, then sends at most one "tile" request at a time for the
 * missing tile nearest the view centre at the current sampling step. Responses pass through
 * field_22787.execute, and store turns their pixels into registered textures kept in an
 * access-ordered cache. Rendering maps world and pixel coordinates through cx, cz and scale, which
 * dragging, the wheel and the F key change.
 */
package ru.zalrira.imbridge.client.ui;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5321;

import org.lwjgl.glfw.GLFW;

import ru.zalrira.imbridge.client.BridgeSession;
import ru.zalrira.imbridge.client.net.BridgeRpcClient;
import ru.zalrira.imbridge.client.security.TrustedSignal;

public final class SurfaceMapScreen extends class_437 {
    /**
     * Each tile is 32 pixels square and covers 32 * step world units per side.
     */
    private static final int TILE_PIXELS = 32;
    /**
     * Cap on cached textures; past it the least recently accessed entry is released.
     */
    private static final int MAX_TEXTURES = 192;
    /**
     * Lifetime in milliseconds of a "ready" tile before it is requested again.
     */
    private static final long TILE_TTL = 120_000L;

    private final class_437 parent;
    private final TrustedSignal session;
    /**
     * Random per-instance prefix, so texture identifiers registered by two instances never share a
     * path.
     */
    private final String texturePrefix = UUID.randomUUID().toString().replace("-", "");
    /**
     * Access order is true, so every get or put moves a tile to the end and pollFirstEntry evicts
     * the least recently used one.
     */
    private final LinkedHashMap<Tile, Texture> textures = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Earliest time each tile may be requested again; expired entries are dropped at the start of
     * each tile pass.
     */
    private final Map<Tile, Long> retryAt = new HashMap<>();
    /**
     * Null until "info" succeeds, and reset to null when the server reports changed bounds, which
     * restarts the info flow.
     */
    private String world;
    private class_5321<class_1937> dimension;
    private String status = "Запрашиваем карту…";
    private int minX;
    private int maxX;
    private int minZ;
    private int maxZ;
    /**
     * World coordinates shown at the window centre; scale is world units per pixel.
     */
    private double cx;
    private double cz;
    private double scale = 4.0;
    /**
     * Zoom level that scale eases toward during rendering.
     */
    private double targetScale = 4.0;
    /**
     * Pointer position and the world point under it at the last wheel event, used to keep that
     * point fixed while easing.
     */
    private double anchorX;
    private double anchorY;
    private double anchorWorldX;
    private double anchorWorldZ;
    private long lastFrame;
    private long nextRequest;
    private long hintUntil = System.currentTimeMillis() + 6_500L;
    /**
     * Keeps at most one RPC in flight.
     */
    private boolean requesting;
    private boolean dragging;
    /**
     * Set on method_25432 so late responses are ignored.
     */
    private boolean removed;

    public SurfaceMapScreen(class_437 parent) {
        super(class_2561.method_43470("Карта мира"));
        this.parent = parent;
        // Session captured once; sessionActive compares it by identity with the current one.
        this.session = BridgeSession.get().signal().orElse(null);
    }

    @Override
    public void method_25393() {
        // Leaves when the session changed, field_1687 is null, or the dimension differs from the
        // one recorded at "info"; before then dimension is null and that check is skipped.
        if (!sessionActive() || field_22787.field_1687 == null
                || dimension != null && !dimension.equals(field_22787.field_1687.method_27983())) {
            method_25419();
            return;
        }
        long now = System.currentTimeMillis();
        if (requesting || now < nextRequest) return;
        if (world == null) {
            request("info", new JsonObject(), data -> {
                String state = status(data);
                if (!"ready".equals(state)) {
                    status = switch (state) {
                        case "unavailable" -> "Карта недоступна в этом мире";
                        case "unknown_action" -> "На сервере нужна новая версия ImTrust";
                        default -> "Ждём доступ к карте…";
                    };
                    nextRequest = System.currentTimeMillis() + 2_500L;
                    return;
                }
                minX = data.get("minX").getAsInt();
                minZ = data.get("minZ").getAsInt();
                maxX = data.get("maxX").getAsInt();
                maxZ = data.get("maxZ").getAsInt();
                // Each span must be positive and at most 16 * 2048 = 32768; the long casts keep
                // the subtraction and Math.abs from overflowing int. The exception reaches the
                // handler in request, world stays null, and "info" is retried after 5 s.
                if (maxX <= minX || maxZ <= minZ || (long) maxX - minX > 16L * 2048
                        || (long) maxZ - minZ > 16L * 2048
                        || Math.abs((long) minX) > 30_010_000L
                        || Math.abs((long) minZ) > 30_010_000L) {
                    throw new IllegalArgumentException("invalid map bounds");
                }
                world = data.get("world").getAsString();
                dimension = field_22787.field_1687 == null ? null : field_22787.field_1687.method_27983();
                fit();
                hintUntil = System.currentTimeMillis() + 6_500L;
                status = "Загружаем поверхность…";
            });
            return;
        }
        // Expired backoffs are removed before choosing, so their tiles become eligible again.
        retryAt.entrySet().removeIf(entry -> entry.getValue() <= now);
        // Request only the nearest visible tile that is missing or expired and not backing off.
        for (Tile tile : visibleTiles(step())) {
            Texture cached = textures.get(tile);
            // Since && binds tighter than ||, a tile is skipped when it has a fresh texture or is
            // still backing off.
            if (cached != null && now < cached.expires() || retryAt.containsKey(tile)) continue;
            load(tile);
            break;
        }
    }

    private boolean sessionActive() {
        return session != null && BridgeSession.get().signal().orElse(null) == session;
    }

    /**
     * A missing status yields "", which falls into the default branches.
     */
    private static String status(JsonObject data) {
        return data.has("status") ? data.get("status").getAsString() : "";
    }

    private void load(Tile tile) {
        JsonObject params = new JsonObject();
        params.addProperty("world", world);
        params.addProperty("x", tile.x());
        params.addProperty("z", tile.z());
        params.addProperty("step", tile.step());
        request("tile", params, data -> {
            switch (status(data)) {
                case "ready" -> store(tile, data.get("pixels").getAsString(), TILE_TTL);
                case "pending" -> {
                    // A pending answer may carry provisional pixels kept for 3.6 s, with a
                    // matching 3.6 s backoff so the tile is asked for again about when they
                    // expire.
                    if (data.has("pixels")) store(tile, data.get("pixels").getAsString(), 3_600L);
                    retryAt.put(tile, System.currentTimeMillis() + 3_600L);
                }
                case "busy" -> retryAt.put(tile, System.currentTimeMillis() + 2_600L);
                // Bounds or world changed: all textures and backoffs are dropped and world is
                // cleared, so the next pass requests "info" again.
                case "outside", "world_changed", "unavailable" -> {
                    clearTextures();
                    world = null;
                    status = "Границы карты изменились…";
                }
                default -> retryAt.put(tile, System.currentTimeMillis() + 5_000L);
            }
        });
    }

    private void request(String operation, JsonObject params, Consumer<JsonObject> accept) {
        // The 300 ms floor means the next request starts at least that long after this one.
        requesting = true;
        nextRequest = System.currentTimeMillis() + 300L;
        BridgeRpcClient.get().request("imtrust:map/" + operation, params)
                .whenComplete((response, error) -> field_22787.execute(() -> {
                    // Cleared before the checks below so even a discarded response unblocks
                    // further requests.
                    requesting = false;
                    if (removed || field_22787.field_1755 != this || !sessionActive()) return;
                    try {
                        // A failed call or a missing "data" gives an empty object; an "error"
                        // field is copied into "status" so server error codes reach the same
                        // switches.
                        JsonObject data = response != null && response.has("data")
                                && response.get("data").isJsonObject()
                                ? response.getAsJsonObject("data") : new JsonObject();
                        if (response != null && response.has("error")) data.add("status", response.get("error"));
                        accept.accept(data);
                    } catch (RuntimeException invalid) {
                        status = "Сервер вернул некорректный участок карты";
                        nextRequest = System.currentTimeMillis() + 5_000L;
                    }
                }));
    }

    private void store(Tile tile, String value, long ttl) {
        // Base64 of 32x32 ARGB ints.
        if (value.length() != 5464) {
            throw new IllegalArgumentException("invalid tile length");
        }
        byte[] bytes = Base64.getDecoder().decode(value);
        if (bytes.length != TILE_PIXELS * TILE_PIXELS * 4) {
            throw new IllegalArgumentException("invalid tile");
        }
        // ByteBuffer reads big-endian ints, filled row by row with x varying fastest.
        ByteBuffer pixels = ByteBuffer.wrap(bytes);
        class_2960 id = class_2960.method_60655("imbridge",
                "map/" + texturePrefix + "/" + tile.step() + "/" + tile.x() + "/" + tile.z());
        class_1011 image = new class_1011(TILE_PIXELS, TILE_PIXELS, false);
        for (int z = 0; z < TILE_PIXELS; z++) {
            for (int x = 0; x < TILE_PIXELS; x++) {
                image.method_61941(x, z, pixels.getInt());
            }
        }
        field_22787.method_1531().method_4616(id, new class_1043(
                () -> "ImTrust surface tile", image));
        // Storing under an existing key replaces its expiry and, in access order, moves it to the
        // end.
        textures.put(tile, new Texture(id, System.currentTimeMillis() + ttl));
        while (textures.size() > MAX_TEXTURES) {
            Texture stale = textures.pollFirstEntry().getValue();
            field_22787.method_1531().method_4615(stale.id());
        }
    }

    /**
     * World units per pixel needed to fit the whole bounds inside the window minus a 24 px margin,
     * never below 1. Example: 4096 x 2048 units in an 854 x 480 window gives max(4096/830,
     * 2048/456) ≈ 4.93.
     */
    private double fitScale() {
        return Math.max(1.0, Math.max((maxX - minX) / (double) Math.max(1, field_22789 - 24),
                (maxZ - minZ) / (double) Math.max(1, field_22790 - 24)));
    }

    private void fit() {
        cx = ((double) minX + maxX) / 2.0;
        cz = ((double) minZ + maxZ) / 2.0;
        scale = targetScale = fitScale();
    }

    /**
     * Chooses a power-of-two sampling step from 2 to 512, or 1 when targetScale is at most 1.
     * Example: targetScale 4.93 and width 854 give wanted = ceil(4.93 * 3.88) = 20, and doubling
     * from 2 stops at 32.
     */
    private int step() {
        int wanted = (int) Math.ceil(targetScale
                * Math.max(1.5, Math.max(field_22789, field_22790) / 220.0));
        if (targetScale <= 1.0) return 1;
        int result = 2;
        while (result < wanted && result < 512) result *= 2;
        return result;
    }

    /**
     * Tile indices covering the part of the view inside the bounds; ceil minus one treats the far
     * edge as exclusive, and floor on doubles keeps negative coordinates correct.
     */
    private List<Tile> visibleTiles(int sample) {
        int tile = TILE_PIXELS * sample;
        int firstX = (int) Math.floor(Math.max(minX, wx(0)) / tile);
        int firstZ = (int) Math.floor(Math.max(minZ, wz(0)) / tile);
        int lastX = (int) Math.ceil(Math.min(maxX, wx(field_22789)) / tile) - 1;
        int lastZ = (int) Math.ceil(Math.min(maxZ, wz(field_22790)) / tile) - 1;
        ArrayList<Tile> visible = new ArrayList<>();
        for (int z = firstZ; z <= lastZ; z++) {
            for (int x = firstX; x <= lastX; x++) visible.add(new Tile(x, z, sample));
        }
        // Sorted by distance from tile centre to view centre, so method_25393 loads the middle
        // first.
        visible.sort(Comparator.comparingDouble(candidate -> Math.hypot(
                (candidate.x() + 0.5) * tile - cx, (candidate.z() + 0.5) * tile - cz)));
        return visible;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        long now = System.currentTimeMillis();
        // Frame time is capped at 50 ms so a stall cannot make the zoom jump; the first frame
        // assumes 17 ms.
        double dt = lastFrame == 0L ? 0.017 : Math.min(0.05, (now - lastFrame) / 1000.0);
        lastFrame = now;
        if (world != null && Math.abs(scale - targetScale) > 0.0001) {
            // Exponential easing: each frame closes the fraction 1 - e^(-18 dt) of the gap, about
            // 26% at 17 ms.
            scale += (targetScale - scale) * (1.0 - Math.exp(-18.0 * dt));
            // Recomputes the centre so the world point under the wheel anchor stays under the
            // pointer while scale changes.
            cx = anchorWorldX - (anchorX - field_22789 / 2.0) * scale;
            cz = anchorWorldZ - (anchorY - field_22790 / 2.0) * scale;
            clampCenter();
        }
        context.method_25294(0, 0, field_22789, field_22790, 0xFF131615);
        if (world != null) {
            // Map bounds converted to pixels and clipped to the window; nothing is drawn if they
            // fall fully outside.
            int left = Math.max(0, sx(minX));
            int right = Math.min(field_22789, sx(maxX));
            int top = Math.max(0, sy(minZ));
            int bottom = Math.min(field_22790, sy(maxZ));
            if (left < right && top < bottom) {
                context.method_44379(left, top, right, bottom);
                context.method_25294(left, top, right, bottom, 0xFF262B28);
                // Coarser tiles of other zoom levels fill gaps until the current level arrives.
                textures.entrySet().stream()
                        .filter(entry -> entry.getKey().step() != step())
                        .sorted(Map.Entry.<Tile, Texture>comparingByKey(
                                Comparator.comparingInt(Tile::step)).reversed())
                        .forEach(entry -> drawTile(context, entry.getKey(), entry.getValue()));
                for (Tile tile : visibleTiles(step())) {
                    Texture texture = textures.get(tile);
                    if (texture != null) drawTile(context, tile, texture);
                }
                context.method_44380();
            }
        }
        // Status text shows only while no textures are cached.
        if (textures.isEmpty()) {
            context.method_25300(field_22793, status, field_22789 / 2, field_22790 / 2 - 4, 0xFFE2E9DD);
        }
        if (now < hintUntil) {
            String hint = "Перетаскивание · Колесо — масштаб · F — весь мир · Esc — назад";
            int hintWidth = field_22793.method_1727(hint);
            // The hint is drawn only when it fits with 6 px padding on each side.
            if (hintWidth <= field_22789 - 12) {
                context.method_25294(field_22789 / 2 - hintWidth / 2 - 6, field_22790 - 22,
                        field_22789 / 2 + hintWidth / 2 + 6, field_22790 - 6, 0xC0121815);
                context.method_25300(field_22793, hint, field_22789 / 2, field_22790 - 18, 0xFFE0EBE0);
            }
        }
    }

    private void drawTile(class_332 context, Tile tile, Texture texture) {
        int tileSpan = TILE_PIXELS * tile.step();
        // Each edge is rounded from its own world coordinate, so neighbouring tiles share edges
        // without gaps.
        int left = sx(tile.x() * tileSpan);
        int top = sy(tile.z() * tileSpan);
        int right = sx((tile.x() + 1) * tileSpan);
        int bottom = sy((tile.z() + 1) * tileSpan);
        // Skips tiles fully off-window or collapsed to zero size at this zoom.
        if (right <= 0 || bottom <= 0 || left >= field_22789 || top >= field_22790 || right <= left || bottom <= top) return;
        context.method_25302(class_10799.field_56883, texture.id(), left, top, 0.0F, 0.0F,
                right - left, bottom - top, TILE_PIXELS, TILE_PIXELS, TILE_PIXELS, TILE_PIXELS);
    }

    /**
     * sx and sy invert wx and wz; for example sx(cx) is half the window width.
     */
    private int sx(double x) { return (int) Math.round((x - cx) / scale + field_22789 / 2.0); }
    private int sy(double z) { return (int) Math.round((z - cz) / scale + field_22790 / 2.0); }
    private double wx(double x) { return (x - field_22789 / 2.0) * scale + cx; }
    private double wz(double y) { return (y - field_22790 / 2.0) * scale + cz; }

    /**
     * Keeps the view centre inside the map bounds.
     */
    private void clampCenter() {
        cx = Math.clamp(cx, minX, maxX);
        cz = Math.clamp(cz, minZ, maxZ);
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        if (button == 0 && world != null) {
            dragging = true;
            // Freezing targetScale at the current scale stops any running zoom easing during the
            // drag.
            targetScale = scale;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double x, double y, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double x, double y, int button, double deltaX, double deltaY) {
        if (dragging && button == 0) {
            // The centre moves against the pointer delta, scaled to world units, so the map
            // follows the pointer.
            cx -= deltaX * scale;
            cz -= deltaY * scale;
            clampCenter();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        if (world == null || vertical == 0.0) return false;
        anchorX = x;
        anchorY = y;
        anchorWorldX = wx(x);
        anchorWorldZ = wz(y);
        // Each notch multiplies the target by 0.72 per unit of vertical, clamped to 0.7 up to
        // max(1, 1.25 * fitScale). Example: 4.0 becomes 2.88 for +1 and about 5.56 for -1.
        targetScale = Math.clamp(targetScale * Math.pow(0.72, vertical), 0.7, Math.max(1.0, fitScale() * 1.25));
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_F && world != null) {
            // Resets centre and sets scale directly, without easing.
            fit();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public boolean method_25421() { return false; }

    private void clearTextures() {
        // Releases each registered texture before forgetting it, together with all backoffs.
        textures.values().forEach(texture -> field_22787.method_1531().method_4615(texture.id()));
        textures.clear();
        retryAt.clear();
    }

    @Override
    public void method_25432() {
        // Set first so responses that arrive afterward are dropped.
        removed = true;
        clearTextures();
    }

    @Override
    public void method_25419() {
        // Goes back to parent only while the captured session is still current, otherwise passes
        // null.
        field_22787.method_1507(sessionActive() ? parent : null);
    }

    /**
     * x and z are tile indices at the given step; the tile's world origin is x * 32 * step.
     */
    private record Tile(int x, int z, int step) {}
    /**
     * expires is an absolute System.currentTimeMillis value.
     */
    private record Texture(class_2960 id, long expires) {}
}
