/** Stand-in for Minecraft's {@code MobSpawnType}: why a mob is spawned. */
package net.minecraft.world.entity;

public enum MobSpawnType { NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE }
