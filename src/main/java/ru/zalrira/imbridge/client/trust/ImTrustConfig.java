/*
 * Keeps ImTrust's per-installation state (consent flag, a random installation id, and the UI page,
 * scroll and scale) in imtrust.json under the config directory. The single instance loads the file
 * during class initialization, then creates and saves a UUID if none was stored. Setters persist
 * by rewriting the whole file; the UI setters skip the write when nothing changed. All accessors
 * and setters synchronize on the instance, and getters clamp values to the ranges the setters
 * enforce.
 */
package ru.zalrira.imbridge.client.trust;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.UUID;

import ru.zalrira.imbridge.client.ImBridgeClient;
import ru.zalrira.imbridge.client.platform.Platform;

/** Local ImTrust state: consent flag, installation id and UI settings. */
public final class ImTrustConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved during class initialization, so Platform.configDir() must be usable before the
     * first get().
     */
    private static final Path FILE = Platform.configDir().resolve("imtrust.json");
    private static final ImTrustConfig INSTANCE = new ImTrustConfig();

    /**
     * Stored under the "consent" key in the file.
     */
    private boolean legacyConsent;
    private String installationId;
    private String uiPage = "home";
    private int uiScroll;
    private int uiScalePercent = 100;

    /**
     * After construction the id is always non-blank; it is kept across runs only if the save
     * succeeds.
     */
    private ImTrustConfig() {
        load();
        if (installationId == null || installationId.isBlank()) {
            installationId = UUID.randomUUID().toString();
            save();
        }
    }

    public static ImTrustConfig get() {
        return INSTANCE;
    }

    public synchronized boolean consent() {
        return legacyConsent;
    }

    public synchronized String installationId() {
        return installationId;
    }


    public synchronized String uiPage() {
        return uiPage == null || uiPage.isBlank() ? "home" : uiPage;
    }

    public synchronized int uiScroll() {
        return Math.max(0, uiScroll);
    }

    /**
     * Range 70 to 140: a stored 200 reads as 140, a stored 50 as 70.
     */
    public synchronized int uiScalePercent() {
        return Math.max(70, Math.min(140, uiScalePercent));
    }

    public synchronized double uiScale() {
        return uiScalePercent() / 100.0D;
    }

    /**
     * Saves even when the value is unchanged.
     */
    public synchronized void setConsent(boolean value) {
        this.legacyConsent = value;
        save();
    }

    public synchronized void setUiScalePercent(int value) {
        int safe = Math.max(70, Math.min(140, value));
        // Compared after clamping, so setting 150 while already at 140 writes nothing.
        if (safe == uiScalePercent) return;
        this.uiScalePercent = safe;
        save();
    }

    public synchronized void setUiState(String page, int scroll) {
        String safePage = page == null ? "home" : page.trim().toLowerCase(Locale.ROOT);
        // Names outside the pattern fall back to "home"; "Main Page" lowercases to "main page",
        // whose space fails the match.
        if (!safePage.matches("[a-z0-9_-]{1,48}")) safePage = "home";
        // Scroll is clamped to 0 through 2,000,000.
        int safeScroll = Math.max(0, Math.min(2_000_000, scroll));
        if (safePage.equals(this.uiPage) && safeScroll == this.uiScroll) return;
        this.uiPage = safePage;
        this.uiScroll = safeScroll;
        save();
    }

    /**
     * A missing file leaves the field defaults. Any parse or type error resets every field,
     * including installationId, so the constructor then generates a new id.
     */
    private void load() {
        try {
            if (!Files.isRegularFile(FILE)) {
                return;
            }
            JsonObject json = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            legacyConsent = json.has("consent") && json.get("consent").getAsBoolean();
            installationId = json.has("installationId") ? json.get("installationId").getAsString() : null;
            uiPage = json.has("uiPage") ? json.get("uiPage").getAsString() : "home";
            uiScroll = json.has("uiScroll") ? Math.max(0, json.get("uiScroll").getAsInt()) : 0;
            int schema = json.has("schema") ? json.get("schema").getAsInt() : 0;
            // Files without schema 4 or later ignore any stored scale and use 100.
            uiScalePercent = schema >= 4 && json.has("uiScalePercent")
                    ? Math.max(70, Math.min(140, json.get("uiScalePercent").getAsInt()))
                    : 100;
        } catch (Throwable ex) {
            ImBridgeClient.LOGGER.warn("Could not read ImTrust client config; using safe defaults: {}", ex.toString());
            legacyConsent = false;
            installationId = null;
            uiPage = "home";
            uiScroll = 0;
            uiScalePercent = 100;
        }
    }

    private void save() {
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject json = new JsonObject();
            json.addProperty("schema", 4);
            json.addProperty("consent", legacyConsent);
            json.addProperty("installationId", installationId);
            json.addProperty("uiPage", uiPage);
            json.addProperty("uiScroll", uiScroll);
            // Writes the clamped scale rather than the raw field.
            json.addProperty("uiScalePercent", uiScalePercent());
            // Writes to a sibling temp file, then moves it over the target; an atomic move keeps
            // readers from seeing a half-written file, and when that fails a plain replacing move
            // is tried.
            Path temp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(json), StandardCharsets.UTF_8);
            try {
                Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ex) {
            ImBridgeClient.LOGGER.warn("Could not save ImTrust client config: {}", ex.toString());
        }
    }
}
