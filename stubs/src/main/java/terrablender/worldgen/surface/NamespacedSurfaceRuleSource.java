/** Stand-in for TerraBlender's {@code NamespacedSurfaceRuleSource}: a base surface rule with mods' rules by namespace. */
package terrablender.worldgen.surface;

import java.util.Map;

import net.minecraft.world.level.levelgen.SurfaceRules;

public record NamespacedSurfaceRuleSource(SurfaceRules.RuleSource base, Map<String, SurfaceRules.RuleSource> sourceInfo) implements SurfaceRules.RuleSource {}
