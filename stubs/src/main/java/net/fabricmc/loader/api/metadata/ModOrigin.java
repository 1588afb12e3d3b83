// Stand-in for Fabric Loader's ModOrigin, not Fabric's code: where a mod was loaded from. Only a mod of kind
// PATH has paths; the stand-in loads no mods of the other kinds (such as jars nested in a mod's jar).
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    List<Path> getPaths();

    enum Kind {
        PATH
    }
}
