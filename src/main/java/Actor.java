/**
 * Moves one figure on a tile-bounded field and chooses its animation frame. Each tick, move
 * advances the frame within the current state, steers velocity toward target unless manual is set,
 * and adds velocity to position while state is not 2. It then clamps position to x 28..227 and y
 * 36..347 and sets direction from the velocity signs, and it counts timer down. Between ticks,
 * turnTo and steer change velocity, aimAt moves the target and loads the timer, and place, reset
 * and die set the state directly.
 */
public class Actor
{
    private FixedPoint position;
    private FixedPoint velocity;
    private FixedPoint target;
    private byte state;
    private byte frame;
    private byte direction;
    private boolean reversed;
    private byte speed;
    private byte timer;
    private boolean manual = false;
    public int ballDistance;

    /**
     * Maps d to (4 - d) mod 8. This swaps each direction with the one whose y velocity has the
     * opposite sign and the same x: 0 and 4, 1 and 3, 5 and 7, while 2 and 6 stay put.
     */
    private static final byte[] DIRECTION_REMAP = { 4, 3, 2, 1, 0, 7, 6, 5 };
    /**
     * With direction d, state 0 yields frame index 8d+1, state 1 yields 8d+2 to 8d+7 over its six
     * frames, and state 2 yields 8d+8.
     */
    private static final byte[] STATE_STEP = { 0, 1, 7, 0 };
    private static final byte[] STATE_FRAMES = { 1, 6, 1, 1 };

    public Actor(int x, int y, boolean reversed, int speed)
    {
        this.position = new FixedPoint(x, y);
        this.target = new FixedPoint(x, y);
        this.velocity = new FixedPoint(0, 0);

        this.reversed = reversed;

        if (this.reversed)
            this.direction = 0;
        else
            this.direction = 4;

        this.state = 2;

        this.speed = (byte)speed;
        this.timer = 0;
    }

    public FixedPoint getPosition()
    {
        return this.position;
    }

    public int getSpeed()
    {
        return this.speed;
    }

    public void setSpeed(int speed)
    {
        this.speed = (byte)speed;
    }

    public FixedPoint getVelocity()
    {
        return this.velocity;
    }

    public boolean isReversed()
    {
        return this.reversed;
    }

    public void toggleReversed()
    {
        this.reversed = !this.reversed;
    }

    public int getDirection()
    {
        return this.direction;
    }

    public void setDirection(int dir)
    {
        this.direction = (byte)dir;
    }

    public int getFrameIndex()
    {
        if (this.state == 3)
            return 0;

        // Example: direction 3, state 1, frame 4 gives 1 + 24 + 1 + 4 = 30.
        return 1 + (this.direction << 3) + STATE_STEP[this.state] + this.frame;
    }

    public int getMirroredFrameIndex()
    {
        if (this.state == 3)
            return 0;

        return 1 + (DIRECTION_REMAP[this.direction] << 3) + STATE_STEP[this.state] + this.frame;
    }

    public void move()
    {
        // STATE_FRAMES is the run length of each state. At its end the frame wraps to 0, and state
        // 0 gives way to state 1, so a reset actor enters state 1 on its next tick.
        if (this.frame + 1 < STATE_FRAMES[this.state])
        {
            this.frame++;
        }
        else
        {
            if (this.state == 0)
                this.state = 1;

            this.frame = 0;
        }

        // Without manual control, steer toward the target once it is more than 4 units away
        if (!this.manual)
        {
            // Distances are in tiles, so a target within 4 tiles on an axis adds no push on that
            // axis; dx = 10, dy = -2 gives steer (1, 0).
            int dx = this.target.getTileX() - this.position.getTileX();
            int dy = this.target.getTileY() - this.position.getTileY();
            int stepX;

            if (dx > 4)
                stepX = 1;
            else if (dx < -4)
                stepX = -1;
            else
                stepX = 0;

            int stepY;
            if (dy > 4)
                stepY = 1;
            else if (dy < -4)
                stepY = -1;
            else
                stepY = 0;

            // steer runs even with (0, 0) and so moves state 2 to 1. The zero-velocity check below
            // then returns the actor to 2 on the same tick.
            this.steer(stepX, stepY);
        }

        if (this.state != 2)
        {
            this.position.add(this.velocity);

            int x = this.position.getTileX();
            int y = this.position.getTileY();

            // Keep the actor inside the playing area
            if (x < 28)
            {
                this.velocity.setTileX(0);
                this.position.setTileX(28);
            }
            else if (x > 227)
            {
                this.velocity.setTileX(0);
                this.position.setTileX(227);
            }

            if (y < 36)
            {
                this.velocity.setTileY(0);
                this.position.setTileY(36);
            }
            else if (y > 347)
            {
                this.velocity.setTileY(0);
                this.position.setTileY(347);
            }

            if (!this.manual)
                this.velocity.scale(10);

            if (this.velocity.isZero())
            {
                // A standstill clears the timer, and a moving actor in state 1 drops back to state
                // 2 at frame 0.
                this.timer = 0;

                if (this.state == 1)
                {
                    this.state = 2;
                    this.frame = 0;
                }
            }
            else
            {
                // The facing comes from the signs of the raw velocity and matches the velocity
                // table in turnTo; vx = -35, vy = 35 gives 7.
                int vx = this.velocity.getRawX();
                int vy = this.velocity.getRawY();

                if (vy == 0)
                {
                    if (vx > 0)
                        this.direction = 2;
                    else
                        this.direction = 6;
                }
                else if (vy > 0)
                {
                    if (vx == 0)
                        this.direction = 0;
                    else if (vx > 0)
                        this.direction = 1;
                    else
                        this.direction = 7;
                }
                else
                {
                    if (vx == 0)
                        this.direction = 4;
                    else if (vx > 0)
                        this.direction = 3;
                    else
                        this.direction = 5;
                }
            }
        }

        if (this.timer > 0)
            this.timer--;
    }

    public void steer(int stepX, int stepY)
    {
        this.velocity.addRaw(stepX * 24, stepY * 24);

        if (this.state == 2)
            this.state = 1;
    }

    public void turnTo(int dir, boolean remap)
    {
        if (remap)
            dir = DIRECTION_REMAP[dir];

        // diff is folded into -4..4; going from direction 1 to 7 gives 6, which folds to -2.
        int diff = dir - this.direction;

        if (diff < -4)
            diff = 8 + diff;
        else if (diff > 4)
            diff = -8 + diff;

        // Small turns advance only one step from the current direction
        if (Math.abs(diff) < 3)
        {
            // From 0 toward 2 this yields 1, and from 0 toward 7 it yields 7 through the wrap. A
            // difference of 3 or 4 jumps straight to the requested direction.
            if (diff < 0)
            {
                dir = this.direction - 1;

                if (dir < 0)
                    dir = 7;
            }
            else if (diff > 0)
            {
                dir = this.direction + 1;

                if (dir > 7)
                    dir = 0;
            }
        }

        // Axis moves get 50 raw units and diagonals 35 per axis, close to 50 in length. The
        // direction field itself is set later by move from this velocity.
        switch (dir)
        {
            case 0:
                this.velocity.setRaw(0, 50);
                break;

            case 1:
                this.velocity.setRaw(35, 35);
                break;

            case 2:
                this.velocity.setRaw(50, 0);
                break;

            case 3:
                this.velocity.setRaw(35, -35);
                break;

            case 4:
                this.velocity.setRaw(0, -50);
                break;

            case 5:
                this.velocity.setRaw(-35, -35);
                break;

            case 6:
                this.velocity.setRaw(-50, 0);
                break;

            case 7:
                this.velocity.setRaw(-35, 35);
                break;
        }

        this.state = 1;
    }

    public void aimAt(int x, int y, int mode)
    {
        // Modes 0..2 set a wait of 8, 15 or 30 ticks, mode 3 clears it, and any other mode leaves
        // the timer unchanged; the target is set in every case.
        switch (mode)
        {
            case 0:
                this.timer = 8;
                break;

            case 1:
                this.timer = 15;
                break;

            case 2:
                this.timer = 30;
                break;

            case 3:
                this.timer = 0;
                break;
        }

        this.target.setTile(x, y);
    }

    public void clearTimer()
    {
        this.timer = 0;
    }

    public void startTimer()
    {
        this.timer = 20;
    }

    public boolean isTimerReady()
    {
        if (this.timer == 0)
            return true;
        else
            return false;
    }

    // True when the other actor lies within one direction step of the facing direction
    public boolean canSee(Actor other)
    {
        if (other == this)
            return false;

        int dx = other.getPosition().getTileX() - this.position.getTileX();
        int dy = other.getPosition().getTileY() - this.position.getTileY();
        int dir;

        if (dy == 0)
        {
            if (dx > 0)
                dir = 2;
            else
                dir = 6;
        }
        else if (dy > 0)
        {
            if (dx == 0)
                dir = 0;
            else if (dx > 0)
                dir = 1;
            else
                dir = 7;
        }
        else
        {
            if (dx == 0)
                dir = 4;
            else if (dx > 0)
                dir = 3;
            else
                dir = 5;
        }

        // The three checks cover the wrap. Facing 0 with the other at 7 fails the first, but |7 -
        // 8| = 1 passes the second.
        if (Math.abs(dir - this.direction) < 2)
            return true;

        if (Math.abs(dir - (this.direction + 8)) < 2)
            return true;

        if (Math.abs(dir + 8 - this.direction) < 2)
            return true;

        return false;
    }

    public void setManual(boolean manual)
    {
        this.manual = manual;
    }

    public void reset()
    {
        this.state = 0;
        this.frame = 0;
    }

    public void resetPositions()
    {
        // Position and target are negated on y and shifted by 384 tiles, while velocity is only
        // negated. If negateY flips the sign, a tile y of 100 becomes 284.
        this.position.negateY();
        this.position.addTiles(0, 384);

        this.velocity.negateY();

        this.target.negateY();
        this.target.addTiles(0, 384);
    }

    public void place(int x, int y, int dir)
    {
        // Setting the target to the new position means the next move adds no steering, and state 2
        // with frame 0 leaves the actor standing.
        this.position.setTile(x, y);
        this.target.setTile(x, y);
        this.direction = (byte)dir;
        this.state = 2;
        this.frame = 0;
    }

    public void die()
    {
        this.state = 3;
    }
}
