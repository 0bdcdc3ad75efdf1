/** Stand-in for Minecraft's {@code SectionPos} (net.minecraft.core): only the members World Planner calls. */
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class SectionPos extends Vec3i {
	public SectionPos(int x, int y, int z) { super(x, y, z); }

	public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
	public static SectionPos of(ChunkPos pos, int y) { return new SectionPos(pos.x, y, pos.z); }
	public static SectionPos of(BlockPos pos) { return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
	public static SectionPos bottomOf(ChunkAccess chunk) { return of(chunk.getPos(), chunk.getMinSection()); }
	public static int blockToSectionCoord(int block) { return block >> 4; }
	public static int sectionToBlockCoord(int section) { return section << 4; }

	public BlockPos origin() { return new BlockPos(x << 4, y << 4, z << 4); }
	public ChunkPos chunk() { return new ChunkPos(x, z); }
}
