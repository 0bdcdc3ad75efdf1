/** Stand-in for FML's {@code ModList}: which mod ids the host has loaded. */
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
	private static ModList instance;
	private final Set<String> ids;

	private ModList(Set<String> ids) {
		this.ids = ids;
	}

	/** Host side: sets the loaded mod ids; {@link #get()} is null until then. */
	public static void setLoaded(String... ids) {
		instance = new ModList(Set.of(ids));
	}

	public static ModList get() {
		return instance;
	}

	public boolean isLoaded(String modId) {
		return ids.contains(modId);
	}
}
