/** Stand-in for Minecraft's {@code LevelStorageSource}: a folder of world folders. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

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
	}
}
