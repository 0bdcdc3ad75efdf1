/** Stand-in for Minecraft's {@code ServerGamePacketListenerImpl}: a player's connection; the stand-in has no network, so packets are dropped. */
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
	public void send(Packet<?> packet) {
	}
}
