/** Stand-in for Minecraft's {@code SurfaceRules} (net.minecraft.world.level.levelgen): surface rules as opaque values; the stand-in surface is plain. */
package net.minecraft.world.level.levelgen;

import java.util.List;

public final class SurfaceRules {
	private SurfaceRules() {}

	public interface RuleSource {}

	public static RuleSource sequence(RuleSource... rules) {
		return new Sequence(List.of(rules));
	}

	public record Sequence(List<RuleSource> sequence) implements RuleSource {}
}
