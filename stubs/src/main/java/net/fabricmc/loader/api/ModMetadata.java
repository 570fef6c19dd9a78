/* Stand-in for Fabric Loader's ModMetadata: a mod's id and version from its fabric.mod.json. */
package net.fabricmc.loader.api;

public class ModMetadata {
    private final String id;
    private final Version version;

    public ModMetadata(String id, Version version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }
}
