/** Stand-in for Minecraft's {@code LayeredRegistryAccess}: registry sets stacked in layers, each loaded on top of the ones before it. */
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;

public class LayeredRegistryAccess<T> {
	private final List<T> keys;
	private final List<RegistryAccess.Frozen> values;

	public LayeredRegistryAccess(List<T> keys, List<RegistryAccess.Frozen> values) {
		this.keys = keys;
		this.values = values;
	}

	/** The layers below {@code layer}, which its entries may refer to. */
	public RegistryAccess.Frozen getAccessForLoading(T layer) { return compose(values.subList(0, keys.indexOf(layer))); }

	/** A copy with {@code layer} and the ones after it replaced (by empty ones where too few are given). */
	public LayeredRegistryAccess<T> replaceFrom(T layer, RegistryAccess.Frozen... replacement) {
		List<RegistryAccess.Frozen> replaced = new ArrayList<>(values.subList(0, keys.indexOf(layer)));
		replaced.addAll(List.of(replacement));
		while (replaced.size() < keys.size()) replaced.add(RegistryAccess.EMPTY);
		return new LayeredRegistryAccess<>(keys, replaced);
	}

	public RegistryAccess.Frozen compositeAccess() { return compose(values); }

	private static RegistryAccess.Frozen compose(List<RegistryAccess.Frozen> layers) {
		return new RegistryAccess.ImmutableRegistryAccess(layers.stream().flatMap(RegistryAccess::registries)
				.<Registry<?>>map(RegistryAccess.RegistryEntry::value).toList());
	}
}
