/** Stand-in for Minecraft's {@code FlatLayerInfo} (net.minecraft.world.level.levelgen.flat): a layer of one block. */
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;

public record FlatLayerInfo(int height, Block block) {}
