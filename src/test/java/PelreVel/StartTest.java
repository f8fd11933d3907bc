/*
 * Checks what Phone.start leaves behind: 15 reds and 6 colours racked with the cue ball on, and
 * originX at the screen's centre in 24.8. It also checks FixedMath and Vec3 arithmetic and that
 * the camera puts far balls deeper and lower in sort key.
 */
package PelreVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void opensOnTheRackedTable() throws Exception {
		GameState game = Phone.start();
		assertEquals(22, game.table.balls.length);
		int reds = 0;
		int colours = 0;
		for (int i = 1; i < 22; i++) {
			if (game.table.balls[i].onTable && game.table.balls[i].colour == 0xff0000) { reds++; }
			if (game.table.balls[i].onTable && game.table.balls[i].colour != 0xff0000) { colours++; }
		}
		assertEquals(15, reds);
		assertEquals(6, colours);
		assertTrue(game.table.balls[0].onTable);
		// screenWidth << 7 is half the width in 24.8; for a width of 240 it is 30720, that is 120
		// << 8.
		assertEquals(GameState.screenWidth << 7, GameState.originX);
		// 24.8 trigonometry for SnookerTable
		assertEquals(256, FixedMath.sin(FixedMath.pi / 2), 2);
		// and long division past the int range
		assertEquals(1L << 41, FixedMath.div(3L << 40, 384L));
		Phone.frame();
	}

	@Test
	public void vectorsKeepTheirRules() {
		Vec3 zero = new Vec3();
		zero.normalize();
		assertEquals(0, zero.x);
		Vec3 v = new Vec3(3, 4, 0, true);
		assertEquals(5 << 8, v.length());
		v.normalize();
		assertEquals(256, v.length(), 1);
		// Six units is 1536 in 24.8; 1536 * 1536 >> 8 = 9216, and Vec3.sqrt(9216) takes
		// sqrtLong(9216 << 8) = 1536 back.
		assertEquals(9216L, Vec3.distanceSq(new Vec3(0, 0, 0, true), new Vec3(6, 0, 0, true)));
		assertEquals(6 << 8, Vec3.sqrt(9216));
		// a ball slower than 32 in each component counts as stopped
		assertTrue(new Vec3(31, 31, 0, false).speed() < 14);
		// fadeTable[255] is sqrtLong(256 << 8) = 256, the full half width at the centre row.
		assertEquals(256, Vec3.fadeTable[255]);
	}

	@Test
	public void farBallsAreDrawnFirst() throws Exception {
		Phone.start();
		Projection proj = new Projection();
		// rotY 0 puts the eye behind y 0 looking along +y, so the point at y 100 is deeper than
		// the one at y 10, and viewDirection (0, -cos, 0) gives it the smaller dot product.
		proj.setCamera(0, 0, 0, 80, 60, 30);
		Vec3 near = new Vec3();
		Vec3 far = new Vec3();
		near.project(new Vec3(0, 10, -3, true), proj);
		far.project(new Vec3(0, 100, -3, true), proj);
		assertTrue(far.z > near.z);
		assertTrue(Vec3.dot(proj.viewDirection, new Vec3(0, 100, 0, true)) < Vec3.dot(proj.viewDirection, new Vec3(0, 10, 0, true)));
	}
}
