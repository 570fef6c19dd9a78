/* Stand-in for Minecraft's ChunkStatusTasks (class_9310): the biome step, with the mods' injections at HEAD and RETURN. */
package net.minecraft;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.impl.MixinHooks;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class class_9310 {
    private class_9310() {
    }

    /** generateBiomes: fills every section's biomes from the generator's biome source. */
    public static CompletableFuture<class_2791> method_57605(class_9312 context, class_9770 step,
            class_9762<class_9761> cache, class_2791 chunk) {
        CallbackInfoReturnable<CompletableFuture<class_2791>> head =
                MixinHooks.inject("HEAD", class_9310.class, "method_57605", null, context, step, cache, chunk);
        if (head.isCancelled()) {
            return head.getReturnValue();
        }
        chunk.fillBiomesFromNoise(context.comp_2435().method_12098(),
                context.comp_2434().method_14178().method_41248().method_42371());
        return MixinHooks.inject("RETURN", class_9310.class, "method_57605",
                CompletableFuture.completedFuture(chunk), context, step, cache, chunk).getReturnValue();
    }
}
