/*
 * Stand-in for Minecraft's ChunkSerializer (class_2852), with the mods' injections at HEAD and RETURN.
 * The stand-in keeps no region files: read rebuilds the saved chunk's biomes from the level's biome
 * source, as it generated them before, and the level's chunk source holds the chunk from then on.
 */
package net.minecraft;

import net.fabricmc.loader.impl.MixinHooks;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class class_2852 {
    private class_2852() {
    }

    public static class_2839 method_12395(class_3218 level, class_4153 poiManager, class_9240 storageInfo,
            class_1923 pos, class_2487 tag) {
        CallbackInfoReturnable<class_2839> head =
                MixinHooks.inject("HEAD", class_2852.class, "method_12395", null, level, poiManager, storageInfo, pos, tag);
        if (head.isCancelled()) {
            return head.getReturnValue();
        }
        // The tag is never read here, unlike Minecraft, which loads sections from it.
        class_2839 chunk = new class_2839(pos);
        chunk.fillBiomesFromNoise(level.method_14178().method_12129().method_12098(), level.method_14178().method_41248().method_42371());
        level.method_14178().addLoaded(chunk);
        return MixinHooks.inject("RETURN", class_2852.class, "method_12395", chunk,
                level, poiManager, storageInfo, pos, tag).getReturnValue();
    }
}
