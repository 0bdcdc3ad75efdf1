/** Stand-in for Minecraft's {@code StructurePoolElement} (net.minecraft.world.level.levelgen.structure.pools): an entry of a template pool. */
package net.minecraft.world.level.levelgen.structure.pools;

public abstract class StructurePoolElement {}
