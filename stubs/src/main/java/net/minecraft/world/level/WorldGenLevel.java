/** Stand-in for Minecraft's {@code WorldGenLevel}: the level a generation step writes to. */
package net.minecraft.world.level;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

public interface WorldGenLevel extends ServerLevelAccessor {
	long getSeed();

	default boolean ensureCanWrite(BlockPos pos) { return true; }

	default void setCurrentlyGenerating(Supplier<String> step) { }
}
