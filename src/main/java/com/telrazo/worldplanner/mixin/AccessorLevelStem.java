package com.telrazo.worldplanner.mixin;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets the generator of a registered dimension stem be replaced in place.
 */
@Mixin(LevelStem.class)
public interface AccessorLevelStem {
	@Mutable
	@Accessor("generator")
	void worldplanner$setGenerator(ChunkGenerator generator);
}
