/** Stand-in for Minecraft's {@code Entity}: a typed thing with a position and rotation in a level. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Entity {
	private final EntityType<?> type;
	private Level level;
	private double x, y, z;
	private float yRot, xRot;
	/**
	 * No stub method adds passengers, so this stays empty, unlike the game, where riding fills it.
	 */
	private final List<Entity> passengers = new ArrayList<>();

	public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

	public EntityType<?> getType() { return type; }
	public void setLevel(Level level) { this.level = level; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
	public int getBlockX() { return (int) Math.floor(x); }
	public int getBlockY() { return (int) Math.floor(y); }
	public int getBlockZ() { return (int) Math.floor(z); }
	public float getYRot() { return yRot; }
	public float getXRot() { return xRot; }
	public void setXRot(float xRot) { this.xRot = xRot; }
	public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
	public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; }
	public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
	public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
	/**
	 * Rebuilt from the type's spawn box each call; the game stores one, updated on moves.
	 */
	public AABB getBoundingBox() { return type.getSpawnAABB(x, y, z); }

	public void discard() {
		if (level != null) level.removeEntity(this);
	}

	public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers)); }
	public Iterable<Entity> getIndirectPassengers() { return passengers.stream().flatMap(Entity::getSelfAndPassengers).toList(); }
}
