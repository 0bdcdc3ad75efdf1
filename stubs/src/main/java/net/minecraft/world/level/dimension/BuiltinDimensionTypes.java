/** Stand-in for Minecraft's {@code BuiltinDimensionTypes} (net.minecraft.world.level.dimension): the overworld type's key. */
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinDimensionTypes {
	public static final ResourceKey<DimensionType> OVERWORLD = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld"));

	private BuiltinDimensionTypes() {}
}
