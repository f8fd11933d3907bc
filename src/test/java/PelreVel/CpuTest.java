package PelreVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CpuTest {

	@Test
	public void theCpuTurnsToAndPotsAnOpenRed() throws Exception {
		GameState game = Phone.start();
		game.optionB = 0;
		game.startFrame(0);
		Phone.clearTable();
		BallState red = Phone.put(1, 62 << 8, 133 << 8);
		Phone.put(2, -40 << 8, -40 << 8);
		Phone.put(0, 30 << 8, 120 << 8);
		GameState.redsRemaining = 2;
		GameState.turnIndex = 1;
		Phone.frame();
		assertTrue(GameState.hideGuides);
		assertTrue(game.cpuTarget >= 0);
		int turns = 0;
		for (int i = 0; i < 200 && !game.shotRunning; i++) {
			Phone.frame();
			turns++;
		}
		assertTrue(turns > 20);
		Phone.playShot();
		assertFalse(red.paused);
		assertEquals(1, game.scores[1]);
		assertEquals(1, GameState.turnIndex);
	}
}
