/** Stand-in for FML's {@code FMLPaths}: the game directory, set by the host from {@code --gameDir}. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	GAMEDIR;

	private Path path = Path.of("").toAbsolutePath();

	public Path get() {
		return path;
	}

	/** Host side. */
	public void set(Path path) {
		this.path = path.toAbsolutePath().normalize();
	}
}
