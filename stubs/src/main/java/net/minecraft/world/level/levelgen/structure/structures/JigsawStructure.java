/** Stand-in for Minecraft's {@code JigsawStructure} (net.minecraft.world.level.levelgen.structure.structures): a structure grown from a template pool. */
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasBinding;

public class JigsawStructure extends Structure {
	public final Holder<StructureTemplatePool> startPool;
	public final List<PoolAliasBinding> poolAliases;

	/**
	 * Holds only start pool and aliases; Minecraft's also has depth, height and distance limits.
	 */
	public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, List<PoolAliasBinding> poolAliases) {
		super(settings, StructureType.JIGSAW);
		this.startPool = startPool;
		this.poolAliases = poolAliases;
	}
}
