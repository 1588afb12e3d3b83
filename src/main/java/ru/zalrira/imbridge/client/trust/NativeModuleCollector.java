/*
 * Builds a JSON list of the native libraries loaded into the current process, each with its file
 * name, SHA-256 of the file contents, size in bytes and an origin label. collect picks a source by
 * the os.name property: on Windows, a Toolhelp module snapshot of this process; on Linux, the
 * mapped file paths in /proc/self/maps. Other systems, or a Throwable escaping either path, give
 * an empty array. Both paths feed add, which deduplicates by lower-cased normalized path into an
 * insertion-ordered map, and toJson emits rows sorted by lower-cased name. Hashes are cached
 * across calls and reused while file size and modification time stay unchanged.
 */
package ru.zalrira.imbridge.client.trust;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.zalrira.imbridge.client.platform.Platform;

final class NativeModuleCollector {

    /**
     * Cap on distinct modules per call; both platform loops stop adding once the map holds this
     * many, so later modules in enumeration order are left out.
     */
    private static final int MAX_MODULES = 512;
    /**
     * Shared across calls and threads; nothing here removes entries, so it grows with each
     * distinct path hashed during the process lifetime.
     */
    private static final Map<String, CachedHash> HASH_CACHE = new ConcurrentHashMap<>();

    private NativeModuleCollector() {
    }

    static JsonArray collect() {
        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // Substring checks on the lower-cased name; a name matching neither falls through to
            // the empty array.
            if (os.contains("win")) return windows();
            if (os.contains("linux")) return linux();
        } catch (Throwable ignored) {
        }
        return new JsonArray();
    }

    private static JsonArray windows() {
        Map<String, Module> modules = new LinkedHashMap<>();
        // The pid limits the snapshot to this process, and the combined flags request both the
        // native and the 32-bit module lists.
        int pid = (int) ProcessHandle.current().pid();
        WinNT.HANDLE snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(
                new WinDef.DWORD(Tlhelp32.TH32CS_SNAPMODULE.intValue() | Tlhelp32.TH32CS_SNAPMODULE32.intValue()),
                new WinDef.DWORD(pid));
        // A null or invalid handle means no snapshot was taken, so nothing is listed and there is
        // no handle to close.
        if (snapshot == null || WinBaseInvalidHandle.is(snapshot)) return new JsonArray();
        try {
            Tlhelp32.MODULEENTRY32W entry = new Tlhelp32.MODULEENTRY32W();
            // The same entry object is refilled by each Next call; the loop ends when the API
            // reports no more modules or the cap is reached.
            for (boolean ok = Kernel32.INSTANCE.Module32FirstW(snapshot, entry); ok && modules.size() < MAX_MODULES; ok = Kernel32.INSTANCE.Module32NextW(snapshot, entry)) {
                String name = Native.toString(entry.szModule);
                String path = Native.toString(entry.szExePath);
                add(modules, name, path);
            }
        } finally {
            // Closed in finally so the snapshot handle is released even if string conversion or
            // hashing throws.
            Kernel32.INSTANCE.CloseHandle(snapshot);
        }
        return toJson(modules);
    }

    private static JsonArray linux() {
        Map<String, Module> modules = new LinkedHashMap<>();
        Path maps = Path.of("/proc/self/maps");
        if (!Files.isRegularFile(maps)) return new JsonArray();
        try {
            // A failure partway through keeps the modules added before it instead of returning an
            // empty list.
            for (String line : Files.readAllLines(maps)) {
                if (modules.size() >= MAX_MODULES) break;
                // The pathname starts at the first slash on the line; lines without one, such as
                // anonymous mappings, are skipped.
                int slash = line.indexOf('/');
                if (slash < 0) continue;
                String path = line.substring(slash).trim();
                String lower = path.toLowerCase(Locale.ROOT);
                // Keeps any path containing ".so" (so versioned names like libc.so.6 match), the
                // java launcher and libjvm; other mapped files such as jars are skipped. Repeated
                // mappings of one file collapse in add.
                if (!lower.contains(".so") && !lower.endsWith("/java") && !lower.contains("/libjvm")) continue;
                Path p = Path.of(path);
                // Uses the whole path as the name when it has no file-name part, for example "/".
                add(modules, p.getFileName() == null ? path : p.getFileName().toString(), path);
            }
        } catch (Throwable ignored) {
        }
        return toJson(modules);
    }

    private static void add(Map<String, Module> modules, String name, String rawPath) {
        if (name == null || name.isBlank() || rawPath == null || rawPath.isBlank()) return;
        Path path;
        // A path that cannot be parsed is dropped without failing the whole collection.
        try { path = Path.of(rawPath).toAbsolutePath().normalize(); }
        catch (Throwable ex) { return; }
        // Paths that differ only in letter case share one key, so only the first one seen is kept.
        String key = path.toString().toLowerCase(Locale.ROOT);
        if (modules.containsKey(key)) return;
        long size = 0L;
        // Size stays 0 when the path is not a regular file or cannot be read.
        try { if (Files.isRegularFile(path)) size = Files.size(path); } catch (Throwable ignored) {}
        String hash = sha256(path);
        modules.put(key, new Module(name, hash, size, origin(path)));
    }

    private static String origin(Path path) {
        // Backslashes become slashes so Windows and Unix paths compare the same way against the
        // prefixes below.
        String value = path.toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT).replace('\\', '/');
        String javaHome = System.getProperty("java.home", "").toLowerCase(Locale.ROOT).replace('\\', '/');
        String gameDir;
        try {
            // If the game directory cannot be resolved, the working directory is used instead.
            gameDir = Platform.gameDir().toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT).replace('\\', '/');
        } catch (Throwable ignored) {
            gameDir = System.getProperty("user.dir", "").toLowerCase(Locale.ROOT).replace('\\', '/');
        }

        // Checked in order, so a path under both the Java home and the game directory counts as
        // java. Blank roots are skipped because every string starts with an empty prefix.
        if (!javaHome.isBlank() && value.startsWith(javaHome)) return "java";
        if (!gameDir.isBlank() && value.startsWith(gameDir)) return "minecraft";
        // System libraries are recognised only by these Windows directory fragments; everything
        // else is external.
        if (value.contains("/windows/system32/") || value.contains("/windows/syswow64/")) return "system";
        return "external";
    }

    private static String sha256(Path path) {
        try {
            // A non-regular file gets an empty hash and is not cached.
            if (!Files.isRegularFile(path)) return "";
            Path normalized = path.toAbsolutePath().normalize();
            long size = Files.size(normalized);
            long modified = Files.getLastModifiedTime(normalized).toMillis();
            String key = normalized.toString().toLowerCase(Locale.ROOT);
            CachedHash cached = HASH_CACHE.get(key);
            // A cache hit requires both the size and the millisecond modification time to match; a
            // changed file is rehashed and its entry replaced.
            if (cached != null && cached.size == size && cached.modified == modified) {
                return cached.sha256;
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(normalized)) {
                // Reads in 128 KiB chunks so large libraries are never held in memory whole.
                byte[] buffer = new byte[128 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
            }
            // Lower-case hex, 64 characters for the 32-byte digest.
            String value = HexFormat.of().formatHex(digest.digest());
            HASH_CACHE.put(key, new CachedHash(size, modified, value));
            return value;
        } catch (Throwable ignored) {
            // An I/O or digest failure yields an empty hash, and the module is still listed.
            return "";
        }
    }

    private static JsonArray toJson(Map<String, Module> modules) {
        JsonArray out = new JsonArray();
        // Sorting by lower-cased name makes the output order independent of enumeration order.
        // Equal names keep map insertion order because sorting an ordered stream is stable.
        modules.values().stream().sorted(Comparator.comparing(m -> m.name.toLowerCase(Locale.ROOT))).forEach(module -> {
            JsonObject row = new JsonObject();
            // Only the name is sanitised; the path itself is not emitted, only its origin label.
            row.addProperty("name", safe(module.name, 160));
            row.addProperty("sha256", module.sha256);
            row.addProperty("size", module.size);
            row.addProperty("origin", module.origin);
            out.add(row);
        });
        return out;
    }

    private static String safe(String value, int max) {
        // Line breaks become spaces and the result is trimmed, then cut to max characters; for
        // example, 200 characters become the first 160.
        value = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
        return value.length() <= max ? value : value.substring(0, max);
    }

    private record Module(String name, String sha256, long size, String origin) {
    }

    /**
     * Size and modification time identify the file state the hash was computed for.
     */
    private record CachedHash(long size, long modified, String sha256) {
    }

    private static final class WinBaseInvalidHandle {
        static boolean is(WinNT.HANDLE handle) {
            Pointer pointer = handle.getPointer();
            // A null pointer or the all-ones value -1 is the invalid handle that
            // CreateToolhelp32Snapshot returns on failure.
            return pointer == null || Pointer.nativeValue(pointer) == -1L;
        }
    }
}
