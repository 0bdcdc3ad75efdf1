/** Stand-in for Minecraft's {@code MultiPackResourceManager}: reads pack folders in order, a later pack's file replacing an earlier one's. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements CloseableResourceManager {
	private final List<Path> packs;

	/**
	 * The pack type is ignored, and only each pack's data folder is read; Minecraft's manager uses
	 * the type to choose between data and assets.
	 */
	public MultiPackResourceManager(PackType type, List<Path> packs) { this.packs = List.copyOf(packs); }

	@Override public Optional<Resource> getResource(ResourceLocation id) {
		for (Path pack : packs.reversed()) {
			Path file = pack.resolve("data").resolve(id.getNamespace()).resolve(id.getPath());
			if (Files.isRegularFile(file)) return Optional.of(new Resource(file));
		}
		return Optional.empty();
	}

	@Override public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
		Map<ResourceLocation, Resource> found = new TreeMap<>();
		for (Path pack : packs) {
			try (Stream<Path> namespaces = Files.list(pack.resolve("data"))) {
				for (Path namespace : namespaces.toList()) {
					Path root = namespace.resolve(directory);
					if (!Files.isDirectory(root)) continue;
					try (Stream<Path> files = Files.walk(root)) {
						files.filter(Files::isRegularFile).forEach(file -> {
							ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
									namespace.relativize(file).toString().replace('\\', '/'));
							if (filter.test(id)) found.put(id, new Resource(file));
						});
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return found;
	}

	/**
	 * Nothing is held open, so closing does nothing, unlike Minecraft's manager, which closes its
	 * packs.
	 */
	@Override public void close() {}
}
