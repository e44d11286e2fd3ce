// Stand-in for Fabric Loader's ModInitializer: only what TinyMeMod uses.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
