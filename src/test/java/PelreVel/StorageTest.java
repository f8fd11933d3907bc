/*
 * Saves a snooker frame through hideNotify, sets the GameState statics as a fresh start would find
 * them, then builds a second GameState, runs init and picks Continue. It checks that scores, turn,
 * break, frame number, reds left, which balls are on, the cue ball's position, the aim guide
 * setting and the player name all come back.
 */
package PelreVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StorageTest {

	@Test
	public void aFrameLeftByPauseComesBackAfterARestart() throws Exception {
		GameState game = Phone.start();
		game.gameOption = 0;
		// Saved with the frame; it must come back as SnookerTable.aimGuideEnabled false.
		game.aimGuideOption = false;
		game.startFrame(0);
		for (int i = 1; i <= 4; i++) {
			game.table.balls[i].onTable = false;
		}
		game.table.balls[19].onTable = false;
		Phone.put(0, 20 << 8, -100 << 8);
		game.scores[0] = 12;
		game.scores[1] = 5;
		GameState.turnIndex = 1;
		GameState.breakScore = 3;
		GameState.redsRemaining = 11;
		GameState.playerName = "Ann";
		int frame = GameState.frameNumber;
		game.hideNotify();

		// the phone starts the MIDlet again: the statics are lost
		GameState.turnIndex = 0;
		// Each static gets a value unlike the saved one, so an assertion below can pass only if
		// the restore wrote it.
		GameState.breakScore = 0;
		GameState.redsRemaining = 0;
		GameState.frameNumber = 0;
		GameState.playerName = "";
		GameState restarted = new GameState(null);
		restarted.init();
		assertFalse(SnookerTable.aimGuideEnabled);
		assertEquals("Ann", GameState.playerName);
		restarted.menuIndex = 1;
		restarted.selectMenu("Continue");
		assertTrue(restarted.frameActive);
		assertEquals(12, restarted.scores[0]);
		assertEquals(5, restarted.scores[1]);
		assertEquals(1, GameState.turnIndex);
		assertEquals(3, GameState.breakScore);
		assertEquals(frame, GameState.frameNumber);
		assertEquals(11, GameState.redsRemaining);
		assertFalse(restarted.table.balls[19].onTable);
		assertTrue(restarted.table.balls[20].onTable);
		assertEquals(20 << 8, restarted.table.balls[0].cuePos.x);
		assertEquals(-100 << 8, restarted.table.balls[0].cuePos.y);
	}
}
