/* Stand-in for Fabric Loader's ModContainer: a loaded mod. */
package net.fabricmc.loader.api;

public class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(ModMetadata metadata) {
        this.metadata = metadata;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
