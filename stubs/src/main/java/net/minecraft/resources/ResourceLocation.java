/** Stand-in for Minecraft's {@code ResourceLocation} (net.minecraft.resources): a namespaced id, ordered by its text. */
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import javax.annotation.Nullable;

public final class ResourceLocation implements Comparable<ResourceLocation> {
	public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(text -> {
		ResourceLocation id = tryParse(text);
		return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid resource location: " + text);
	}, ResourceLocation::toString);

	private final String namespace;
	private final String path;

	private ResourceLocation(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
		// A bad character throws IllegalArgumentException here, whereas Minecraft throws its own
		// ResourceLocationException.
		if (!valid(namespace, false) || !valid(path, true)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
		return new ResourceLocation(namespace, path);
	}

	public static ResourceLocation withDefaultNamespace(String path) {
		return fromNamespaceAndPath("minecraft", path);
	}

	public static @Nullable ResourceLocation tryParse(String text) {
		int colon = text.indexOf(':');
		String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
		String path = text.substring(colon + 1);
		return valid(namespace, false) && valid(path, true) ? new ResourceLocation(namespace.isEmpty() ? "minecraft" : namespace, path) : null;
	}

	private static boolean valid(String text, boolean path) {
		return text.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/');
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceLocation id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	public int compareTo(ResourceLocation other) {
		// Orders by the whole "namespace:path" text, whereas Minecraft compares paths first and
		// namespaces only on a tie.
		return toString().compareTo(other.toString());
	}
}
