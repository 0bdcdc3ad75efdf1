package com.telrazo.worldplanner.worldgen;

import com.telrazo.worldplanner.WorldPlanner;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Locates chunks that have already been fully generated.
 *
 * <p>A chunk counts as generated when its persisted status is {@code full}. The
 * loaded chunks are answered in memory. The rest are found through the
 * region-file headers, whose locations table names every chunk written, and
 * each candidate's stored status is then read with the chunk scanner.
 */
public final class GeneratedChunks {
	/**
	 * Region files are named r.<regionX>.<regionZ>.mca. Either coordinate may be negative.
	 */
	private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
	/**
	 * The locations table has 1024 entries of four bytes each: 1024 * 4 = 4096.
	 */
	private static final int REGION_HEADER_BYTES = 4096;

	private GeneratedChunks() {}

	/**
	 * The chunks inside the inclusive {@code minX..maxX, minZ..maxZ} window that
	 * are already {@code full} on the disk or in memory.
	 */
	public static CompletableFuture<LongSet> find(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
		// Scan callbacks add to this set from other threads, so it must be synchronized.
		LongSet found = LongSets.synchronize(new LongOpenHashSet());
		// Loaded chunks first: their status is read from the live copy.
		for (var holder : level.getChunkSource().chunkMap.getChunks()) {
			ChunkPos pos = holder.getPos();
			ChunkAccess chunk = holder.getLatestChunk();
			// The latest chunk may be null while a holder is still loading.
			if (chunk != null && chunk.getPersistedStatus() == ChunkStatus.FULL
					&& within(pos, minX, minZ, maxX, maxZ)) {
				found.add(pos.toLong());
			}
		}
		Path regions = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
				.resolve("region");
		// The region headers name the stored chunks; their status is then checked one by one.
		return CompletableFuture.supplyAsync(() -> onDisk(regions, minX, minZ, maxX, maxZ), Util.ioPool())
				.thenCompose(stored -> {
					List<CompletableFuture<Void>> scans = new ArrayList<>(stored.size());
					for (long key : stored) {
						// A chunk found among the loaded ones needs no disk scan.
						if (found.contains(key)) {
							continue;
						}
						ChunkPos pos = new ChunkPos(key);
						// The scanner collects only the Status string, not the whole chunk tag.
						CollectFields status = new CollectFields(new FieldSelector(StringTag.TYPE, "Status"));
						scans.add(level.getChunkSource().chunkScanner().scanChunk(pos, status)
								.thenRun(() -> {
									// The result is not a compound when nothing was collected.
									if (status.getResult() instanceof CompoundTag tag
											&& tag.contains("Status", Tag.TAG_STRING)
											&& ChunkStatus.byName(tag.getString("Status")) == ChunkStatus.FULL) {
										found.add(key);
									}
								}));
					}
					// This completes once every scan has finished, and at once when nothing was
					// stored. It completes exceptionally if any scan fails.
					return CompletableFuture.allOf(scans.toArray(new CompletableFuture[0]));
				})
				.thenApply(ignored -> {
					// Copying iterates the synchronized set, which needs its lock held. The caller
					// gets an unsynchronized snapshot.
					synchronized (found) {
						return new LongOpenHashSet(found);
					}
				});
	}

	/** Reads the locations table of every region file overlapping the window. Blocking. */
	private static List<Long> onDisk(Path regions, int minX, int minZ, int maxX, int maxZ) {
		List<Long> stored = new ArrayList<>();
		// With no region folder, only loaded chunks are reported.
		if (!Files.isDirectory(regions)) {
			return stored;
		}
		try (var files = Files.list(regions)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Matcher name = REGION_FILE.matcher(file.getFileName().toString());
				if (!name.matches()) {
					continue;
				}
				int regionX = Integer.parseInt(name.group(1));
				int regionZ = Integer.parseInt(name.group(2));
				// A region covers chunks regionX*32 through regionX*32+31. For example, region -1
				// covers chunks -32..-1.
				if ((regionX << 5) + 31 < minX || regionX << 5 > maxX
						|| (regionZ << 5) + 31 < minZ || regionZ << 5 > maxZ) {
					continue; // no part of this region lies inside the window
				}
				readHeader(file, regionX, regionZ, minX, minZ, maxX, maxZ, stored);
			}
		} catch (IOException e) {
			// A listing failure keeps the chunks gathered before it.
			WorldPlanner.LOGGER.warn("worldplanner: could not list region files in {}", regions, e);
		}
		return stored;
	}

	/** Appends the window chunks a region file's locations table names. Blocking. */
	private static void readHeader(Path file, int regionX, int regionZ, int minX, int minZ, int maxX, int maxZ,
			List<Long> into) {
		byte[] header = new byte[REGION_HEADER_BYTES];
		try (var in = new RandomAccessFile(file.toFile(), "r")) {
			// Without this check, readFully would throw on a short file.
			if (in.length() < REGION_HEADER_BYTES) {
				return; // too short to hold a header: no chunks
			}
			in.readFully(header);
		} catch (IOException e) {
			WorldPlanner.LOGGER.warn("worldplanner: could not read region file {}", file, e);
			return;
		}
		for (int index = 0; index < 1024; index++) {
			// The locations table: four bytes per chunk.
			int offset = (header[index * 4] & 0xFF) << 24
					| (header[index * 4 + 1] & 0xFF) << 16
					| (header[index * 4 + 2] & 0xFF) << 8
					| (header[index * 4 + 3] & 0xFF);
			// All four bytes zero means no sectors were allocated for the chunk.
			if (offset == 0) {
				continue; // never written
			}
			// Entry index = localX + localZ * 32. For example, index 33 in region (1, 0) is chunk
			// (33, 1).
			ChunkPos pos = new ChunkPos((regionX << 5) + (index & 31), (regionZ << 5) + (index >> 5));
			if (within(pos, minX, minZ, maxX, maxZ)) {
				into.add(pos.toLong());
			}
		}
	}

	private static boolean within(ChunkPos pos, int minX, int minZ, int maxX, int maxZ) {
		return pos.x >= minX && pos.x <= maxX && pos.z >= minZ && pos.z <= maxZ;
	}
}
