/*
 * Hooks chunk deserialization so that every chunk read back from saved data is reported to the
 * shared warmup state by its chunk coordinates.
 */
package com.qualetia.cleaner.mixin;

import com.qualetia.cleaner.warmup.WarmupState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SerializableChunkData.class)
public abstract class ChunkLoadFromDiskMixin {
    /**
     * Injecting at RETURN means the mark happens only after read has built the ProtoChunk; if read
     * throws, no mark is recorded.
     */
    @Inject(method = "read", at = @At("RETURN"))
    private void biomecleaner$onChunkLoadedFromDisk(
        ServerLevel level,
        PoiManager poiManager,
        RegionStorageInfo storageInfo,
        ChunkPos pos,
        CallbackInfoReturnable<ProtoChunk> cir
    ) {
        // Uses the chunk-grid coordinates from pos, not block coordinates, and ignores the
        // returned chunk in cir.
        WarmupState.getInstance().markBiomeStageReached(pos.x, pos.z);
    }
}
