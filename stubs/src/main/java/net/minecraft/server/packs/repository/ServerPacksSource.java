/** Stand-in for Minecraft's {@code ServerPacksSource}: the built-in data pack, i.e. every classpath root holding {@code data/minecraft}. */
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.level.validation.DirectoryValidator;

public class ServerPacksSource implements RepositorySource {
	/**
	 * The validator is ignored here; Minecraft's source uses it to check pack folders.
	 */
	public ServerPacksSource(DirectoryValidator validator) {}

	@Override public void loadPacks(Consumer<Path> packs) {
		try {
			for (URL url : Collections.list(ServerPacksSource.class.getClassLoader().getResources("data/minecraft"))) {
				URI uri = url.toURI();
				if (uri.getScheme().equals("jar")) {
					try {
						FileSystems.newFileSystem(uri, Map.of());
					} catch (FileSystemAlreadyExistsException alreadyOpen) {
						// opened by an earlier read
					}
				}
				packs.accept(Path.of(uri).getParent().getParent());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
