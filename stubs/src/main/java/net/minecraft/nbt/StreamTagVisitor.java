package net.minecraft.nbt;

/** Stand-in for Minecraft's {@code StreamTagVisitor}; plain here: it is shown a whole stored tag. */
public interface StreamTagVisitor {
	void visit(Tag root);
}
