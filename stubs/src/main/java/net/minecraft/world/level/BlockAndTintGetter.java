/** Stand-in for Minecraft's {@code BlockAndTintGetter}: what block rendering reads from a level. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
	float getShade(Direction direction, boolean shade);

	LevelLightEngine getLightEngine();

	int getBlockTint(BlockPos pos, ColorResolver resolver);

	/** Plain light: full sky light, no block light. */
	default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }

	default int getRawBrightness(BlockPos pos, int darkening) { return Math.max(0, Math.max(getBrightness(LightLayer.SKY, pos) - darkening, getBrightness(LightLayer.BLOCK, pos))); }
}
