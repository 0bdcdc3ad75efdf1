/** Stand-in for Minecraft's {@code LevelStorageSource}: a folder of world folders. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

public class LevelStorageSource {
	private final Path baseDir;

	public LevelStorageSource(Path baseDir) {
		this.baseDir = baseDir;
	}

	public static LevelStorageSource createDefault(Path path) {
		return new LevelStorageSource(path);
	}

	public Path getBaseDir() {
		return baseDir;
	}

	public LevelStorageAccess createAccess(String levelId) throws IOException {
		return new LevelStorageAccess(Files.createDirectories(baseDir.resolve(levelId)));
	}

	/** One world folder. */
	public class LevelStorageAccess {
		private final Path levelDirectory;

		LevelStorageAccess(Path levelDirectory) {
			this.levelDirectory = levelDirectory;
		}

		public Path getLevelPath(LevelResource resource) {
			return levelDirectory.resolve(resource.id()).normalize();
		}

		/** Deletes the world folder and all it holds. */
		public void deleteLevel() throws IOException {
			try (var paths = Files.walk(levelDirectory)) {
				for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(path);
				}
			}
		}

		/** The stand-in takes no session lock, so there is nothing to release. */
		public void close() throws IOException {
		}
	}
}
