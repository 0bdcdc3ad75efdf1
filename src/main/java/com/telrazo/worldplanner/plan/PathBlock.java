/*
 * Holds one weighted block option. The codec reads it either as an object with a block and an
 * optional weight, or as a bare block id that gets the default weight, and always writes it back
 * in the object form.
 */
package com.telrazo.worldplanner.plan;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A block a material may turn into, with a relative weight among the options.
 */
public record PathBlock(ResourceLocation block, int weight)
{
	public static final int MIN_WEIGHT = 1;
	public static final int MAX_WEIGHT = 100;
	public static final int DEFAULT_WEIGHT = 1;

	private static final Codec<PathBlock> FULL = RecordCodecBuilder.create(inst -> inst.group(
			ResourceLocation.CODEC.fieldOf("block").forGetter(PathBlock::block),
			Codec.INT.optionalFieldOf("weight", DEFAULT_WEIGHT).forGetter(PathBlock::weight)
	).apply(inst, PathBlock::new));
	/** A bare block id as shorthand for an option with the default weight. */
	public static final Codec<PathBlock> CODEC = Codec.either(FULL, ResourceLocation.CODEC)
			.xmap(either -> either.map(b -> b, PathBlock::of), Either::left);

	public PathBlock
	{
		// Weights outside the range are clamped rather than rejected, so 0 becomes 1 and 250
		// becomes 100, both from the codec and from withWeight.
		weight = Mth.clamp(weight, MIN_WEIGHT, MAX_WEIGHT);
	}

	public static PathBlock of(ResourceLocation block)
	{
		return new PathBlock(block, DEFAULT_WEIGHT);
	}

	public PathBlock withWeight(int weight)
	{
		return new PathBlock(block, weight);
	}

	/**
	 * An empty list sums to 0, and each entry adds between 1 and 100.
	 */
	public static int totalWeight(List<PathBlock> blocks)
	{
		int total = 0;
		for (PathBlock block : blocks)
			total += block.weight();
		return total;
	}
}
