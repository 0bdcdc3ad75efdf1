/** Stand-in for Minecraft's {@code ResourceManager}: files of the data packs by id ({@code data/<namespace>/<path>}). */
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
	Optional<Resource> getResource(ResourceLocation id);

	/** The files under {@code directory} (in every namespace) whose id passes {@code filter}. */
	Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter);
}
