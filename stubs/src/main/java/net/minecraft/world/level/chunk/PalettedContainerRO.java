/** Stand-in for Minecraft's {@code PalettedContainerRO} (net.minecraft.world.level.chunk): read access to a section's values. */
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;

@FunctionalInterface
public interface PalettedContainerRO<T> {
	void getAll(Consumer<T> consumer);
}
