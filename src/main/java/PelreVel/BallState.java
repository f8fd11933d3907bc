package PelreVel;

/**
 * Holds a set of position vectors together with table size and state values.
 */
public final class BallState
{
    public Vec3 cuePos;
    public Vec3 ballPos;
    public Vec3 prevPos;
    public Vec3 shadowPos;
    public Vec3 ghostPos;
    public Vec3 targetPos;
    public boolean moved;
    public int frameCount;
    public int tableWidth;
    public int tableHeight;
    public int maxScale;
    public int scaleSq;
    public int state;
    public boolean paused;
    public boolean active;
    public int step;
    public long startTime;
    public boolean finished;

    public BallState()
    {
        tableWidth = 768;
        tableHeight = 768;
        maxScale = tableWidth * 2;
        scaleSq = maxScale * maxScale >> 8;
        paused = false;
        active = false;
        startTime = 0L;
        finished = false;
        initBuffers();
    }

    private void initBuffers()
    {
        cuePos = new Vec3();
        ballPos = new Vec3();
        prevPos = new Vec3();
        ghostPos = new Vec3();
        targetPos = new Vec3();
        new Vec3();
        shadowPos = new Vec3();
        new Vec3();
        moved = false;
    }

    // True when either of the first two components of prevPos is not zero.
    public final boolean hasMotion()
    {
        if(MathUtil.sign(prevPos.x) == 0 && MathUtil.sign(prevPos.y) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public final void setPosition(int x, int y, int z)
    {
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
        prevPos.x = x;
        prevPos.y = y;
        prevPos.z = z;
        ghostPos.x = x;
        ghostPos.y = y;
        ghostPos.z = z;
        shadowPos.x = x;
        shadowPos.y = y;
        shadowPos.z = z;
    }
}
