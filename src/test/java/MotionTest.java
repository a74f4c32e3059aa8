/*
 * Tests the fixed-point maths, the players' turning, sight and pitch bounds, and the ball's
 * bounces and goals directly on FixedPoint, Actor and Ball, without the emulator. The helpers raw,
 * facing and shoot set up one value each and then call the method under test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fixed-point maths, the players' turning, sight and pitch bounds, and the ball. */
public class MotionTest {

	/**
	 * setRaw takes the internal fixed-point values rather than tiles, so the test controls each
	 * component exactly.
	 */
	static FixedPoint raw(int x, int y) {
		FixedPoint p = new FixedPoint(0, 0);
		p.setRaw(x, y);
		return p;
	}

	@Test
	public void fixedPointRootsLengthsAndScaling() {
		assertEquals(16, FixedPoint.isqrt(16));
		assertEquals(50, FixedPoint.isqrt(156));
		assertEquals(3, FixedPoint.isqrt(0));

		FixedPoint v = raw(30, 40);
		// setLength keeps the direction: (30, 40) has length 50, and stretching it to 100 gives
		// (60, 80).
		v.setLength(100);
		assertEquals(60, v.getRawX());
		assertEquals(80, v.getRawY());
		v = raw(0, 0);
		// A zero vector has no direction, so setLength leaves it zero instead of scaling it.
		v.setLength(360);
		assertTrue(v.isZero());

		v = raw(100, 14);
		v.scale(8);
		assertEquals(50, v.getRawX());
		assertEquals(0, v.getRawY());
		v = raw(-100, 7);
		v.scale(16);
		assertEquals(-100, v.getRawX());
		assertEquals(0, v.getRawY());
	}

	static Actor facing(int direction) {
		Actor a = new Actor(128, 192, true, 1);
		a.setDirection(direction);
		return a;
	}

	@Test
	public void actorsTurnTheShortWaySeeAcrossTheWrapAndStayOnThePitch() {
		Actor a = facing(7);
		// From direction 7, turning to 1 goes through 0 across the wrap, the short way, and the
		// velocity becomes (0, 50).
		a.turnTo(1, false);
		assertEquals(0, a.getVelocity().getRawX());
		assertEquals(50, a.getVelocity().getRawY());
		a = facing(1);
		a.turnTo(7, false);
		assertEquals(0, a.getVelocity().getRawX());
		a = facing(0);
		a.turnTo(4, false);
		assertEquals(-50, a.getVelocity().getRawY());
		a = facing(0);
		// With true as the second argument, turning from 0 towards 3 gives the diagonal (35, 35),
		// about 50 along each axis divided by √2.
		a.turnTo(3, true);
		assertEquals(35, a.getVelocity().getRawX());
		assertEquals(35, a.getVelocity().getRawY());

		Actor ahead = new Actor(128, 220, false, 1);
		Actor behind = new Actor(128, 150, false, 1);
		Actor leftAhead = new Actor(100, 220, false, 1);
		// Sight depends on the facing: one actor sees a player straight ahead and a player ahead
		// and to the left, but not one behind, while facing 2 misses the one ahead and to the
		// left.
		assertTrue(facing(7).canSee(ahead));
		assertTrue(facing(0).canSee(leftAhead));
		assertFalse(facing(0).canSee(behind));
		assertFalse(facing(2).canSee(leftAhead));

		// A manual player near the pitch corner at (30, 345), moving in direction 7, must stop at
		// (28, 347) with zero velocity after four moves.
		a = new Actor(30, 345, true, 1);
		a.setManual(true);
		a.setDirection(7);
		a.turnTo(7, false);
		for (int i = 0; i < 4; i++)
			a.move();
		assertEquals(28, a.getPosition().getTileX());
		assertEquals(347, a.getPosition().getTileY());
		assertTrue(a.getVelocity().isZero());

		a = facing(7);
		a.setManual(true);
		a.turnTo(7, false);
		for (int i = 0; i < 3; i++)
			a.move();
		a.place(128, 192, 7);
		// After three moves, place back at (128, 192) with direction 7 must give frame 1 + 7 × 8 +
		// 7, which is 64.
		assertEquals(1 + (7 << 3) + 7, a.getFrameIndex());
	}

	static int shoot(int x, int y, int vx, int vy, Ball ball) {
		ball.setPosition(x, y);
		ball.getVelocity().setRaw(vx, vy);
		return ball.update();
	}

	@Test
	public void theBallBouncesScoresAndJustMisses() {
		Ball ball = new Ball(128, 192);
		// A ball shot at the left edge bounces back to tile 25 with positive x velocity, and one
		// at the right edge bounces back to 231.
		assertEquals(0, shoot(22, 192, -100, 0, ball));
		assertEquals(25, ball.getPosition().getTileX());
		assertTrue(ball.getVelocity().getRawX() > 0);
		assertEquals(0, shoot(233, 192, 100, 0, ball));
		assertEquals(231, ball.getPosition().getTileX());
		assertTrue(ball.getVelocity().getRawX() < 0);

		// update returns 1 for a goal at the bottom and 2 for one at the top, each stopping the
		// ball.
		assertEquals(1, shoot(128, 350, 0, 200, ball));
		assertTrue(ball.getVelocity().isZero());
		assertEquals(2, shoot(128, 30, 0, -200, ball));
		assertTrue(ball.getVelocity().isZero());
		// At x 160 the result is 3 and the ball is sent back up; at x 60 it misses with 0.
		assertEquals(3, shoot(160, 350, 0, 200, ball));
		assertTrue(ball.getVelocity().getRawY() < 0);
		assertEquals(0, shoot(60, 350, 0, 200, ball));
	}
}
