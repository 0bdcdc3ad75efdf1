/** Stand-in for Minecraft's {@code WorldDataConfiguration}: the enabled feature flags of a world. */
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public record WorldDataConfiguration(FeatureFlagSet enabledFeatures) {
	public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(FeatureFlags.DEFAULT_FLAGS);
}
