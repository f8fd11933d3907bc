package PelreVel;

public final class MathUtil {

	// -1, 0 or 1 by the sign of the value
	public static int sign(int value) {
		if (value > 0) { return 1; }
		if (value < 0) { return -1; }
		return 0;
	}
}
