/** Stand-in for NeoForge's {@code BiomeModifier}: a datapack change to biomes, applied in phases. */
package net.neoforged.neoforge.common.world;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface BiomeModifier {
	void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder);

	enum Phase {
		BEFORE_EVERYTHING, ADD, REMOVE, MODIFY, AFTER_EVERYTHING
	}
}
