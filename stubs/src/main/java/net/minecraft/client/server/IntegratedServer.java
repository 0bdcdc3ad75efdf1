/** Stand-in for Minecraft's {@code IntegratedServer}: the single-player server, a plain {@link MinecraftServer}. */
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
	/**
	 * Unlike the game's constructor, takes no client or server thread; only forwards.
	 */
	public IntegratedServer(LevelStorageSource.LevelStorageAccess storage, RegistryAccess.Frozen registries, WorldData worldData,
			ChunkGenerator overworldGenerator, ResourceManager resources) {
		super(storage, registries, worldData, overworldGenerator, resources);
	}
}
