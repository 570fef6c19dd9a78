package com.qualetia.cleaner.mixin;

import com.qualetia.cleaner.warmup.WarmupState;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2839;
import net.minecraft.class_2852;
import net.minecraft.class_3218;
import net.minecraft.class_4153;
import net.minecraft.class_9240;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks chunks loaded from disk as having reached the biome stage,
 * since they do not pass through the biomes status.
 */
@Mixin(class_2852.class)
public abstract class ChunkLoadFromDiskMixin {

	/**
	 * Runs at RETURN, so the mark happens only after the load method finishes normally; a load
	 * that throws leaves the chunk unmarked.
	 */
	@Inject(method = "method_12395", at = @At("RETURN"))
	private static void biomecleaner$onChunkLoadedFromDisk(
			class_3218 level,
			class_4153 poiManager,
			class_9240 storageInfo,
			class_1923 pos,
			class_2487 tag,
			CallbackInfoReturnable<class_2839> cir) {
		WarmupState.getInstance().markBiomeStageReached(pos.field_9181, pos.field_9180);
	}
}
