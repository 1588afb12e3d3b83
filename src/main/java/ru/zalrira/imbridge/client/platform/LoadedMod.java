/*
 * Mod id, name, version and files, with the files held as an unmodifiable copy.
 */
package ru.zalrira.imbridge.client.platform;

import java.nio.file.Path;
import java.util.List;

public record LoadedMod(String id, String name, String version, List<Path> files) {
    public LoadedMod {
        files = List.copyOf(files);
    }
}
