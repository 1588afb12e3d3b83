// Stand-in for Fabric Loader's ModOrigin, not Fabric's code: where a mod was loaded from. Only a mod of kind
// PATH has paths; a mod nested in another mod's jar has none of its own.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    List<Path> getPaths();

    enum Kind {
        PATH, NESTED
    }
}
