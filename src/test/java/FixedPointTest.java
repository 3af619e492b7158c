/*
 * Checks Game's 1.15 fixed-point helpers against double maths, each test covering one group of
 * them with exact values or small tolerances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 1.15 fixed-point maths: sine and cosine over the 48 steps, roots, wrap, directions, angle differences, products and quotients. */
public class FixedPointTest extends Harness {
	@BeforeClass
	public static void start() {
		boot();
	}

	@Test
	public void sineAndCosineFoldEveryQuadrantAndWrap() {
		// One step is 7.5 degrees; 32767 is 1.0. Angles outside 0..47 wrap.
		for (int a = -48; a < 96; a++) {
			// Steps become radians as a * 2π / 48, so step 12 is π/2.
			double r = a * Math.PI / 24;
			assertEquals("sin " + a, 32767 * Math.sin(r), Game.sinOf(a), 2);
			assertEquals("cos " + a, 32767 * Math.cos(r), Game.cosOf(a), 2);
		}
	}

	@Test
	public void hypotenuseIsTheRootOfTheSquaresAtEveryScale() {
		assertEquals(0, Game.hypotFixed(0, 0));
		// A 3-4-5 triangle: the root may be 1% off, and the sign of an input does not matter.
		assertEquals(5 << 15, Game.hypotFixed(3 << 15, -4 << 15), (5 << 15) / 100);
		// Small values scale the root up, large ones down, before the table lookup.
		for (int x = 1 << 10; x < 1 << 23; x = x * 3 + 1) {
			int root = Game.hypotFixed(-x, 0);
			assertTrue(x + " -> " + root, Math.abs(root - x) <= x / 100 + 2);
		}
	}

	@Test
	public void wrapFoldsNegativeAndExactMultiples() {
		// wrap(lo, n, v) brings v into lo..lo+n-1: -5 + 48 gives 43, and 4, below 5, lifts to 14.
		assertEquals(43, Game.wrap(0, 48, -5));
		assertEquals(0, Game.wrap(0, 48, -96));
		assertEquals(0, Game.wrap(0, 48, 48));
		assertEquals(4, Game.wrap(0, 48, 100));
		assertEquals(14, Game.wrap(5, 10, 4));
		assertEquals(5, Game.wrap(5, 10, -5));
		assertEquals(5, Game.wrap(5, 10, 15));
	}

	@Test
	public void quadrantOfSplitsTheEightDirections() {
		// Direction d turns counter-clockwise in 45-degree steps, with y growing downward, so d 2
		// points up.
		int[][] vectors = { { 9, 0 }, { 9, -9 }, { 0, -9 }, { -9, -9 }, { -9, 0 }, { -9, 9 }, { 0, 9 }, { 9, 9 } };
		for (int d = 0; d < 8; d++)
			assertEquals(d, Game.octantOf(vectors[d][0] * 1000, vectors[d][1] * 1000));
		// The split lies at tan 67.5 degrees (79108 / 32768).
		assertEquals(0, Game.octantOf(2415, -1000));
		assertEquals(1, Game.octantOf(2414, -1000));
	}

	@Test
	public void angleDiffTakesTheShorterWay() {
		assertEquals(-1, Game.angleDiff(0, 47));
		assertEquals(1, Game.angleDiff(47, 0));
		// A half turn (24) stays positive, while 25 steps go the other way as -23.
		assertEquals(24, Game.angleDiff(0, 24));
		assertEquals(-23, Game.angleDiff(0, 25));
		assertEquals(12, Game.angleDiff(40, 4));
	}

	@Test
	public void productsAndQuotientsKeepSignsAndDoNotOverflow() {
		// 16384 is 0.5, so each sign pair halves 20 to 10 in magnitude.
		assertEquals(10, Game.mulFixed(16384, 20));
		assertEquals(-10, Game.mulFixed(-16384, 20));
		assertEquals(-10, Game.mulFixed(16384, -20));
		assertEquals(10, Game.mulFixed(-16384, -20));
		// The raw product 2^40 is beyond int range, yet the result is 2^40 >> 15 = 2^25.
		assertEquals(1 << 25, Game.mulFixed(1 << 20, 1 << 20));
		// 1.5 in 1.15 form is 49152.
		assertEquals(49152, Game.divFixed(3 << 15, 2 << 15));
		assertEquals(-49152, Game.divFixed(-3 << 15, 2 << 15));
		assertEquals(-49152, Game.divFixed(3 << 15, -2 << 15));
		assertEquals(49152, Game.divFixed(-3 << 15, -2 << 15));
		assertEquals(1 << 19, Game.divFixed(1 << 20, 1 << 16));
		try {
			Game.divFixed(1, 0);
			throw new AssertionError("no ArithmeticException");
		} catch (ArithmeticException e) {
		}
	}
}
