/** Stand-in for Minecraft's {@code Heightmap} (net.minecraft.world.level.levelgen): heightmap kinds; stand-in chunks answer them by scanning. */
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class Heightmap {
	private Heightmap() {}

	/** Stand-in chunks scan on every query, so there is nothing to prime. */
	public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {}

	public enum Types {
		WORLD_SURFACE_WG(Types::notAir), WORLD_SURFACE(Types::notAir), OCEAN_FLOOR_WG(Types::solid), OCEAN_FLOOR(Types::solid),
		MOTION_BLOCKING(Types::notAir), MOTION_BLOCKING_NO_LEAVES(Types::notAir);

		private final Predicate<BlockState> isOpaque;

		Types(Predicate<BlockState> isOpaque) {
			this.isOpaque = isOpaque;
		}

		public Predicate<BlockState> isOpaque() {
			return isOpaque;
		}

		private static boolean notAir(BlockState state) {
			return !state.isAir();
		}

		private static boolean solid(BlockState state) {
			return !state.isAir() && state.getFluidState().isEmpty();
		}
	}
}
