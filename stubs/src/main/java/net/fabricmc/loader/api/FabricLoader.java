/*
 * Stand-in for Fabric Loader's FabricLoader. {@link #launch} does the loader's part for every mod
 * whose fabric.mod.json is on the class path: it lists the mod, applies the mixins named in its
 * mixins json (see {@link MixinHooks}), then creates its main entrypoints and calls onInitialize.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.MixinHooks;

public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(mods);
    }

    /** Host: loads and initializes the mods on the class path, with the given game directory. */
    public static FabricLoader launch(Path gameDir) throws IOException, ReflectiveOperationException {
        FabricLoader loader = new FabricLoader(gameDir);
        instance = loader;
        ClassLoader classLoader = FabricLoader.class.getClassLoader();
        List<String> mainEntrypoints = new ArrayList<>();
        for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            JsonObject mod = read(url);
            loader.mods.add(new ModContainer(new ModMetadata(mod.get("id").getAsString(),
                    new Version(mod.get("version").getAsString()))));
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    // An object entry's environment key is ignored, so a config marked client-only
                    // is still applied here, whereas Fabric Loader skips configs meant for the
                    // other side.
                    String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
                    JsonObject mixins = read(classLoader.getResource(name));
                    String pkg = mixins.get("package").getAsString();
                    for (String side : new String[] {"mixins", "server"}) {
                        if (mixins.has(side)) {
                            for (JsonElement mixin : mixins.getAsJsonArray(side)) {
                                MixinHooks.apply(Class.forName(pkg + "." + mixin.getAsString(), true, classLoader));
                            }
                        }
                    }
                }
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has("main")) {
                for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                    // Only a plain class name works here: the Class::member form and an entry's
                    // adapter key are not handled, though Fabric Loader accepts both.
                    mainEntrypoints.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                }
            }
        }
        for (String entrypoint : mainEntrypoints) {
            ((ModInitializer) Class.forName(entrypoint, true, classLoader).getDeclaredConstructor().newInstance()).onInitialize();
        }
        return loader;
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
