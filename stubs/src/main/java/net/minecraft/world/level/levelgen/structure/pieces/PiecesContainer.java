/** Stand-in for Minecraft's {@code PiecesContainer} (net.minecraft.world.level.levelgen.structure.pieces): a start's pieces. */
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
	public boolean isEmpty() {
		return pieces.isEmpty();
	}

	public BoundingBox calculateBoundingBox() {
		// With no pieces this throws IndexOutOfBoundsException, while Minecraft throws
		// IllegalStateException.
		BoundingBox box = pieces.get(0).getBoundingBox();
		for (StructurePiece piece : pieces) box = box.encapsulate(piece.getBoundingBox());
		return box;
	}
}
