/** Stand-in for Minecraft's {@code LevelAccessor}: a level that can be read and written. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;

public interface LevelAccessor extends LevelReader, LevelWriter {
	RandomSource getRandom();

	DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
}
