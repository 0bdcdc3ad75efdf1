/** Stand-in for Minecraft's {@code ClientboundLightUpdatePacket}: new light of a chunk sent to a client. */
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public record ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) implements Packet<Object> {
}
