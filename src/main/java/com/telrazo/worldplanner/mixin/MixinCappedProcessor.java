/*
 * Runs at the head of the capped processor's finalizing step and, whenever the accessor's
 * getLevel() is null, supplies the incoming block list as the result so the vanilla body never
 * executes.
 */
package com.telrazo.worldplanner.mixin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.CappedProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips the capped processor when the accessor has no server level behind it, returning the
 * processed blocks untouched.
 */
@Mixin(CappedProcessor.class)
public abstract class MixinCappedProcessor {
	/**
	 * Cancellable is required here, because setting a return value on the callback cancels the
	 * target method.
	 */
	@Inject(method = "finalizeProcessing", at = @At("HEAD"), cancellable = true)
	private void worldplanner$skipWithoutServerLevel(
			ServerLevelAccessor level,
			BlockPos origin,
			BlockPos pivot,
			List<StructureTemplate.StructureBlockInfo> originalBlockInfos,
			List<StructureTemplate.StructureBlockInfo> blocks,
			StructurePlaceSettings settings,
			CallbackInfoReturnable<List<StructureTemplate.StructureBlockInfo>> cir
	) {
		// A non-null level falls through, and the vanilla processing runs unchanged; the returned
		// list is the same blocks object that was passed in.
		if (level.getLevel() == null) {
			cir.setReturnValue(blocks);
		}
	}
}
