/*
 * Tests CellMask on a 100 by 100 grid, whose rows fill two 64-bit words with spare bits, through
 * fill, remove, invert, the nextClear and nextSet seeks, toSet and resizedTo.
 */
package com.telrazo.worldplanner.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class CellMaskTest {
	/** Fill, invert and the word-wise seeks keep the row padding clear on a size that is no multiple of 64. */
	@Test
	void fillInvertAndSeekAcrossWords() {
		CellMask mask = new CellMask(100);
		mask.fill();
		// 100 times 100 is 10000, so fill sets no padding bits that count would include.
		assertEquals(10000, mask.count());
		// With nothing clear in row 5, the seek returns its end bound, 100.
		assertEquals(100, mask.nextClear(5, 0, 100));
		mask.remove(70, 5);
		mask.remove(3, 5);
		mask.remove(99, 99);
		// Starting at 4 skips the cleared cell at 3, so the first clear cell found in row 5 is 70.
		assertEquals(70, mask.nextClear(5, 4, 100));
		mask.invert();
		// After inverting, only the three removed cells are set; padding bits turned on would push
		// the count above 3.
		assertEquals(3, mask.count());
		assertEquals(70, mask.nextSet(5, 4, 100));
		// Nothing is set after 70 in row 5, so the seek again returns the end bound.
		assertEquals(100, mask.nextSet(5, 71, 100));
		assertEquals(Set.of(WorldPlan.cellKey(3, 5), WorldPlan.cellKey(70, 5), WorldPlan.cellKey(99, 99)), mask.toSet());

		CellMask smaller = mask.resizedTo(64);
		// Of the three set cells, only 3,5 has both coordinates below 64.
		assertEquals(1, smaller.count());
		assertTrue(smaller.contains(3, 5));
		assertFalse(smaller.contains(70, 5));
	}
}
