package com.telrazo.worldplanner.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.plan.PlanStorage;
import com.telrazo.worldplanner.plan.WorldPlan;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The map colours, textures, tints and icons a player gives biomes and structures. They live in a file of their own, not in the plan;
 * {@link #adopt} moves any a plan still carries into the file.
 */
public final class VisualOverrides {
	/** What the file is written out as. */
	private record Data(Map<ResourceKey<Biome>, Integer> biomeColors, Map<ResourceKey<Biome>, ResourceKey<Block>> biomeTextures,
			Map<ResourceKey<Biome>, Integer> biomeTints,
			Map<ResourceKey<Structure>, ResourceKey<Item>> structureIcons) {
		/**
		 * Each field defaults to an empty map, so a file missing some of the fields still loads.
		 */
		static final Codec<Data> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.unboundedMap(ResourceKey.codec(Registries.BIOME), Codec.INT).optionalFieldOf("biome_colors", Map.of()).forGetter(Data::biomeColors),
				Codec.unboundedMap(ResourceKey.codec(Registries.BIOME), ResourceKey.codec(Registries.BLOCK)).optionalFieldOf("biome_textures", Map.of()).forGetter(Data::biomeTextures),
				Codec.unboundedMap(ResourceKey.codec(Registries.BIOME), Codec.INT).optionalFieldOf("biome_tints", Map.of()).forGetter(Data::biomeTints),
				Codec.unboundedMap(ResourceKey.codec(Registries.STRUCTURE), ResourceKey.codec(Registries.ITEM)).optionalFieldOf("structure_icons", Map.of()).forGetter(Data::structureIcons)).apply(inst, Data::new));
	}

	/**
	 * Insertion order is kept so the file is written out in a stable order.
	 */
	private static final Map<ResourceKey<Biome>, Integer> BIOME_COLORS = new LinkedHashMap<>();
	private static final Map<ResourceKey<Biome>, ResourceKey<Block>> BIOME_TEXTURES = new LinkedHashMap<>();
	private static final Map<ResourceKey<Biome>, Integer> BIOME_TINTS = new LinkedHashMap<>();
	private static final Map<ResourceKey<Structure>, ResourceKey<Item>> STRUCTURE_ICONS = new LinkedHashMap<>();
	private static boolean loaded = false;
	private static boolean unreadable = false;

	private VisualOverrides() {}

	/** Where the file lives. */
	public static Path file() {
		return PlanStorage.directory().resolve("visuals.json");
	}

	/** @return the colour given to a biome, or {@code null} when it has none of its own. */
	@Nullable
	public static Integer biomeColor(ResourceKey<Biome> biome) {
		ensureLoaded();
		return BIOME_COLORS.get(biome);
	}

	/** @return the block whose texture stands for a biome on the map, or {@code null}. */
	@Nullable
	public static ResourceKey<Block> biomeTexture(ResourceKey<Biome> biome) {
		ensureLoaded();
		return BIOME_TEXTURES.get(biome);
	}

	/** @return the tint given to a biome, or {@code null} when it has none. */
	@Nullable
	public static Integer biomeTint(ResourceKey<Biome> biome) {
		ensureLoaded();
		return BIOME_TINTS.get(biome);
	}

	/** Sets a biome's tint, or clears it with {@code null}. */
	public static void setBiomeTint(ResourceKey<Biome> biome, @Nullable Integer color) {
		setBiomeTint(biome, color, true);
	}

	/** As {@link #setBiomeTint(ResourceKey, Integer)}, writing the file out only when asked to. */
	public static void setBiomeTint(ResourceKey<Biome> biome, @Nullable Integer color, boolean save) {
		ensureLoaded();
		if (color == null) BIOME_TINTS.remove(biome);
		else BIOME_TINTS.put(biome, color & 0xFFFFFF);
		if (save) save();
	}

	/** @return the icon given to a structure, or {@code null}. */
	@Nullable
	public static ResourceKey<Item> structureIcon(ResourceKey<Structure> structure) {
		ensureLoaded();
		return STRUCTURE_ICONS.get(structure);
	}

	/** Gives a biome a colour of its own, or takes it away with {@code null}. */
	public static void setBiomeColor(ResourceKey<Biome> biome, @Nullable Integer color) {
		setBiomeColor(biome, color, true);
	}

	/** As {@link #setBiomeColor(ResourceKey, Integer)}, writing the file out only when asked to. */
	public static void setBiomeColor(ResourceKey<Biome> biome, @Nullable Integer color, boolean save) {
		ensureLoaded();
		if (color == null) BIOME_COLORS.remove(biome);
		else BIOME_COLORS.put(biome, color & 0xFFFFFF);
		if (save) save();
	}

	/** Writes whatever is held out to the file, for a caller that set many without saving. */
	public static void flush() {
		save();
	}

	/** Gives a biome a block whose texture stands for it on the map, or takes it away with {@code null}. */
	public static void setBiomeTexture(ResourceKey<Biome> biome, @Nullable ResourceKey<Block> block) {
		// Unlike colours and tints, textures are always saved at once.
		ensureLoaded();
		if (block == null) BIOME_TEXTURES.remove(biome);
		else BIOME_TEXTURES.put(biome, block);
		save();
	}

	/** Gives a structure an icon, or takes it away with {@code null}. */
	public static void setStructureIcon(ResourceKey<Structure> structure, @Nullable ResourceKey<Item> item) {
		ensureLoaded();
		if (item == null) STRUCTURE_ICONS.remove(structure);
		else STRUCTURE_ICONS.put(structure, item);
		save();
	}

	/**
	 * Moves a plan's own colours and icons out of it and into the file. Ones the file already holds are kept.
	 *
	 * @return whether anything was moved, so the caller knows the plan has changed.
	 */
	public static boolean adopt(WorldPlan plan) {
		// The file is not loaded when the plan has nothing to move.
		if (plan.biomeColors().isEmpty() && plan.structureIcons().isEmpty()) return false;
		ensureLoaded();
		// Nothing can be saved to a file that could not be read, so the plan keeps its own.
		if (unreadable) return false;
		// An entry the file already holds wins over the plan's.
		plan.biomeColors().forEach(BIOME_COLORS::putIfAbsent);
		plan.structureIcons().forEach(STRUCTURE_ICONS::putIfAbsent);
		// A copy is walked, so clearing keys through the plan cannot disturb the iteration even
		// when biomeColors() hands back the plan's own map.
		for (ResourceKey<Biome> biome : Map.copyOf(plan.biomeColors()).keySet()) plan.setBiomeColor(biome, null);
		for (ResourceKey<Structure> structure : Map.copyOf(plan.structureIcons()).keySet()) plan.setStructureIcon(structure, null);
		save();
		return true;
	}

	private static void ensureLoaded() {
		if (loaded) return;
		// The flag is set before reading, so a missing or unreadable file is not tried again; the
		// maps stay empty until something is set.
		loaded = true;
		Path file = file();
		if (!Files.isRegularFile(file)) return;
		try {
			JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
			// Any entry that fails to parse rejects the whole file, and nothing from it is loaded,
			// since the maps are only filled after the parse succeeds.
			Data data = Data.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
			BIOME_COLORS.putAll(data.biomeColors());
			BIOME_TEXTURES.putAll(data.biomeTextures());
			BIOME_TINTS.putAll(data.biomeTints());
			STRUCTURE_ICONS.putAll(data.structureIcons());
		} catch (Exception e) {
			unreadable = true;
			WorldPlanner.LOGGER.error("Could not read map colours and icons from {}", file, e);
		}
	}

	private static void save() {
		// A file that could not be read is left as it is, so what it held is not lost.
		if (unreadable) return;
		Path file = file();
		try {
			// Needed for the first save, before the plans directory exists.
			Files.createDirectories(file.getParent());
			JsonElement json = Data.CODEC.encodeStart(JsonOps.INSTANCE, new Data(BIOME_COLORS, BIOME_TEXTURES, BIOME_TINTS, STRUCTURE_ICONS)).getOrThrow();
			// The whole file is rewritten each time from what is held in memory.
			Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			WorldPlanner.LOGGER.error("Could not save map colours and icons to {}", file, e);
		}
	}
}
