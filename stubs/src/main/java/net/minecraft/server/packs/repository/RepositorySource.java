/** Stand-in for Minecraft's {@code RepositorySource}: finds packs, each given as the root folder holding its {@code data/}. */
package net.minecraft.server.packs.repository;

import java.nio.file.Path;
import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
	void loadPacks(Consumer<Path> packs);
}
