package PelreVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

	// a snooker frame against the CPU, the player at the table, only the given balls on
	private GameState frame() throws Exception {
		GameState game = Phone.start();
		game.gameOption = 0;
		game.startFrame(0);
		Phone.clearTable();
		game.table.balls[21].onTable = false;
		return game;
	}

	// pot ball 'index' at (x, y) units into the top right corner pocket
	private void potIntoCorner(int index, int x, int y) throws Exception {
		BallState ball = Phone.put(index, x << 8, y << 8);
		// The cue ball sits 20 units back on the diagonal, so the line through the ball runs on to
		// the corner.
		Phone.put(0, (x - 20) << 8, (y - 20) << 8);
		Phone.shoot(ball.cuePos.x, ball.cuePos.y, 1024);
	}

	@Test
	public void aRedThenAColourScoreAndKeepTheTurn() throws Exception {
		GameState game = frame();
		Phone.put(2, -40 << 8, -40 << 8);
		Phone.put(19, 40 << 8, -40 << 8);
		// Two reds: potting one still leaves reds on.
		GameState.redsRemaining = 2;
		potIntoCorner(1, 60, 133);
		assertEquals(1, game.scores[0]);
		assertEquals(1, GameState.breakScore);
		assertEquals(0, GameState.turnIndex);
		assertEquals(0, game.ballOn());
		// the blue (ball 19) scores 5 and goes back on its spot while reds are left
		BallState blue = game.table.balls[19];
		potIntoCorner(19, 60, 133);
		assertEquals(6, game.scores[0]);
		assertTrue(GameState.bestBreak >= 6);
		assertTrue(blue.onTable);
		// The blue is respotted at the origin.
		assertEquals(0, blue.cuePos.x);
		assertEquals(0, blue.cuePos.y);
		assertEquals(1, game.ballOn());
		// a miss passes the turn and ends the break
		Phone.put(0, 0, -60 << 8);
		// Shoots from (0, -60) towards (0, -100), where there is no ball to hit.
		Phone.shoot(0, -100 << 8, 512);
		assertEquals(1, GameState.turnIndex);
		assertEquals(0, GameState.breakScore);
	}

	@Test
	public void foulsGiveTheOpponentTheValueAtLeastFour() throws Exception {
		GameState game = frame();
		Phone.put(1, -40 << 8, -40 << 8);
		GameState.redsRemaining = 1;
		// the cue ball potted, nothing hit: 4 and ball in hand
		Phone.put(0, 60 << 8, 133 << 8);
		// From (60, 133) towards (73, 146), the cue ball runs into the corner.
		Phone.shoot(73 << 8, 146 << 8, 1024);
		assertEquals(4, game.scores[1]);
		assertEquals(1, GameState.turnIndex);
		assertTrue(GameState.foulPending);
		assertTrue(game.ballInHand);
		// the black hit first when a red is on: 7
		GameState.turnIndex = 0;
		// The foul passed the turn, so player 0 is put back at the table.
		game.ballInHand = false;
		Phone.put(21, 0, 40 << 8);
		Phone.put(0, 0, 0);
		Phone.shoot(0, 40 << 8, 512);
		assertEquals(7, GameState.lastFoul);
		// 4 from the first foul plus 7 makes 11.
		assertEquals(11, game.scores[1]);
		assertEquals(0, game.scores[0]);
	}

	@Test
	public void theColoursGoDownInOrderAndTheBlackEndsTheFrame() throws Exception {
		GameState game = frame();
		GameState.redsRemaining = 0;
		Phone.put(16, -40 << 8, -40 << 8);
		assertEquals(2, game.ballOn());
		// the black potted out of order is a foul and comes back
		potIntoCorner(21, 60, 133);
		// The black out of order gives 7 to the opponent and is respotted at y = 33024, which is
		// 129 << 8.
		assertEquals(7, game.scores[1]);
		assertTrue(game.table.balls[21].onTable);
		assertEquals(33024, game.table.balls[21].cuePos.y);
		// the yellow in order stays down, then the black is on
		GameState.turnIndex = 0;
		potIntoCorner(16, 60, 133);
		// The yellow is worth 2.
		assertEquals(2, game.scores[0]);
		assertFalse(game.table.balls[16].onTable);
		assertEquals(7, game.ballOn());
		// the last black: the frame ends, the player ahead wins
		int frames = GameState.frameNumber;
		potIntoCorner(21, 60, 133);
		assertFalse(game.frameActive);
		assertEquals(0, game.winner);
		// 2 for the yellow plus 7 for the black makes 9; ending the frame leaves frameNumber
		// unchanged.
		assertEquals(9, game.scores[0]);
		assertEquals(frames, GameState.frameNumber);
		assertTrue(GameState.highScore >= 9);
	}
}
