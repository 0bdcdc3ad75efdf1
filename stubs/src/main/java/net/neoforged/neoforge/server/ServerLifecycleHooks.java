/** Stand-in for NeoForge's {@code ServerLifecycleHooks}: the running server, set by the host. */
package net.neoforged.neoforge.server;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
	@Nullable
	private static MinecraftServer currentServer;

	private ServerLifecycleHooks() {}

	@Nullable
	public static MinecraftServer getCurrentServer() {
		return currentServer;
	}

	/** Host side: the server that started, or null once it stopped. */
	public static void setCurrentServer(@Nullable MinecraftServer server) {
		currentServer = server;
	}
}
