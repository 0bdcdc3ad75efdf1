/** Stand-in for Minecraft's {@code OreConfiguration} (net.minecraft.world.level.levelgen.feature.configurations): which blocks an ore replaces, and how many. */
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class OreConfiguration implements FeatureConfiguration {
	public final List<TargetBlockState> targetStates;
	public final int size;
	public final float discardChanceOnAirExposure;

	public OreConfiguration(List<TargetBlockState> targetStates, int size, float discardChanceOnAirExposure) {
		this.targetStates = targetStates;
		this.size = size;
		this.discardChanceOnAirExposure = discardChanceOnAirExposure;
	}

	/**
	 * Matches by block here; Minecraft's TargetBlockState holds a RuleTest as its target.
	 */
	public record TargetBlockState(Block target, BlockState state) {}
}
