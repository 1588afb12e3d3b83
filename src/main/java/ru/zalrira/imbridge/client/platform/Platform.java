/*
 * A stateless Fabric facade: each method asks FabricLoader or ClientPlayNetworking afresh on every
 * call, so nothing is cached here, and a mod added or removed at runtime shows up on the next
 * call.
 */
package ru.zalrira.imbridge.client.platform;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModOrigin;

import ru.zalrira.imbridge.client.net.ClientRequestPayload;

/** Fabric side of the loader-neutral code: the loader's facts, the bridge channel and the loaded mods. */
public final class Platform {
    private Platform() {
    }

    public static String loader() {
        // A constant, the same on every call, so callers may compare it with other loaders' names.
        return "fabric";
    }

    /** True while the server has advertised the bridge's request channel. */
    public static boolean canSend() {
        return ClientPlayNetworking.canSend(ClientRequestPayload.TYPE);
    }

    public static void send(ClientRequestPayload payload) {
        ClientPlayNetworking.send(payload);
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    public static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    /** Every loaded mod; a mod nested in another mod's jar has no files of its own. */
    public static List<LoadedMod> mods() {
        // Each container becomes a LoadedMod of id, display name, friendly version and files; only
        // an origin of kind PATH contributes its paths, and any other kind gets an empty list.
        return FabricLoader.getInstance().getAllMods().stream().map(mod -> new LoadedMod(mod.getMetadata().getId(),
                mod.getMetadata().getName(), mod.getMetadata().getVersion().getFriendlyString(),
                mod.getOrigin().getKind() == ModOrigin.Kind.PATH ? mod.getOrigin().getPaths() : List.of())).toList();
    }

    /** The version of a loaded mod, or "" when it is absent. */
    public static String version(String modId) {
        // getModContainer gives an Optional, so a missing id falls through to orElse and never
        // throws.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("");
    }
}
