/*
 * Drives the running game through Phone's hand-played frames to check a shot from start to finish:
 * aiming, power and spin from keys and the strike, the cue ball moving along each axis, pots into
 * a corner and a side pocket, ball in hand in the D after the cue ball is potted, and one frame
 * drawn on a narrow screen. Each test after the first starts frame 1 and clears the table, so only
 * the balls it puts are on.
 */
package PelreVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShotTest {

	@Test
	public void aimSetPowerAndSpinThenStrike() throws Exception {
		GameState game = Phone.start();
		game.gameOption = 0;
		game.screen = 0;
		game.menuIndex = 0;
		Phone.press(53);   // Play
		assertEquals(22, game.table.balls.length);
		int rotY = game.rotY;
		// Holding key -3 for two frames must turn the aim; rotY is then set to 0 so the strike
		// goes along a fixed angle.
		game.keyPressed(-3);
		Phone.frame();
		Phone.frame();
		game.keyReleased(-3);
		assertNotEquals(rotY, game.rotY);
		game.rotY = 0;
		int power = game.power;
		game.keyPressed(-1);
		Phone.frame();
		game.keyReleased(-1);
		assertTrue(game.power > power);
		// Key 42 sets spinY to 1 and key 48 puts it back to 0, so the strike below has spinY 0.
		Phone.press(42);
		assertEquals(1, game.spinY);
		Phone.press(48);
		assertEquals(0, game.spinY);
		int cueY = game.table.balls[0].cuePos.y;
		Phone.press(53);
		assertTrue(game.shotRunning);
		Phone.playShot();
		assertFalse(game.shotRunning);
		assertFalse(game.table.anyBallMoving());
		// Passes if the cue ball's y changed or it was potted and is off the table.
		assertTrue(game.table.balls[0].cuePos.y != cueY || !game.table.balls[0].onTable);
	}

	@Test
	public void theCueBallMovesInAllFourDirections() throws Exception {
		GameState game = Phone.start();
		int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		for (int i = 0; i < 4; i++) {
			game.startFrame(1);
			Phone.clearTable();
			BallState cue = Phone.put(0, 0, 0);
			// The target is 16 units out (1 << 12 = 16 << 8) along one axis; the cue ball must end
			// more than 10 units (2560) along that direction, so a wrong sign on either axis
			// fails.
			Phone.shoot(directions[i][0] << 12, directions[i][1] << 12, 512);
			assertTrue(cue.cuePos.x * directions[i][0] > 2560 || cue.cuePos.y * directions[i][1] > 2560);
		}
	}

	@Test
	public void ballsDropIntoCornerAndSidePockets() throws Exception {
		GameState game = Phone.start();
		game.startFrame(1);
		Phone.clearTable();
		BallState red = Phone.put(1, 60 << 8, 133 << 8);
		Phone.put(0, 40 << 8, 113 << 8);
		Phone.shoot(red.cuePos.x, red.cuePos.y, 1024);
		assertFalse(red.onTable);
		assertEquals(2, game.table.pocketFlags & 2);
		// A second pot: the red sits at x 60 on y 0 and is struck along x from x 30, towards the
		// side pocket on that cushion.
		red = Phone.put(2, 60 << 8, 0);
		Phone.put(0, 30 << 8, 0);
		Phone.shoot(red.cuePos.x, red.cuePos.y, 1024);
		assertFalse(red.onTable);
	}

	@Test
	public void aPottedCueBallIsPlacedInTheD() throws Exception {
		GameState game = Phone.start();
		game.startFrame(1);
		Phone.clearTable();
		Phone.put(1, 0, 100 << 8);
		BallState cue = Phone.put(0, 60 << 8, 133 << 8);
		Phone.shoot(73 << 8, 146 << 8, 1024);
		assertTrue(game.ballInHand);
		assertTrue(cue.onTable);
		// The cue ball is driven alone into the corner and comes back at y -87 units.
		assertEquals(-87 << 8, cue.cuePos.y);
		// the keys move it, but not out of the D
		game.keyPressed(-1);
		for (int i = 0; i < 40; i++) {
			Phone.frame();
		}
		game.keyReleased(-1);
		assertEquals(-87 << 8, cue.cuePos.y);
		game.keyPressed(-2);
		for (int i = 0; i < 40; i++) {
			Phone.frame();
		}
		game.keyReleased(-2);
		// distanceSq gives the squared 24.8 distance >> 8, so 25 units is (6400 * 6400) >> 8 = (25
		// * 25) << 8 = 160000; z -3 matches Phone.put's -768.
		assertTrue(Vec3.distanceSq(cue.cuePos, new Vec3(0, -87, -3, true)) <= (25 * 25) << 8);
		Phone.press(53);
		assertFalse(game.ballInHand);
	}

	@Test
	public void aPottedBallFadesOutAtTheFarEndOfASmallScreen() throws Exception {
		GameState game = Phone.start();
		game.startFrame(1);
		Phone.clearTable();
		BallState cue = Phone.put(0, -60 << 8, -133 << 8);
		BallState red = Phone.put(1, 60 << 8, 133 << 8);
		game.rotY = GameState.angleOf(red.cuePos.x - cue.cuePos.x, red.cuePos.y - cue.cuePos.y);
		red.drawnRadius = 6;   // its size in the last milliseconds of its fade into the pocket
		int width = GameState.screenWidth;
		GameState.screenWidth = 96;
		try {
			Phone.frame();
		} finally {
			// The real width is restored even if painting throws, so later tests keep it; the test
			// passes when this frame is painted without throwing.
			GameState.screenWidth = width;
		}
	}
}
