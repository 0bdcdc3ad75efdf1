/** Stand-in for Minecraft's {@code LevelHeightAccessor}: a vertical build range cut into 16-block sections. */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
	int getHeight();

	int getMinBuildHeight();

	default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
	default int getSectionsCount() { return getMaxSection() - getMinSection(); }
	default int getMinSection() { return getMinBuildHeight() >> 4; }
	default int getMaxSection() { return ((getMaxBuildHeight() - 1) >> 4) + 1; }
	default int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }
	default int getSectionYFromSectionIndex(int index) { return index + getMinSection(); }

	static LevelHeightAccessor create(int minY, int height) {
		return new LevelHeightAccessor() {
			@Override public int getHeight() { return height; }
			@Override public int getMinBuildHeight() { return minY; }
		};
	}
}
