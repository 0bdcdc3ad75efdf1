/** Stand-in for Minecraft's {@code CollectFields}: collects the selected top-level fields; no result when none is found. */
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class CollectFields extends CollectToTag {
	private final FieldSelector[] selectors;

	public CollectFields(FieldSelector... selectors) {
		this.selectors = selectors;
	}

	@Override
	public void visit(Tag root) {
		if (!(root instanceof CompoundTag compound)) return;
		CompoundTag found = new CompoundTag();
		for (FieldSelector selector : selectors) {
			if (compound.contains(selector.name(), selector.type().id())) found.put(selector.name(), compound.get(selector.name()));
		}
		if (!found.isEmpty()) result = found;
	}
}
