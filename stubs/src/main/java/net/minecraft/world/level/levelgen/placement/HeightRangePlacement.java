/** Stand-in for Minecraft's {@code HeightRangePlacement} (net.minecraft.world.level.levelgen.placement): moves a position to a drawn height. */
package net.minecraft.world.level.levelgen.placement;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;

public class HeightRangePlacement extends PlacementModifier {
	private final HeightProvider height;

	private HeightRangePlacement(HeightProvider height) {
		this.height = height;
	}

	public static HeightRangePlacement of(HeightProvider height) {
		return new HeightRangePlacement(height);
	}

	public static HeightRangePlacement uniform(VerticalAnchor min, VerticalAnchor max) {
		return of(UniformHeight.of(min, max));
	}

	@Override
	public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
		// Samples from the random source alone, while Minecraft also passes the placement context
		// so the anchors resolve against the world's height.
		return Stream.of(pos.atY(height.sample(random)));
	}

	@Override
	String type() {
		return "height_range";
	}

	@Override
	void fields(DynamicOps<Object> ops, Map<String, Object> into) {
		into.put("height", height.encode(ops));
	}
}
