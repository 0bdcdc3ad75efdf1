package com.telrazo.worldplanner.mixin;

import com.telrazo.worldplanner.worldgen.ChunkRegenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands positions marked for post-processing to {@code ChunkRegenerator}; when it captures one,
 * the vanilla marking is skipped.
 */
@Mixin(ChunkAccess.class)
public abstract class MixinChunkAccess {
	@Inject(method = "markPosForPostprocessing", at = @At("HEAD"), cancellable = true)
	private void worldplanner$captureForRegeneration(BlockPos pos, CallbackInfo ci) {
		// Only a true return suppresses the vanilla marking; on false the position is marked as
		// usual.
		if (ChunkRegenerator.capturePostProcessing(pos)) {
			ci.cancel();
		}
	}
}
