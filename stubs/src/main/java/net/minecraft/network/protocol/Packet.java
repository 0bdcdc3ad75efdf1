/** Stand-in for Minecraft's {@code Packet}: a message to a client (type only here). */
package net.minecraft.network.protocol;

public interface Packet<T> {
}
