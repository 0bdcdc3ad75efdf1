/** Stand-in for Minecraft's {@code StructureTemplateManager} (net.minecraft.world.level.levelgen.structure.templatesystem): a type the stand-in structures never read from. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.datafixers.DataFixer;

import net.minecraft.core.HolderGetter;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelStorageSource;

public class StructureTemplateManager {
	public StructureTemplateManager(ResourceManager resources, LevelStorageSource.LevelStorageAccess storage, DataFixer fixer, HolderGetter<Block> blocks) {}
}
