/** Stand-in for Minecraft's {@code BuiltInRegistries} (net.minecraft.core.registries): the game's fixed registries. */
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
	private BuiltInRegistries() { }

	public static final MappedRegistry<Registry<?>> REGISTRY = new MappedRegistry<>(Registries.ROOT);
	public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedRegistry<>("air", Registries.BLOCK));
	public static final DefaultedRegistry<Item> ITEM = add(new DefaultedRegistry<>("air", Registries.ITEM));
	public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedRegistry<>("pig", Registries.ENTITY_TYPE));
	public static final DefaultedRegistry<Fluid> FLUID = add(new DefaultedRegistry<>("empty", Registries.FLUID));
	public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = add(new MappedRegistry<>(Registries.CHUNK_GENERATOR));
	public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = add(new MappedRegistry<>(Registries.BIOME_SOURCE));

	/** Fills the block, item, entity and fluid registries: loads the classes whose constants register themselves. */
	public static void bootstrap() {
		// Nothing is frozen afterwards, unlike the game's bootstrap, which freezes every built-in
		// registry.
		for (Registry<?> registry : new Registry<?>[] {BLOCK, ITEM, ENTITY_TYPE, FLUID}) ((MappedRegistry<?>) registry).bootstrap = null;
		Object[] touch = {Fluids.EMPTY, Blocks.AIR, Items.AIR, EntityType.PIG};
	}

	@SuppressWarnings("unchecked")
	private static <T, R extends MappedRegistry<T>> R add(R registry) {
		registry.bootstrap = BuiltInRegistries::bootstrap;
		REGISTRY.register((ResourceKey<Registry<?>>) (ResourceKey<?>) registry.key(), registry);
		return registry;
	}
}
