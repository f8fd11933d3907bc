package PelreVel;

// a vector of 24.8 fixed point values
public final class Vec3 {

	public int x;
	public int y;
	public int z;

	// half width of a unit circle, 256 * sqrt(1 - d * d), at index 256 * (1 - d * d) - 1 for a row d radii from the centre
	// (SnookerTable looks it up by the row's squared offset; 256 at the centre row)
	public static int[] fadeTable = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			// sqrtLong((i + 1) << 8) is 16 * sqrt(i + 1): i = 63 gives sqrt(16384) = 128, i = 255
			// gives sqrt(65536) = 256.
			fadeTable[i] = sqrtLong((long) (i + 1) << 8);
		}
	}

	public Vec3() {
	}

	public Vec3(Vec3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	// scaled: the values are table units, shifted into 24.8; else they are 24.8 already
	public Vec3(int x, int y, int z, boolean scaled) {
		if (scaled) {
			set(x, y, z);
		} else {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	// set from table units
	public final void set(int x, int y, int z) {
		this.x = x << 8;
		this.y = y << 8;
		this.z = z << 8;
	}

	// this = a - b
	public final void sub(Vec3 a, Vec3 b) {
		x = a.x - b.x;
		y = a.y - b.y;
		z = a.z - b.z;
	}

	// this = a + b
	public final void add(Vec3 a, Vec3 b) {
		x = a.x + b.x;
		y = a.y + b.y;
		z = a.z + b.z;
	}

	public final void setDifference(Vec3 a, Vec3 b) {
		sub(a, b);
	}

	public final void setSum(Vec3 a, Vec3 b) {
		add(a, b);
	}

	public final void add(Vec3 v) {
		add(this, v);
	}

	public final int length() {
		return sqrtLong((long) x * x + (long) y * y + (long) z * z);
	}

	// scale to a length of 256; a zero vector stays zero
	public final void normalize() {
		int len = length();
		if (len == 0) { return; }
		// Shifting before the divide keeps 8 fraction bits: (3, 4) units is x = 768, len = 1280,
		// so x becomes 768 * 256 / 1280 = 153.
		x = (int) (((long) x << 8) / len);
		y = (int) (((long) y << 8) / len);
		z = (int) (((long) z << 8) / len);
	}

	// times s (24.8)
	public final void scale(int s) {
		x = (int) ((long) x * s >> 8);
		y = (int) ((long) y * s >> 8);
		z = (int) ((long) z * s >> 8);
	}

	public static int dot(Vec3 a, Vec3 b) {
		// The products are taken in long so they do not overflow; they carry 16 fraction bits, and
		// >> 8 brings them back to 24.8.
		return (int) (((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z) >> 8);
	}

	// squared distance >> 8 (9216 is the squared diameter of a ball)
	public static long distanceSq(Vec3 a, Vec3 b) {
		long dx = a.x - b.x;
		long dy = a.y - b.y;
		long dz = a.z - b.z;
		// Six units apart is dx = 1536, so 1536 * 1536 = 2359296, and >> 8 gives 9216.
		return (dx * dx + dy * dy + dz * dz) >> 8;
	}

	// square root of a 24.8 value
	public static int sqrt(int n) {
		if (n <= 0) { return 0; }
		// Shifting n by 8 first gives the root 8 fraction bits: 9216 << 8 = 2359296, whose root is
		// 1536, 6 in 24.8.
		return sqrtLong((long) n << 8);
	}

	// squared length >> 8 in the table plane, as the physics measures a velocity
	public final int speed() {
		// z is left out. The component (31, 31) gives (961 + 961) >> 8 = 7.
		return (int) (((long) x * x + (long) y * y) >> 8);
	}

	// this = pos in the camera's space: x right, y down (24.8), z depth (24.8 >> Projection.depthShift)
	public final void project(Vec3 pos, Projection proj) {
		x = pos.x - proj.eye.x;
		y = pos.y - proj.eye.y;
		z = pos.z - proj.eye.z;
		int px = dot(this, proj.right);
		int py = dot(this, proj.down);
		// This dot still reads the eye offset in x and y, so x and y are only overwritten after
		// it.
		z = dot(this, proj.forward) >> Projection.depthShift;
		x = px;
		y = py;
	}

	// integer square root
	private static int sqrtLong(long n) {
		long root = 0;
		// Digit-by-digit root from the highest even bit down; n must not be negative.
		for (long bit = 1L << 62; bit > 0; bit >>= 2) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		return (int) root;
	}
}
