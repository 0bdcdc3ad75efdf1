/** Stand-in for Minecraft's {@code ServerPlayer}: a player on the server with its (packet-dropping) connection. */
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
	public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

	public ServerPlayer(ServerLevel level) {
		super(level);
	}

	public void teleportTo(double x, double y, double z) {
		setPos(x, y, z);
	}
}
