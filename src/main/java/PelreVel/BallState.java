/*
 * Holds the mutable state of one ball in public fields that other code reads and writes directly.
 * The constructor sets fixed sizes, marks the ball off the table, inactive and unfinished, and
 * allocates its vectors. The setters copy one set of coordinates into several vectors at once.
 */
package PelreVel;

/**
 * One ball: its position, velocity and spin (24.8), colour, size, and whether it is on the table.
 */
public final class BallState
{
    public Vec3 cuePos;
    public Vec3 ballPos;
    public Vec3 velocity;
    public Vec3 spin;
    public Vec3 ghostPos;
    public Vec3 targetPos;
    public boolean moved;
    public int colour;
    public int radius;
    public int drawnRadius;
    public int diameter;
    public int diameterSq;
    public int state;
    public boolean onTable;
    public boolean active;
    public int step;
    public long startTime;
    public boolean finished;

    public BallState()
    {
        radius = 768;
        drawnRadius = 768;
        diameter = radius * 2;
        // Squaring a 24.8 value gives 16.16, so shifting right by 8 restores 24.8: 1536 * 1536 =
        // 2359296, and 2359296 >> 8 = 9216, which is 36.0.
        diameterSq = diameter * diameter >> 8;
        onTable = false;
        active = false;
        startTime = 0L;
        finished = false;
        initBuffers();
    }

    private void initBuffers()
    {
        // Each vector is its own new instance, so writing to one never changes another.
        cuePos = new Vec3();
        ballPos = new Vec3();
        velocity = new Vec3();
        ghostPos = new Vec3();
        targetPos = new Vec3();
        spin = new Vec3();
        moved = false;
    }

    // True when either of the first two components of velocity is not zero.
    public final boolean hasMotion()
    {
        if(MathUtil.sign(velocity.x) == 0 && MathUtil.sign(velocity.y) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public final void setPosition(int x, int y, int z)
    {
        // After this call cuePos and ballPos hold the same point.
        cuePos.x = x;
        cuePos.y = y;
        cuePos.z = z;
        ballPos.x = x;
        ballPos.y = y;
        ballPos.z = z;
    }

    public final void setPositionFrom(Vec3 v)
    {
        cuePos.x = v.x;
        cuePos.y = v.y;
        cuePos.z = v.z;
        ballPos.x = v.x;
        ballPos.y = v.y;
        ballPos.z = v.z;
    }

    public final void setTarget(int x, int y, int z)
    {
        // The same values go into velocity, ghostPos and spin, so passing zeros stops the ball,
        // and hasMotion then returns false.
        velocity.x = x;
        velocity.y = y;
        velocity.z = z;
        ghostPos.x = x;
        ghostPos.y = y;
        ghostPos.z = z;
        spin.x = x;
        spin.y = y;
        spin.z = z;
    }
}
