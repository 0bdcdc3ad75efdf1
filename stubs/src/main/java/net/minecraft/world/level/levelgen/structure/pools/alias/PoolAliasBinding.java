/** Stand-in for Minecraft's {@code PoolAliasBinding} (net.minecraft.world.level.levelgen.structure.pools.alias): the pools an alias can stand for. */
package net.minecraft.world.level.levelgen.structure.pools.alias;

import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public interface PoolAliasBinding {
	Stream<ResourceKey<StructureTemplatePool>> allTargets();
}
