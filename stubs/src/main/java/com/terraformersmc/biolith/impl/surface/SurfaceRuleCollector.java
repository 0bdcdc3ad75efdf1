/** Stand-in for Biolith's {@code SurfaceRuleCollector}: the surface rules mods gave a dimension (none in the stand-in). */
package com.terraformersmc.biolith.impl.surface;

import net.minecraft.world.level.levelgen.SurfaceRules;

public final class SurfaceRuleCollector {
	public static final SurfaceRuleCollector OVERWORLD = new SurfaceRuleCollector();

	public SurfaceRules.RuleSource[] getAll() {
		return new SurfaceRules.RuleSource[0];
	}
}
