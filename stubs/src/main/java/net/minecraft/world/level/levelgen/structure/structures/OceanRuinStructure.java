/** Stand-in for Minecraft's {@code OceanRuinStructure} (net.minecraft.world.level.levelgen.structure.structures): a ruin, warm or cold. */
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class OceanRuinStructure extends Structure {
	public final Type biomeTemp;

	public OceanRuinStructure(StructureSettings settings, Type biomeTemp) {
		super(settings, StructureType.OCEAN_RUIN);
		this.biomeTemp = biomeTemp;
	}

	public enum Type {
		WARM, COLD
	}
}
