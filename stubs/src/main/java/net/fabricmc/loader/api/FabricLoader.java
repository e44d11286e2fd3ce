// Stand-in for Fabric Loader's FabricLoader: only what TinyMeMod uses.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getConfigDir();
}
