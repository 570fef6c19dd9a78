package com.qualetia.cleaner.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loader details the inspect command prints; this variant reads them from Fabric Loader.
 */
public final class PlatformInfo {
    private PlatformInfo() {}

    public static String loaderName() {
        return "Fabric";
    }

    /** Modid-and-version pairs sorted alphabetically. */
    public static List<String> modList() {
        // A fresh list is built on every call.
        List<String> out = new ArrayList<String>();
        net.fabricmc.loader.api.FabricLoader.getInstance().getAllMods().forEach(m ->
            out.add(m.getMetadata().getId() + "@" + m.getMetadata().getVersion().getFriendlyString()));
        // Plain String order compares whole "id@version" entries case-sensitively, so uppercase
        // ids sort before lowercase ones.
        Collections.sort(out);
        return out;
    }
}
