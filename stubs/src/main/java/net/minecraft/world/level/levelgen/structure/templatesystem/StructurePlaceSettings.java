/** Stand-in for Minecraft's {@code StructurePlaceSettings} (net.minecraft.world.level.levelgen.structure.templatesystem): a type only. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {}
