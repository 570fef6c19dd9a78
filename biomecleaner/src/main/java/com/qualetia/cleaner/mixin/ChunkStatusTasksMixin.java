/*
 * Hooks class_9310.method_57605 at its start and at its return, acting only when
 * PlatformConfigReader reports the feature enabled and DimensionFilter accepts the context's
 * generator as overworld. The start hook passes the chunk position's two fields to
 * WarmupState.markBiomeStageReached. The return hook swaps the returned future for one that runs
 * CleanerProcessor.process on the finished chunk and then yields that same chunk.
 */
package com.qualetia.cleaner.mixin;

import com.qualetia.cleaner.CleanerProcessor;
import com.qualetia.cleaner.DimensionFilter;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.warmup.WarmupState;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1923;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_7138;
import net.minecraft.class_9310;
import net.minecraft.class_9312;
import net.minecraft.class_9761;
import net.minecraft.class_9762;
import net.minecraft.class_9770;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_9310.class)
public abstract class ChunkStatusTasksMixin {
    @Inject(method = "method_57605", at = @At("HEAD"))
    private static void biomecleaner$onBiomesStarting(
        class_9312 context,
        class_9770 step,
        class_9762<class_9761> cache,
        class_2791 chunk,
        CallbackInfoReturnable<CompletableFuture<class_2791>> cir
    ) {
        if (!PlatformConfigReader.isEnabled()) {
            return;
        }
        if (!DimensionFilter.isOverworld(context.comp_2435())) {
            return;
        }
        class_1923 pos = chunk.method_12004();
        WarmupState.getInstance().markBiomeStageReached(pos.field_9181, pos.field_9180);
    }

    /**
     * cancellable is required because setReturnValue on a CallbackInfoReturnable cancels the call,
     * and Mixin allows that only on cancellable injections.
     */
    @Inject(method = "method_57605", at = @At("RETURN"), cancellable = true)
    private static void biomecleaner$onBiomesGenerated(
        class_9312 context,
        class_9770 step,
        class_9762<class_9761> cache,
        class_2791 chunk,
        CallbackInfoReturnable<CompletableFuture<class_2791>> cir
    ) {
        if (!PlatformConfigReader.isEnabled()) {
            return;
        }

        class_2794 generator = context.comp_2435();
        
        if (!DimensionFilter.isOverworld(generator)) {
            return;
        }
        
        // The random state is read now, on the calling thread, and captured by the lambda instead
        // of being looked up when the future completes.
        class_7138 randomState = context.comp_2434().method_14178().method_41248();
        CompletableFuture<class_2791> original = cir.getReturnValue();
        // A null future is left as it is, since there is nothing to chain onto.
        if (original == null) {
            return;
        }

        // thenApply runs process only if the original future completes normally; a failure skips
        // it and passes through, and an exception from process fails the new future.
        cir.setReturnValue(original.thenApply(result -> {
            CleanerProcessor.process(generator, result, randomState);
            return result;
        }));
    }
}
