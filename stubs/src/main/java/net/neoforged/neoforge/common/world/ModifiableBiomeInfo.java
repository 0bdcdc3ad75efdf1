/** Stand-in for NeoForge's {@code ModifiableBiomeInfo}: a biome's original info and the info its modifiers made. */
package net.neoforged.neoforge.common.world;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;

public class ModifiableBiomeInfo {
	private final BiomeInfo original;
	@Nullable
	private BiomeInfo modified;

	public ModifiableBiomeInfo(BiomeInfo original) {
		this.original = original;
	}

	public BiomeInfo getOriginalBiomeInfo() {
		return original;
	}

	@Nullable
	public BiomeInfo getModifiedBiomeInfo() {
		return modified;
	}

	public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> modifiers, RegistryAccess registries) {
		BiomeInfo.Builder builder = BiomeInfo.Builder.copyOf(original);
		for (BiomeModifier.Phase phase : BiomeModifier.Phase.values())
			for (BiomeModifier modifier : modifiers)
				modifier.modify(biome, phase, builder);
		modified = builder.build();
	}

	/** The biome's settings as modifiers see them (the stand-in game keeps none apart from the biome). */
	public record BiomeInfo() {
		public static final class Builder {
			private Builder() {}

			public static Builder copyOf(BiomeInfo info) {
				return new Builder();
			}

			public BiomeInfo build() {
				return new BiomeInfo();
			}
		}
	}
}
