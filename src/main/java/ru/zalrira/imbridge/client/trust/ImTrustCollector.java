/*
 * Builds JSON reports about the running client for ImTrust: a baseline report (environment header,
 * hardware, mod list with SHA-256 hashes, resource packs, JVM agent and debug markers), a smaller
 * runtime sample (native modules and markers only), and a full report that adds native modules and
 * presence checks for class names supplied by the caller. commonRoot supplies the shared header
 * and hardware block, then collectBaseline and collectFull append sections in a fixed order, with
 * collectFull reporting each stage through an optional ProgressListener. GPU details come from the
 * OpenGL context through captureGraphicsInfo and are folded into the hardware block afterwards by
 * mergeGraphicsInfo. Most collecting steps catch their own failures and substitute empty strings,
 * zeros or empty arrays, so a report is still produced.
 */
package ru.zalrira.imbridge.client.trust;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.management.OperatingSystemMXBean;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;

import ru.zalrira.imbridge.client.platform.LoadedMod;
import ru.zalrira.imbridge.client.platform.Platform;

/** Collects baseline, runtime and full reports for ImTrust. */
public final class ImTrustCollector {
    /**
     * Resource packs are sorted by lowercase name before this cap is checked, so the first 128
     * names in that order are the ones kept.
     */
    private static final int MAX_RESOURCE_PACKS = 128;

    /**
     * Callback for long collections; steps sent are "hashing_mods", "native_modules", "jvm" and
     * "class_probes".
     */
    @FunctionalInterface
    public interface ProgressListener {
        /**
         * current runs from 0 upward, and each step ends with a call where current equals total;
         * total is never below 1.
         */
        void update(String step, int current, int total);
    }

    private ImTrustCollector() {
    }

    /** Captures GPU vendor/renderer and window size. */
    public static JsonObject captureGraphicsInfo() {
        JsonObject out = new JsonObject();
        // glGetString needs a current GL context on the calling thread; any Throwable stops
        // collection, so keys not yet added are missing and the result can be partial or empty.
        try {
            // Vendor is capped at 180 characters and renderer at 220, with line breaks turned into
            // spaces.
            out.addProperty("gpuVendor", safe(GL11.glGetString(GL11.GL_VENDOR), 180));
            out.addProperty("gpu", safe(GL11.glGetString(GL11.GL_RENDERER), 220));
            var mc = class_310.method_1551();
            if (mc != null && mc.method_22683() != null) {
                // Negative sizes are clamped to zero; the size keys are added only when both the
                // instance and the method_22683 result are non-null.
                out.addProperty("windowWidth", Math.max(0, mc.method_22683().method_4489()));
                out.addProperty("windowHeight", Math.max(0, mc.method_22683().method_4506()));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    public static void mergeGraphicsInfo(JsonObject report, JsonObject graphics) {
        // A null or empty graphics object leaves the report untouched.
        if (report == null || graphics == null || graphics.size() == 0) {
            return;
        }
        // Reuses the existing hardware object so CPU and memory keys survive; if "hardware" is
        // absent or not an object, a new one replaces it.
        JsonObject hardware = report.has("hardware") && report.get("hardware").isJsonObject()
                ? report.getAsJsonObject("hardware")
                : new JsonObject();
        for (var entry : graphics.entrySet()) {
            // Same-named keys already in hardware are overwritten by the graphics values.
            hardware.add(entry.getKey(), entry.getValue());
        }
        report.add("hardware", hardware);
    }

    /** Baseline report: mods, resource packs and JVM flags, without native modules or class probes. */
    public static JsonObject collectBaseline() {
        JsonObject root = commonRoot("baseline");
        addHashedMods(root, null);
        addResourcePacks(root);
        // Written as empty arrays so the baseline carries the same keys as the full report.
        root.add("nativeModules", new JsonArray());
        root.add("jvmSecurityFlags", stringArray(sanitizedJvmSecurityFlags()));
        root.add("classProbes", new JsonArray());
        return root;
    }

    /** Runtime sample: native modules and JVM flags only. */
    public static JsonObject collectRuntimeSample() {
        // Builds its own header instead of commonRoot, so it has schema, kind, time and
        // installation id but no version, OS or hardware fields.
        JsonObject root = new JsonObject();
        root.addProperty("schema", 2);
        root.addProperty("reportKind", "runtime");
        root.addProperty("generatedAt", Instant.now().toEpochMilli());
        // ImTrustConfig.get() creates the config on first use, which may read or write
        // imtrust.json.
        root.addProperty("installationId", ImTrustConfig.get().installationId());
        root.add("nativeModules", NativeModuleCollector.collect());
        root.add("jvmSecurityFlags", stringArray(sanitizedJvmSecurityFlags()));
        return root;
    }

    /**
     * Same sections as the baseline, but with native modules collected and each sanitized class
     * name checked for presence.
     */
    public static JsonObject collectFull(JsonArray requestedClassProbes, ProgressListener progress) {
        JsonObject root = commonRoot("full");
        // A null listener becomes a no-op so the steps below need no null checks.
        ProgressListener ui = progress == null ? (step, current, total) -> { } : progress;
        addHashedMods(root, ui);
        addResourcePacks(root);

        ui.update("native_modules", 0, 1);
        root.add("nativeModules", NativeModuleCollector.collect());
        ui.update("native_modules", 1, 1);

        ui.update("jvm", 0, 1);
        root.add("jvmSecurityFlags", stringArray(sanitizedJvmSecurityFlags()));
        ui.update("jvm", 1, 1);

        // Only up to 64 names made of letters, digits, underscore, dot and dollar survive
        // filtering.
        JsonArray probes = sanitizeClassProbes(requestedClassProbes);
        JsonArray probeResults = new JsonArray();
        ClassLoader classLoader = ImTrustCollector.class.getClassLoader();
        for (int i = 0; i < probes.size(); i++) {
            // Math.max keeps total at least 1; with no probes the loop is skipped and only the
            // closing call, 0 of 1, is sent.
            ui.update("class_probes", i, Math.max(1, probes.size()));
            String className = probes.get(i).getAsString();
            JsonObject result = new JsonObject();
            result.addProperty("class", className);
            boolean present = false;
            try {
                // initialize=false looks the class up without running its static initializer; any
                // Throwable, such as ClassNotFoundException or a linkage error, records
                // present=false. Only classes visible to this class's own loader can be found.
                Class.forName(className, false, classLoader);
                present = true;
            } catch (Throwable ignored) {
            }
            result.addProperty("present", present);
            probeResults.add(result);
        }
        ui.update("class_probes", probes.size(), Math.max(1, probes.size()));
        root.add("classProbes", probeResults);
        return root;
    }

    /**
     * Lists every loaded mod sorted by id and hashes its files; progress is null for the baseline,
     * in which case no updates are sent.
     */
    private static void addHashedMods(JsonObject root, ProgressListener progress) {
        List<LoadedMod> containers = Platform.mods().stream().sorted(Comparator.comparing(LoadedMod::id)).toList();
        JsonArray mods = new JsonArray();
        // Keyed by the files() list, whose equality is element by element and order-sensitive, so
        // the same paths in another order count as a different key.
        Map<List<Path>, HashResult> reportHashes = new HashMap<>();
        // Stays empty unless a mod has id "imtrust" or "imbridge"; if both exist, "imtrust" sorts
        // later and its hash wins.
        String ownHash = "";
        int hashed = 0;
        // Kept at least 1 so the closing update is 1 of 1 even with no mods.
        int total = Math.max(1, containers.size());
        for (int i = 0; i < containers.size(); i++) {
            var mod = containers.get(i);
            if (progress != null) {
                progress.update("hashing_mods", i, total);
            }
            String id = safe(mod.id(), 128);
            String version = safe(mod.version(), 128);
            String name = safe(mod.name(), 180);
            // Containers backed by the same files are hashed only once.
            var hash = reportHashes.computeIfAbsent(mod.files(), ignored -> hashLoadedContainer(mod));
            JsonObject m = new JsonObject();
            m.addProperty("id", id);
            m.addProperty("name", name);
            m.addProperty("version", version);
            m.addProperty("sha256", hash.value());
            m.addProperty("source", hash.kind());
            mods.add(m);
            // Mods whose hash came back empty, such as "runtime-directory" or "hash-unavailable",
            // are listed but not counted as hashed.
            if (!hash.value().isBlank()) {
                hashed++;
            }
            if ("imtrust".equals(id) || "imbridge".equals(id)) {
                ownHash = hash.value();
            }
        }
        if (progress != null) {
            progress.update("hashing_mods", total, total);
        }
        root.add("mods", mods);
        root.addProperty("modCount", mods.size());
        root.addProperty("hashedModCount", hashed);
        root.addProperty("clientJarSha256", ownHash);
    }

    /**
     * Regular files get their size and hash; directories and other entries get size 0 and an empty
     * hash. The whole listing sits in one try, so an error partway keeps the packs already added.
     */
    private static void addResourcePacks(JsonObject root) {
        JsonArray packs = new JsonArray();
        Path dir = Platform.gameDir().resolve("resourcepacks");
        try {
            if (Files.isDirectory(dir)) {
                try (var stream = Files.list(dir)) {
                    // Case-insensitive ordering gives the same order regardless of how the file
                    // system lists entries.
                    for (Path path : stream.sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT))).toList()) {
                        if (packs.size() >= MAX_RESOURCE_PACKS) {
                            break;
                        }
                        JsonObject pack = new JsonObject();
                        pack.addProperty("name", safe(path.getFileName().toString(), 180));
                        // Anything that is not a directory is labelled "archive", whatever its
                        // extension.
                        pack.addProperty("kind", Files.isDirectory(path) ? "directory" : "archive");
                        if (Files.isRegularFile(path)) {
                            try {
                                pack.addProperty("size", Files.size(path));
                            } catch (Throwable ignored) {
                                // A failed size read records 0 but the file is still hashed below.
                                pack.addProperty("size", 0L);
                            }
                            pack.addProperty("sha256", hashFile(path));
                        } else {
                            pack.addProperty("size", 0L);
                            pack.addProperty("sha256", "");
                        }
                        packs.add(pack);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        root.add("resourcePacks", packs);
    }

    /**
     * Shared report header: schema, kind, timestamp, installation id, platform versions, Java and
     * OS properties, each text value capped, plus a basic hardware block.
     */
    private static JsonObject commonRoot(String kind) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 2);
        root.addProperty("reportKind", kind);
        root.addProperty("generatedAt", Instant.now().toEpochMilli());
        root.addProperty("installationId", ImTrustConfig.get().installationId());
        root.addProperty("minecraftVersion", Platform.version("minecraft"));
        root.addProperty("loader", Platform.loader());
        // On Fabric the loader version is read under "fabricloader", otherwise under the loader's
        // own name; with loader "fabric", loaderVersion and fabricLoaderVersion hold the same
        // value.
        root.addProperty("loaderVersion", Platform.version(Platform.loader().equals("fabric") ? "fabricloader" : Platform.loader()));
        root.addProperty("fabricLoaderVersion", Platform.loader().equals("fabric") ? Platform.version("fabricloader") : "");
        root.addProperty("javaVersion", safe(System.getProperty("java.version", ""), 128));
        root.addProperty("javaVendor", safe(System.getProperty("java.vendor", ""), 128));
        root.addProperty("osName", safe(System.getProperty("os.name", ""), 128));
        root.addProperty("osVersion", safe(System.getProperty("os.version", ""), 128));
        root.addProperty("osArch", safe(System.getProperty("os.arch", ""), 64));
        // mergeGraphicsInfo later adds GPU and window keys into this same object.
        JsonObject hardware = new JsonObject();
        hardware.addProperty("cpu", safe(cpuName(), 180));
        hardware.addProperty("memoryMb", totalMemoryMb());
        hardware.addProperty("processors", Runtime.getRuntime().availableProcessors());
        root.add("hardware", hardware);
        return root;
    }
    /**
     * Tries, in order, the PROCESSOR_IDENTIFIER environment variable, the first "model name" or
     * "hardware" line of /proc/cpuinfo, then the os.arch property; the caller caps the result at
     * 180 characters.
     */
    private static String cpuName() {
        String fromEnv = System.getenv("PROCESSOR_IDENTIFIER");
        if (fromEnv != null && !fromEnv.isBlank()) return fromEnv;
        try {
            Path cpuInfo = Path.of("/proc/cpuinfo");
            if (Files.isRegularFile(cpuInfo)) {
                for (String line : Files.readAllLines(cpuInfo)) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("model name") || lower.startsWith("hardware")) {
                        int i = line.indexOf(':');
                        // Takes the text after the first colon; a matching line without a colon is
                        // skipped and the search continues.
                        if (i >= 0) return line.substring(i + 1).trim();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return safe(System.getProperty("os.arch", "unknown"), 180);
    }

    /**
     * Total physical memory comes from the com.sun.management bean; if the platform bean is
     * another type, or the call fails, the result is 0.
     */
    private static long totalMemoryMb() {
        try {
            var mx = ManagementFactory.getOperatingSystemMXBean();
            if (!(mx instanceof OperatingSystemMXBean os)) return 0L;
            // Bytes are divided by 1048576, so 17179869184 bytes become 16384.
            return Math.max(0L, os.getTotalMemorySize() / (1024L * 1024L));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static JsonArray sanitizeClassProbes(JsonArray requested) {
        JsonArray out = new JsonArray();
        if (requested == null) return out;
        for (JsonElement element : requested) {
            // Stops at the first non-primitive element rather than skipping it, and at 64 accepted
            // names.
            if (out.size() >= 64 || !element.isJsonPrimitive()) break;
            String value = safe(element.getAsString(), 200).trim();
            // Names with other characters, or empty after trimming, are dropped while later
            // elements are still checked.
            if (value.matches("[A-Za-z0-9_.$]{1,200}")) out.add(value);
        }
        return out;
    }

    /**
     * Reduces JVM input arguments to fixed markers, each at most once, so the argument text itself
     * is never reported. Checks are exclusive in the listed order:
     * "-agentlib:jdwp=transport=dt_socket" yields only agentlib-present, not debugger-present.
     */
    private static List<String> sanitizedJvmSecurityFlags() {
        List<String> out = new ArrayList<>();
        try {
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                String lower = arg.toLowerCase(Locale.ROOT);
                if (lower.startsWith("-javaagent")) addOnce(out, "javaagent-present");
                else if (lower.startsWith("-agentpath")) addOnce(out, "agentpath-present");
                else if (lower.startsWith("-agentlib")) addOnce(out, "agentlib-present");
                else if (lower.contains("jdwp")) addOnce(out, "debugger-present");
                else if (lower.equals("-xdebug")) addOnce(out, "xdebug-present");
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static JsonArray stringArray(List<String> values) {
        JsonArray out = new JsonArray();
        for (String value : values) out.add(value);
        return out;
    }

    /**
     * The list holds at most five markers, so the linear contains check stays small.
     */
    private static void addOnce(List<String> out, String value) {
        if (!out.contains(value)) out.add(value);
    }

    /**
     * Combines a mod's regular files into one SHA-256 by feeding each file name and then its
     * bytes; sorting by path string makes the digest independent of the order files() returns.
     * Only the file name, not the full path, enters the digest.
     */
    private static HashResult hashLoadedContainer(LoadedMod mod) {
        try {
            List<Path> files = mod.files().stream()
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
            // None of the paths is a regular file, so no hash is made.
            if (files.isEmpty()) return new HashResult("", "runtime-directory");
            MessageDigest aggregate = MessageDigest.getInstance("SHA-256");
            for (Path file : files) {
                aggregate.update(file.getFileName().toString().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = Files.newInputStream(file)) {
                    byte[] buf = new byte[128 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) aggregate.update(buf, 0, n);
                }
            }
            // The kind is "loaded-jar" for one file and "loaded-files" for several; any failure
            // gives "hash-unavailable" with an empty value.
            return new HashResult(HexFormat.of().formatHex(aggregate.digest()), files.size() == 1 ? "loaded-jar" : "loaded-files");
        } catch (Throwable ignored) {
            return new HashResult("", "hash-unavailable");
        }
    }

    /**
     * Streams the file in 128 KiB chunks and returns 64 lowercase hex characters, or an empty
     * string on any failure.
     */
    private static String hashFile(Path file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[128 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    digest.update(buf, 0, n);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Null becomes empty; CR and LF become spaces before trimming, then the text is cut to max
     * characters. With max 5, "  Intel\nCore  " becomes "Intel Core" and then "Intel".
     */
    private static String safe(String value, int max) {
        if (value == null) return "";
        value = value.replace('\n', ' ').replace('\r', ' ').trim();
        return value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * value is a hex digest or empty; kind names how the hash was obtained.
     */
    private record HashResult(String value, String kind) {
    }
}
