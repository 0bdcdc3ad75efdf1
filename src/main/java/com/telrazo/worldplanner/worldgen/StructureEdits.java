package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.WorldPlanner;
import com.telrazo.worldplanner.plan.PlanRule;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A structure plan's rules in their applied form, flattened to things the
 * spawning and placement hooks can look up cheaply.
 */
public final class StructureEdits {
	/** Random spots tried per monster to find a place to stand in. */
	private static final int ADD_ATTEMPTS = 24;

	private final PlanRules.Swaps swaps;
	private final PlanRules.SpawnChanges spawns;
	/**
	 * A missing key leaves the mob alone, an empty value removes it, and a present value replaces
	 * it. Where two edits name the same mob, the later one wins.
	 */
	private final Map<ResourceLocation, Optional<ResourceLocation>> mobs = new HashMap<>();
	private final List<PlanRule.MobAdd> adds;

	StructureEdits(List<PlanRule.StructureEdit> edits) {
		List<PlanRule.Swap> swaps = new ArrayList<>();
		List<PlanRule.Spawn> spawns = new ArrayList<>();
		// One add per entity id. A later edit's add replaces an earlier one but keeps the earlier
		// one's place in the order.
		Map<ResourceLocation, PlanRule.MobAdd> adds = new LinkedHashMap<>();

		// Swaps are gathered last edit first.
		for (int i = edits.size() - 1; i >= 0; i--)
			for (PlanRule.Swap swap : edits.get(i).swaps())
				if (swap.isUsable())
					swaps.add(swap);

		for (PlanRule.StructureEdit edit : edits) {
			spawns.addAll(edit.spawns());
			for (PlanRule.MobChange change : edit.mobs())
				this.mobs.put(change.from(), change.to());
			for (PlanRule.MobAdd add : edit.adds())
				adds.put(add.entity(), add);
		}

		// An edit list with no usable swaps shares NONE.
		this.swaps = swaps.isEmpty() ? PlanRules.Swaps.NONE : new PlanRules.Swaps(swaps);
		this.spawns = new PlanRules.SpawnChanges(spawns);
		this.adds = List.copyOf(adds.values());
	}

	/** Whether the spawn rules have anything to say about {@code category}. */
	public boolean changesSpawns(MobCategory category) {
		return this.spawns.changes(category);
	}

	/** The structure's mob list with every spawn rule applied. */
	public WeightedRandomList<MobSpawnSettings.SpawnerData> spawns(MobCategory category,
			WeightedRandomList<MobSpawnSettings.SpawnerData> base) {
		return this.spawns.apply(category, base);
	}

	/** Whether placing the structure needs the editing path at all. */
	boolean changesPlacement() {
		// Spawn rules are left out here: they act when mobs spawn, not when the structure is
		// placed.
		return !this.swaps.isEmpty() || !this.mobs.isEmpty() || !this.adds.isEmpty();
	}

	/**
	 * Places the structure with every edit applied.
	 * <p>
	 * Swaps and mob changes are done by routing the structure's own
	 * placement through a level wrapper.
	 */
	public void place(StructureStart start, WorldGenLevel level, StructureManager structureManager,
			ChunkGenerator generator, RandomSource random, BoundingBox writable, ChunkPos chunkPos) {
		if (!changesPlacement()) {
			start.placeInChunk(level, structureManager, generator, random, writable, chunkPos);
			return;
		}

		EditingLevel editing = new EditingLevel(level);
		// Only the structure's own placement goes through the wrapper. The adds below use the real
		// level, so they never pass through changeMob.
		start.placeInChunk(editing.proxy, structureManager, generator, random, writable, chunkPos);
		// This must come after placement, because spawner block entities only exist once their
		// blocks are set.
		editing.settleSpawners();

		// Adds are placed only while the structure's start chunk is generated, so they land once
		// and only in that chunk's slice of the pieces.
		if (!this.adds.isEmpty() && chunkPos.equals(start.getChunkPos()))
			placeAdds(start, level, chunkPos);
	}

	/**
	 * What the {@code addFreshEntity} hooks call: the entity that should
	 * stand, or nothing at all for monsters told to go.
	 */
	@Nullable
	Entity changeMob(Entity entity, WorldGenLevel level) {
		Optional<ResourceLocation> change = this.mobs.get(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
		if (change == null)
			return entity;
		if (change.isEmpty())
			return null;

		Entity replacement = create(change.get(), level, entity.getX(), entity.getY(), entity.getZ(), entity.getYRot());
		// An unknown or failed replacement keeps the original rather than losing the mob.
		if (replacement == null)
			return entity;
		replacement.setXRot(entity.getXRot());
		// Keep any persistence the original had settled beyond its type's
		// default.
		if (replacement instanceof Mob mob && entity instanceof Mob old && old.isPersistenceRequired())
			mob.setPersistenceRequired();
		return replacement;
	}

	/**
	 * Builds a not-yet-added entity of the given type, or nothing when it
	 * would fail to. A failed creation is treated like a missing one.
	 */
	@Nullable
	private static Entity create(ResourceLocation id, WorldGenLevel level, double x, double y, double z, float yaw) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
		if (type == null)
			return null;
		try {
			Entity entity = type.create(level.getLevel());
			if (entity == null)
				return null;
			entity.moveTo(x, y, z, yaw, 0f);
			if (entity instanceof Mob mob)
				mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.STRUCTURE, null);
			return entity;
		} catch (RuntimeException error) {
			WorldPlanner.LOGGER.debug("worldplanner: could not make a {} for a structure", id, error);
			return null;
		}
	}

	/**
	 * Scatters the structure's additions over the parts of its pieces that
	 * lie in the given chunk.
	 * <p>
	 * The seed of the world and the chunk keep the layout stable across
	 * reloads without remembering anything.
	 */
	private void placeAdds(StructureStart start, WorldGenLevel level, ChunkPos chunkPos) {
		List<BoundingBox> boxes = new ArrayList<>();
		// The build height's upper bound is exclusive, hence the minus one.
		BoundingBox chunkBox = new BoundingBox(chunkPos.getMinBlockX(), level.getMinBuildHeight(),
				chunkPos.getMinBlockZ(), chunkPos.getMaxBlockX(), level.getMaxBuildHeight() - 1, chunkPos.getMaxBlockZ());
		for (StructurePiece piece : start.getPieces()) {
			BoundingBox box = piece.getBoundingBox();
			if (box.intersects(chunkBox))
				boxes.add(new BoundingBox(Math.max(box.minX(), chunkBox.minX()), box.minY(),
						Math.max(box.minZ(), chunkBox.minZ()), Math.min(box.maxX(), chunkBox.maxX()), box.maxY(),
						Math.min(box.maxZ(), chunkBox.maxZ())));
		}
		if (boxes.isEmpty())
			return;

		// The same world seed and chunk always give the same layout. Multiplication binds before
		// the XOR.
		RandomSource random = RandomSource.create(level.getSeed() ^ chunkPos.toLong() * 2685821657736338717L);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (PlanRule.MobAdd add : this.adds) {
			for (int n = 0; n < add.count(); n++) {
				BlockPos spot = findRoom(level, boxes, random, cursor);
				// When no room is found, the rest of this add's count is dropped and the next add
				// is tried.
				if (spot == null)
					break;
				Entity entity = create(add.entity(), level, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
						random.nextFloat() * 360f);
				if (entity == null)
					break;
				// A planned monster is roster, not a passer-by: keep it from
				// despawning.
				if (entity instanceof Mob mob)
					mob.setPersistenceRequired();
				level.addFreshEntityWithPassengers(entity);
			}
		}
	}

	/** A spot with a sturdy floor under it and two open blocks, or nothing. */
	@Nullable
	private static BlockPos findRoom(WorldGenLevel level, List<BoundingBox> boxes, RandomSource random, BlockPos.MutableBlockPos cursor) {
		// Each attempt picks a box uniformly, whatever its size.
		for (int attempt = 0; attempt < ADD_ATTEMPTS; attempt++) {
			BoundingBox box = boxes.get(random.nextInt(boxes.size()));
			// The span is inclusive (max minus min plus one), so x stays within the box.
			int x = box.minX() + random.nextInt(box.getXSpan());
			int z = box.minZ() + random.nextInt(box.getZSpan());
			// Scan down from the box's top for the first spot that fits.
			for (int y = box.maxY(); y > box.minY(); y--) {
				cursor.set(x, y, z);
				if (open(level, cursor) && open(level, cursor.above())) {
					BlockPos floor = cursor.below();
					if (level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP))
						return cursor.immutable();
				}
			}
		}
		return null;
	}

	private static boolean open(WorldGenLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Passable and dry: no collision shape and no fluid.
		return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
	}

	/**
	 * Forwards every call to the real level, applying block swaps to placed
	 * blocks and mob changes to added entities.
	 */
	final class EditingLevel implements InvocationHandler {
		private final WorldGenLevel real;
		final WorldGenLevel proxy;
		private final List<BlockPos> spawners = new ArrayList<>();

		EditingLevel(WorldGenLevel real) {
			this.real = real;
			// The proxy implements only WorldGenLevel, so a caller casting it to a wider level
			// type will fail.
			this.proxy = (WorldGenLevel) Proxy.newProxyInstance(WorldGenLevel.class.getClassLoader(), new Class[] { WorldGenLevel.class }, this);
		}

		@Override
		public Object invoke(Object self, Method method, Object[] args) throws Throwable {
			// Reflection passes null, not an empty array, for calls with no arguments.
			int count = args == null ? 0 : args.length;
			switch (method.getName()) {
				case "setBlock" -> {
					if (count >= 3 && args[0] instanceof BlockPos pos && args[1] instanceof BlockState state) {
						BlockState swapped = StructureEdits.this.swaps.isEmpty() ? null
								: StructureEdits.this.swaps.replace(state, pos.getX(), pos.getY(), pos.getZ(), this.real.getSeed());
						if (swapped != null && swapped != state) {
							args = args.clone();
							args[1] = swapped;
							state = swapped;
						}
						// This is checked after the swap, so a block swapped into a spawner is
						// tracked and one swapped out is not. Spawners are only tracked when mob
						// changes exist.
						if (state.is(Blocks.SPAWNER) && !StructureEdits.this.mobs.isEmpty())
							this.spawners.add(pos.immutable());
					}
				}
				case "addFreshEntity", "addFreshEntityWithPassengers" -> {
					if (count == 1 && args[0] instanceof Entity entity) {
						Entity kept = StructureEdits.this.changeMob(entity, this.real);
						if (kept == null)
							return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
						if (kept != entity)
							args = new Object[] { kept };
					}
				}
				// The proxy compares and hashes by its own identity, never as the wrapped level.
				case "equals" -> {
					if (count == 1)
						return self == args[0];
				}
				case "hashCode" -> {
					if (count == 0)
						return System.identityHashCode(self);
				}
			}
			try {
				return method.invoke(this.real, args);
			} catch (InvocationTargetException error) {
				// The real exception is unwrapped so callers see it instead of the reflection
				// wrapper.
				throw error.getCause();
			}
		}

		/**
		 * Mobs a spawner drops are built by the block entity itself, not by
		 * addFreshEntity: settle each spawner once the structure is placed.
		 */
		void settleSpawners() {
			for (BlockPos pos : this.spawners) {
				BlockEntity blockEntity = this.real.getBlockEntity(pos);
				if (blockEntity instanceof SpawnerBlockEntity spawner) {
					// The id is read from the spawner's saved spawn data.
					CompoundTag data = spawner.getSpawner().save(new CompoundTag()).getCompound("SpawnData");
					ResourceLocation id = ResourceLocation.tryParse(data.contains("entity", Tag.TAG_COMPOUND)
							? data.getCompound("entity").getString("id") : "");
					Optional<ResourceLocation> change = id == null ? null : StructureEdits.this.mobs.get(id);
					if (change == null)
						continue;
					if (change.isEmpty()) {
						// A spawner unplugged: no block entity to tick, no mob to come out of it.
						this.real.getChunk(pos).removeBlockEntity(pos);
						// Clients are updated, but neighbours get no block update.
						this.real.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
					} else {
						EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(change.get()).orElse(null);
						if (type != null) {
							spawner.setEntityId(type, this.real.getRandom());
							spawner.setChanged();
						}
					}
				}
			}
		}
	}
}
