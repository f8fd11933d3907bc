package PelreVel;

// one shot that ShotPlanner considers: an object ball into a pocket
public final class ShotCandidate {

	public boolean valid = false;
	public int pocket;
	public int ballIndex;
	public int colour;

	// distances (24.8) from the object ball to the pocket and from the cue ball to the aim point
	public int ballDistance;
	public int cueDistance;

	// unit direction (24.8) the cue ball is struck along
	public int[] direction = new int[2];

	// cosine of the cut (24.8); not positive when the pot can't be made
	public int angle;

	// lower is better; Integer.MAX_VALUE marks no shot
	public int score = Integer.MAX_VALUE;
	public int ballPathHits;
	public int cuePathHits;
	public int state;
}
