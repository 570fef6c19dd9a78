/*
 * Hooks both ends of biome creation in the noise-based chunk generator: the start records the
 * chunk's x and z in the shared warmup state as having reached the biome stage, and the end passes
 * the generator, chunk and random state to the cleaner processor. Each hook returns early unless
 * the config reports enabled and the generator passes the overworld check.
 */
package com.qualetia.cleaner.mixin;

import com.qualetia.cleaner.CleanerProcessor;
import com.qualetia.cleaner.DimensionFilter;
import com.qualetia.cleaner.config.PlatformConfigReader;
import com.qualetia.cleaner.warmup.WarmupState;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class ChunkGeneratorMixin {

    @Inject(method = "doCreateBiomes", at = @At("HEAD"))
    private void biomecleaner$onBiomesStarted(Blender blender, RandomState randomState,
                                              StructureManager structureManager,
                                              ChunkAccess chunk, CallbackInfo ci) {
        if (!PlatformConfigReader.isEnabled()) return;
        // Casting through Object lets the mixin treat itself as the target generator, which the
        // compiler cannot know.
        if (!DimensionFilter.isOverworld((ChunkGenerator) (Object) this)) return;
        ChunkPos pos = chunk.getPos();
        WarmupState.getInstance().markBiomeStageReached(pos.x(), pos.z());
    }

    @Inject(method = "doCreateBiomes", at = @At("TAIL"))
    private void biomecleaner$onBiomesCreated(Blender blender, RandomState randomState,
                                              StructureManager structureManager,
                                              ChunkAccess chunk, CallbackInfo ci) {
        if (!PlatformConfigReader.isEnabled()) return;

        ChunkGenerator generator = (ChunkGenerator) (Object) this;
        if (!DimensionFilter.isOverworld(generator)) return;
        // At TAIL the chunk's biomes from this call are already filled in.
        CleanerProcessor.process(generator, chunk, randomState);
    }
}
