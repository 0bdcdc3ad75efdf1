/** Stand-in for NeoForge's {@code ResourcePackLoader}: adds mods' packs to a pack repository. */
package net.neoforged.neoforge.resource;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;

public final class ResourcePackLoader {
	private ResourcePackLoader() {}

	/** Plain: the stand-in host's mods bring no data packs, so the repository keeps what it has. */
	public static void populatePackRepository(PackRepository repository, PackType type, boolean trusted) {
	}
}
