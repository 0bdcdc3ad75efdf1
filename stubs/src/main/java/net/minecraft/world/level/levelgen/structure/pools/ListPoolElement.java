/** Stand-in for Minecraft's {@code ListPoolElement} (net.minecraft.world.level.levelgen.structure.pools): elements placed together. */
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

public class ListPoolElement extends StructurePoolElement {
	public final List<StructurePoolElement> elements;

	public ListPoolElement(List<StructurePoolElement> elements) {
		this.elements = elements;
	}
}
