package PelreVel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// starts the MIDlet once in MicroEmulator's headless mode (record stores in memory) and plays frames of it by hand
final class Phone {

	static GameState game;
	static Graphics screen;

	static GameState start() throws Exception {
		if (game == null) {
			// The system class loader lets the tests see the same statics as the running MIDlet.
			Headless.main(new String[] {"--usesystemclassloader", "PelreVel.PelreVel_2"});
			// Waits up to 10 s for the MIDlet's display.
			for (int i = 0; i < 100 && game == null; i++) {
				Thread.sleep(100);
				if (MIDletBridge.getCurrentMIDlet() != null) {
					game = (GameState) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				}
			}
			// Stops the game's own thread so that only the tests drive frames; the sleep lets it
			// finish.
			game.stopThread();
			Thread.sleep(200);
			screen = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
		}
		// The game is shared, so every test starts at difficulty 2 with the sound off.
		GameState.difficulty = 2;
		game.soundOption = 0;
		GameState.soundLevel = 0;
		return game;
	}

	// one frame, as the game's thread runs it
	static void frame() {
		game.update();
		game.paint(screen);
	}

	// press and release a key (the phone's key code)
	static void press(int keyCode) {
		game.keyPressed(keyCode);
		frame();
		game.keyReleased(keyCode);
		frame();
	}

	// play frames until the shot is over and judged (a potted ball fades for 250 ms)
	static void playShot() throws InterruptedException {
		// Sleeps while nothing moves so the fade timer can run out; 5000 frames is the bound.
		for (int i = 0; i < 5000 && game.shotRunning; i++) {
			frame();
			if (!game.table.anyBallMoving()) { Thread.sleep(5); }
		}
	}

	// strike the cue ball towards (x, y) (24.8)
	static void shoot(int x, int y, int power) throws InterruptedException {
		BallState cue = game.table.balls[0];
		game.rotY = GameState.angleOf(x - cue.cuePos.x, y - cue.cuePos.y);
		game.power = power;
		game.strike();
		playShot();
	}

	// take every ball off the table but the cue ball and the black, parked out of the way (the frame goes on)
	static void clearTable() {
		for (int i = 1; i < game.table.balls.length; i++) {
			game.table.balls[i].onTable = false;
		}
		put(21, -60 << 8, 120 << 8);
	}

	static BallState put(int index, int x, int y) {
		BallState ball = game.table.balls[index];
		// -768 is -3 in 24.8, the height used for every ball; a zero target leaves it at rest.
		ball.setPosition(x, y, -768);
		ball.setTarget(0, 0, 0);
		ball.onTable = true;
		return ball;
	}
}
