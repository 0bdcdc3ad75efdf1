package com.telrazo.worldplanner.plan;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.stream.LongStream;

/**
 * Selection bitmask over the planner's square cell grid, one bit per cell.
 *
 * - Backing array is row-major by cell-Z, each row starting on a long boundary, so rows can be
 *   scanned word-wise.
 * - No internal synchronization.
 */
public final class CellMask {
	private final int size;
	private final int wordsPerRow;
	private final long[] words;
	private int count;

	public CellMask(int size) {
		// A negative size gives an empty mask that holds no cells.
		this.size = Math.max(0, size);
		// Ceiling division by 64: size 100 gives 2 words per row, 200 words in all.
		this.wordsPerRow = ((this.size) + 63) >> 6;
		this.words = new long[this.wordsPerRow * this.size];
	}

	public int size() {
		return this.size;
	}

	public int count() {
		return this.count;
	}

	public boolean isEmpty() {
		return this.count == 0;
	}

	public boolean contains(int cellX, int cellZ) {
		// Cells outside the grid always read as unset.
		return this.inBounds(cellX, cellZ) && (this.words[this.index(cellX, cellZ)] & bit(cellX)) != 0;
	}

	public boolean contains(long key) {
		return this.contains(WorldPlan.keyToCellX(key), WorldPlan.keyToCellZ(key));
	}

	/**
	 * @return true if the cell was not set before
	 */
	public boolean add(int cellX, int cellZ) {
		if (!this.inBounds(cellX, cellZ)) {
			return false;
		}
		int index = this.index(cellX, cellZ);
		long mask = bit(cellX);
		if ((this.words[index] & mask) != 0) {
			return false;
		}
		this.words[index] |= mask;
		this.count++;
		return true;
	}

	public boolean add(long key) {
		return this.add(WorldPlan.keyToCellX(key), WorldPlan.keyToCellZ(key));
	}

	/**
	 * @return true if the cell was set before
	 */
	public boolean remove(int cellX, int cellZ) {
		if (!this.inBounds(cellX, cellZ)) {
			return false;
		}
		int index = this.index(cellX, cellZ);
		long mask = bit(cellX);
		if ((this.words[index] & mask) == 0) {
			return false;
		}
		this.words[index] &= ~mask;
		this.count--;
		return true;
	}

	public boolean remove(long key) {
		return this.remove(WorldPlan.keyToCellX(key), WorldPlan.keyToCellZ(key));
	}

	/**
	 * Bulk set: out-of-bounds entries are dropped.
	 */
	public void addAll(Collection<Long> keys) {
		for (long key : keys) {
			this.add(key);
		}
	}

	public void removeAll(Collection<Long> keys) {
		for (long key : keys) {
			this.remove(key);
		}
	}

	public void clear() {
		// An already empty mask skips the array fill.
		if (this.count == 0) {
			return;
		}
		Arrays.fill(this.words, 0L);
		this.count = 0;
	}

	/**
	 * Mark every cell: trailing bits of each row stay zero, so {@link #count} stays exactly size * size.
	 */
	public void fill() {
		for (int cellZ = 0; cellZ < this.size; cellZ++) {
			int base = cellZ * this.wordsPerRow;
			for (int word = 0; word < this.wordsPerRow; word++) {
				this.words[base + word] = this.rowWord(word);
			}
		}
		this.count = this.size * this.size;
	}

	public void invert() {
		for (int cellZ = 0; cellZ < this.size; cellZ++) {
			int base = cellZ * this.wordsPerRow;
			for (int word = 0; word < this.wordsPerRow; word++) {
				this.words[base + word] = ~this.words[base + word] & this.rowWord(word);
			}
		}
		// Valid only because row padding bits stay zero: inverting 3 of 100 * 100 cells leaves
		// 9997.
		this.count = this.size * this.size - this.count;
	}

	/**
	 * Same cells in a mask of a new size; cells outside the new size are dropped.
	 */
	public CellMask resizedTo(int newSize) {
		CellMask resized = new CellMask(newSize);
		this.forEach(resized::add);
		return resized;
	}

	public void forEach(LongConsumer consumer) {
		for (int cellZ = 0; cellZ < this.size; cellZ++) {
			for (int cellX = this.nextSet(cellZ, 0, this.size); cellX < this.size; cellX = this.nextSet(cellZ, cellX + 1, this.size)) {
				consumer.accept(WorldPlan.cellKey(cellX, cellZ));
			}
		}
	}

	public LongStream stream() {
		LongStream.Builder builder = LongStream.builder();
		this.forEach(builder::add);
		return builder.build();
	}

	/**
	 * Fresh mutable set of the set cell keys. Never a view: changes to it do not reach the mask.
	 */
	public Set<Long> toSet() {
		// Pre-sized to twice the count, minimum 16, to avoid rehashing while filling.
		Set<Long> set = new LinkedHashSet<>(Math.max(16, this.count * 2));
		this.forEach(set::add);
		return set;
	}

	/**
	 * First set cell in the row-slice [fromX, toX), or toX when there is none: word-wise seek.
	 */
	public int nextSet(int cellZ, int fromX, int toX) {
		if (cellZ < 0 || cellZ >= this.size) {
			return toX;
		}
		int cellX = Math.max(0, fromX);
		if (cellX >= toX) {
			return toX;
		}
		int base = cellZ * this.wordsPerRow;
		int word = cellX >> 6;
		// Java masks long shifts to their low 6 bits, so this clears the bits below cellX within
		// its word: cellX 70 keeps bits 6 and up of word 1.
		long bits = this.words[base + word] & (-1L << cellX);
		while (bits == 0L) {
			if (++word >= this.wordsPerRow) {
				return toX;
			}
			bits = this.words[base + word];
		}
		// A set bit past toX in the same or a later word is clamped back to toX.
		return Math.min(toX, (word << 6) + Long.numberOfTrailingZeros(bits));
	}

	/**
	 * First unset cell in the row-slice [fromX, toX), or toX when the slice is solid.
	 */
	public int nextClear(int cellZ, int fromX, int toX) {
		int cellX = Math.max(0, fromX);
		if (cellX >= toX) {
			return toX;
		}
		// Rows outside the grid count as wholly clear, so the start of the slice is returned,
		// unlike nextSet which returns toX.
		if (cellZ < 0 || cellZ >= this.size) {
			return cellX;
		}
		int base = cellZ * this.wordsPerRow;
		int word = cellX >> 6;
		// Padding bits past size are zero and invert to one, so a solid row reports size; the
		// final min clamps that to toX.
		long bits = ~this.words[base + word] & (-1L << cellX);
		while (bits == 0L) {
			if (++word >= this.wordsPerRow) {
				return toX;
			}
			bits = ~this.words[base + word];
		}
		return Math.min(toX, (word << 6) + Long.numberOfTrailingZeros(bits));
	}

	private boolean inBounds(int cellX, int cellZ) {
		return cellX >= 0 && cellZ >= 0 && cellX < this.size && cellZ < this.size;
	}

	private int index(int cellX, int cellZ) {
		return cellZ * this.wordsPerRow + (cellX >> 6);
	}

	/**
	 * Only the low 6 bits of cellX count, giving the bit within its word.
	 */
	private static long bit(int cellX) {
		return 1L << cellX;
	}

	/**
	 * Mask for word `word` of any row: the partial last word keeps its trailing bits zero
	 */
	private long rowWord(int word) {
		int remaining = this.size - (word << 6);
		// With size 100, word 1 has 36 remaining cells and gets the low 36 bits set.
		return remaining >= 64 ? -1L : (1L << remaining) - 1L;
	}
}
