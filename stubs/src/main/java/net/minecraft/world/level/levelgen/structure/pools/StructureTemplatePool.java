/** Stand-in for Minecraft's {@code StructureTemplatePool} (net.minecraft.world.level.levelgen.structure.pools): the elements a jigsaw draws from. */
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
	private final List<StructurePoolElement> templates;

	/**
	 * No weights: each element is shuffled in once, unlike Minecraft's weighted list.
	 */
	public StructureTemplatePool(List<StructurePoolElement> templates) {
		this.templates = List.copyOf(templates);
	}

	public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
		List<StructurePoolElement> shuffled = new ArrayList<>(templates);
		for (int i = shuffled.size() - 1; i > 0; i--) shuffled.set(i, shuffled.set(random.nextInt(i + 1), shuffled.get(i)));
		return shuffled;
	}
}
