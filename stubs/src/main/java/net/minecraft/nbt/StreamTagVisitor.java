/** Stand-in for Minecraft's {@code StreamTagVisitor}; plain here: it is shown a whole stored tag. */
package net.minecraft.nbt;

public interface StreamTagVisitor {
	void visit(Tag root);
}
