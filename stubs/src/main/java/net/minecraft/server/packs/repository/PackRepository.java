/** Stand-in for Minecraft's {@code PackRepository}: the packs its sources find, in order (later ones override earlier ones). */
package net.minecraft.server.packs.repository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class PackRepository {
	private final List<RepositorySource> sources;

	public PackRepository(RepositorySource... sources) { this.sources = List.of(sources); }

	public List<Path> packRoots() {
		List<Path> roots = new ArrayList<>();
		sources.forEach(source -> source.loadPacks(roots::add));
		return roots;
	}
}
