package PelreVel;

// the camera: an eye behind and above a point of the table, looking along the aim angle and tilted down
public final class Projection {

	// camera space depth is kept in 24.8 >> depthShift, so that the renderer's x * u0 / z stays in an int;
	// u0 is then the focal length in pixels << depthShift
	public static final int depthShift = 4;

	public Vec3 eye = new Vec3();
	public Vec3 right = new Vec3();
	public Vec3 down = new Vec3();
	public Vec3 forward = new Vec3();

	// points from the far end of the view towards the eye: balls far away get the smallest sort keys
	public Vec3 viewDirection = new Vec3();

	// place the camera 'distance' units behind and 'height' units above (x, y) (24.8), looking along rotY, tilted down by pitch
	public final void setCamera(int x, int y, int rotY, int pitch, int distance, int height) {
		int sinY = FixedMath.sin(rotY);
		int cosY = FixedMath.cos(rotY);
		int sinP = FixedMath.sin(pitch);
		int cosP = FixedMath.cos(pitch);
		// table z points down into the cloth
		right.x = -cosY;
		right.y = sinY;
		right.z = 0;
		forward.x = (sinY * cosP) >> 8;
		forward.y = (cosY * cosP) >> 8;
		forward.z = sinP;
		down.x = -(sinY * sinP) >> 8;
		down.y = -(cosY * sinP) >> 8;
		down.z = cosP;
		viewDirection.x = -sinY;
		viewDirection.y = -cosY;
		viewDirection.z = 0;
		eye.x = x - sinY * distance;
		eye.y = y - cosY * distance;
		eye.z = -(height << 8);
	}
}
