/** Stand-in for Minecraft's {@code PackType}: which half of a pack is read (only data here). */
package net.minecraft.server.packs;

public enum PackType {
	SERVER_DATA
}
