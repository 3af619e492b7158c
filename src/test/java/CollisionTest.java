import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Collisions: oriented boxes, the order in which findTarget takes hits, turning away from walls and keeping out of them. */
public class CollisionTest extends Harness {
	@BeforeClass
	public static void start() {
		boot();
	}

	/** A car box (half length 8592 along its heading, half width 5848) at (x, y) facing angle. */
	static GameSprite car(int state, int angle, int x, int y) {
		GameSprite s = new GameSprite(309, 8, 0);
		s.state = state;
		s.turn(angle);
		s.setPosition(x, y);
		return s;
	}

	@Test
	public void orientedBoxesOverlapUnlessAnAxisSeparatesThem() {
		GameSprite a = car(1, 0, 0, 0);
		GameSprite ahead = car(1, 0, 16000, 0);
		assertSame(ahead, a.checkCollision(ahead));
		// Two half lengths reach 17184, so 16000 overlaps and 17500 does not.
		assertEquals(null, a.checkCollision(car(1, 0, 17500, 0)));
		GameSprite beside = car(1, 0, 0, 11000);
		// Two half widths reach 11696, so 11000 overlaps and 12000 does not.
		assertSame(beside, a.checkCollision(beside));
		assertEquals(null, a.checkCollision(car(1, 0, 0, 12000)));
		// Turned a quarter, the box ahead is only its half width long along a's heading.
		assertEquals(null, a.checkCollision(car(1, 12, 16000, 0)));
		// On the diagonal only the turned box's axes separate them (along it at 14000, across it at
		// 12000), whichever box tests.
		GameSprite along = car(1, 18, 12000, 12000);
		// Angle 18 is three eighths of a turn, and 6 is one eighth.
		assertSame(along, a.checkCollision(along));
		assertSame(a, along.checkCollision(a));
		for (GameSprite b : new GameSprite[] { car(1, 18, 14000, 14000), car(1, 6, 12000, 12000) }) {
			assertEquals(null, a.checkCollision(b));
			assertEquals(null, b.checkCollision(a));
		}
	}

	static GameSprite targetOf(GameSprite self, GameSprite... others) {
		self.target = null;
		self.findTarget(others);
		return self.target;
	}

	@Test
	public void findTargetScansFromTheEndAndStopsAtStateZeroOrAStateOneHit() {
		GameSprite self = car(1, 0, 0, 0);
		GameSprite ground = car(0, 0, 0, 0), first = car(2, 0, 4000, 0), last = car(2, 0, 0, 4000);
		GameSprite solid = car(1, 0, -4000, 0), gone = car(-1, 0, 0, 0), far = car(2, 0, 40000, 0);
		// self is skipped, far is not touched, and state -1 is never a target.
		assertEquals(null, targetOf(self, self, far, gone));
		// Later hits in the scan (earlier in the array) replace earlier ones...
		assertSame(first, targetOf(self, first, self, last));
		// ...up to the first state-0 sprite from the end, and a state-1 hit ends the scan.
		assertSame(last, targetOf(self, first, ground, last));
		assertSame(solid, targetOf(self, first, solid, last));
		// A target already set is kept.
		self.findTarget(new GameSprite[] { first });
		assertSame(solid, self.target);
		// A later sprite that one axis separates (beside, too far across) leaves the direction kept.
		targetOf(self, last);
		int direction = self.pushAngle;
		// The sprite at 12000 across is passed over; last gives the target.
		assertSame(last, targetOf(self, car(2, 0, 0, 12000), last));
		assertEquals(direction, self.pushAngle);
	}

	@Test
	public void avoidEdgesTurnsAwayFromTheWalls() {
		Actor car = new Actor((byte) 1, (byte) 0, 0);
		// Stage 0: cell x, y, heading, then the escape heading and the heading after the turn.
		int[][] cases = { { 2, 20, 12, 0, 10 }, { 93, 20, 12, 24, 14 }, { 20, 2, 0, 36, 46 }, { 20, 93, 0, 12, 2 },
				// A block's corner (30..33) up and left; a wall behind does not turn the car.
				{ 34, 34, 12, 42, 10 }, { 2, 20, 0, 0, 0 } };
		for (int[] c : cases) {
			car.placeAt(c[2], cell(c[0]), cell(c[1]));
			car.shape.target = null;
			car.shape.avoidEdges(car);
			assertSame(car.shape, car.shape.target);
			assertEquals(c[3], car.shape.pushAngle);
			assertEquals(c[4], car.getHeading());
		}
		// Open road: no turn.
		car.placeAt(12, cell(20), cell(20));
		car.shape.target = null;
		car.shape.avoidEdges(car);
		assertEquals(null, car.shape.target);
	}

	@Test
	public void aCarNeverEntersAWallCell() {
		// The hero in gear 5 (no keys reach it on the menu), from all around the block at 30..33 in
		// every heading, head on and grazing its corners.
		Actor hero = Game.hero;
		// A full turn is 48 angle steps. Positions move in quarter cells (1 << 12).
		for (int angle = 0; angle < 48; angle++)
			for (int x = 28 << 14; x < 36 << 14; x += 1 << 12)
				for (int y = 28 << 14; y < 36 << 14; y += 1 << 12) {
					// Start positions inside the wall are skipped.
					if (Game.isBlocked(x >> 14, y >> 14))
						continue;
					hero.placeAt(angle, x, y);
					// reset clears speed and gear, so each run starts from rest.
					hero.reset();
					hero.gear = 5;
					// At gear 5 the car moves 7680 a tick, and 12 ticks carry it well past the
					// block.
					for (int tick = 0; tick < 12; tick++) {
						hero.update(62, new GameSprite[0]);
						assertFalse(angle + " from " + x + "," + y, Game.isBlocked(hero.getX() >> 14, hero.getY() >> 14));
					}
				}
	}
}
