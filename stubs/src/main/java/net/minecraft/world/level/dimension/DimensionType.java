/** Stand-in for Minecraft's {@code DimensionType} (net.minecraft.world.level.dimension): a dimension's build range and save folder. */
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(int minY, int height) {
	public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
		if (dimension.equals(Level.OVERWORLD)) return root;
		return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
	}
}
