/*
 * Simulates and draws a snooker-style table in 24.8 fixed-point integers, so 256 is one unit. The
 * constructor allocates the balls, pockets and score table. setupRack or loadLayout then places
 * the balls, and stepPhysics advances every moving ball once per tick: friction, pocket test,
 * cushion bounce, ball-ball impulse, then the position update. Pots and first contacts are
 * recorded as bits in pocketFlags, and potted balls are queued for render to fade out. render
 * depth-sorts the balls while nothing moves, draws the aim line and ghost ball, then fills each
 * ball row by row. The constructor must run before any other call because it resets the static
 * fields; setAimFromAngle must run before stepPhysics touches ball 0, since applyFriction reads
 * aimVector.
 */
package PelreVel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SnookerTable {

	// *** Constants ***

	// shift size for 24.8 bit fixed point values
	private  int shiftBits = 8;

	// *** Variables ***

	// game objects
	public BallState balls[];
	/**
	 * Only cuePos.x of each entry is written, by stepPhysics at the start of every tick.
	 */
	public BallState previousBalls[];
	/**
	 * Not one of balls. The aim guide moves it to the predicted impact point, and render draws it
	 * as a hollow ghost next to ball 0.
	 */
	public BallState cueBall;

	// status
	public int redsLeft = 7;
	/**
	 * Reset to 7 by setupRack; checkPockets lowers it only when a 0xffff00 ball is potted while
	 * fullRack is false.
	 */
	public int colorsLeft = 7;

	/**
	 * Static and overwritten by every constructor call, so all instances share the last ballTotal.
	 */
	public static int ballCount;
	/**
	 * Advanced by each flagNextBall call, starting at ball 0.
	 */
	private int nextFlagIndex = 0;
	/**
	 * Permutation of ball indices kept aligned with sortKeys by swapEntries; render draws in this
	 * order and stepPhysics scans collision partners through it.
	 */
	public int[] sortOrder;
	/**
	 * Scratch vectors reused across calls, so a method must finish with one before another method
	 * overwrites it.
	 */
	private Vec3 tmpPosition = new Vec3();
	private Vec3 tmpImpulse = new Vec3();
	private Vec3 tmpRelative = new Vec3();
	private Vec3 tmpVelocity = new Vec3();
	/**
	 * Set only by setAimFromAngle; applyFriction normalises and rescales it in place on every tick
	 * of ball 0.
	 */
	public Vec3 aimVector;
	/**
	 * Counts every red potted, whatever fullRack is.
	 */
	public byte redPotCount = 0;

	// scoring
	public int scoreTable[];
	/**
	 * Holds scoreTable values taken when a red is potted and fullRack is false; up to seven
	 * entries.
	 */
	public int pottedScores[] = new int[7];
	public int pottedScoreCount = 0;
	/**
	 * Same bookkeeping as pottedScores, but for potted 0xffff00 balls.
	 */
	public int foulScores[] = new int[7];
	public int foulScoreCount = 0;
	/**
	 * Cleared by the first ball-ball contact in stepPhysics and never set again in this class, so
	 * only one contact bit is ever added until other code resets it.
	 */
	public boolean firstContactPending = true;
	/**
	 * Shared by pottedScores and foulScores, so each recorded pot of either kind consumes the
	 * next, lower scoreTable entry.
	 */
	public int scoreIndex = 0;
	/**
	 * Bits 0x1 to 0x200 record which colour went into a pocket; bits 0x400 to 0x40000 record the
	 * colour of the first ball contacted. Nothing in this class clears them.
	 */
	public int pocketFlags = 0;

	// table data
	private int cushionX;
	private int cushionY;
	/**
	 * Half the length of the side-pocket opening along y; it starts unscaled and the constructor
	 * later converts it to 24.8.
	 */
	public static int pocketGap;

	/**
	 * Entries 0 to 3 are the corners and 4 and 5 the side pockets; checkPockets only measures
	 * against the corners and finds side pots by coordinates.
	 */
	public Vec3 pockets[];
	private int ballRadius;
	/**
	 * Compared with squared distances already shifted down by 8, so a radius r is stored as
	 * (r*r)<<8; for r = 3 that is 2304.
	 */
	private int pocketRadiusSq;
	/**
	 * Largest x a ball centre may reach before it bounces: the cushion less 768 (3.0 units).
	 */
	public static int cushionLimitX;
	public static int cushionLimitY;

	// game configuration profiles
	public static boolean altRackMode = false;
	public static boolean fullRack = true;
	/**
	 * Gates both the aim line and the ghost ball in render.
	 */
	public static boolean aimGuideEnabled = true;

	private Vec3 tmpCueShot;
	private Vec3 tmpGhost;
	private Vec3 intersection;

	// summed ball speeds for each half of the table
	public int rightSpeedSum = 0;
	public int leftSpeedSum = 0;

	/**
	 * Depth key for the ball at the same index of sortOrder; -1 until the first sort.
	 */
	public int[] sortKeys;

	// queue of balls transitioning into pockets
	public static Vector pottingQueue;

	// table corner points
	private static Vec3 cornerA = new Vec3(TableConstants.halfWidth, TableConstants.halfHeight, 0, true);
	/**
	 * A is (+w,+h), B (-w,+h), C (+w,-h), D (-w,-h); resolveCueCollision pairs them into the four
	 * cushion lines.
	 */
	private static Vec3 cornerB = new Vec3(-TableConstants.halfWidth, TableConstants.halfHeight, 0, true);
	private static Vec3 cornerC = new Vec3(TableConstants.halfWidth, -TableConstants.halfHeight, 0, true);
	private static Vec3 cornerD = new Vec3(-TableConstants.halfWidth, -TableConstants.halfHeight, 0, true);

	// scratch ball for collision checks
	private static BallState scratchBall = new BallState();

	// *** Constant arrays ***

	// row/column/order tables for rack formations
	private static final int[] rackRow      = {0,1,1,2,2,2,3,3,3,3,4,4,4,4,4};
	private static final int[] rackColumn   = {0,0,1,0,1,2,0,1,2,3,0,1,2,3,4};
	private static final int[] rackOrder    = {1,9,2,3,8,10,11,4,12,6,5,13,14,7,15};
	// yellow, green, brown, blue, pink, black
	public static final int[] ballTypeColors = {0xffff00, 0x00ff00, 0x94611e, 0x0000ff, 0xff20f0, 0x39394b};

	private static final int[] smallRackRow    = {0,1,1,2,2,2,3,3,4};
	private static final int[] smallRackColumn = {0,0,1,0,1,2,1,2,2};
	private static final int[] smallRackOrder  = {1,2,3,4,9,5,6,7,8};

	// layout 0 positions (cue ball first)
	private static final Vec3[] breakLayout = {
		new Vec3(13870,   -23470, -768, false),
		new Vec3(-16896,  -36330, -768, false),
		new Vec3(17110,   -36320, -768, false),
		new Vec3(441,     -36356, -768, false),
		new Vec3(285,     -34429, -768, false),
		new Vec3(190,     -32519, -768, false),
		new Vec3(35,      -30190, -768, false),
		new Vec3(-5,      -27957, -768, false),
		new Vec3(12800,   -18726, -768, false)
	};

	// layout 1 positions (cue ball first)
	private static final Vec3[] spotLayout = {
		new Vec3(-45,    371,    -768, false),
		new Vec3(-412,   6774,   -768, false),
		new Vec3(-5408,  4525,   -768, false),
		new Vec3(-6453,  139,    -768, false),
		new Vec3(-4717,  -6318,  -768, false),
		new Vec3(4153,   5835,   -768, false),
		new Vec3(7363,   306,    -768, false),
		new Vec3(6716,   3654,   -768, false),
		new Vec3(6862,   -3548,  -768, false),
		new Vec3(5354,   -6611,  -768, false),
		new Vec3(527,    -7922,  -768, false),
		new Vec3(-6631,  -3364,  -768, false)
	};

	// layout 2 positions (cue ball first)
	private static final Vec3[] endgameLayout = {
		new Vec3(-7142,  -18664, -768, false),
		new Vec3(-810,   11071,  -768, false),
		new Vec3(810,    11103,  -768, false),
		new Vec3(0,      9637,   -768, false)
	};

	// layout 3 positions (cue ball first)
	private static final Vec3[] fullRackLayout = {
		new Vec3(5201,   -26475, -768, false),
		new Vec3(5003,   -19420, -768, false),
		new Vec3(1744,   -20734, -768, false),
		new Vec3(-989,   -22611, -768, false),
		new Vec3(8146,   -17657, -768, false),
		new Vec3(-3414,  -22172, -768, false),
		new Vec3(-8917,  17809,  -768, false),
		new Vec3(-6028,  19686,  -768, false),
		new Vec3(-3380,  21485,  -768, false),
		new Vec3(-732,   23541,  -768, false),
		new Vec3(-1504,  -24979, -768, false),
		new Vec3(-3669,  -24473, -768, false),
		new Vec3(-1056,  21466,  -768, false),
		new Vec3(-2927,  23599,  -768, false),
		new Vec3(-11487, 15866,  -768, false),
		new Vec3(-9994,  25976,  -768, false)
	};

	// layout 4 positions (cue ball first)
	private static final Vec3[] cushionLayout = {
		new Vec3(-5660,  -18817, -768, false),
		new Vec3(-2570,  -18841, -768, false),
		new Vec3(-2352,  -13454, -768, false),
		new Vec3(-2352,  -16193, -768, false),
		new Vec3(-2787,  -21590, -768, false),
		new Vec3(-5730,  -21512, -768, false),
		new Vec3(13878,  35285,  -768, false),
		new Vec3(13699,  32715,  -768, false),
		new Vec3(13761,  29452,  -768, false),
		new Vec3(11012,  35363,  -768, false),
		new Vec3(-15895, 25340,  -768, false),
		new Vec3(-12733, 25340,  -768, false),
		new Vec3(-9408,  25418,  -768, false),
		new Vec3(-16012, 22334,  -768, false),
		new Vec3(16640,  35669,  -768, false)
	};

	// layout 5 positions (cue ball first)
	private static final Vec3[] clusterLayout = {
		new Vec3(0,      -26712, -768, false),
		new Vec3(2056,   -33490, -768, false),
		new Vec3(-2220,  -29998, -768, false),
		new Vec3(-4330,  -28272, -768, false),
		new Vec3(-78,    -31792, -768, false),
		new Vec3(0,      -15601, -768, false),
		new Vec3(78,     -13288, -768, false),
		new Vec3(-2173,  -14495, -768, false),
		new Vec3(14610,  33821,  -768, false),
		new Vec3(14431,  31251,  -768, false),
		new Vec3(12453,  32536,  -768, false),
		new Vec3(-16347, 4087,   -768, false),
		new Vec3(-16269, 6657,   -768, false),
		new Vec3(-14135, 5629,   -768, false),
		new Vec3(-4369,  -33539, -768, false)
	};

	// *** Static data ***

	// ball colours by ball number (1-9)
	public static final int[] ballColors = {0xffff00, 0x0000ff, 0xff0000, 0xff20f0, 0xfc6421, 0x00ff00, 0x94611e, 0x39394b, 0xfdfe83};
	// ball indices; -1 marks a potted ball
	public static final int[] ballIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8};

	/**
	 * Leaves every array and the potting queue null, so no other method can be called on this
	 * instance.
	 */
	public SnookerTable() {
	}

	// constructor: initializes game state with 'ballTotal' balls
	public SnookerTable(int ballTotal) {
		// The queue is static, so constructing a table drops any animation in progress from a
		// previous one.
		pottingQueue = new Vector();

		// ghost ball used for the aim guide
		cueBall = new BallState();

		tmpCueShot = new Vec3();
		tmpGhost = new Vec3();
		intersection = new Vec3();
		sortKeys = new int[ballTotal];

		// reset ball index table
		for (int i = 0; i < 9; i++) {
			// ballIndices is static and checkPockets overwrites entries with -1, so it must be
			// restored for a new game.
			ballIndices[i] = i;
		}

		// Must be set before the arrays below are sized from it.
		ballCount = ballTotal;
		balls = new BallState[ballCount];
		previousBalls = new BallState[ballCount];
		sortOrder = new int[ballCount];

		// pocket positions
		pockets = new Vec3[6];

		// start with standard table dimensions (before 24.8 scaling)
		cushionX = TableConstants.halfWidth;
		cushionY = TableConstants.halfHeight;
		pocketGap = TableConstants.pocketGap;
		ballRadius = TableConstants.ballRadius;

		// four corner pockets and two side pockets
		pockets[0] = new Vec3(-cushionX, -cushionY, 0, true);
		pockets[1] = new Vec3(cushionX, -cushionY, 0, true);
		pockets[2] = new Vec3(cushionX, cushionY, 0, true);
		pockets[3] = new Vec3(-cushionX, cushionY, 0, true);
		// The side pockets sit half a ball radius beyond the cushion line, level with the table
		// centre (y = 0).
		pockets[4] = new Vec3(cushionX + ballRadius / 2, 0, 0, true);
		pockets[5] = new Vec3(-(cushionX + ballRadius / 2), 0, 0, true);

		// create ball objects
		for (int i = ballCount-1; i >= 0; i--) {
			balls[i] = new BallState();
			// The ball number is stored in state; applyFriction treats state 0 as the cue ball.
			balls[i].state = i;
			previousBalls[i] = new BallState();
			sortOrder[i] = i;
			sortKeys[i] = -1;
		}

		// build score table: 162 at top (index 0), decreasing by 10 per ball
		scoreTable = new int[15];
		// i = 0 gives 162, i = 1 gives 152, down to i = 14 giving 22.
		for (int i = 0; i < 15; i++) {
			scoreTable[i] = 162 - i * 10;
		}

		// convert table coordinates to 24.8 format for fixed-point math
		cushionX = TableConstants.halfWidth << shiftBits;
		cushionY = TableConstants.halfHeight << shiftBits;
		pocketGap = TableConstants.pocketGap << shiftBits;
		ballRadius = TableConstants.ballRadius << shiftBits;
		// Multiplication binds tighter than the shift, so this is (r*r)<<8, not r*(r<<8).
		pocketRadiusSq = TableConstants.ballRadius * TableConstants.ballRadius << shiftBits;
		// limits for ball centres at the cushions
		cushionLimitX = cushionX - 768;
		// Every dimension from here on is in 24.8 units; the pockets built above keep the values
		// from before the conversion.
		cushionLimitY = cushionY - 768;
	}

	// *** Flag balls for rendering ***
	public final void flagNextBall() {
		// Recolouring also changes game logic: checkPockets and the first-contact switch match
		// balls by colour, and 0xff00ff matches none of their branches.
		balls[nextFlagIndex].colour = 0xff00ff;
		nextFlagIndex++;
	}

	// *** Sort balls by depth along the view direction ***
	private void sortByProjection(Vec3 cameraPos) {
		// Each key is the projection of a ball's offset from ball 0 onto the view direction, so
		// keys are relative depths with ball 0 at 0.
		Vec3 offset = new Vec3();
		// compute projection depth for each ball
		for (int i = ballCount-1; i >= 0; i--) {
			// Key i is computed for ball sortOrder[i], so the pairs stay matched however earlier
			// sorts left the order.
			offset.setDifference(balls[sortOrder[i]].cuePos, balls[0].cuePos);
			sortKeys[i] = Vec3.dot(cameraPos, offset);
		}
		// Sorts ascending, so render draws the smallest projections first and larger ones over
		// them.
		heapSort(sortKeys, ballCount);
	}

	/**
	 * Swaps the key and the ball index together; swapping keys alone would break the pairing with
	 * sortOrder.
	 */
	private void swapEntries(int[] keys, int i, int j) {
		int tempKey = keys[i];
		int tempOrder = sortOrder[i];
		keys[i] = keys[j];
		sortOrder[i] = sortOrder[j];
		keys[j] = tempKey;
		sortOrder[j] = tempOrder;
	}

	/**
	 * Restores the max-heap below pos, with end as the last index included; it follows the larger
	 * child until the parent is at least as big.
	 */
	private void siftDown(int[] keys, int pos, int end) {
		int child = (2 * pos) + 1;
		while(child <= end) {
			// With two children, move to the right one when it is larger; child < end ensures
			// child+1 is still inside the heap.
			if(child < end && keys[child] < keys[child+1]) {
				++child;
			}
			if(keys[pos] < keys[child]) {
				swapEntries(keys, pos, child);
				pos = child;
				child = (2 * pos) + 1;
			} else {
				// Pushing child past end is how the loop stops once the heap order holds.
				child = end + 1;
			}
		}
	}

	/**
	 * In-place heap sort that leaves keys ascending. It needs at least two entries, because the
	 * final step always reads keys[1].
	 */
	private void heapSort(int[] keys, int numElements) {
		// heapify
		for(int i = ((numElements/2)-1); i >= 0; i--) {
			// Heapify from the last parent, numElements/2 - 1, down to the root.
			siftDown(keys, i, numElements-1);
		}
		// sort: repeatedly move the heap top to the end
		for(int j = numElements-1; j > 1; j--) {
			// The largest key moves to slot j, and the heap shrinks to 0..j-1.
			swapEntries(keys, 0, j);
			siftDown(keys, 0, j-1);
		}
		// order the first two entries
		if(keys[0] > keys[1]){ swapEntries(keys, 0, 1);	}
	}

	// compute interpolated value for potting animation fade
	private int interpolateFade(long now, long startTime, int duration, int startVal, int endVal) {
		// Linear blend from startVal toward endVal. The elapsed fraction is taken in 8.8
		// ((now-startTime)<<8)/duration; for 125 ms of 250 that is 128. A start of 768 then gives
		// 768 - (768*128>>8) = 384.
		long fade = (startVal - endVal);
		// Past duration the fraction exceeds 256 and the result overshoots endVal, which is why
		// the caller clamps.
		fade = ((fade) * (((now - startTime) << shiftBits) / duration));
		int result = (int) ((startVal) - (fade >> shiftBits));
		return result;
	}

	// draw potting animations for all balls in the potting queue
	private void drawPottingEffects(Graphics gfx) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < pottingQueue.size(); i++) {
			BallState ball = (BallState)pottingQueue.elementAt(i);
			// For 250 ms after the pot, the ball's drawn radius shrinks toward 0 while a red 20x20
			// rectangle is drawn at its raw cuePos coordinates.
			if (now < ball.startTime + 250) {
				gfx.setColor(0xff, 0x00, 0x00);
				gfx.drawRect(ball.cuePos.x, ball.cuePos.y, 20, 20);
				// render still draws balls with onTable set, so the shrinking drawnRadius is what
				// makes a potted ball fade out.
				ball.drawnRadius = interpolateFade(now, ball.startTime, 250, ball.radius, 0);
				if (ball.drawnRadius < 0) {
					ball.drawnRadius = 0;
				}
			} else {
				// Once the fade ends, the radius is restored and the ball is taken off the table
				// and out of the queue.
				ball.drawnRadius = ball.radius;
				ball.startTime = 0L;
				ball.onTable = false;
				ball.finished = false;
				// Removing shifts later entries down while i still advances, so the entry that
				// moves into slot i is handled on the next call.
				pottingQueue.removeElementAt(i);
			}
		}
	}

	// *** Render all balls and aim guide to screen ***
	public final void render(Graphics gfx, int step, int u1, int v1, int u0, Projection proj, int rotY, boolean showAim, int clipOffset, int clipWidth, int clipHeight) {
		long dx;

		// Sorting only when nothing moves keeps the draw order fixed during a shot. anyBallMoving
		// also refreshes the speed sums, so they reflect its last call here.
		if (!anyBallMoving()) {
			sortByProjection(proj.viewDirection);
		}

		// project cue ball position to screen space
		tmpCueShot.project(balls[0].cuePos, proj);

		// draw aim line from cue ball toward cursor
		if (!anyBallMoving() && (aimGuideEnabled) && showAim && (pottingQueue.size() == 0) && balls[0].onTable && !GameState.hideGuides) {
			// The guide is drawn only while the table is at rest, no pot animation is running and
			// ball 0 is on the table.
			drawAimLine(gfx, rotY, u0, proj, tmpCueShot);
		}

		// render balls in sorted order
		for (int i = 0; i < ballCount; i++) {
			// project ball to screen space
			tmpCueShot.project(balls[sortOrder[i]].cuePos, proj);

			// Points at or behind the camera are skipped; this also keeps drawBall from dividing
			// by z = 0.
			if (tmpCueShot.z <= 0) continue;
			if (!(balls[sortOrder[i]].onTable)) continue;

			// The ghost is drawn just before ball 0, so ball 0 paints over it where they overlap.
			if (sortOrder[i] == 0) {
				// draw the aim ghost ball when it is near the cue ball
				dx = Vec3.distanceSq(cueBall.cuePos, balls[0].cuePos);
				// The ghost is drawn only while resolveCueCollision has left it within the 878906
				// squared-distance threshold of ball 0. It uses outline mode (showShadow false).
				if ((aimGuideEnabled) && !anyBallMoving() && showAim && !GameState.hideGuides && dx < 878906L) {
					tmpGhost.project(cueBall.cuePos, proj);
					drawBall(gfx, cueBall, step, v1, u1, u0, tmpGhost, false, true);
				}
			}

			// useClipping only gates the shadow fill in drawBall, so with clipOffset 0 the balls
			// are drawn without shadows.
			if (clipOffset != 0) {
				drawBall(gfx, balls[sortOrder[i]], step, v1, u1, u0, tmpCueShot, true, true);
			} else {
				drawBall(gfx, balls[sortOrder[i]], step, v1, u1, u0, tmpCueShot, true, false);
			}

		}

		// Runs after the balls are drawn, so the drawnRadius it sets is used on the next frame.
		if (pottingQueue.size() != 0) {
			drawPottingEffects(gfx);
		}

	}

	// draw the aim guide line from cue ball to the predicted impact point
	private void drawAimLine(Graphics gfx, int rotY, int u0, Projection proj, Vec3 tmpCueShot) {
		long x;
		long y;
		// project cue ball screen location
		int startX = ((tmpCueShot.x * u0) / tmpCueShot.z) + GameState.originX >> shiftBits;
		int startY = ((tmpCueShot.y * u0) / tmpCueShot.z) + GameState.originY >> shiftBits;

		// place ghost ball along aim direction for collision check
		cueBall.setPosition(balls[0].cuePos.x + ((FixedMath.sin(rotY)) << 7), (balls[0].cuePos.y + ((FixedMath.cos(rotY)) << 7)), -768);
		cueBall.moved = true;

		// find intersection with cushion or nearest ball
		resolveCueCollision(cueBall);

		// project shot line to screen space
		tmpPosition.project(cueBall.cuePos, proj);

		// draw shot line from cue ball to predicted impact point
		x = ((long) tmpPosition.x * u0 / tmpPosition.z) + GameState.originX;
		// Longs keep x*u0 and y*u0 from overflowing int before the divide by depth.
		y = ((long) tmpPosition.y * u0 / tmpPosition.z) + GameState.originY;
		gfx.setColor(0x60be4e);
		gfx.drawLine(startX, startY, (int) (x >> shiftBits), (int) (y >> shiftBits));
	}

	// draw a single ball sprite at the projected screen position
	private void drawBall(Graphics gfx, BallState ball, int step, int v1, int u1, int u0, Vec3 tmpCueShot, boolean showShadow, boolean useClipping) {
		// The screen centre is half of u1 by v1 in 24.8, so centerX and centerY are fixed-point
		// pixel positions.
		int centerX = (((tmpCueShot.x * u0) / tmpCueShot.z) + ((u1 << shiftBits) / 2));
		int centerY = (((tmpCueShot.y * u0) / tmpCueShot.z) + ((v1 << shiftBits) / 2));
		// The shadow centre sits 768 below the ball's projected y, less the step argument
		// (render's step, not ball.step).
		int shadowY = ((((tmpCueShot.y + 768) - step) * u0) / tmpCueShot.z) + ((v1 << shiftBits) / 2);

		int rx = ((ball.drawnRadius * u0) / tmpCueShot.z);
		int ry = ((ball.drawnRadius * u0) / tmpCueShot.z);

		int color = ball.colour;

		// skip if ball is off screen
		if (!((centerX > -(rx)) || ((centerX < ((u1 << shiftBits) + (rx)))))) {
			return;
		}
		if (!((centerY > -(ry)) || (centerY < ((u1 << shiftBits) + (ry))))) {
			return;
		}
		// skip if ball is too small to draw (a fading ball far away)
		if (ry < 2) {
			return;
		}

		int startY = centerY - ry;
		int endY = centerY + ry;
		// startMod rounds the top down and endMod rounds the bottom up to a pixel row (a multiple
		// of 256). For example startY 1300 becomes 1280 (row 5), and endY 2000 becomes 2048 (row
		// 8).
		int startMod = startY & 0xffffff00;
		int endMod = endY + 255 & 0xffffff00;

		// shadeOffset is the row's vertical position scaled so that +0x1000 is the top of the
		// ball, 0 the centre and -0x1000 the bottom.
		int shadeOffset = centerY - startMod;
		// One row is 256 fixed units, so each row moves the offset by 256 * 0x1000/ry >> 8. For ry
		// = 2048 (8 px) that is -512, and 16 rows run from +4096 to -4096.
		int shadeDelta = -0x100000 / ry;
		shadeOffset = (shadeOffset * -(shadeDelta)) >> shiftBits;

		// Number of pixel rows the ball covers before clipping.
		int rowStart = (endMod - startMod) >> shiftBits;

		// Rows above the screen are dropped, and the offset is advanced by the same number of
		// steps so the remaining rows keep their shape. startMod -768 drops 3 rows.
		if (startMod < 0) {
			int rows = -(startMod >> shiftBits);
			shadeOffset += (shadeDelta) * rows;
			rowStart -= rows;
			startMod = 0;
		}
		int row = (startMod) >> shiftBits;

		// Rows past the bottom edge v1 are dropped from the count.
		if ((endMod >> shiftBits) > v1) {
			rowStart -= (endMod >> shiftBits) - v1;
		}

		int framesRemaining = 0;
		int frameBlankHeight = 0;

		// Splits the rows into a full-colour top section and a darker lower section. rowStart 11
		// with step 64 gives 11*64>>8 = 2, raised to 5 (half of 11), then rebalanced to 6 on top
		// and 5 below. Balls of 3 rows or fewer get only the top section.
		if (rowStart > 3) {
			frameBlankHeight = (rowStart * step) >> shiftBits;
			// the top section covers at least half of the rows
			if (frameBlankHeight < (rowStart >> 1)) {
				frameBlankHeight = rowStart >> 1;
			}
			framesRemaining = rowStart - frameBlankHeight;
			// move one row to the top section if it is the smaller one
			if (frameBlankHeight < framesRemaining) {
				framesRemaining--;
				frameBlankHeight++;
			}
		} else {
			frameBlankHeight = rowStart;
		}

		// shadows //

		if (showShadow) {
			// shadow curve data //
			int shY = ry / 2;
			// The shadow is an ellipse half as tall as the ball with the same half-width, clipped
			// and stepped exactly like the ball rows.
			int shStartY = shadowY - shY;
			int shEndY = shadowY + shY;
			int shStartMod = shStartY & 0xffffff00;
			int shEndMod = shEndY + 255 & 0xffffff00;

			int shShadeOffset = shadowY - shStartMod;
			// shY = ry/2 is at least 1 here because ry >= 2, so the division is defined.
			int shShadeDelta = -0x100000 / shY;
			shShadeOffset = (shShadeOffset * -(shShadeDelta)) >> shiftBits;

			int shRows = (shEndMod - shStartMod) >> shiftBits;
			if (shStartMod < 0) {
				int rows = -(shStartMod >> shiftBits);
				shShadeOffset += (shShadeDelta) * rows;
				shRows -= rows;
				shStartMod = 0;
			}
			int shRow = (shStartMod) >> shiftBits;
			if ((shEndMod >> shiftBits) > v1) {
				shRows -= (shEndMod >> shiftBits) - v1;
			}

			// draw shadow //
			gfx.setColor(0x154e01);
			// Rows whose offset is at or beyond ±0x1000 lie outside the ellipse and only advance
			// the counters.
			while (shRows-- > 0) {
				if (shShadeOffset > -(0x1000) && shShadeOffset < 0x1000) {
					// (offset*offset)>>16 runs from 0 at the centre to 255 just inside the edge,
					// so the fadeTable index runs from 255 to 0. The looked-up value scaled by rx
					// gives the row's half-width in 24.8.
					int sx = Vec3.fadeTable[0xff - ((shShadeOffset * shShadeOffset) >> 16)];
					sx = (sx*rx) >> shiftBits;
					int shStartX = (centerX - sx) >> shiftBits; // center row x
					int shEndX = (centerX + sx) >> shiftBits; // - center row x
					// The loop advances row and offset even when nothing is filled.
					if (useClipping) {
						gfx.fillRect(shStartX, shRow, shEndX - shStartX, 1);
					}
				}
				shRow++;
				shShadeOffset += shShadeDelta;
			}
			// end shadow(s) //
		}

		// end shadow //

		// draw solid circle (top section) //
		gfx.setColor(ball.colour);
		int sx;
		// Nothing is drawn when no rows remain after clipping.
		if (frameBlankHeight > 0) {
			while (frameBlankHeight-- > 0) {
				if (shadeOffset > -(0x1000) && shadeOffset < 0x1000) {
					sx = Vec3.fadeTable[0xff-((shadeOffset * shadeOffset ) >> 16)];
					sx = (sx*rx) >> shiftBits;
					int x = (centerX-sx) >> shiftBits; // center row x
					// With showShadow false only a pixel at each edge of the row is plotted, which
					// draws the ghost ball as an outline.
					if (showShadow) {
						gfx.fillRect(x, row, ((centerX+sx) >> shiftBits) - x, 1);
					}
					else{
						gfx.fillRect(x, row, 1, 1);
						gfx.fillRect(((centerX+sx) >> shiftBits) - 2, row, 1, 1);
					}
				}
				row++;
				shadeOffset += shadeDelta;
			}
			// draw circle gradient //
			gfx.setColor(((color & ~0x010101) >> 1) + ((color & ~0x030303) >> 2));
			// The offset and row where the darker section starts are kept so the highlight can be
			// drawn over them.
			int tempY = shadeOffset; // start of the lower section, reused for the highlight
			int tempRow = row;
			while (framesRemaining > 0) {
				framesRemaining--;
				if (shadeOffset > -(0x1000) && shadeOffset < 0x1000) {
					sx = Vec3.fadeTable[0xff-((shadeOffset * shadeOffset ) >> 16)];
					sx = (sx*rx) >> shiftBits;
					int x = (centerX-sx) >> shiftBits; // center row x
					if (showShadow) {
						gfx.fillRect(x, row, ((centerX+sx) >> shiftBits) - x, 1);
					}
					else {
						gfx.fillRect(x, row, 1, 1);
						gfx.fillRect(((centerX+sx) >> shiftBits) - 2, row, 1, 1);
					}
				}
				row++;
				shadeOffset += shadeDelta;
			}
			// end circle gradient //
			// draw circle specular //
			if (showShadow) {
				// Redraws the first five rows of the darker section in the full colour, inset by
				// 0, 1, 4, 9 and 16 pixels on each side, which gives a rounded highlight.
				shadeOffset = tempY;
				int shineY = tempRow;
				// draw center circle
				gfx.setColor(color);
				int specRows = 5;
				int specMod = 0;
				while (specRows-- > 0) {
					if (shadeOffset > -(0x1000) && shadeOffset < 0x1000) {
						sx = Vec3.fadeTable[0xff-((shadeOffset * shadeOffset ) >> 16)];
						sx = (sx*rx) >> shiftBits;
						int startX = ((centerX-sx) >> shiftBits)+(specMod*specMod);
						int endX   = ((centerX+sx) >> shiftBits)-(specMod*specMod);
						gfx.fillRect(startX, shineY, endX - startX, 1);
					}
					specMod++;
					shineY++;
					shadeOffset += shadeDelta;
				}
			}
			// end circle specular //
		}
		// end solid circle //
	}

	// set the cue ball velocity from the aim angle and shot power
	public final void setAimFromAngle(int rotY, int shotPower) {
		// The shot power is split by the sine and cosine of the aim angle, with the product
		// shifted back down by 8.
		balls[0].velocity.x = (FixedMath.sin(rotY) * shotPower)>>shiftBits;
		balls[0].velocity.y = (FixedMath.cos(rotY) * shotPower)>>shiftBits;
		// A separate copy, so applyFriction can normalise and scale it without touching the ball's
		// velocity.
		aimVector = new Vec3(balls[0].velocity);
	}

	// find the nearest collision point along the cue ball's intended path
	private int resolveCueCollision(BallState ghost) {
		// scratchBall's velocity is the whole segment from ball 0 to the ghost, so collidesWith
		// treats the full aim line as one tick of motion. Each hit moves the ghost to the contact
		// point and shortens the segment. A later ball only replaces the ghost if it lies on that
		// shorter path, which leaves the ghost at the nearest ball.
		int collisionCount = 0;
		// found collision with ball?
		scratchBall.cuePos.x = balls[0].cuePos.x;
		scratchBall.cuePos.y = balls[0].cuePos.y;
		scratchBall.cuePos.z = balls[0].cuePos.z;
		scratchBall.velocity.setDifference(ghost.cuePos, balls[0].cuePos);
		for (int i = 1; i < ballCount; i++) {
			// check only balls on table
			if (balls[i].onTable) {
				if (collidesWith(scratchBall, balls[i])) {
					collisionCount++;
					// setupRack and the reset below leave ghost.step near Integer.MAX_VALUE, so
					// any contact step passes this test.
					if (scratchBall.step <= ghost.step) {
						ghost.cuePos.x = scratchBall.cuePos.x;
						ghost.cuePos.y = scratchBall.cuePos.y;
						ghost.cuePos.z = scratchBall.cuePos.z;
					}
				}
				// collidesWith moved scratchBall, so it is rewound to ball 0 and its segment
				// rebuilt toward the possibly moved ghost.
				scratchBall.cuePos.x = balls[0].cuePos.x;
				scratchBall.cuePos.y = balls[0].cuePos.y;
				scratchBall.cuePos.z = balls[0].cuePos.z;
				scratchBall.velocity.setDifference(ghost.cuePos, balls[0].cuePos);
			}
		}
		// Reset so the next call accepts any contact again.
		ghost.step = Integer.MAX_VALUE;
		int tableX = TableConstants.halfWidth << shiftBits;
		int tableY = TableConstants.halfHeight << shiftBits;
		// found collision with cushion?
		if (collisionCount == 0) {
			intersection = intersectSegments(balls[0].cuePos, ghost.cuePos, cornerA, cornerB);
			// intersectSegments returns the origin for a miss, so any result with a zero x or y
			// counts as no hit. The hit must also lie within the edge's length.
			if (!((intersection.y == 0) || (intersection.x == 0)) && (intersection.x >= -tableX) && (intersection.x <= tableX)) {
				ghost.cuePos = intersection;
				return 1;
			}
			intersection = intersectSegments(balls[0].cuePos, ghost.cuePos, cornerC, cornerD);
			if (!((intersection.y == 0) || (intersection.x == 0)) && (intersection.x >= -tableX) && (intersection.x <= tableX)) {
				ghost.cuePos = intersection;
				return 1;
			}
			intersection = intersectSegments(balls[0].cuePos, ghost.cuePos, cornerA, cornerC);
			if (!((intersection.y == 0) || (intersection.x == 0)) && (intersection.y >= -tableY) && (intersection.y <= tableY)) {
				ghost.cuePos = intersection;
				return 1;
			}
			intersection = intersectSegments(balls[0].cuePos, ghost.cuePos, cornerB, cornerD);
			if (!((intersection.y == 0) || (intersection.x == 0)) && (intersection.y >= -tableY) && (intersection.y <= tableY)) {
				ghost.cuePos = intersection;
				return 1;
			}
		}
		// Returns 1 only for a cushion hit; a ball hit or no hit returns 0.
		return 0;
	}

	// compute the intersection point of two line segments
	private Vec3 intersectSegments(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4) {
		// p1 and p2 give the aim line and p3 and p4 the cushion line. s is the distance along
		// p1→p2 in 8.8 units of that segment's length. Only s < 0, which is behind p1, is
		// rejected, so the point may lie beyond p2.
		Vec3 hit = new Vec3();
		// The cross product of the two directions, shifted down by 8; zero means parallel lines.
		long den = (((long) (p4.y - p3.y) * (p2.x - p1.x) >> shiftBits) - ((long) (p4.x - p3.x) * (p2.y - p1.y) >> shiftBits));
		if (den == 0) {
			// lines are parallel
			return new Vec3(0, 0, 0, true);
		}
		// Example: p1 = (0,0), p2 = (256,256) and the edge y = 2560 from x = -5120 to 5120. den =
		// -10240 and s = 10240*(-2560)/(-10240) = 2560, which is 10.0 segment lengths.
		long s = (((long) p4.x - p3.x) * ((long) p1.y - p3.y) - ((long) p4.y - p3.y) * ((long) p1.x - p3.x)) / den;
		if (s < 0) {
			return new Vec3(0, 0, 0, true);
		}
		// Continuing the example, dx = dy = 2560*256 >> 8 = 2560, so the hit is (2560, 2560).
		long dx = (s * ((long) p2.x - p1.x) >> shiftBits);
		long dy = (s * ((long) p2.y - p1.y) >> shiftBits);
		hit.x = p1.x + (int) dx;
		hit.y = p1.y + (int) dy;
		return hit;
	}

	/**
	 * Called once per tick for each moving ball, before its pocket and cushion checks.
	 */
	private void applyFriction(BallState ball) {
		// For ball 0 each tick removes 1/32 of the sum of velocity and the spin vector. The spin
		// vector is aimVector scaled by spin.y, with its sign set by the branch below. spin.y
		// itself decays by 1/16.
		if (ball.state == 0) {          // cue ball: apply spin
			// aimVector is reused and rescaled every tick, so setAimFromAngle must have run before
			// the first tick of a shot.
			aimVector.normalize();
			aimVector.scale(ball.spin.y);
			if (ball.spin.y < 0) {
				// negative spin: reverse the spin vector
				aimVector.scale(-256);
				ball.velocity.x -= ((aimVector.x + ball.velocity.x) >> 5);
				ball.velocity.y -= ((aimVector.y + ball.velocity.y) >> 5);
			} else {
				ball.velocity.x -= ((-aimVector.x + ball.velocity.x) >> 5);
				ball.velocity.y -= ((-aimVector.y + ball.velocity.y) >> 5);
			}
			// additional spin decay
			ball.spin.y -= ball.spin.y >> 4;
		} else {
			// linear velocity decay
			ball.velocity.x -= (ball.velocity.x >> 5);
			// Each tick removes 1/32 of each component, so 3200 becomes 3100. Because >> rounds
			// toward minus infinity, positive values below 32 stop shrinking this way.
			ball.velocity.y -= (ball.velocity.y >> 5);
		}
		// Stop ball if speed is very low
		if ((ball.velocity.speed() < 14 && (FixedMath.abs(ball.spin.y) < 60))) {
			// Stops the ball outright once speed and spin fall below the thresholds, rather than
			// waiting on the shift-based decay.
			ball.velocity.x = 0;
			ball.velocity.y = 0;
		}
		// Stop spin if it's very low
		if ((FixedMath.abs(ball.spin.y) < 60)) {
			// Spin below 60 is dropped to zero whether or not the ball stopped.
			ball.spin.y = 0;
		}
	}

	// advance all ball physics by one tick
	public final void stepPhysics() {
		// For each ball, from the highest index down: apply friction, test pockets, bounce off
		// cushions, resolve contacts with every other ball on the table, then add velocity to
		// position. Later balls see the velocities that earlier collisions in the same tick
		// already changed.
		int dx, dy, sx, dot, ll, l, l2, u, vellen = 0;

		for (int i = ballCount-1; i >= 0; i--) {
			// active is cleared here and set only after the position update at the end of the
			// loop.
			balls[i].active = false;
			// store previous position for collision response
			previousBalls[i].cuePos.x = balls[i].cuePos.x;
			// The moved flag lets a ball be processed even when it has no motion or is off the
			// table.
			if ((balls[i].hasMotion() && balls[i].onTable) || (balls[i].moved)) {
				// friction
				applyFriction(balls[i]);
				// pocket detection
				checkPockets(balls[i]);
				// cushion reflection
				bounceOffCushions(balls[i], false);
				// ball-ball collision
				for (int k = ballCount-1; k >= 0; k--) {
					// check distance against all balls except itself (and non-active balls)
					if (!(i != sortOrder[k]
							&& balls[sortOrder[k]].onTable)) {
						continue;
					}
					// Separation from the partner ball, taken through sortOrder.
					dx = balls[sortOrder[k]].cuePos.x - balls[i].cuePos.x;
					dy = balls[sortOrder[k]].cuePos.y - balls[i].cuePos.y;

					// Squared centre distance, shifted down by 8 to stay in 24.8; sx is that minus
					// the squared contact distance.
					dx = (int) ((long) dx * dx + (long) dy * dy >> shiftBits);
					sx = dx - balls[i].diameterSq;

					// Squared speed in the same units; if it is below the remaining gap the pair
					// cannot meet this tick.
					vellen = (int) ((long) balls[i].velocity.x * balls[i].velocity.x + (long) balls[i].velocity.y * balls[i].velocity.y >> shiftBits);

					if (vellen < sx) {
						continue;
					}

					// A fresh copy each time, so normalising it leaves the ball's velocity
					// unchanged.
					tmpImpulse = new Vec3(balls[i].velocity);
					tmpImpulse.normalize();

					tmpRelative.setDifference(balls[sortOrder[k]].cuePos, balls[i].cuePos);
					dot = Vec3.dot(tmpImpulse, tmpRelative);
					// A non-positive projection means the partner is beside or behind the
					// direction of travel.
					if (dot <= 0) {
						continue;
					}

					ll = tmpRelative.length();
					// Squared perpendicular distance from the partner's centre to the line of
					// travel. If it reaches diameterSq the path passes clear.
					l2 = ((ll * ll) - (dot * dot)) >> shiftBits;
					if (l2 >= balls[i].diameterSq) {
						continue;
					}

					// l is the squared half-chord, so dot - sqrt(l) is the distance travelled
					// until the balls touch.
					l = balls[i].diameterSq - l2;
					if (l < 0) {
						continue;
					}

					// Skips when the squared contact distance, approximated as dot² - l, exceeds
					// the squared speed, that is when contact lies beyond this tick's move.
					if (vellen < ((dot*dot) >> shiftBits) - l) continue;

					u = dot - Vec3.sqrt(l);
					// Moves only 236/256 (about 92%) of the way to contact, so the balls stay just
					// apart. A contact 1000 away gives a move of 921.
					int scale = 236;
					u = ((u * scale) >> shiftBits);
					tmpImpulse.scale(u);
					// The move toward the partner is recorded in step.
					balls[i].step = u;
					balls[i].cuePos.x += tmpImpulse.x;
					balls[i].cuePos.y += tmpImpulse.y;

					// ball-ball sound effect
					if ((GameState.soundLevel == 1) && (vellen > 351)) {
						// Played only at soundLevel 1 and when the squared speed exceeds 351. A
						// failed start is printed and the collision goes on.
						try {
							GameState.soundThreads[0].start();
						} catch (Exception we) {
							System.out.println("could not play sound effect: " + we);
							we.printStackTrace();
						}
					}

					// Unit vector along the line of centres.
					tmpVelocity.setDifference(balls[sortOrder[k]].cuePos, balls[i].cuePos);
					tmpVelocity.normalize();

					// Relative speed along that line. Below, it is taken from this ball and given
					// to the partner: an equal-mass elastic exchange. Head-on with the partner at
					// rest, the moving ball stops and the partner takes its speed.
					dx = Vec3.dot(balls[i].velocity, tmpVelocity) - Vec3.dot(balls[sortOrder[k]].velocity, tmpVelocity);
					tmpVelocity.scale(dx);

					balls[i].targetPos.setDifference(balls[i].velocity, tmpVelocity);
					balls[sortOrder[k]].targetPos.setSum(balls[sortOrder[k]].velocity, tmpVelocity);

					// Each velocity now refers to the ball's targetPos object rather than a copy.
					balls[sortOrder[k]].velocity = balls[sortOrder[k]].targetPos;
					balls[i].velocity = balls[i].targetPos;

					// track first ball contacted
					if (firstContactPending) {
						// Records the colour of the first ball struck by whichever moving ball
						// makes the first contact. The cue colour 0xfff8d2 has no case, but it
						// still clears firstContactPending.
						switch (balls[sortOrder[k]].colour) {
							case 0x0000ff://blue
								pocketFlags |= 0x2000;
								break;
							case 0x00ff00://green
								pocketFlags |= 0x800;
								break;
							case 0x39394b://black
								pocketFlags |= 0x8000;
								break;
							case 0x94611e://brown
								pocketFlags |= 0x1000;
								break;
							case 0xfc6421:
								pocketFlags |= 0x10000;
								break;
							case 0xfdfe83:
								pocketFlags |= 0x40000;
								break;
							case 0xff0000://red
								pocketFlags |= 0x20000;
								break;
							case 0xff20f0://pink
								pocketFlags |= 0x4000;
								break;
							case 0xffff00://yellow
								pocketFlags |= 0x400;
								break;
							default:
								break;
						}
						firstContactPending = false;
					}
				}
				// Always reached with active false in this method, so the ball always moves by its
				// velocity after the collision pass.
				if (!balls[i].active) {
					balls[i].cuePos.x += balls[i].velocity.x;
					balls[i].cuePos.y += balls[i].velocity.y;
					balls[i].active = true;
				}
			}
		}
	}

	// check if ball has fallen into a pocket
	private void checkPockets(BallState ball) {
		// Side pockets are found by coordinates: beyond cushionLimitX on either side with |y| <
		// pocketGap. Corner pockets are found by squared distance to pockets 0 to 3. A pot sets
		// the colour's bit, marks its ballIndices slot as -1, snaps the ball to the pocket and
		// queues it for the fade.
		long dx;
		Vec3 tmpPocket = new Vec3();
		// side pocket methods
		if ( (ball.cuePos.x > cushionLimitX && ball.cuePos.y > -pocketGap && ball.cuePos.y < pocketGap)
			|| (ball.cuePos.x < -cushionLimitX && ball.cuePos.y > -pocketGap && ball.cuePos.y < pocketGap)
		) {
			// Balls are identified by colour, so a recoloured ball gets no bit.
			if (ball.colour == 0xfff8d2) {
				pocketFlags |= 0x1;
			} else if (ball.colour == 0xffff00) {
				pocketFlags |= 0x4;
				// Score bookkeeping happens only when fullRack is false. Each 0xffff00 pot is
				// recorded in foulScores, and each red in pottedScores further down.
				if (!(fullRack)) {
					colorsLeft--;
					foulScores[foulScoreCount++] = scoreTable[scoreIndex];
					scoreIndex++;
				}
				// Each ballIndices slot is the position of the ball's colour in ballColors, for
				// example 0xffff00 at 0 and 0x0000ff at 1.
				ballIndices[0] = 0xffffffff;
			} else if (ball.colour == 0x0000ff) {
				pocketFlags |= 0x20;
				ballIndices[1] = 0xffffffff;
			} else if (ball.colour == 0xff0000) {
				pocketFlags |= 0x2;
				redPotCount++;
				redsLeft--;
				if (!(fullRack)) {
					pottedScores[pottedScoreCount++] = scoreTable[scoreIndex];
					scoreIndex++;
				}
				ballIndices[2] = 0xffffffff;
			} else if (ball.colour == 0xff20f0) {
				pocketFlags |= 0x40;
				ballIndices[3] = 0xffffffff;
			} else if (ball.colour == 0xfc6421) {
				pocketFlags |= 0x100;
				ballIndices[4] = 0xffffffff;
			} else if (ball.colour == 0x00ff00) {
				pocketFlags |= 0x8;
				ballIndices[5] = 0xffffffff;
			} else if (ball.colour == 0x94611e) {
				pocketFlags |= 0x10;
				ballIndices[6] = 0xffffffff;
			} else if (ball.colour == 0x39394b) {
				pocketFlags |= 0x80;
				ballIndices[7] = 0xffffffff;
			} else if (ball.colour == 0xfdfe83) {
				pocketFlags |= 0x200;
				ballIndices[8] = 0xffffffff;
			}
			// Snaps the ball to the centre of the side pocket half a pocketGap outside the
			// cushion, which keeps the cushion bounce (skipped for finished balls) from pushing it
			// back.
			if (ball.cuePos.x > 0) { ball.cuePos.x = (TableConstants.halfWidth << shiftBits) + (pocketGap >> 1); }
			else if (ball.cuePos.x < 0) { ball.cuePos.x = -(TableConstants.halfWidth << shiftBits) - (pocketGap >> 1); }
			ball.cuePos.y = 0;
			// finished stops bounceOffCushions from moving the ball on its x sides;
			// drawPottingEffects clears it when the fade ends.
			ball.finished = true;
			ball.startTime = System.currentTimeMillis();
			pottingQueue.addElement(ball);
			ball.setTarget(0, 0, 0);
			return;
		}
		// corner pockets
		for (int i = 3; i >= 0; i--) {
			// Corner test without a return, so all four corners are measured.
			tmpPocket.x = ball.cuePos.x - pockets[i].x;
			tmpPocket.y = ball.cuePos.y - pockets[i].y;
			// Each square is shifted down by 8 before adding, in the same units as pocketRadiusSq.
			dx = ((long) tmpPocket.x * tmpPocket.x >> shiftBits) + ((long) tmpPocket.y * tmpPocket.y >> shiftBits);
			if (dx < pocketRadiusSq) {
				if (ball.colour == 0xfff8d2) {
					pocketFlags |= 0x1;
				} else if (ball.colour == 0xffff00) {
					pocketFlags |= 0x4;
					if (!(fullRack)) {
						colorsLeft--;
						foulScores[foulScoreCount++] = scoreTable[scoreIndex];
						scoreIndex++;
					}
					ballIndices[0] = 0xffffffff;
				} else if (ball.colour == 0x0000ff) {
					pocketFlags |= 0x20;
					ballIndices[1] = 0xffffffff;
				} else if (ball.colour == 0xff0000) {
					pocketFlags |= 0x2;
					redPotCount++;
					redsLeft--;
					if (!(fullRack)) {
						pottedScores[pottedScoreCount++] = scoreTable[scoreIndex];
						scoreIndex++;
					}
					ballIndices[2] = 0xffffffff;
				} else if (ball.colour == 0xff20f0) {
					pocketFlags |= 0x40;
					ballIndices[3] = 0xffffffff;
				} else if (ball.colour == 0xfc6421) {
					pocketFlags |= 0x100;
					ballIndices[4] = 0xffffffff;
				} else if (ball.colour == 0x00ff00) {
					pocketFlags |= 0x8;
					ballIndices[5] = 0xffffffff;
				} else if (ball.colour == 0x94611e) {
					pocketFlags |= 0x10;
					ballIndices[6] = 0xffffffff;
				} else if (ball.colour == 0x39394b) {
					pocketFlags |= 0x80;
					ballIndices[7] = 0xffffffff;
				} else if (ball.colour == 0xfdfe83) {
					pocketFlags |= 0x200;
					ballIndices[8] = 0xffffffff;
				}
				// The ball is placed at the pocket centre, where the fade is drawn.
				ball.cuePos.x = pockets[i].x;
				ball.cuePos.y = pockets[i].y;
				ball.finished = true;
				ball.startTime = System.currentTimeMillis();
				pottingQueue.addElement(ball);
				ball.setTarget(0, 0, 0);
			}
		}
	}

	// check if any ball has motion
	public final boolean anyBallMoving() {
		// Counts balls with motion, on or off the table. As a side effect it rebuilds
		// rightSpeedSum and leftSpeedSum, which render and any other caller therefore change.
		int c = 0;
		rightSpeedSum = 0;
		leftSpeedSum = 0;
		// loop through balls
		for (int i = ballCount-1; i >= 0; i--) {
			if (balls[i].hasMotion()) {
				c++;
				// The split is by the sign of y; a ball at y = 0 counts toward leftSpeedSum.
				if (balls[i].cuePos.y > 0)
					rightSpeedSum += balls[i].velocity.speed();
				else
					leftSpeedSum += balls[i].velocity.speed();
			}
		}
		return c > 0;
	}

	// *** Bounce the ball off the cushions and turn its side spin into velocity ***
	private static void bounceOffCushions(BallState ball, boolean applySpin) {
		// bounce vertical bank if ball is still in play
		if ((ball.cuePos.x < -cushionLimitX) && !ball.finished) {
			// Static because it reads only the static limits. Hitting a cushion clamps the centre
			// to the limit, reverses the velocity across the cushion and turns spin.x into
			// velocity along it (150 per unit of spin, with the sign set by the cushion), then
			// clears spin.x. With spin.x = 2 the added velocity is ±300.
			ball.cuePos.x = -cushionLimitX;
			ball.velocity.x *= -1;
			ball.velocity.y = ball.velocity.y + (150 * -ball.spin.x);
			ball.spin.x = 0;
		} else if((ball.cuePos.x > cushionLimitX) && !ball.finished) {
			// bounce vertical bank if ball is still in play
			ball.cuePos.x = cushionLimitX;
			ball.velocity.x *= -1;
			ball.velocity.y = ball.velocity.y + (150 * ball.spin.x);
			ball.spin.x = 0;
		}
		// With applySpin true the y cushions do not bounce the ball; y is only clamped to between
		// -cushionLimitY and -17664.
		if (!applySpin) {
			// bounce horizontal bank
			if (ball.cuePos.y < -cushionLimitY) {
				ball.cuePos.y = -cushionLimitY;
				ball.velocity.y *= -1;
				ball.velocity.x = ball.velocity.x + (150 * ball.spin.x);
				ball.spin.x = 0;
			} else if(ball.cuePos.y > cushionLimitY) {
				// bounce horizontal bank
				ball.cuePos.y = cushionLimitY;
				ball.velocity.y *= -1;
				ball.velocity.x = ball.velocity.x + (150 * -ball.spin.x);
				ball.spin.x = 0;
			}
		} else {
			// keep the ball within the lower area of the table
			if (ball.cuePos.y > -(17664) && applySpin) {
				ball.cuePos.y = -(17664);
			} else if(ball.cuePos.y < -cushionLimitY) {
				ball.cuePos.y = -cushionLimitY;
			}
		}
	}

	// return true if two balls are overlapping
	public static boolean areBallsOverlapping(BallState ball1, BallState ball2) {
		// True when the squared distance is at most 9216 (96²).
		if (Vec3.distanceSq(ball2.cuePos, ball1.cuePos) > 9216L) {
			return false;
		} else {
			return true;
		}
	}

	// is the point close enough to a ball position to consider a collision
	public static boolean isNearPoint(BallState ball, Vec3 point) {
		// Same squared-distance threshold as areBallsOverlapping, measured against a bare point.
		if (Vec3.distanceSq(point, ball.cuePos) > 9216L) {
			return false;
		} else {
			return true;
		}
	}

	// check for a collision between the moving ball and another ball
	private boolean collidesWith(BallState ball, BallState ball2) {
		// Same test as the contact step in stepPhysics, with an extra check that contact falls
		// within the velocity length. On a hit it moves ball to 236/256 of the contact distance
		// and stores that distance in step, which resolveCueCollision compares.
		int dx, dy, sx, dot, l, l2, u;
		dx = (ball2.cuePos.x - ball.cuePos.x);
		dy = (ball2.cuePos.y - ball.cuePos.y);
		dx = (int) ((long) dx * dx + (long) dy * dy >> shiftBits);
		sx = dx - ball.diameterSq;
		// vellen is the squared length of the segment being tested.
		int vellen = (int) ((long) ball.velocity.x * ball.velocity.x + (long) ball.velocity.y * ball.velocity.y >> shiftBits);
		if (vellen < sx) {
			return false;
		}
		tmpImpulse = new Vec3(ball.velocity);
		tmpImpulse.normalize();
		tmpRelative.setDifference(ball2.cuePos, ball.cuePos);
		dot = Vec3.dot(tmpImpulse, tmpRelative);
		if (dot <= 0) {
			return false;
		}
		int ll = tmpRelative.length();
		l2 = ((ll * ll) - (dot * dot)) >> shiftBits;
		if (l2 >= ball.diameterSq) {
			return false;
		}
		l = ball.diameterSq - l2;
		if (l < 0) {
			return false;
		}
		u = dot - Vec3.sqrt(l);
		// Rejects contacts farther along than the segment is long, which limits the aim line to
		// its current end.
		int u2 = FixedMath.sqrt(vellen);
		if (u2 < u) {
			return false;
		}
		// The same 236/256 shortening as stepPhysics, so the ghost stops just short of the target
		// ball.
		u = (u * 236) >> shiftBits;
		tmpImpulse.scale(u);
		ball.step = u;
		ball.cuePos.x += tmpImpulse.x;
		ball.cuePos.y += tmpImpulse.y;
		return true;
	}

	// setup the rack with the current game formation
	public final void setupRack() {

		// set rack formation //

		colorsLeft = 7;

		// Resets the colour and red counts and places ball 0 and the ghost for the current mode.
		// Then it either builds a full red triangle plus six colours (fullRack), a 15-ball rack
		// from rackOrder (altRackMode), or a 9-ball diamond using ballColors. Colours are assigned
		// here, and checkPockets and stepPhysics read pots and contacts from them.
		if (fullRack) {
			redsLeft = 15;
			if (GameState.layoutMode == 2) { balls[0].setPosition(0, (-23470 + 9163), -768); }
			else { balls[0].setPosition(3328, -22272, -768); }
		} else {
			redsLeft = 7;
			balls[0].setPosition(0, -17920, -768);
		}
		balls[0].setTarget(0, 0, 0);
		balls[0].colour = 0xfff8d2;
		balls[0].onTable = true;
		cueBall.colour = 0xffffff;
		cueBall.setTarget(0, 0, 0);
		// A step near Integer.MAX_VALUE lets the first contact found by resolveCueCollision pass
		// its step test.
		cueBall.step = 2147482879;
		cueBall.onTable = true;

		if (fullRack) {
			// full rack
			int i;
			// Balls 1 to ballCount-7 are reds, leaving the last six slots for the colours. Each
			// column is 1536 apart, each row shifts back half a column and both are stretched by
			// 270/256. Row 2, column 1 lands at (0, 20480 + 3240) = (0, 23720).
			for (i = 1; i < (ballCount)-6; i++) {
				if (!(GameState.layoutMode == 3)) {
					// normal rack formation
					balls[i].setPosition(((1536*rackColumn[i-1]) - (768*rackRow[i-1])) * 270/256, 20480+(rackRow[i-1]*768*2*270/256), -768);
				} else {
					// only the first four reds are placed
					if (i <= 3) {
						// The first three reds take small-rack slots 0 to 2: (0,20480),
						// (-810,22100) and (810,22100).
						balls[i].setPosition(((1536*smallRackColumn[i-1]) - (768*smallRackRow[i-1])) * 270/256, 20480+(smallRackRow[i-1]*768*2*270/256), -768);
					} else if (i == 4) {
						// The fourth red uses column entry 4 with row entry 3, which gives
						// (0,23720) and closes a diamond. Reds past the fourth keep their old
						// positions and are taken off the table below.
						balls[i].setPosition(((1536*smallRackColumn[i]) - (768*smallRackRow[i-1])) * 270/256, 20480+(smallRackRow[i-1]*768*2*270/256), -768);
					}
				}
				balls[i].setTarget(0, 0, 0);
				balls[i].colour = 0xff0000;

				switch(GameState.layoutMode) {
					case -1:
					case 0:
					case 1:
						balls[i].onTable = true;
						break;
					case 2:
						// In mode 2 every red index below 16 is taken off the table and redsLeft
						// drops once for each.
						if (i < 16) {
							balls[i].onTable = false;
							redsLeft--;
						}
						break;
					case 3:
						if (i <= 4) { balls[i].onTable = true; }
						if (i > 4) {
							balls[i].onTable = false;
							redsLeft--;
						}
						break;
					default:
						break;
				}
			}
			// After the loop, i = ballCount-6, so i - (ballCount-6) indexes ballTypeColors from 0
			// (yellow) to 5 (black).
			switch(GameState.layoutMode) {
				case -1:
				case 0:
				case 1:
				case 2:
				case 6:
				case 7:
					// The colours sit at (∓6400, -22272) and (0, -22272), then at (0,0), (0,18944)
					// and (0,33024).
					balls[i].setPosition(-(14408-8008), -(30480-8208), -768);
					balls[i].setTarget(0, 0, 0);
					balls[i].onTable = true;
					balls[i].colour = ballTypeColors[i++ - (ballCount-6)];
					balls[i].setPosition((14408-8008), -(30480-8208), -768);
					balls[i].setTarget(0, 0, 0);
					balls[i].onTable = true;
					balls[i].colour = ballTypeColors[i++ - (ballCount-6)];
					balls[i].setPosition(0, -(30480-8208), -768);
					balls[i].setTarget(0, 0, 0);
					balls[i].onTable = true;
					balls[i].colour = ballTypeColors[i++ - (ballCount-6)];
					balls[i].setPosition(0, 0, -768);
					balls[i].setTarget(0, 0, 0);
					balls[i].onTable = true;
					balls[i].colour = ballTypeColors[i++ - (ballCount-6)];
					balls[i].setPosition(0, 18944, -768);
					balls[i].setTarget(0, 0, 0);
					balls[i].onTable = true;
					balls[i].colour = ballTypeColors[i++ - (ballCount-6)];
					balls[i].setPosition(0, (43 * 768), -768);
					balls[i].setTarget(0, 0, 0);
					balls[i].onTable = true;
					balls[i].colour = ballTypeColors[i - (ballCount-6)];
					break;
				// Only the last colour (black) stays on the table; the five before it are removed.
				case 3:
					// only the black is on the table
					balls[i++].onTable = false;
					balls[i++].onTable = false;
					balls[i++].onTable = false;
					balls[i++].onTable = false;
					balls[i++].onTable = false;
					balls[i].setPosition(0, (43 * 768), -768);
					balls[i].setTarget(0, 0, 0);
					balls[i].onTable = true;
					balls[i].colour = ballTypeColors[i - (ballCount-6)];
					break;
				// Any other mode takes every ball off the table, ball 0 included.
				default:
					for (i = 0; i < ballCount; i++) {
						balls[i].onTable = false;
					}
					break;
			}
		} else if (altRackMode) {
			// alt rack positions
			for (int i = 1; i < 16; i++) {
				int redIndex;
				int rColor = 0;
				// rackOrder maps rack position to ball index. Ball 8 becomes black, lower indices
				// red and higher ones 0xffff00, placed on a wider 1636/868 grid at z -868.
				redIndex = rackOrder[i-1];
				if (redIndex == 8) { rColor = 0x39394b; }
				else if (redIndex < 8) { rColor = 0xff0000; }
				else {rColor = 0xffff00; }
				balls[redIndex].colour = rColor;
				balls[redIndex].onTable = true;
				balls[redIndex].setTarget(0, 0, 0);
				balls[redIndex].setPosition((1636*rackColumn[i-1]) - (868*rackRow[i-1]), 8533+(rackRow[i-1]*868*2 * 222/256), -868);
			}
		} else {
			// normal rack positions
			for (int i = 1; i < 16; i++) {

				// Ball c is given ballColors[c-1], which lines ball c up with ballIndices slot c-1
				// when it is potted.
				if (i < 10) {
					// first nine balls in the small rack
					int c = smallRackOrder[i-1];
					balls[c].colour = ballColors[c-1];
					balls[c].onTable = true;
					balls[c].setTarget(0, 0, 0);
					// Same diamond spacing with rows 1636*222/256 apart; positions 10 to 15 take
					// balls 10 to 15 off the table directly.
					balls[c].setPosition(((1636*smallRackColumn[i-1]) - (868*smallRackRow[i-1]))+0, 8533+(smallRackRow[i-1]*1636 * 222/256)+0, -868);
				} else { balls[i].onTable = false; }
			}
		}
	}

	// *** Load the current practice drill layout formation ***
	public final void loadLayout(int mode) {

		// Every ball starts off the table. The chosen mode then places ball 0 and the following
		// balls in order from one layout array: reds first, then a colour or black. A mode outside
		// 0 to 5 leaves the table empty.
		for (int i = ballCount-1; i >= 0; i--) { balls[i].onTable = false; }//free play by default

		switch (mode) {

			// Cue ball, two reds, then the six colours in ballTypeColors order, using all nine
			// breakLayout entries.
			case 0:
				redsLeft = 2;
				int current = 0;
				balls[0].onTable = true;
				balls[0].setPositionFrom(breakLayout[0]);
				balls[current++].colour = 0xfff8d2;
				// current starts at 1 here, so the layout entries are read from 1 upward in step
				// with ball indices.
				for (int i=1; i<1+2; i++) {
					balls[current].onTable = true;
					balls[current].setTarget(0, 0, 0);
					balls[current].setPositionFrom(breakLayout[current]);
					balls[current++].colour = 0xff0000;
				}
				balls[current].setPositionFrom(breakLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current++].colour = ballTypeColors[0];// yellow
				balls[current].setPositionFrom(breakLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current++].colour = ballTypeColors[1];// green
				balls[current].setPositionFrom(breakLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current++].colour = ballTypeColors[2];// brown
				balls[current].setPositionFrom(breakLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current++].colour = ballTypeColors[3];// blue
				balls[current].setPositionFrom(breakLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current++].colour = ballTypeColors[4];// pink
				balls[current].setPositionFrom(breakLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current].colour = ballTypeColors[5];//black
				break;

			// Cue ball and 11 reds, with no colours.
			case 1:
				redsLeft = 2;
				current = 0;
				balls[0].onTable = true;
				balls[0].setPositionFrom(spotLayout[0]);
				balls[current++].colour = 0xfff8d2;
				for (int i=1; i<1+11; i++) {
					balls[current].onTable = true;
					balls[current].setTarget(0, 0, 0);
					balls[current].setPositionFrom(spotLayout[current]);
					balls[current++].colour = 0xff0000;
				}
				break;

			// Cue ball, two reds and the black.
			case 2:
				redsLeft = 2;
				current = 0;
				balls[0].onTable = true;
				balls[0].setPositionFrom(endgameLayout[0]);
				balls[current++].colour = 0xfff8d2;
				for (int i=1; i<1+2; i++) {
					balls[current].onTable = true;
					balls[current].setTarget(0, 0, 0);
					balls[current].setPositionFrom(endgameLayout[current]);
					balls[current++].colour = 0xff0000;
				}
				balls[current].setPositionFrom(endgameLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current].colour = ballTypeColors[5];//black
				break;

			// Cue ball, 14 reds and the black, taking all 16 entries; redsLeft is left unchanged
			// here and in modes 4 and 5.
			case 3:
				current = 0;
				balls[0].onTable = true;
				balls[0].setTarget(0, 0, 0);
				balls[0].setPositionFrom(fullRackLayout[0]);
				balls[current++].colour = 0xfff8d2;
				for (int i=1; i<1+14; i++) {
					balls[current].onTable = true;
					balls[current].setTarget(0, 0, 0);
					balls[current].setPositionFrom(fullRackLayout[current]);
					balls[current++].colour = 0xff0000;
				}
				balls[current].setPositionFrom(fullRackLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current].colour = ballTypeColors[5];//black
				break;

			// Cue ball, 13 reds and the black, using all 15 cushionLayout entries.
			case 4:
				current = 0;
				balls[0].onTable = true;
				balls[0].setTarget(0, 0, 0);
				balls[0].setPositionFrom(cushionLayout[0]);
				balls[current++].colour = 0xfff8d2;
				for (int i=1; i<1+13; i++) {
					balls[current].onTable = true;
					balls[current].setTarget(0, 0, 0);
					balls[current].setPositionFrom(cushionLayout[current]);
					balls[current++].colour = 0xff0000;
				}
				balls[current].setPositionFrom(cushionLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current].colour = ballTypeColors[5];//black
				break;

			// Cue ball, 13 reds and the black, using all 15 clusterLayout entries.
			case 5:
				current = 0;
				balls[0].onTable = true;
				balls[0].setTarget(0, 0, 0);
				balls[0].setPositionFrom(clusterLayout[0]);
				balls[current++].colour = 0xfff8d2;
				for (int i=1; i<1+13; i++) {
					balls[current].onTable = true;
					balls[current].setTarget(0, 0, 0);
					balls[current].setPositionFrom(clusterLayout[current]);
					balls[current++].colour = 0xff0000;
				}
				balls[current].setPositionFrom(clusterLayout[current]);
				balls[current].setTarget(0, 0, 0);
				balls[current].onTable = true;
				balls[current].colour = ballTypeColors[5];//black
				break;
		}
	}

}
// end SnookerTable class
