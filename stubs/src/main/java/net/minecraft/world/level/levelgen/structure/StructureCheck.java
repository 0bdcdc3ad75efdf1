/** Stand-in for Minecraft's {@code StructureCheck} (net.minecraft.world.level.levelgen.structure): a type only. */
package net.minecraft.world.level.levelgen.structure;

public final class StructureCheck {}
