package com.telrazo.worldplanner.client;

import com.telrazo.worldplanner.WorldPlanner;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.ListPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasBinding;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.structures.OceanRuinStructure;

/**
 * Ranks the blocks a structure is made of by counting the blocks its templates actually hold. Jigsaws are walked through their
 * template pools; the structures that place their pieces with code (a fortress, a stronghold) are listed by hand. Templates are read
 * once and shared between structures.
 */
public final class StructureBlockCensus {
	private static final String TEMPLATE_DIR = "structure/";
	/** The empty pool, which places nothing. */
	private static final ResourceLocation EMPTY_POOL = ResourceLocation.withDefaultNamespace("empty");
	/** Blocks too common or too structural to be worth reporting. */
	private static final Set<Block> IGNORED = Set.of(Blocks.AIR, Blocks.CAVE_AIR, Blocks.VOID_AIR, Blocks.STRUCTURE_VOID,
			Blocks.STRUCTURE_BLOCK, Blocks.JIGSAW);

	/**
	 * One per template file, shared between every structure that uses it; pools may repeat.
	 */
	private record TemplateInfo(Map<Item, Integer> counts, Set<ResourceLocation> entities, Set<ResourceLocation> spawners,
			List<ResourceLocation> pools) {
		/**
		 * Stands for a template that is missing or could not be read.
		 */
		static final TemplateInfo EMPTY = new TemplateInfo(Map.of(), Set.of(), Set.of(), List.of());
	}

	/**
	 * The mobs a structure holds: the kinds placed loose and the kinds it summons from spawners.
	 *
	 * @param placed   the mobs placed loose in the structure.
	 * @param spawners the mobs its spawners summon.
	 */
	public record Mobs(Set<ResourceLocation> placed, Set<ResourceLocation> spawners) {
		/** Nothing known about the structure's mobs. */
		public static final Mobs NONE = new Mobs(Set.of(), Set.of());

		/** @return whether no mobs are known for the structure. */
		public boolean isEmpty() {
			return placed.isEmpty() && spawners.isEmpty();
		}

		/** @return whether this is one of the structure's mobs. */
		public boolean contains(ResourceLocation entity) {
			return placed.contains(entity) || spawners.contains(entity);
		}
	}

	/**
	 * What {@link #survey} recorded for every structure: the blocks its templates hold, and the mobs they carry.
	 *
	 * @param blocks the ranked blocks; only structures with something to report appear.
	 * @param mobs   the structures known to hold mobs.
	 */
	public record Survey(Map<ResourceKey<Structure>, List<Item>> blocks, Map<ResourceKey<Structure>, Mobs> mobs) {}

	/** Counts blocks the templates hold, and the kinds of mob they place. */
	private static final class Tally {
		final Map<Item, Integer> counts = new HashMap<>();
		final Set<ResourceLocation> entities = new LinkedHashSet<>();
		final Set<ResourceLocation> spawners = new LinkedHashSet<>();

		void add(TemplateInfo info) {
			info.counts().forEach((item, amount) -> counts.merge(item, amount, Integer::sum));
			entities.addAll(info.entities());
			spawners.addAll(info.spawners());
		}
	}

	private StructureBlockCensus() {}

	/**
	 * Ranks the blocks of every structure the registries know, most used first.
	 *
	 * @param resources the resources to read templates from.
	 * @param registries the registries, for the structures and the pools they are built from.
	 * @return the ranked blocks keyed by structure. Structures holding nothing countable are left out.
	 */
	public static Map<ResourceKey<Structure>, List<Item>> rank(ResourceManager resources, RegistryAccess registries) {
		return rank(resources, registries, (done, total) -> {});
	}

	/** As {@link #rank}, reporting how far the count has got. */
	public static Map<ResourceKey<Structure>, List<Item>> rank(ResourceManager resources, RegistryAccess registries,
			BiConsumer<Integer, Integer> progress) {
		return survey(resources, registries, progress).blocks();
	}

	/** As {@link #rank}, and recording what mobs each structure carries while the templates are read anyway. */
	public static Survey survey(ResourceManager resources, RegistryAccess registries, BiConsumer<Integer, Integer> progress) {
		Registry<StructureTemplatePool> pools = registries.registryOrThrow(Registries.TEMPLATE_POOL);
		Map<ResourceLocation, TemplateInfo> templateCache = new HashMap<>();
		Map<ResourceKey<Structure>, List<Item>> ranked = new LinkedHashMap<>();
		Map<ResourceKey<Structure>, Mobs> mobs = new LinkedHashMap<>();
		Registry<Structure> structures = registries.registryOrThrow(Registries.STRUCTURE);
		int total = structures.size();
		int done = 0;
		progress.accept(done, total);
		for (Map.Entry<ResourceKey<Structure>, Structure> entry : structures.entrySet()) {
			// The count is reported before each structure is counted, so the first one repeats the
			// call made above it. With three structures the calls run (0,3), (0,3), (1,3), (2,3),
			// and then (3,3) after the loop.
			progress.accept(done++, total);
			// A structure that fails is logged and left out of both maps; the rest are still
			// counted.
			try {
				Tally tally = count(entry.getValue(), resources, pools, templateCache);
				if (!tally.counts.isEmpty())
					ranked.put(entry.getKey(), sorted(tally.counts));
				if (!tally.entities.isEmpty() || !tally.spawners.isEmpty())
					mobs.put(entry.getKey(), new Mobs(Collections.unmodifiableSet(new LinkedHashSet<>(tally.entities)),
							Collections.unmodifiableSet(new LinkedHashSet<>(tally.spawners))));
			} catch (Exception e) {
				WorldPlanner.LOGGER.warn("Could not count the blocks in structure {}", entry.getKey().location(), e);
			}
		}
		progress.accept(total, total);
		return new Survey(ranked, mobs);
	}

	private static Tally count(Structure structure, ResourceManager resources, Registry<StructureTemplatePool> pools,
			Map<ResourceLocation, TemplateInfo> templateCache) {
		Tally tally = new Tally();
		StructureType<?> type = structure.type();
		if (structure instanceof JigsawStructure jigsaw) {
			countJigsaw(jigsaw, resources, pools, templateCache, tally);
		} else if (type == StructureType.OCEAN_RUIN) {
			// The check is on the type rather than on the class, so this cast throws if an
			// ocean-ruin-typed structure is not an OceanRuinStructure; survey then logs that
			// structure and skips it. Warm ruins take only the templates whose file name contains
			// "warm", and cold ruins take every other template.
			boolean warm = ((OceanRuinStructure) structure).biomeTemp == OceanRuinStructure.Type.WARM;
			countFolder("underwater_ruin", path -> path.substring(path.lastIndexOf('/') + 1).contains("warm") == warm, resources, templateCache, tally);
		} else if (type == StructureType.IGLOO) {
			countFolder("igloo", path -> true, resources, templateCache, tally);
		} else if (type == StructureType.SHIPWRECK) {
			countFolder("shipwreck", path -> true, resources, templateCache, tally);
		} else if (type == StructureType.RUINED_PORTAL) {
			countFolder("ruined_portal", path -> true, resources, templateCache, tally);
		} else if (type == StructureType.END_CITY) {
			countFolder("end_city", path -> true, resources, templateCache, tally);
		} else if (type == StructureType.WOODLAND_MANSION) {
			countFolder("woodland_mansion", path -> true, resources, templateCache, tally);
		} else if (type == StructureType.NETHER_FOSSIL) {
			countFolder("nether_fossils", path -> true, resources, templateCache, tally);
		} else {
			// Hand-listed blocks get made-up counts that fall with their position, so the ranking
			// keeps the listed order: four items become 4, 3, 2, 1. A type with no list adds
			// nothing and is left out of the ranking.
			List<Item> known = codeBuilt(type);
			for (int i = 0; i < known.size(); i++)
				tally.counts.put(known.get(i), known.size() - i);
		}
		// Hand-listed mobs are added for every type, on top of any found in templates.
		codeBuiltMobs(type, tally);
		return tally;
	}

	/** The mobs the code-built generators place: no template says so, so the ones these structures are known for are listed by hand. */
	private static void codeBuiltMobs(StructureType<?> type, Tally tally) {
		if (type == StructureType.SWAMP_HUT) {
			tally.entities.add(entity("witch"));
			tally.entities.add(entity("cat"));
		} else if (type == StructureType.OCEAN_MONUMENT) {
			tally.entities.add(entity("elder_guardian"));
		} else if (type == StructureType.WOODLAND_MANSION) {
			tally.entities.add(entity("evoker"));
			tally.entities.add(entity("vindicator"));
		} else if (type == StructureType.MINESHAFT) {
			tally.spawners.add(entity("cave_spider"));
		} else if (type == StructureType.FORTRESS) {
			tally.spawners.add(entity("blaze"));
		} else if (type == StructureType.STRONGHOLD) {
			tally.spawners.add(entity("silverfish"));
		}
	}

	private static ResourceLocation entity(String path) {
		return ResourceLocation.withDefaultNamespace(path);
	}

	/** The blocks the code-built generators place, most characteristic first. They are not templates, so they cannot be counted. */
	private static List<Item> codeBuilt(StructureType<?> type) {
		if (type == StructureType.FORTRESS) return List.of(Items.NETHER_BRICKS, Items.NETHER_BRICK_FENCE, Items.NETHER_BRICK_STAIRS, Items.SOUL_SAND);
		if (type == StructureType.STRONGHOLD) return List.of(Items.STONE_BRICKS, Items.MOSSY_STONE_BRICKS, Items.CRACKED_STONE_BRICKS, Items.END_PORTAL_FRAME);
		if (type == StructureType.MINESHAFT) return List.of(Items.OAK_PLANKS, Items.OAK_FENCE, Items.RAIL, Items.COBWEB);
		if (type == StructureType.OCEAN_MONUMENT) return List.of(Items.PRISMARINE_BRICKS, Items.PRISMARINE, Items.DARK_PRISMARINE, Items.SEA_LANTERN);
		if (type == StructureType.DESERT_PYRAMID) return List.of(Items.SANDSTONE, Items.CUT_SANDSTONE, Items.ORANGE_TERRACOTTA, Items.CHISELED_SANDSTONE);
		if (type == StructureType.JUNGLE_TEMPLE) return List.of(Items.COBBLESTONE, Items.MOSSY_COBBLESTONE, Items.CHISELED_STONE_BRICKS, Items.VINE);
		if (type == StructureType.SWAMP_HUT) return List.of(Items.SPRUCE_PLANKS, Items.OAK_LOG, Items.SPRUCE_STAIRS, Items.CAULDRON);
		if (type == StructureType.BURIED_TREASURE) return List.of(Items.CHEST, Items.SANDSTONE, Items.STONE);
		return List.of();
	}

	/** Walks the pools a jigsaw can draw its pieces from, counting each piece's template once. */
	private static void countJigsaw(JigsawStructure structure, ResourceManager resources, Registry<StructureTemplatePool> pools,
			Map<ResourceLocation, TemplateInfo> templateCache, Tally tally) {
		Deque<ResourceLocation> queue = new ArrayDeque<>();
		Set<ResourceLocation> seenPools = new HashSet<>();
		// This set lives for one structure, so each template is counted once per structure. The
		// file itself is read only once across all structures, through the shared cache.
		Set<ResourceLocation> seenTemplates = new HashSet<>();
		// Every target of every alias is queued, so all the pools an alias could resolve to are
		// counted.
		structure.startPool.unwrapKey().ifPresent(key -> queue.add(key.location()));
		for (PoolAliasBinding binding : structure.poolAliases)
			binding.allTargets().forEach(key -> queue.add(key.location()));
		while (!queue.isEmpty()) {
			ResourceLocation poolId = queue.poll();
			// seenPools stops cycles between pools that reach each other through their templates'
			// jigsaw blocks.
			if (poolId.equals(EMPTY_POOL) || !seenPools.add(poolId))
				continue;
			StructureTemplatePool pool = pools.get(poolId);
			if (pool == null)
				continue;
			List<ResourceLocation> templates = new ArrayList<>();
			// The fixed seed keeps the walk order the same from run to run. A template met again,
			// in this pool or another, is counted only once per structure.
			for (StructurePoolElement element : pool.getShuffledTemplates(RandomSource.create(0L)))
				collectTemplates(element, templates);
			for (ResourceLocation template : templates)
				if (seenTemplates.add(template))
					countTemplate(template, resources, templateCache, tally, queue);
		}
	}

	/** A pool element is a template, or a list of them; other kinds of element hold no template. */
	private static void collectTemplates(StructurePoolElement element, List<ResourceLocation> out) {
		if (element instanceof SinglePoolElement single)
			single.template.left().ifPresent(out::add);
		else if (element instanceof ListPoolElement list)
			for (StructurePoolElement child : list.elements)
				collectTemplates(child, out);
	}

	/**
	 * Counts every template under a folder, whatever datapack it came from. Generators placed with code are made of pieces no jigsaw can
	 * reach, so they are found this way instead.
	 */
	private static void countFolder(String folder, Predicate<String> filter, ResourceManager resources,
			Map<ResourceLocation, TemplateInfo> templateCache, Tally tally) {
		Map<ResourceLocation, Resource> files =
				resources.listResources(TEMPLATE_DIR + folder, path -> path.getPath().endsWith(".nbt") && filter.test(path.getPath()));
		// Sorting fixes the order in which mobs are first met, and that order is kept by the
		// insertion-ordered sets.
		files.keySet().stream().sorted().forEach(file -> {
			String path = file.getPath();
			// The folder prefix and the extension are stripped to get a template id:
			// "structure/igloo/top.nbt" becomes "igloo/top".
			ResourceLocation template = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
					path.substring(TEMPLATE_DIR.length(), path.length() - ".nbt".length()));
			// No queue is passed, so the jigsaw pools of folder templates are not followed.
			countTemplate(template, resources, templateCache, tally, null);
		});
	}

	private static void countTemplate(ResourceLocation template, ResourceManager resources,
			Map<ResourceLocation, TemplateInfo> templateCache, Tally tally, @Nullable Deque<ResourceLocation> queue) {
		// Missing or unreadable templates are cached as EMPTY, so they are not read again for
		// later structures.
		TemplateInfo info = templateCache.computeIfAbsent(template, key -> {
			CompoundTag tag = read(key, resources);
			return tag == null ? TemplateInfo.EMPTY
					: new TemplateInfo(tally(tag), entities(tag), spawners(tag), jigsawPools(tag));
		});
		tally.add(info);
		if (queue != null)
			queue.addAll(info.pools());
	}

	/** The pools a template's jigsaws draw pieces from: a structure can reach others through them, not just through its start pool. */
	private static List<ResourceLocation> jigsawPools(CompoundTag tag) {
		List<ResourceLocation> pools = new ArrayList<>();
		// Each entry's "nbt" is empty when absent, so plain blocks add no pool.
		ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
		for (int i = 0; i < blocks.size(); i++) {
			CompoundTag nbt = blocks.getCompound(i).getCompound("nbt");
			// Only a string "pool" is read. The same pool may be listed many times; countJigsaw
			// skips repeats.
			if (nbt.contains("pool", Tag.TAG_STRING)) {
				ResourceLocation pool = ResourceLocation.tryParse(nbt.getString("pool"));
				if (pool != null)
					pools.add(pool);
			}
		}
		return pools;
	}

	/** The kinds of mob a template places loose, in the order they are first met. */
	private static Set<ResourceLocation> entities(CompoundTag tag) {
		Set<ResourceLocation> found = new LinkedHashSet<>();
		ListTag entities = tag.getList("entities", Tag.TAG_COMPOUND);
		for (int i = 0; i < entities.size(); i++) {
			ResourceLocation id = ResourceLocation.tryParse(entities.getCompound(i).getCompound("nbt").getString("id"));
			if (id != null && !id.getPath().isEmpty())
				found.add(id);
		}
		return found;
	}

	/** The mobs a template's spawner blocks carry. Spawners with no mob are skipped. */
	private static Set<ResourceLocation> spawners(CompoundTag tag) {
		Set<ResourceLocation> found = new LinkedHashSet<>();
		ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
		for (int i = 0; i < blocks.size(); i++) {
			CompoundTag nbt = blocks.getCompound(i).getCompound("nbt");
			if (!nbt.contains("SpawnData", Tag.TAG_COMPOUND))
				continue;
			CompoundTag data = nbt.getCompound("SpawnData");
			// Both layouts of spawn data are accepted: the id nested under "entity", or held
			// directly.
			String raw = data.contains("entity", Tag.TAG_COMPOUND) ? data.getCompound("entity").getString("id") : data.getString("id");
			ResourceLocation id = ResourceLocation.tryParse(raw);
			if (id != null && !id.getPath().isEmpty())
				found.add(id);
		}
		return found;
	}

	@Nullable
	private static CompoundTag read(ResourceLocation template, ResourceManager resources) {
		ResourceLocation file = ResourceLocation.fromNamespaceAndPath(template.getNamespace(), TEMPLATE_DIR + template.getPath() + ".nbt");
		Resource resource = resources.getResource(file).orElse(null);
		if (resource == null)
			return null;
		try (InputStream stream = resource.open()) {
			// No size limit is put on the template being read.
			return NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
		} catch (Exception e) {
			WorldPlanner.LOGGER.debug("Could not read structure template {}", file, e);
			return null;
		}
	}

	/** A template's blocks, by the item that represents them. Air and the ignored blocks are dropped. */
	private static Map<Item, Integer> tally(CompoundTag tag) {
		// Of a template with several palettes, only the first is counted.
		ListTag palette = tag.contains("palettes", Tag.TAG_LIST) ? tag.getList("palettes", Tag.TAG_LIST).getList(0) : tag.getList("palette", Tag.TAG_COMPOUND);
		Item[] items = new Item[palette.size()];
		for (int i = 0; i < palette.size(); i++) {
			ResourceLocation id = ResourceLocation.tryParse(palette.getCompound(i).getString("Name"));
			Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
			// Unknown or ignored blocks map to AIR, which marks them to be dropped below. Blocks
			// that have no item also come out as AIR and are dropped.
			items[i] = block == null || IGNORED.contains(block) ? Items.AIR : block.asItem();
		}
		Map<Item, Integer> counts = new HashMap<>();
		ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
		for (int i = 0; i < blocks.size(); i++) {
			int state = blocks.getCompound(i).getInt("state");
			// A state index outside the palette is skipped rather than thrown on.
			if (state >= 0 && state < items.length && items[state] != Items.AIR)
				counts.merge(items[state], 1, Integer::sum);
		}
		return counts;
	}

	/** Most used first; ties fall to the item's name, so the order does not depend on hash order. */
	private static List<Item> sorted(Map<Item, Integer> counts) {
		// Only the count order is reversed; ties then go by item id ascending. {oak_planks:9,
		// stone:5, dirt:5} ranks oak_planks, dirt, stone.
		return counts.entrySet().stream()
				.sorted(Comparator.comparingInt((Map.Entry<Item, Integer> entry) -> entry.getValue()).reversed()
						.thenComparing(entry -> BuiltInRegistries.ITEM.getKey(entry.getKey()).toString()))
				.map(Map.Entry::getKey).toList();
	}
}
