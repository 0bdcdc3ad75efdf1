/** Stand-in for TerraBlender's {@code SurfaceRuleManager}: wraps a dimension's surface rule with the mods' rules (none in the stand-in). */
package terrablender.api;

import java.util.Map;

import net.minecraft.world.level.levelgen.SurfaceRules;

import terrablender.worldgen.surface.NamespacedSurfaceRuleSource;

public final class SurfaceRuleManager {
	private SurfaceRuleManager() {}

	public static SurfaceRules.RuleSource getNamespacedRules(RuleCategory category, SurfaceRules.RuleSource fallback) {
		return new NamespacedSurfaceRuleSource(fallback, Map.of());
	}

	public enum RuleCategory {
		OVERWORLD, NETHER
	}
}
