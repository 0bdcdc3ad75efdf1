/** Stand-in for Minecraft's {@code FileUtil}: a file name not yet taken in a folder. */
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtil {
	public static String findAvailableName(Path dir, String name, String suffix) throws IOException {
		String base = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
		for (int n = 0; ; n++) {
			String candidate = base + (n == 0 ? "" : " (" + n + ")") + suffix;
			if (!Files.exists(dir.resolve(candidate))) return candidate;
		}
	}
}
