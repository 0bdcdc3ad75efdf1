/** Stand-in for Minecraft's {@code TagLoader}: reads tag files ({@code {"values": [...]}}, with {@code #tag} references) from the packs. */
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TagLoader<T> {
	private final Function<ResourceLocation, Optional<? extends T>> idToValue;
	private final String directory;

	public TagLoader(Function<ResourceLocation, Optional<? extends T>> idToValue, String directory) {
		this.idToValue = idToValue;
		this.directory = directory;
	}

	/** Every tag in the directory, references resolved; unknown entries are left out. */
	public Map<ResourceLocation, Collection<T>> loadAndBuild(ResourceManager resources) {
		Map<ResourceLocation, JsonArray> files = new HashMap<>();
		// Only the last pack's file for a tag is read, and its replace flag is ignored;
		// Minecraft's loader merges a tag's files across packs unless one of them sets replace.
		resources.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
			String path = file.getPath();
			try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
				files.put(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(directory.length() + 1, path.length() - 5)),
						JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		Map<ResourceLocation, Collection<T>> built = new HashMap<>();
		files.keySet().forEach(tag -> build(tag, files, built, new HashSet<>()));
		return built;
	}

	private Collection<T> build(ResourceLocation tag, Map<ResourceLocation, JsonArray> files, Map<ResourceLocation, Collection<T>> built,
			Set<ResourceLocation> visiting) {
		if (built.containsKey(tag)) return built.get(tag);
		if (!files.containsKey(tag) || !visiting.add(tag)) return Set.of();
		Set<T> values = new LinkedHashSet<>();
		for (JsonElement entry : files.get(tag)) {
			String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
			ResourceLocation location = ResourceLocation.tryParse(id.startsWith("#") ? id.substring(1) : id);
			if (location == null) continue;
			if (id.startsWith("#")) values.addAll(build(location, files, built, visiting));
			else idToValue.apply(location).ifPresent(values::add);
		}
		built.put(tag, values);
		return values;
	}
}
