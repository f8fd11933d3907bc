package PelreVel;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;

// the game: screens, menus, shots, the rules of snooker, 8-ball and 9-ball, and the CPU opponent
public final class GameState extends SnookerCanvas implements CommandListener {

	// *** Constants ***

	private static final int FRAME_TIME = 30;
	/**
	 * One cue ball, fifteen reds at indexes 1 to 15 and the six colours at 16 to 21, the layout
	 * continueFrame relies on.
	 */
	private static final int BALL_COUNT = 22;

	// shot power (24.8 table units a frame)
	private static final int MIN_POWER = 256;
	private static final int MAX_POWER = 2560;

	// camera: units behind and above the cue ball, tilt down (24.8 radians), shadow offset for render
	private static final int CAMERA_DISTANCE = 45;
	private static final int CAMERA_HEIGHT = 60;
	private static final int CAMERA_PITCH = 154;
	private static final int SHADOW_STEP = 160;
	private static final int NEAR_Z = 64;

	// ball colours
	private static final int RED = 0xff0000;
	private static final int YELLOW = 0xffff00;
	private static final int BLACK = 0x39394b;
	private static final int CUE = 0xfff8d2;

	// where setupRack puts the colours (yellow, green, brown, blue, pink, black), 24.8
	private static final int[] spotX = {-6400, 6400, 0, 0, 0, 0};
	private static final int[] spotY = {-22272, -22272, -22272, 0, 18944, 33024};
	// the baulk line and the D (radius 25 units round the brown's spot)
	private static final int BAULK_Y = -22272;
	/**
	 * 25 units is 6400 in 24.8; 6400 * 6400 >> 8 = 160000 = 625 << 8, matching the scale of the
	 * test in inPlacingArea.
	 */
	private static final long D_RADIUS_SQ = (25L * 25L) << 8;

	// first-contact bits of the nine pool balls, by number
	private static final int[] poolContact = {0x400, 0x2000, 0x20000, 0x4000, 0x10000, 0x800, 0x1000, 0x8000, 0x40000};

	// the table's outlines in table units: rails, cloth, baulk line
	private static final int[] railX = {-TableConstants.halfWidth - 7, TableConstants.halfWidth + 7, TableConstants.halfWidth + 7, -TableConstants.halfWidth - 7};
	private static final int[] railY = {-TableConstants.halfHeight - 7, -TableConstants.halfHeight - 7, TableConstants.halfHeight + 7, TableConstants.halfHeight + 7};
	private static final int[] clothX = {-TableConstants.halfWidth, TableConstants.halfWidth, TableConstants.halfWidth, -TableConstants.halfWidth};
	private static final int[] clothY = {-TableConstants.halfHeight, -TableConstants.halfHeight, TableConstants.halfHeight, TableConstants.halfHeight};
	private static final int[] baulkY = {-87, -87};

	// screens
	private static final int TITLE = 0;
	private static final int PRACTICE = 1;
	private static final int OPTIONS = 2;
	private static final int RECORDS = 3;
	private static final int PLAY = 4;
	private static final int PAUSE = 5;
	private static final int FRAME_END = 6;

	private static final String[] practiceItems = {"Full rack", "Colours", "Four reds and black",
		"Drill 1", "Drill 2", "Drill 3", "Drill 4", "Drill 5", "Drill 6"};
	private static final String[] pauseItems = {"Resume", "Options", "Title"};
	private static final String[] difficultyNames = {"Easy", "Medium", "Hard"};
	private static final String[] gameNames = {"Snooker", "8-ball", "9-ball"};
	private static final String[] colourNames = {"Yellow", "Green", "Brown", "Blue", "Pink", "Black"};

	// *** Shared state (read by SnookerTable, Sprite, GameStorage and PelreVel_2) ***

	public static boolean running = true;
	public static boolean hideGuides = false;
	public static int screenWidth;
	public static int screenHeight;
	public static int originX;
	public static int originY;
	public static int soundLevel = 1;
	public static Thread[] soundThreads = new Thread[1];
	public static int layoutMode = 0;
	public static int difficulty = 1;

	// records
	public static int highScore = 0;
	public static int bestBreak = 0;
	public static String playerName = "Player";

	// the frame
	public static int redsRemaining;
	public static byte colorsRemaining;
	public static byte foulCount;
	public static boolean foulPending;
	public static int breakScore;
	public static int turnIndex;
	public static byte lastPot;
	public static byte lastFoul;
	public static byte frameNumber;

	// saved by GameStorage: rows by ball value (0 cue ball, 1 reds, 2 yellow to 7 black);
	// columns 0 x, 1 y, 2 on the table (not for the reds), 3 score (row 0 the player, row 1 the CPU), 4 frame unfinished (row 0)
	public int[][] ballData = new int[8][8];
	public int soundOption = 1;
	public byte gameOption = 0;          // 0 snooker, 1 8-ball, 2 9-ball
	public byte startMode = 0;           // the mode the frame was started from: 0 a frame, 1 to 3 practice racks, 4 to 9 drills
	public boolean aimGuideOption = true;

	// *** Variables ***

	private PelreVel_2 midlet;
	private GameStorage storage = new GameStorage();
	private Projection proj = new Projection();
	private Random random = new Random();
	public SnookerTable table;

	public int[] scores = new int[2];
	public int game;
	public boolean frameActive;
	public int rotY;
	public int power = 1280;
	public int spinX;
	public int spinY;
	public boolean shotRunning;
	public boolean ballInHand;
	public int shotOn;
	public int poolGroup;
	public int winner;

	public int screen = TITLE;
	public int menuIndex;
	private int returnScreen;
	private int previousKeys;
	private int cameraX;
	private int cameraY;

	// the CPU's shot: the angle it turns to (-1 while none is planned), its power, frames waited
	public int cpuTarget = -1;
	private int cpuPower;
	private int cpuWait;

	private Sprite titleSprite;
	private Hashtable icons = new Hashtable();
	TextBox nameBox;
	Command okCommand = new Command("OK", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);

	// camera space and screen points for the table's shapes
	private Vec3 point = new Vec3();
	private Vec3 cameraPoint = new Vec3();
	private int[] cx = new int[16];
	private int[] cy = new int[16];
	private int[] cz = new int[16];
	private int[] sx = new int[24];
	private int[] sy = new int[24];
	// the D's half circle, table units
	private int[] dX = new int[9];
	private int[] dY = new int[9];

	public GameState(PelreVel_2 midlet) {
		this.midlet = midlet;
	}

	// *** Start ***

	public final void init() {
		// Every 24.8 value here assumes precision 8, so this comes before the D's points are
		// computed below.
		FixedMath.setPrecision(8);
		screenWidth = getWidth();
		screenHeight = getHeight();
		canvasWidth = screenWidth;
		originX = (screenWidth << 8) / 2;
		originY = (screenHeight << 8) / 2;
		setScreenMode(0);
		for (int i = 0; i < 9; i++) {
			// Nine points from angle 0 to pi trace the half circle of radius 25 units behind the
			// baulk line at -87 units (-22272 in 24.8).
			dX[i] = (FixedMath.cos(FixedMath.pi * i / 8) * 25) >> 8;
			dY[i] = -87 - ((FixedMath.sin(FixedMath.pi * i / 8) * 25) >> 8);
		}
		table = new SnookerTable(BALL_COUNT);
		table.setupRack();
		// Options are loaded before applyOptions so the saved sound and aim guide settings take
		// effect.
		storage.load(this);
		applyOptions();
		newClick();
		titleSprite = new Sprite("title.png");
	}

	public final void run() {
		Thread me = Thread.currentThread();
		// The loop ends when running is cleared or thread refers to another thread, so starting a
		// new thread retires this loop.
		while (running && thread == me) {
			long start = System.currentTimeMillis();
			update();
			repaint();
			serviceRepaints();
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				// Sleeps at least 1 ms even when a frame overran its 30 ms, so other threads still
				// get time.
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// paused by the MIDlet: keep the game
	public final void hideNotify() {
		saveGame();
	}

	// the click that stepPhysics starts: a thread starts once, so it leaves a fresh one for the next click
	private static void newClick() {
		soundThreads[0] = new Thread() {
			public synchronized void start() {
				newClick();
				super.start();
			}

			public void run() {
				try {
					// Note 84 for 30 ms at volume 60; a failure only prints, and the game goes on
					// silently.
					Manager.playTone(84, 30, 60);
				} catch (Exception e) {
					System.out.println("no tone: " + e);
				}
			}
		};
	}

	private void applyOptions() {
		soundLevel = soundOption;
		SnookerTable.aimGuideEnabled = aimGuideOption;
	}

	// *** One frame of input and play ***

	final void update() {
		int keys = keyState;
		// Keys that went down since the last frame; held keys count once here, while keys keeps
		// the held state.
		int pressed = keys & ~previousKeys;
		previousKeys = keys;
		if (screen == PLAY) {
			updatePlay(keys, pressed);
		} else if (screen == FRAME_END || screen == RECORDS) {
			// 0x10 is fire, 0x100 pause and 0x200 back, as used elsewhere in this class.
			if ((pressed & 0x310) != 0) { openMenu(TITLE); }
		} else {
			updateMenu(pressed);
		}
	}

	private void updatePlay(int keys, int pressed) {
		if ((pressed & 256) != 0) {
			openMenu(PAUSE);
			return;
		}
		if (shotRunning) {
			table.stepPhysics();
			// Waits for the potting queue as well, so balls still dropping are in the flags before
			// judge reads them.
			if (!table.anyBallMoving() && SnookerTable.pottingQueue.size() == 0) {
				shotRunning = false;
				judge();
			}
			return;
		}
		// Turn 1 is the CPU, which plays without the aim guides.
		hideGuides = turnIndex == 1;
		if (hideGuides) {
			updateCpu();
		} else if (ballInHand) {
			moveCueBall(keys, pressed);
		} else {
			// Turning speeds up with keyCount but never exceeds 12 angle steps a frame.
			int step = keyCount > 12 ? 12 : keyCount;
			if ((keys & 4) != 0) { rotY += step; }
			if ((keys & 8) != 0) { rotY -= step; }
			rotY = wrapAngle(rotY);
			// Steps of 32 from 1280 land exactly on 256 and 2560, so power stays inside the
			// limits.
			if ((keys & 1) != 0 && power < MAX_POWER) { power += 32; }
			if ((keys & 2) != 0 && power > MIN_POWER) { power -= 32; }
			// Each spin axis cycles -2, -1, 0, 1, 2 and back to -2.
			if ((pressed & 0x20) != 0) { spinY = spinY == 2 ? -2 : spinY + 1; }
			if ((pressed & 0x80) != 0) { spinX = spinX == 2 ? -2 : spinX + 1; }
			if ((pressed & 0x40) != 0) { spinX = 0; spinY = 0; }
			if ((pressed & 0x10) != 0) { strike(); }
		}
	}

	/**
	 * Returns an angle in [0, 2 pi); the loops stay short because callers are off by at most about
	 * one turn.
	 */
	private static int wrapAngle(int angle) {
		int full = FixedMath.pi * 2;
		while (angle < 0) { angle += full; }
		while (angle >= full) { angle -= full; }
		return angle;
	}

	// strike the cue ball along rotY with the power and spin set
	public final void strike() {
		// The shot's records are cleared before the strike because judge reads them once the balls
		// stop.
		table.pocketFlags = 0;
		table.firstContactPending = true;
		table.redPotCount = 0;
		// The ball on is fixed before the shot, since pots during the shot change what ballOn
		// returns.
		shotOn = ballOn();
		table.setAimFromAngle(rotY, power);
		table.balls[0].spin.x = spinX;
		table.balls[0].spin.y = spinY << 8;
		shotRunning = true;
		cpuTarget = -1;
	}

	// *** Ball in hand ***

	private void moveCueBall(int keys, int pressed) {
		BallState cue = table.balls[0];
		int ahead = (keys & 1) != 0 ? 1 : ((keys & 2) != 0 ? -1 : 0);
		int side = (keys & 8) != 0 ? 1 : ((keys & 4) != 0 ? -1 : 0);
		// Moves one table unit (256) a frame along the aim direction, or across it with left and
		// right.
		int x = cue.cuePos.x + FixedMath.sin(rotY) * ahead - FixedMath.cos(rotY) * side;
		int y = cue.cuePos.y + FixedMath.cos(rotY) * ahead + FixedMath.sin(rotY) * side;
		// A move that would leave the placing area is dropped, and the ball stays where it was.
		if (inPlacingArea(x, y)) { cue.setPosition(x, y, -768); }
		// The ball cannot be released while it overlaps another ball.
		if ((pressed & 0x10) != 0 && !ballBlocked(cue)) { ballInHand = false; }
	}

	// snooker: inside the D; pool: anywhere on the table
	private boolean inPlacingArea(int x, int y) {
		if (game != 0) {
			return FixedMath.abs(x) <= SnookerTable.cushionLimitX && FixedMath.abs(y) <= SnookerTable.cushionLimitY;
		}
		long dx = x;
		long dy = y - BAULK_Y;
		// y <= BAULK_Y keeps only the half of the circle behind the baulk line.
		return y <= BAULK_Y && ((dx * dx + dy * dy) >> 8) <= D_RADIUS_SQ;
	}

	// put the cue ball back on the table at the first free place along the baulk line
	private void placeCueBall() {
		BallState cue = table.balls[0];
		// Starts 13 units right of centre and steps one unit left until the ball is free; if no
		// free place exists in the area it stays overlapping, and ball in hand lets the player
		// move it.
		int x = 3328;
		int y = game == 0 ? BAULK_Y : -17920;
		cue.setPosition(x, y, -768);
		cue.setTarget(0, 0, 0);
		cue.finished = false;
		cue.onTable = true;
		while (ballBlocked(cue) && inPlacingArea(x - 256, y)) {
			x -= 256;
			cue.setPosition(x, y, -768);
		}
		ballInHand = true;
	}

	// *** The rules ***

	// the ball on now. snooker: 1 a red, 0 any colour, 2 to 7 that colour, -1 none left;
	// 8-ball: the colour to hit (the own group, or the black when it is cleared), 0 while the table is open;
	// 9-ball: the number - 1 of the lowest ball on the table
	public final int ballOn() {
		if (game == 1) {
			int own = ownGroup();
			if (own == 0) { return 0; }
			// The black becomes the target once the own group has no balls left.
			if ((own == RED ? table.redsLeft : table.colorsLeft) <= 0) { return BLACK; }
			return own;
		}
		if (game == 2) {
			for (int i = 0; i < 9; i++) {
				if (SnookerTable.ballIndices[i] != -1) { return i; }
			}
			return -1;
		}
		// A red was just potted, so any colour is on while colours remain.
		if (lastPot == 1 && colorsRemaining > 0) { return 0; }
		if (redsRemaining > 0) { return 1; }
		int lowest = -1;
		// In the final sequence the on ball is the lowest value colour still on the table.
		for (int i = 1; i < table.balls.length; i++) {
			int value = ballValue(table.balls[i].colour);
			if (table.balls[i].onTable && value > 1 && (lowest == -1 || value < lowest)) { lowest = value; }
		}
		return lowest;
	}

	// the colour of the ball on, as ShotPlanner takes it (-1 any colour)
	public final int onColour(int on) {
		if (game == 1) { return on == 0 ? RED : on; }
		if (game == 2) { return on < 0 ? 0 : SnookerTable.ballColors[on]; }
		if (on == 1) { return RED; }
		// Both 0 and -1 give -1, so "no ball on" is treated like "any colour".
		if (on < 2) { return -1; }
		return SnookerTable.ballTypeColors[on - 2];
	}

	// 8-ball: the group of the one at the table (poolGroup is the player's)
	private int ownGroup() {
		return turnIndex == 0 ? poolGroup : otherGroup(poolGroup);
	}

	private static int otherGroup(int group) {
		if (group == 0) { return 0; }
		return group == RED ? YELLOW : RED;
	}

	// snooker value of a ball by its colour: 0 the cue ball, 1 a red, 2 yellow to 7 black
	private static int ballValue(int colour) {
		if (colour == RED) { return 1; }
		for (int i = 0; i < 6; i++) {
			if (SnookerTable.ballTypeColors[i] == colour) { return i + 2; }
		}
		return 0;
	}

	// value of the first ball hit from SnookerTable's contact bits, 0 when nothing was hit
	private static int contactValue(int flags) {
		// Red is bit 0x20000 and colour v is bit 0x100 << v, for example yellow 0x400 and black
		// 0x8000.
		if ((flags & 0x20000) != 0) { return 1; }
		for (int v = 2; v <= 7; v++) {
			if ((flags & (0x100 << v)) != 0) { return v; }
		}
		return 0;
	}

	// count the balls on the table (SnookerTable.redsLeft is not right after some drills)
	private void countBalls() {
		redsRemaining = 0;
		int colours = 0;
		for (int i = 1; i < table.balls.length; i++) {
			if (table.balls[i].onTable) {
				if (table.balls[i].colour == RED) { redsRemaining++; } else { colours++; }
			}
		}
		colorsRemaining = (byte) colours;
	}

	// judge the shot that has just ended from what SnookerTable recorded
	public final void judge() {
		if (game == 1) {
			judgeEightBall();
		} else if (game == 2) {
			judgeNineBall();
		} else {
			judgeSnooker();
		}
		cpuTarget = -1;
	}

	private void judgeSnooker() {
		int flags = table.pocketFlags;
		int on = shotOn;
		int hit = contactValue(flags);
		// A foul when the cue ball is potted (bit 1), nothing is hit, or the first ball hit is
		// wrong: a red when a red is on, a non-red when any colour is on, otherwise the exact
		// colour.
		boolean foul = (flags & 1) != 0 || hit == 0 || (on == 1 ? hit != 1 : (on == 0 ? hit == 1 : hit != on));
		int highest = 0;
		int colourPotted = 0;
		for (int v = 1; v <= 7; v++) {
			if ((flags & (1 << v)) != 0) {
				highest = v;
				// Pots are bits 1 << v; a potted red is a foul unless a red was on, and a colour
				// must match the ball on, or the first ball hit when any colour was on.
				if (v == 1 ? on != 1 : v != (on == 0 ? hit : on)) { foul = true; }
				if (v > 1) { colourPotted = v; }
			}
		}
		// colours go back unless potted in order in the final sequence
		for (int v = 2; v <= 7; v++) {
			// on < 2 covers reds-on, any-colour-on and none-left, so colours only stay down when
			// potted legally in the final sequence.
			if ((flags & (1 << v)) != 0 && (foul || on < 2)) { respot(v); }
		}
		if (foul) {
			// The penalty is at least 4 and otherwise the highest of the ball on, the ball hit and
			// the highest ball potted; a foul with the black on costs 7.
			int penalty = Math.max(Math.max(4, on), Math.max(hit, highest));
			lastFoul = (byte) penalty;
			foulCount++;
			foulPending = true;
			scores[1 - turnIndex] += penalty;
			passTurn();
		} else {
			foulPending = false;
			// Several reds in one shot score one point each, while a colour scores its value once.
			int points = colourPotted != 0 ? colourPotted : table.redPotCount;
			if (points > 0) {
				breakScore += points;
				scores[turnIndex] += points;
				lastPot = (byte) (colourPotted != 0 ? colourPotted : 1);
				if (turnIndex == 0 && breakScore > bestBreak) { bestBreak = breakScore; }
			} else {
				passTurn();
			}
		}
		// Runs after scoring, so placeCueBall's ball in hand goes to whoever plays next.
		if ((flags & 1) != 0) { placeCueBall(); }
		countBalls();
		// A foul with the black on or an empty table ends the frame; equal scores give winner -1,
		// a draw.
		if ((on == 7 && foul) || redsRemaining + colorsRemaining == 0) {
			winner = scores[0] > scores[1] ? 0 : (scores[0] < scores[1] ? 1 : -1);
			endFrame();
		}
	}

	private void judgeEightBall() {
		int flags = table.pocketFlags;
		// First contact comes from the same bits as in contactValue: red, yellow, then black.
		int hit = (flags & 0x20000) != 0 ? RED : ((flags & 0x400) != 0 ? YELLOW : ((flags & 0x8000) != 0 ? BLACK : 0));
		boolean foul = (flags & 1) != 0 || hit == 0 || (shotOn != 0 && hit != shotOn);
		// Bit 0x80 is the black potted; it wins only when the black was on and the shot was legal,
		// otherwise it loses.
		if ((flags & 0x80) != 0) {
			winner = shotOn == BLACK && !foul ? turnIndex : 1 - turnIndex;
			endFrame();
			return;
		}
		// On the first legal pot the table stops being open: bit 2 red, bit 4 yellow, with red
		// taking priority if both drop.
		if (poolGroup == 0 && !foul && (flags & 6) != 0) {
			int taken = (flags & 2) != 0 ? RED : YELLOW;
			poolGroup = turnIndex == 0 ? taken : otherGroup(taken);
		}
		int own = ownGroup();
		boolean ownPotted = (own == RED && (flags & 2) != 0) || (own == YELLOW && (flags & 4) != 0);
		judgePool(foul, ownPotted);
	}

	private void judgeNineBall() {
		int flags = table.pocketFlags;
		// shotOn < 0 is tested first, so poolContact is never indexed with -1.
		boolean foul = (flags & 1) != 0 || shotOn < 0 || (flags & poolContact[shotOn]) == 0;
		// Bit 0x200 is the nine potted, a win unless the shot was a foul.
		if ((flags & 0x200) != 0) {
			winner = foul ? 1 - turnIndex : turnIndex;
			endFrame();
			return;
		}
		// 0x1fe is any of balls one to eight potted.
		judgePool(foul, (flags & 0x1fe) != 0);
	}

	// pool: a foul gives the opponent ball in hand; a legal pot keeps the turn
	private void judgePool(boolean foul, boolean potted) {
		foulPending = foul;
		if (foul) {
			foulCount++;
			passTurn();
			placeCueBall();
		} else if (!potted) {
			passTurn();
		}
	}

	private void passTurn() {
		breakScore = 0;
		lastPot = 0;
		// Outside a full frame the turn never passes, so practice stays with the player.
		if (startMode == 0) { turnIndex = 1 - turnIndex; }
	}

	// put a potted colour back on its spot, or the nearest free place towards the top cushion
	private void respot(int value) {
		for (int i = 1; i < table.balls.length; i++) {
			BallState ball = table.balls[i];
			if (ball.colour == SnookerTable.ballTypeColors[value - 2]) {
				int y = spotY[value - 2];
				ball.setTarget(0, 0, 0);
				ball.onTable = false;
				ball.finished = false;
				// Tries the spot first, then steps one unit towards the top cushion; at the
				// cushion limit it stops even if the place is still blocked.
				do {
					ball.setPosition(spotX[value - 2], y, -768);
					y += 256;
				} while (ballBlocked(ball) && y < SnookerTable.cushionLimitY);
				ball.onTable = true;
				return;
			}
		}
	}

	private boolean ballBlocked(BallState ball) {
		for (int i = 0; i < table.balls.length; i++) {
			if (table.balls[i] != ball && table.balls[i].onTable && SnookerTable.areBallsOverlapping(ball, table.balls[i])) { return true; }
		}
		return false;
	}

	// *** The CPU ***

	private void updateCpu() {
		if (cpuTarget < 0) {
			planCpuShot();
			return;
		}
		// The difference is taken into (-pi, pi] so the CPU turns the short way, at most 16 steps
		// a frame.
		int diff = wrapAngle(cpuTarget - rotY);
		if (diff > FixedMath.pi) { diff -= FixedMath.pi * 2; }
		if (diff != 0) {
			rotY = wrapAngle(rotY + (diff > 16 ? 16 : (diff < -16 ? -16 : diff)));
		} else if (++cpuWait > 20) {
			power = cpuPower;
			strike();
		}
	}

	// choose the CPU's shot with ShotPlanner: a direct pot, a pot off a cushion, or straight at the nearest ball on
	public final void planCpuShot() {
		ballInHand = false;
		spinX = 0;
		spinY = 0;
		int type = onColour(ballOn());
		ShotPlanner planner = new ShotPlanner();
		planner.evaluateShots(table.pockets, table.balls);
		planner.sortShots(type);
		ShotCandidate shot = planner.shotsB[planner.shotsB.length - 1];
		// A score of Integer.MAX_VALUE marks no usable shot, which makes the planner fall back to
		// its pocket shots.
		if (shot.score == Integer.MAX_VALUE) {
			planner.evaluatePockets(table.balls, type);
			shot = planner.pocketShots[0];
		}
		Vec3 direction = new Vec3();
		int distance;
		if (shot.score < Integer.MAX_VALUE) {
			direction.x = shot.direction[0];
			direction.y = shot.direction[1];
			distance = shot.cueDistance + shot.ballDistance;
		} else {
			distance = Integer.MAX_VALUE;
			Vec3 offset = new Vec3();
			for (int i = 1; i < table.balls.length; i++) {
				int colour = table.balls[i].colour;
				// type -1 means any colour, so every ball that is neither red nor the cue ball
				// counts.
				if (table.balls[i].onTable && (type == -1 ? colour != RED && colour != CUE : colour == type)) {
					offset.setDifference(table.balls[i].cuePos, table.balls[0].cuePos);
					int length = offset.length();
					if (length < distance) {
						distance = length;
						direction = new Vec3(offset);
					}
				}
			}
			direction.z = 0;
			direction.normalize();
			distance *= 2;
		}
		// Easy gives up to 10 angle steps of random error, medium 5, hard none.
		int error = (2 - difficulty) * 5;
		cpuTarget = wrapAngle(angleOf(direction.x, direction.y) + (error > 0 ? random.nextInt(2 * error + 1) - error : 0));
		// For example, a distance of 20480 gives 256 + 1024 = 1280, half of MAX_POWER.
		cpuPower = MIN_POWER + distance / 20;
		if (cpuPower > MAX_POWER || cpuPower < 0) { cpuPower = MAX_POWER; }
		cpuWait = 0;
	}

	// the aim angle whose sin and cos point along the direction (x, y)
	public static int angleOf(int x, int y) {
		int best = 0;
		long bestCross = Long.MAX_VALUE;
		// Tests every angle step: a cross product near zero means parallel, and a positive dot
		// product picks the forward direction; a zero vector returns 0.
		for (int angle = 0; angle < FixedMath.pi * 2; angle++) {
			int sin = FixedMath.sin(angle);
			int cos = FixedMath.cos(angle);
			long cross = Math.abs((long) sin * y - (long) cos * x);
			if ((long) sin * x + (long) cos * y > 0 && cross < bestCross) {
				bestCross = cross;
				best = angle;
			}
		}
		return best;
	}

	// *** Frames ***

	// mode: 0 a frame of the game set in the options, 1 to 3 practice racks, 4 to 9 the drills
	public final void startFrame(int mode) {
		startMode = (byte) mode;
		// Practice racks and drills are always snooker.
		game = mode == 0 ? gameOption : 0;
		// All drills use layout 4 and then load their own positions through loadLayout.
		newTable(mode < 4 ? mode : 4);
		if (mode >= 4) { table.loadLayout(mode - 4); }
		scores[0] = 0;
		scores[1] = 0;
		breakScore = 0;
		turnIndex = 0;
		foulCount = 0;
		foulPending = false;
		lastPot = 0;
		lastFoul = 0;
		poolGroup = 0;
		// frameNumber is a byte and wraps after 127.
		frameNumber++;
		// Clears the saved-frame mark, so Continue is not offered for the previous frame.
		ballData[0][4] = 0;
		beginFrame();
	}

	// put the saved snooker frame back
	public final void continueFrame() {
		game = 0;
		newTable(0);
		scores[0] = ballData[0][3];
		scores[1] = ballData[1][3];
		table.balls[0].setPosition(ballData[0][0], ballData[0][1], -768);
		// Reds are stored only as a count: the first redsRemaining red slots go on the table at
		// their rack positions.
		for (int i = 1; i < 16; i++) {
			table.balls[i].onTable = i <= redsRemaining;
		}
		for (int i = 0; i < 6; i++) {
			table.balls[16 + i].setPosition(ballData[i + 2][0], ballData[i + 2][1], -768);
			table.balls[16 + i].onTable = ballData[i + 2][2] == 1;
		}
		beginFrame();
		// Comes after beginFrame, which clears ballInHand; a cue ball saved off the table gives
		// ball in hand.
		if (ballData[0][2] == 0) { placeCueBall(); }
	}

	// a new table (keeping no balls of the last frame), racked by setupRack for the game and layout
	private void newTable(int layout) {
		// These static flags are read when the table is racked, so they are set before setupRack
		// runs.
		SnookerTable.fullRack = game == 0;
		SnookerTable.altRackMode = game == 1;
		layoutMode = layout;
		table = new SnookerTable(BALL_COUNT);
		table.setupRack();
	}

	private void beginFrame() {
		frameActive = true;
		shotRunning = false;
		ballInHand = false;
		cpuTarget = -1;
		rotY = 0;
		countBalls();
		screen = PLAY;
	}

	private void endFrame() {
		frameActive = false;
		if (game == 0 && scores[0] > highScore) { highScore = scores[0]; }
		screen = FRAME_END;
		// Cleared before the save, so a finished frame cannot be continued.
		ballData[0][4] = 0;
		saveGame();
	}

	// write the frame into ballData
	private void storeFrame() {
		for (int i = 0; i < 8; i++) {
			ballData[i][2] = 0;
		}
		for (int i = 0; i < table.balls.length; i++) {
			BallState ball = table.balls[i];
			int value = ballValue(ball.colour);
			// the reds are counted in redsRemaining
			if (ball.onTable && value != 1) {
				ballData[value][0] = ball.cuePos.x;
				ballData[value][1] = ball.cuePos.y;
				ballData[value][2] = 1;
			}
		}
		ballData[0][3] = scores[0];
		ballData[1][3] = scores[1];
		ballData[0][4] = 1;
	}

	private void saveGame() {
		// Only a running snooker frame is stored; pool frames keep just the options and records.
		if (frameActive && game == 0) { storeFrame(); }
		storage.save(this);
	}

	// *** Menus ***

	private void openMenu(int newScreen) {
		screen = newScreen;
		menuIndex = 0;
	}

	private String[] menuItems() {
		switch (screen) {
			case PRACTICE:
				return practiceItems;
			case OPTIONS:
				return new String[] {"Sound: " + (soundOption == 1 ? "on" : "off"), "Aim guide: " + (aimGuideOption ? "on" : "off"),
					"Difficulty: " + difficultyNames[difficulty], "Game: " + gameNames[gameOption], "Name: " + playerName};
			case PAUSE:
				return pauseItems;
			default:
				if (ballData[0][4] == 1) {
					return new String[] {"Play", "Continue", "Practice", "Options", "Records", "Exit"};
				}
				return new String[] {"Play", "Practice", "Options", "Records", "Exit"};
		}
	}

	private void updateMenu(int pressed) {
		int count = menuItems().length;
		// Adding count - 1 instead of subtracting 1 keeps the modulo from going negative.
		if ((pressed & 1) != 0) { menuIndex = (menuIndex + count - 1) % count; }
		if ((pressed & 2) != 0) { menuIndex = (menuIndex + 1) % count; }
		if ((pressed & 0x10) != 0) { selectMenu(menuItems()[menuIndex]); }
		if ((pressed & 512) != 0) {
			if (screen == OPTIONS) {
				screen = returnScreen;
				menuIndex = 0;
			} else if (screen == PAUSE) {
				screen = PLAY;
			} else {
				openMenu(TITLE);
			}
		}
	}

	public final void selectMenu(String item) {
		if (screen == PRACTICE) {
			// Practice items 0 to 8 start modes 1 to 9.
			startFrame(menuIndex + 1);
		} else if (screen == OPTIONS) {
			changeOption(menuIndex);
		} else if (item.equals("Play")) {
			startFrame(0);
		} else if (item.equals("Continue")) {
			continueFrame();
		} else if (item.equals("Practice")) {
			openMenu(PRACTICE);
		} else if (item.equals("Options")) {
			returnScreen = screen;
			openMenu(OPTIONS);
		} else if (item.equals("Records")) {
			openMenu(RECORDS);
		} else if (item.equals("Exit")) {
			saveGame();
			midlet.quitApp();
		} else if (item.equals("Resume")) {
			screen = PLAY;
		} else if (item.equals("Title")) {
			saveGame();
			openMenu(TITLE);
		}
	}

	private void changeOption(int index) {
		switch (index) {
			case 0:
				soundOption = 1 - soundOption;
				break;
			case 1:
				aimGuideOption = !aimGuideOption;
				break;
			case 2:
				difficulty = (difficulty + 1) % 3;
				break;
			case 3:
				gameOption = (byte) ((gameOption + 1) % 3);
				break;
			default:
				nameBox = new TextBox("Name", playerName, 12, TextField.ANY);
				nameBox.addCommand(okCommand);
				nameBox.addCommand(backCommand);
				nameBox.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(nameBox);
				break;
		}
		applyOptions();
	}

	// the name typed in the TextBox; an empty one keeps the old name
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand && nameBox.getString().length() > 0) { playerName = nameBox.getString(); }
		keyState = 0;   // the TextBox took the fire key's release
		Display.getDisplay(midlet).setCurrent(this);
	}

	// *** Drawing ***

	public final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// The camera follows the cue ball only between shots; during a shot it stays where the
		// shot began.
		if (!shotRunning) {
			cameraX = table.balls[0].cuePos.x;
			cameraY = table.balls[0].cuePos.y;
		}
		proj.setCamera(cameraX, cameraY, rotY, CAMERA_PITCH, CAMERA_DISTANCE, CAMERA_HEIGHT);
		drawTable(g);
		table.render(g, SHADOW_STEP, screenWidth, screenHeight, screenWidth << Projection.depthShift, proj, rotY,
			screen == PLAY && !ballInHand, 1, screenWidth, screenHeight);
		setSmallFont(g);
		if (screen == PLAY) {
			drawHud(g);
		} else if (screen == FRAME_END) {
			drawFrameEnd(g);
		} else {
			drawMenu(g);
		}
	}

	// cloth, cushions and pockets through the camera
	private void drawTable(Graphics g) {
		g.setColor(0x101810);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawShape(g, railX, railY, 4, true, 0x5a3214);
		drawShape(g, clothX, clothY, 4, true, 0x1c7a2e);
		drawShape(g, clothX, baulkY, 2, false, 0xd0e0d0);
		drawShape(g, dX, dY, 9, false, 0xd0e0d0);
		// pockets
		g.setColor(0);
		for (int i = 0; i < 6; i++) {
			cameraPoint.project(table.pockets[i], proj);
			if (cameraPoint.z > NEAR_Z) {
				// The pocket's size shrinks with depth like a ball's, drawn as an ellipse half as
				// tall as wide to suggest the tilt.
				int r = (int) (((long) TableConstants.ballRadius << 8) * screenWidth / cameraPoint.z) >> Projection.depthShift;
				int px = toScreen(cameraPoint.x, cameraPoint.z, originX);
				int py = toScreen(cameraPoint.y, cameraPoint.z, originY);
				g.fillArc(px - r, py - r / 2, 2 * r, r, 0, 360);
			}
		}
	}

	// a camera space coordinate on the screen, round the screen's centre 'origin' (24.8)
	private int toScreen(int v, int z, int origin) {
		// Perspective divide in long, so v times the scaled screen width cannot overflow an int
		// before the >> 8 to pixels.
		return (int) (((long) v * (screenWidth << Projection.depthShift) / z + origin) >> 8);
	}

	// a shape on the cloth (points in table units), cut at the near plane: filled, or its outline
	private void drawShape(Graphics g, int[] xs, int[] ys, int n, boolean fill, int colour) {
		for (int i = 0; i < n; i++) {
			point.set(xs[i], ys[i], 0);
			cameraPoint.project(point, proj);
			cx[i] = cameraPoint.x;
			cy[i] = cameraPoint.y;
			cz[i] = cameraPoint.z;
		}
		int m = 0;
		// Walks each edge, keeping points in front of the near plane and adding the crossing point
		// where an edge passes through it; at most 2n points, within the 24 that sx and sy hold.
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			boolean inside = cz[i] >= NEAR_Z;
			if (inside) {
				sx[m] = toScreen(cx[i], cz[i], originX);
				sy[m++] = toScreen(cy[i], cz[i], originY);
			}
			// An outline skips the closing edge back to the first point, so the D and the baulk
			// line stay open lines.
			if (inside != (cz[j] >= NEAR_Z) && (fill || j != 0)) {
				// t is the 24.8 fraction along the edge where z reaches NEAR_Z; the z values
				// differ here, so the divisor is never zero.
				long t = ((long) (NEAR_Z - cz[i]) << 8) / (cz[j] - cz[i]);
				sx[m] = toScreen(cx[i] + (int) ((cx[j] - cx[i]) * t >> 8), NEAR_Z, originX);
				sy[m++] = toScreen(cy[i] + (int) ((cy[j] - cy[i]) * t >> 8), NEAR_Z, originY);
			}
		}
		g.setColor(colour);
		// A fan from the first point, which fills correctly because the clipped shapes stay
		// convex.
		for (int k = 1; k < m - 1 && fill; k++) {
			g.fillTriangle(sx[0], sy[0], sx[k], sy[k], sx[k + 1], sy[k + 1]);
		}
		for (int k = 0; k < m - 1 && !fill; k++) {
			g.drawLine(sx[k], sy[k], sx[k + 1], sy[k + 1]);
		}
	}

	private void drawHud(Graphics g) {
		int line = smallFontHeight;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, line * 2 + 2);
		drawString(g, playerName + " " + (game == 1 ? groupPoints(poolGroup) : scores[0]), 2, 0, turnIndex == 0 ? 0xffff80 : 0xc0c0c0);
		String other = startMode != 0 ? "Fouls " + foulCount : "CPU " + (game == 1 ? groupPoints(otherGroup(poolGroup)) : scores[1]);
		drawString(g, other, screenWidth - g.getFont().stringWidth(other) - 2, 0, turnIndex == 1 ? 0xffff80 : 0xc0c0c0);
		int on = ballOn();
		String onText = "On: ";
		if (game == 0) {
			onText += on == 1 ? "Red" : (on == 0 ? "Colour" : (on < 0 ? "-" : colourNames[on - 2]));
			drawString(g, "Break " + breakScore, 2, line, 0xffffff);
		} else if (game == 1 && on == 0) {
			onText += "Open";
		} else {
			onText += game == 1 ? (on == BLACK ? "Black" : (on == RED ? "Red" : "Yellow")) : "" + (on + 1);
		}
		int onX = screenWidth / 2 - 10;
		drawString(g, onText, onX, line, 0xffffff);
		int colour = onColour(on);
		// colour > 0 leaves out -1 (any colour) and 0, which have no icon.
		if (colour > 0 && !(game == 1 && on == 0)) { icon(colour).draw(g, onX + g.getFont().stringWidth(onText) + 2, line + 1); }
		if (foulPending) {
			drawShadowString(g, "Foul " + (game == 0 ? "" + lastFoul : ""), 2, line * 2 + 2, 0xff6060);
		}
		if (ballInHand && !hideGuides) {
			drawCenteredString(g, "Ball in hand: move, then fire", line * 3 + 2, 0xffffff);
		}
		// power bar and spin marker
		int barY = screenHeight - 10;
		g.setColor(0);
		g.fillRect(2, barY, screenWidth / 2, 8);
		g.setColor(0xff8000);
		// The bar fills in proportion to power; at 1280 it is half full.
		g.fillRect(3, barY + 1, (screenWidth / 2 - 2) * power / MAX_POWER, 6);
		int mx = screenWidth - 14;
		int my = screenHeight - 14;
		g.setColor(0xffffff);
		g.fillArc(mx - 10, my - 10, 20, 20, 0, 360);
		g.setColor(0xff0000);
		// Four pixels per spin step; y is subtracted so top spin moves the marker up.
		g.fillArc(mx + spinX * 4 - 2, my - spinY * 4 - 2, 5, 5, 0, 360);
	}

	// 8-ball: the points SnookerTable gave a group (reds in pottedScores, yellows in foulScores)
	private int groupPoints(int group) {
		int sum = 0;
		for (int i = 0; i < 7; i++) {
			if (group == RED) { sum += table.pottedScores[i]; }
			if (group == YELLOW) { sum += table.foulScores[i]; }
		}
		return sum;
	}

	// the ball-on icon, one Sprite a colour
	private Sprite icon(int colour) {
		// Each colour's tinted sprite is made once and cached in icons.
		Integer key = new Integer(colour);
		Sprite sprite = (Sprite) icons.get(key);
		if (sprite == null) {
			sprite = new Sprite("ball.png", (colour >> 16) & 0xff, (colour >> 8) & 0xff, colour & 0xff);
			icons.put(key, sprite);
		}
		return sprite;
	}

	private void drawFrameEnd(Graphics g) {
		int line = smallFontHeight;
		int top = screenHeight / 2 - line * 3;
		g.setColor(0);
		g.fillRect(8, top - 4, screenWidth - 16, line * 5 + 8);
		drawCenteredString(g, "Frame " + frameNumber, top, 0xffff80);
		if (game == 0) {
			drawCenteredString(g, playerName + " " + scores[0] + " - " + scores[1] + " " + (startMode == 0 ? "CPU" : "fouls"), top + line, 0xffffff);
		}
		String result = winner == 0 ? playerName + " wins" : (winner == 1 ? "CPU wins" : "Draw");
		drawCenteredString(g, startMode == 0 ? result : "Practice over", top + line * 2, 0xffffff);
		drawCenteredString(g, "Best break " + bestBreak + "  High score " + highScore, top + line * 3, 0xc0c0c0);
		drawCenteredString(g, "Press fire", top + line * 4, 0xc0c0c0);
	}

	private void drawMenu(Graphics g) {
		int line = smallFontHeight + 2;
		if (screen == TITLE && titleSprite != null) {
			titleSprite.draw(g, (screenWidth - titleSprite.getWidth()) / 2, 4);
		}
		String[] items = menuItems();
		if (screen == RECORDS) {
			// Records shows its own lines in place of the title menu, with no highlighted item.
			items = new String[] {"High score: " + highScore, "Best break: " + bestBreak, "Player: " + playerName};
		}
		int top = screenHeight / 2 - line * items.length / 2;
		g.setColor(0);
		g.fillRect(16, top - 4, screenWidth - 32, line * items.length + 8);
		for (int i = 0; i < items.length; i++) {
			boolean selected = i == menuIndex && screen != RECORDS;
			drawCenteredString(g, items[i], top + i * line, selected ? 0xffff80 : 0xc0c0c0);
		}
	}
}
