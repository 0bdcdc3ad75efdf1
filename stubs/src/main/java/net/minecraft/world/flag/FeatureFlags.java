/** Stand-in for Minecraft's {@code FeatureFlags}. */
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
	private FeatureFlags() { }

	public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet(Set.of("vanilla"));
}
