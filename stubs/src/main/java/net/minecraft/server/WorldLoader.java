/** Stand-in for Minecraft's {@code WorldLoader}: only its pack configuration, which opens the packs' resources. */
package net.minecraft.server;

import com.mojang.datafixers.util.Pair;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.WorldDataConfiguration;

public final class WorldLoader {
	private WorldLoader() {}

	/** Plain: every pack in the repository is enabled. */
	public record PackConfig(PackRepository packRepository, WorldDataConfiguration initialDataConfig, boolean safeMode, boolean initMode) {
		public Pair<WorldDataConfiguration, CloseableResourceManager> createResourceManager() {
			return Pair.of(initialDataConfig, new MultiPackResourceManager(PackType.SERVER_DATA, packRepository.packRoots()));
		}
	}
}
