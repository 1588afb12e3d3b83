/*
 * Accepts a JSON "hello" payload only if it is within size, type and protocol limits, was issued
 * within 3 minutes of now, and has a well-formed nonce, the expected client challenge and the
 * expected player UUID. It then rebuilds a newline-joined canonical text of those fields and
 * checks an Ed25519 signature over it with a public key bundled as a resource. Every rejection is
 * an exception, so a returned TrustedSignal means all checks passed. A signer must produce exactly
 * the bytes of canonical, so changing its field order or separators breaks existing signatures.
 */
package ru.zalrira.imbridge.client.security;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class SignalVerifier {
    private static final Gson GSON = new Gson();
    /**
     * 3 minutes is 180,000 ms, applied on both sides of the current time.
     */
    private static final long MAX_CLOCK_SKEW_MS = Duration.ofMinutes(3).toMillis();
    /**
     * Loaded when the instance is constructed, so a missing or unparsable key makes construction
     * throw IllegalStateException.
     */
    private final PublicKey publicKey = loadPublicKey();

    public TrustedSignal verify(byte[] raw, UUID expectedPlayerUuid, String expectedClientChallenge) throws Exception {
        // The cap of 24,576 bytes is checked before parsing, so oversized input never reaches
        // Gson.
        if (raw == null || raw.length == 0 || raw.length > 24_576) {
            throw new SecurityException("invalid payload size");
        }
        // An empty or JSON-null document yields null, which the next check rejects; malformed or
        // non-object JSON throws from Gson instead.
        JsonObject json = GSON.fromJson(new String(raw, StandardCharsets.UTF_8), JsonObject.class);
        if (json == null || !"hello".equals(string(json, "type"))) {
            throw new SecurityException("unsupported message");
        }
        int protocol = json.get("protocol").getAsInt();
        if (protocol != 2) {
            throw new SecurityException("unsupported protocol");
        }
        long issuedAt = json.get("issuedAt").getAsLong();
        long now = System.currentTimeMillis();
        // For example, with now = 1,000,000,000 only issuedAt from 999,820,000 to 1,000,180,000
        // passes.
        if (issuedAt < now - MAX_CLOCK_SKEW_MS || issuedAt > now + MAX_CLOCK_SKEW_MS) {
            throw new SecurityException("stale signal");
        }
        String nonce = safe(string(json, "nonce"), 128);
        // safe has already capped the length at 128 and removed newlines; the pattern then
        // requires 24 to 128 letters, digits, '_' or '-'.
        if (!nonce.matches("[A-Za-z0-9_-]{24,128}")) {
            throw new SecurityException("invalid nonce");
        }
        String challenge = safe(string(json, "clientChallenge"), 128);
        // A null or blank expected challenge rejects every payload; it never skips the comparison.
        if (expectedClientChallenge == null || expectedClientChallenge.isBlank() || !challenge.equals(expectedClientChallenge)) {
            throw new SecurityException("challenge mismatch");
        }
        // Malformed UUID text throws IllegalArgumentException, and a null expectedPlayerUuid fails
        // the equals check.
        UUID playerUuid = UUID.fromString(string(json, "playerUuid"));
        if (!playerUuid.equals(expectedPlayerUuid)) {
            throw new SecurityException("signal belongs to another player");
        }
        // These three fields are limited only by length and the no-newline rule, but they are
        // still covered by the signature.
        String docsVersion = safe(string(json, "docsVersion"), 32);
        String minecraftVersion = safe(string(json, "minecraftVersion"), 32);
        String mapUrl = safe(string(json, "mapUrl"), 512);
        List<String> hosts = new ArrayList<>();
        // A missing or non-array field leaves hosts empty, which makes the last canonical line
        // empty.
        if (json.has("allowedMapHosts") && json.get("allowedMapHosts").isJsonArray()) {
            json.getAsJsonArray("allowedMapHosts").forEach(e -> {
                // Entries after the first 16 are skipped unchecked and left out of the signed
                // text, so the signature must cover only the first 16.
                if (hosts.size() < 16) {
                    // Hosts are lower-cased before validation and signing, so the signed text must
                    // use the lower-case form.
                    String host = safe(e.getAsString(), 255).toLowerCase(Locale.ROOT);
                    // For example, "a-b.c" passes, while ".a.c" and "a.c." fail; the pattern
                    // excludes commas, which keeps the comma-joined host list unambiguous.
                    if (!host.matches("[a-z0-9.-]{1,253}") || host.startsWith(".") || host.endsWith(".")) {
                        throw new SecurityException("invalid host");
                    }
                    hosts.add(host);
                }
            });
        }
        // An invalid Base64 string throws IllegalArgumentException; 64 bytes encode to 88
        // characters, within the 128 cap.
        byte[] signatureBytes = Base64.getDecoder().decode(safe(string(json, "signature"), 128));
        if (signatureBytes.length != 64) {
            throw new SecurityException("invalid signature length");
        }
        // A fresh Signature per call is used because Signature objects hold state between update
        // and verify.
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey);
        // The rebuilt canonical bytes are verified rather than the raw JSON, so key order,
        // whitespace and extra JSON fields do not affect the result.
        verifier.update(canonical(protocol, issuedAt, nonce, challenge, playerUuid, docsVersion, minecraftVersion, mapUrl, hosts));
        if (!verifier.verify(signatureBytes)) {
            throw new SecurityException("bad signature");
        }
        return new TrustedSignal(protocol, issuedAt, nonce, challenge, playerUuid, docsVersion, minecraftVersion, mapUrl, List.copyOf(hosts));
    }

    public static byte[] canonical(int protocol, long issuedAt, String nonce, String challenge, UUID playerUuid, String docsVersion, String minecraftVersion, String mapUrl, List<String> allowedMapHosts) {
        // The result is the header line IMTRUST followed by one field per line; hosts
        // ["a.b","c.d"] end the text with "a.b,c.d". In verify, safe guarantees that no field
        // contains a newline, so field boundaries cannot shift.
        String text = "IMTRUST\n" + protocol + "\n" + issuedAt + "\n" + nonce + "\n" + challenge + "\n" + playerUuid + "\n"
                + docsVersion + "\n" + minecraftVersion + "\n" + mapUrl + "\n" + String.join(",", allowedMapHosts);
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String string(JsonObject json, String key) {
        // A missing key or an explicit JSON null becomes a SecurityException that names the key.
        if (!json.has(key) || json.get(key).isJsonNull()) {
            throw new SecurityException("missing " + key);
        }
        return json.get(key).getAsString();
    }

    private static String safe(String value, int max) {
        // Rejects null, over-length values and any CR or LF; for example, safe("ab", 1) throws
        // because 2 > 1.
        if (value == null || value.length() > max || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            throw new SecurityException("invalid value");
        }
        return value;
    }

    private static PublicKey loadPublicKey() {
        // Read through this class's loader, and the stream is closed by try-with-resources.
        try (var in = SignalVerifier.class.getClassLoader().getResourceAsStream("assets/imbridge/bridge-public-key.der")) {
            if (in == null) {
                throw new IllegalStateException("ImTrust public key resource is missing");
            }
            // The bytes are parsed as an X.509-encoded Ed25519 public key.
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
        } catch (Exception e) {
            // This wraps every failure, including the missing-resource exception above, so callers
            // see a single exception type.
            throw new IllegalStateException("Cannot load ImTrust public key", e);
        }
    }
}
