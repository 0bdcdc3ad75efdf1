/** Stand-in for Minecraft's {@code CollectToTag}: keeps what it was shown. */
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

public class CollectToTag implements StreamTagVisitor {
	protected Tag result;

	public void visit(Tag root) {
		result = root;
	}

	public Tag getResult() {
		return result;
	}
}
