// Stand-in for Fabric Loader's FabricLoader, not Fabric's code: the directories and the loaded mods, as the
// stand-in launcher found them.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return standin.Loader.instance();
    }

    Path getConfigDir();

    Path getGameDir();

    Collection<ModContainer> getAllMods();

    Optional<ModContainer> getModContainer(String id);
}
