package PelreVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CpuTest {

	// a snooker frame with the cue ball and the black (parked) on
	private GameState snookerFrame() throws Exception {
		// Phone shares one game across tests, so each test sets the option and the frame again.
		GameState game = Phone.start();
		game.gameOption = 0;
		game.startFrame(0);
		Phone.clearTable();
		return game;
	}

	private static int count(ShotCandidate[] shots, int score) {
		int n = 0;
		for (int i = 0; i < shots.length; i++) {
			if (shots[i].score == score) { n++; }
		}
		return n;
	}

	@Test
	public void theCpuTurnsToAndPotsAnOpenRed() throws Exception {
		GameState game = snookerFrame();
		BallState red = Phone.put(1, 62 << 8, 133 << 8);
		Phone.put(2, -40 << 8, -40 << 8);
		Phone.put(0, 30 << 8, 120 << 8);
		// Two reds are on, and turn 1 makes the CPU the player at the table.
		GameState.redsRemaining = 2;
		GameState.turnIndex = 1;
		Phone.frame();
		assertTrue(GameState.hideGuides);
		assertTrue(game.cpuTarget >= 0);
		int turns = 0;
		// The CPU turns its aim a step per frame, so it takes more than 20 frames to strike; 200
		// frames is the bound.
		for (int i = 0; i < 200 && !game.shotRunning; i++) {
			Phone.frame();
			turns++;
		}
		assertTrue(turns > 20);
		Phone.playShot();
		assertFalse(red.onTable);
		// The red is worth 1 to player 1, and the turn stays with the CPU.
		assertEquals(1, game.scores[1]);
		assertEquals(1, GameState.turnIndex);
	}

	@Test
	public void cushionShotsForAnyColour() throws Exception {
		GameState game = snookerFrame();
		// Takes off the black that clearTable parked.
		game.table.balls[21].onTable = false;
		// the blue goes off the top and the left cushion; off the bottom one a red is in the cue ball's way,
		// off the right one it would bank at the side pocket. The other red lies beyond the blue, in no one's way.
		Phone.put(0, 40 << 8, -10 << 8);
		Phone.put(19, 0, 40 << 8);
		Phone.put(1, -8 << 8, -9 << 8);
		Phone.put(2, 32 << 8, -80 << 8);
		ShotPlanner planner = new ShotPlanner();
		planner.evaluatePockets(game.table.balls, -1);
		assertEquals(2, count(planner.pocketShots, 0));
		assertEquals(1, count(planner.pocketShots, Integer.MAX_VALUE - 1));
		// the direct shots the planner holds are not counted on
		assertEquals(0, planner.shotsA[0].ballPathHits);
	}

	@Test
	public void directShotsSortedForOneBallOnStayForTheNext() throws Exception {
		GameState game = snookerFrame();
		Phone.put(1, 62 << 8, 133 << 8);
		Phone.put(19, -40 << 8, -40 << 8);
		Phone.put(0, 30 << 8, 120 << 8);
		ShotPlanner planner = new ShotPlanner();
		planner.evaluateShots(game.table.pockets, game.table.balls);
		// The list is sorted for the reds, then for the blue, then for the reds again; the best
		// red shot must come back the same.
		planner.sortShots(0xff0000);
		int best = planner.shotsB[planner.shotsB.length - 1].score;
		// A score below Integer.MAX_VALUE means at least one shot is open.
		assertTrue(best < Integer.MAX_VALUE);
		planner.sortShots(0x0000ff);
		planner.sortShots(0xff0000);
		assertEquals(best, planner.shotsB[planner.shotsB.length - 1].score);
	}
}
