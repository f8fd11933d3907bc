package PelreVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModesTest {

	// balls on the table, cue ball aside: {reds, others}
	private int[] count(GameState game) {
		int[] n = new int[2];
		for (int i = 1; i < game.table.balls.length; i++) {
			// Colour 0xff0000 counts as a red.
			if (game.table.balls[i].onTable) { n[game.table.balls[i].colour == 0xff0000 ? 0 : 1]++; }
		}
		return n;
	}

	@Test
	public void practiceModesAndDrillsRackTheirBalls() throws Exception {
		GameState game = Phone.start();
		game.screen = 0;
		game.menuIndex = 0;
		// -2 moves the selection down one item, and 53 takes it.
		Phone.press(-2);
		Phone.press(53);   // Practice
		Phone.press(-2);
		Phone.press(53);   // Colours
		assertEquals(2, GameState.layoutMode);
		// {reds, others} for modes 1 to 9.
		int[][] expected = {{15, 6}, {0, 6}, {4, 1}, {2, 6}, {11, 0}, {2, 1}, {14, 1}, {13, 1}, {13, 1}};
		for (int mode = 1; mode <= 9; mode++) {
			game.startFrame(mode);
			int[] n = count(game);
			assertEquals("mode " + mode, expected[mode - 1][0], n[0]);
			assertEquals("mode " + mode, expected[mode - 1][1], n[1]);
			// redsRemaining must match the reds racked for each mode.
			assertEquals(expected[mode - 1][0], GameState.redsRemaining);
		}
		// in practice the turn never passes
		Phone.put(0, 40 << 8, 60 << 8);
		// A foul is counted, yet the turn stays with player 0.
		Phone.shoot(40 << 8, 100 << 8, 256);
		assertEquals(0, GameState.turnIndex);
		assertEquals(1, GameState.foulCount);
	}

	@Test
	public void eightBallGroupsAndTheBlack() throws Exception {
		GameState game = Phone.start();
		game.gameOption = 1;
		game.startFrame(0);
		// Seven reds and eight other balls make up the eight-ball rack.
		assertEquals(new int[] {7, 8}[0], count(game)[0]);
		assertEquals(8, count(game)[1]);
		Phone.clearTable();
		// The parked black is ball 21 and is taken off; in this game ball 8 is the black.
		game.table.balls[21].onTable = false;
		Phone.put(8, -40 << 8, 40 << 8);   // the black
		// the first red potted gives the player the reds, and the turn goes on
		BallState red = Phone.put(1, 60 << 8, 133 << 8);
		Phone.put(0, 40 << 8, 113 << 8);
		// Aims the cue ball at the red's centre.
		Phone.shoot(red.cuePos.x, red.cuePos.y, 1024);
		assertEquals(0xff0000, game.poolGroup);
		assertEquals(0, GameState.turnIndex);
		assertEquals(0xff0000, game.ballOn());
		// the black potted before the group is cleared loses
		BallState black = Phone.put(8, 60 << 8, 133 << 8);
		Phone.put(0, 40 << 8, 113 << 8);
		Phone.shoot(black.cuePos.x, black.cuePos.y, 1024);
		assertFalse(game.frameActive);
		// Player 1, the opponent, wins.
		assertEquals(1, game.winner);
	}

	@Test
	public void nineBallLowestFirstAndTheNine() throws Exception {
		GameState game = Phone.start();
		game.gameOption = 2;
		game.startFrame(0);
		assertEquals(9, count(game)[0] + count(game)[1]);
		assertEquals(0, game.ballOn());
		Phone.clearTable();
		game.table.balls[21].onTable = false;
		// hitting the 9 before the 1 is a foul: the CPU gets ball in hand
		Phone.put(1, -40 << 8, -40 << 8);
		BallState nine = Phone.put(9, 0, 40 << 8);
		Phone.put(0, 0, 0);
		// The cue ball is aimed straight up at the nine; the 1 lies off that line.
		Phone.shoot(0, 40 << 8, 512);
		assertEquals(1, GameState.turnIndex);
		assertTrue(game.ballInHand);
		assertTrue(game.frameActive);
		// the 1 first, then the 9 down: a win
		GameState.turnIndex = 0;
		game.ballInHand = false;
		SnookerTable.ballIndices[8] = 8;
		Phone.put(1, 50 << 8, 123 << 8);
		nine = Phone.put(9, 62 << 8, 135 << 8);
		Phone.put(0, 30 << 8, 103 << 8);
		Phone.shoot(game.table.balls[1].cuePos.x, game.table.balls[1].cuePos.y, 1536);
		assertFalse(nine.onTable);
		assertFalse(game.frameActive);
		assertEquals(0, game.winner);
	}

	@Test
	public void optionsChangeTheSettings() throws Exception {
		GameState game = Phone.start();
		game.screen = 0;
		// Item 2 of the main menu is Options.
		game.menuIndex = 2;
		Phone.press(53);   // Options
		boolean guide = SnookerTable.aimGuideEnabled;
		Phone.press(-2);
		Phone.press(53);
		assertEquals(!guide, SnookerTable.aimGuideEnabled);
		int difficulty = GameState.difficulty;
		Phone.press(-2);
		Phone.press(53);
		// Difficulty and game option each cycle through three values.
		assertEquals((difficulty + 1) % 3, GameState.difficulty);
		byte gameOption = game.gameOption;
		Phone.press(-2);
		Phone.press(53);
		assertEquals((gameOption + 1) % 3, game.gameOption);
		// fire opens the name's TextBox, which takes the key's release; OK keeps a name typed, not an empty one
		Phone.press(-2);
		// keyPressed alone is used here, since the TextBox takes the release; the frame lets it
		// open.
		game.keyPressed(53);
		Phone.frame();
		game.nameBox.setString("Bob");
		game.commandAction(game.okCommand, game.nameBox);
		game.nameBox.setString("");
		// The empty OK must leave "Bob" in place.
		game.commandAction(game.okCommand, game.nameBox);
		assertEquals("Bob", GameState.playerName);
		Phone.press(-1);
		Phone.press(-1);
		Phone.press(-1);
		Phone.press(-1);
		Phone.press(53);
		assertEquals(1, GameState.soundLevel);
		// -7 goes back to the main menu, screen 0.
		Phone.press(-7);
		assertEquals(0, game.screen);
	}
}
