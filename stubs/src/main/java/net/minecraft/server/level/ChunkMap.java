/** Stand-in for Minecraft's {@code ChunkMap}: the level's chunk holders, none ever unloaded. */
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
	final Map<Long, ChunkHolder> holders = new ConcurrentHashMap<>();
	private final ServerLevel level;

	ChunkMap(ServerLevel level) {
		this.level = level;
	}

	public Iterable<ChunkHolder> getChunks() {
		return holders.values();
	}

	/** Every player of the level sees every loaded chunk. */
	public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
		return level.players();
	}
}
