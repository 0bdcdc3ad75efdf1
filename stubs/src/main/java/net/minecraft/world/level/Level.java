/** Stand-in for Minecraft's {@code Level}: a dimension with its entities, border and data. */
package net.minecraft.world.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

	public final RandomSource random = RandomSource.create();
	public final boolean isClientSide;
	private final ResourceKey<Level> dimension;
	private final LevelData levelData;
	private final WorldBorder worldBorder = new WorldBorder();
	/** The entities in the level, in the order they were added. */
	protected final List<Entity> entities = new CopyOnWriteArrayList<>();

	protected Level(ResourceKey<Level> dimension, LevelData levelData, boolean isClientSide) {
		this.dimension = dimension;
		this.levelData = levelData;
		this.isClientSide = isClientSide;
	}

	public ResourceKey<Level> dimension() { return dimension; }
	public LevelData getLevelData() { return levelData; }
	public WorldBorder getWorldBorder() { return worldBorder; }
	@Override public RandomSource getRandom() { return random; }
	/**
	 * Always Normal with zero day time, inhabited time and moon brightness, whereas Minecraft
	 * computes these from the clock, the chunk and the moon phase.
	 */
	@Override public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(Difficulty.NORMAL, 0L, 0L, 0F); }
	@Override public float getShade(Direction direction, boolean shade) { return 1F; }
	@Override public int getBlockTint(BlockPos pos, ColorResolver resolver) { return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ()); }

	@Override public boolean addFreshEntity(Entity entity) {
		entity.setLevel(this);
		return entities.add(entity);
	}

	public void removeEntity(Entity entity) { entities.remove(entity); }

	public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> test) {
		return entities.stream().filter(e -> e != except && e.getBoundingBox().intersects(box) && test.test(e)).toList();
	}
}
