package PelreVel;

// table dimensions in table units (SnookerTable and ShotPlanner shift them into 24.8)
public final class TableConstants {

	// half extent of the playing area, cushion to cushion (a 2:1 table)
	public static final int halfWidth = 73;
	public static final int halfHeight = 146;

	// the cushion lines that ShotPlanner banks shots off
	public static final int cushionX = 73;
	public static final int cushionY = 146;

	// half the mouth of a side pocket
	public static final int pocketGap = 6;

	// catch radius of a corner pocket (more than 3 * sqrt(2), the nearest a ball centre gets to a corner)
	public static final int ballRadius = 6;
}
