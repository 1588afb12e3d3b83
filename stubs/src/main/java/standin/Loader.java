// Stand-in for Fabric Loader's mod discovery, not Fabric's code. It finds each fabric.mod.json on the class path
// and each jar in <gameDir>/mods, records them beside the game (minecraft) and the loader (fabricloader), and
// calls every mod's client entrypoints.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

import org.slf4j.LoggerFactory;

/**
 * Builds the whole mod list and class loader in the constructor and then publishes itself as the
 * instance that instance() returns, so initializeClients and the lookups come afterwards; unlike
 * Fabric Loader, the game and loader versions are fixed strings, no dependencies are resolved and
 * no nested jars are loaded.
 */
public final class Loader implements FabricLoader {
    static final String MINECRAFT_VERSION = "1.21.8";
    private static volatile Loader instance;
    private final Path gameDir;
    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final ClassLoader classLoader;

    Loader(Path gameDir) throws Exception {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        Path game = Path.of(Loader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        add(new Mod("minecraft", "Minecraft", MINECRAFT_VERSION, List.of(game), List.of()));
        add(new Mod("fabricloader", "Fabric Loader", "0.17.2", List.of(game), List.of()));
        ClassLoader parent = Loader.class.getClassLoader();
        for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                add(read(in, "jar".equals(url.getProtocol())
                        ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                        : Path.of(url.toURI()).getParent()));
            }
        }
        List<Path> jars = new ArrayList<>();
        Path modsDir = this.gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                files.filter(file -> file.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        List<URL> urls = new ArrayList<>();
        for (Path jar : jars) {
            urls.add(jar.toUri().toURL());
            try (FileSystem fs = FileSystems.newFileSystem(jar); InputStream in = Files.newInputStream(fs.getPath("fabric.mod.json"))) {
                add(read(in, jar));
            }
        }
        classLoader = new URLClassLoader(urls.toArray(URL[]::new), parent);
        LoggerFactory.getLogger("FabricLoader").info("Loading {} mods: {}", mods.size(),
                String.join(", ", mods.values().stream().map(mod -> mod.id() + " " + mod.version()).toList()));
        instance = this;
    }

    public static Loader instance() {
        return instance;
    }

    private void add(Mod mod) {
        if (mods.putIfAbsent(mod.id(), mod) != null) throw new IllegalStateException("Mod " + mod.id() + " is present twice");
    }

    private static Mod read(InputStream in, Path origin) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        String id = json.get("id").getAsString();
        List<String> entrypoints = new ArrayList<>();
        JsonObject all = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
        if (all.has("client")) {
            for (JsonElement entry : all.getAsJsonArray("client")) {
                // Only client entrypoints are read and each value is taken as a plain class name,
                // unlike Fabric, which also runs main entrypoints and accepts method or field
                // references and language adapters.
                entrypoints.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
            }
        }
        return new Mod(id, json.has("name") ? json.get("name").getAsString() : id, json.get("version").getAsString(),
                List.of(origin), entrypoints);
    }

    /** Calls each mod's client entrypoints, as Fabric does while the client starts. */
    void initializeClients() throws Exception {
        for (Mod mod : mods.values()) {
            for (String entrypoint : mod.clientEntrypoints()) {
                ((ClientModInitializer) Class.forName(entrypoint, true, classLoader).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** A loaded mod: its metadata, and the files it was loaded from. */
    record Mod(String id, String name, String version, List<Path> paths, List<String> clientEntrypoints)
            implements ModContainer, ModMetadata, ModOrigin, Version {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public ModOrigin getOrigin() { return this; }
        @Override public String getId() { return id; }
        @Override public String getName() { return name; }
        @Override public Version getVersion() { return this; }
        @Override public String getFriendlyString() { return version; }
        @Override public Kind getKind() { return Kind.PATH; }
        @Override public List<Path> getPaths() { return paths; }
    }
}
