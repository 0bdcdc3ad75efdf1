/** Stand-in for Minecraft's {@code FeatureFlagSet}: a set of enabled feature flag names. */
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
}
