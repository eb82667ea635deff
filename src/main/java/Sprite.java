/**
 * Every thing in the level: the player (PlayerCar), enemies, the shot, effects, platforms, the
 * barrier and checkpoints. Positions are 8.8 fixed point with the origin at the feet (bottom
 * centre); one tile is 12 pixels, 3072.
 */
class Sprite
{
    // Types of the level's sprites that PlayerCar does not name.
    static final int SHOT = 1, BARRIER = 2, CHECKPOINT = 3;
    // The type each sprite set in Game.spriteSets draws; -1 for the sets of effects and the dash aura.
    private static final int[] SET_TYPES = {-1, 196608, 65542, -1, SHOT, 47, 65538, BARRIER, CHECKPOINT};

    static PlayerCar player;
    static Sprite focusObject;
    static Sprite current;
    static boolean armed;
    static int[] outValues = new int[3];
    static int segmentKind = -1;

    // Tracks: trackData[t] = {flags, segment count, box x1, y1, x2, y2, limit, the points x, y..., the
    // flags of each segment}.
    static int trackCount;
    static int[][] trackData = new int[0][];
    static int segmentX1, segmentX2, segmentY1, segmentY2;

    int posX, posY, velX, velY;
    int[] bounds = new int[4];
    int state, type, flags, flags2, flags3, attrs, frame;
    int[] params = new int[32];
    byte[][] edgeTiles = new byte[3][8];
    short bestIndex = -1, bestSubIndex = -1;
    boolean forward;
    int trackSpeed, slopePull, cursorX, cursorY;
    Sprite target;
    Frame animator;

    private int action = -1, animFrame, animFlags;
    private boolean animDone;

    /** Binds the sprite to the sprite set of its type and starts action 0. */
    void initTiles()
    {
        for (int i = 0; i < SET_TYPES.length; i++)
        {
            // Without a matching set, animator stays null: the sprite is not drawn and
            // computeBounds leaves its box unchanged.
            if (SET_TYPES[i] == type) animator = Game.spriteSets[i];
        }
        // action starts at -1, so this always resets the frame.
        setAction(0, 0);
        computeBounds();
    }

    /** A new action starts at frame 0; flag 0x80 plays it once and holds the last frame. */
    void setAction(int action, int flags)
    {
        if (action != this.action)
        {
            animFrame = 0;
            animDone = false;
        }
        this.action = action;
        animFlags = flags;
    }

    void switchAction(int action)
    {
        // Unlike setAction, this keeps the frame and the done flag.
        this.action = action;
    }

    int getAction()
    {
        return action;
    }

    boolean isAnimDone()
    {
        return animDone;
    }

    /** Draws the current frame, then steps the animation: paint runs once a tick. */
    void updateAndRender()
    {
        if ((flags & 0x800000) != 0 || animator == null) return;
        // The art's bottom centre goes to the box's: the origin for most sprites, the middle of
        // the world box for the level's zones at origin 0,0.
        animator.draw(Game.graphics, action, animFrame, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, flags,
                (bounds[0] + bounds[2]) >> 9, bounds[3] >> 8);
        // With 4 frames it shows 0, 1, 2, 3 and then returns to 0, or holds 3 with 0x80. animDone
        // is set on the tick frame 3 is shown.
        if (animFrame >= animator.getFrameLength(action) - 1)
        {
            animDone = true;
            if ((animFlags & 0x80) == 0) animFrame = 0;
        }
        else animFrame++;
    }

    /** The box, relative to the origin, from the size of the sprite's art. */
    void computeBounds()
    {
        if (animator == null) return;
        // width << 7 is half the width in 8.8: a 16 px image gives -2048..2048, and a 20 px height
        // gives a top of -5120.
        bounds[0] = -(animator.width << 7);
        bounds[1] = -(animator.height << 8);
        bounds[2] = animator.width << 7;
        bounds[3] = 0;
    }

    public boolean isMoving()
    {
        return false;
    }

    /** One tick's move: along the track, or by the velocity; then the tiles and the box. */
    void move()
    {
        if (isMoving()) rideTrack();
        else if (!grabTrack())
        {
            posX += velX;
            posY += velY;
        }
        resolveMove();
        computeBounds();
    }

    // Sprites other than the player ride no track.
    public boolean grabTrack()
    {
        return false;
    }

    public void rideTrack()
    {
    }

    public boolean resolveMove()
    {
        return updateTiles();
    }

    private static int tile(int v)
    {
        // This is floor division, so -1 falls in tile -1 and not tile 0.
        return v >= 0 ? v / 3072 : (v - 3071) / 3072;
    }

    /** A solid tile stands in the columns col1..col2 of the rows row1..row2. */
    private static boolean solidIn(int col1, int col2, int row1, int row2)
    {
        for (int r = row1; r <= row2; r++)
        {
            for (int c = col1; c <= col2; c++)
            {
                if (isSolidTile(Game.tileAt(c, r))) return true;
            }
        }
        return false;
    }

    /**
     * Tile collision of this tick's move by the velocity: walls, ceilings and landing. Fills
     * edgeTiles[2] with the tiles under the feet; returns true when it stopped the move.
     */
    boolean updateTiles()
    {
        // move has already added the velocity, so this is the start point. Track riding also
        // leaves its step in velX and velY.
        int x0 = posX - velX, y0 = posY - velY;
        boolean stopped = false, landed = false;
        // The wall checks use the rows at the start height.
        int top = tile(y0 + bounds[1]), bottom = tile(y0 + bounds[3]);
        if (velX > 0)
        {
            // These are the columns the right edge newly enters. The edge stops one unit short of
            // column c.
            for (int c = tile(x0 + bounds[2]) + 1; c <= tile(posX + bounds[2]); c++)
            {
                if (solidIn(c, c, top, bottom))
                {
                    posX = c * 3072 - 1 - bounds[2];
                    velX = 0;
                    stopped = true;
                    break;
                }
            }
        }
        else if (velX < 0)
        {
            for (int c = tile(x0 + bounds[0]) - 1; c >= tile(posX + bounds[0]); c--)
            {
                if (solidIn(c, c, top, bottom))
                {
                    posX = (c + 1) * 3072 - bounds[0];
                    velX = 0;
                    stopped = true;
                    break;
                }
            }
        }
        // The columns are taken after the horizontal fix.
        int left = tile(posX + bounds[0]), right = tile(posX + bounds[2]);
        if (velY > 0)
        {
            // The feet land one pixel above the first solid row whose top this move reaches (or
            // that they started up to 3 pixels into).
            for (int r = tile(y0 + 256); r <= tile(posY + 256); r++)
            {
                // Row 5 gives feet at 5 * 3072 - 256 = 15104.
                int feet = r * 3072 - 256;
                if (feet >= y0 - 768 && feet <= posY && solidIn(left, right, r, r))
                {
                    posY = feet;
                    velY = 0;
                    stopped = landed = true;
                    break;
                }
            }
        }
        else if (velY < 0)
        {
            for (int r = tile(y0 + bounds[1]) - 1; r >= tile(posY + bounds[1]); r--)
            {
                if (solidIn(left, right, r, r))
                {
                    // The top of the box stops at the bottom of row r.
                    posY = (r + 1) * 3072 - bounds[1];
                    velY = 0;
                    stopped = true;
                    break;
                }
            }
        }
        byte[] row = edgeTiles[2];
        // The ground row is 2 px under the feet, so after landing one pixel above a row it is that
        // row. At most 7 columns fit after the header.
        int ground = tile(posY + 512), n = 0, header = 0;
        for (int c = left; c <= right && n < row.length - 1; c++)
        {
            row[++n] = Game.tileAt(c, ground);
            if (isSolidTile(row[n])) header = 1;
        }
        // The header's low nibble is the number of columns when any of them is solid, else 0. 0x10
        // means the sprite landed this tick, and 0x20 that it touches a '^' tile.
        header = header != 0 ? n : 0;
        if (landed) header |= 0x10;
        for (int r = tile(posY + bounds[1]); r <= tile(posY + bounds[3]); r++)
        {
            for (int c = left; c <= right; c++)
            {
                if (Game.tileAt(c, r) == 2) header |= 0x20;
            }
        }
        row[0] = (byte) header;
        return stopped;
    }

    /** The boxes of this sprite and s meet. */
    boolean touches(Sprite s)
    {
        return boxOverlaps(posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3],
                s.posX + s.bounds[0], s.posY + s.bounds[1], s.posX + s.bounds[2], s.posY + s.bounds[3]);
    }

    /** The player against every live sprite that takes part in collisions. */
    void resolveCollisions()
    {
        for (int i = 0; i < Game.spriteCount; i++)
        {
            Sprite s = Game.sprites[i];
            if (s == this || (s.flags & 0x800000) != 0 || (s.flags & 0x2000000) == 0 || !touches(s)) continue;
            if (s.type == 47 || s.type == 44 || s.type == 45 || s.type == 65537 || s.type == 65538)
            {
                // Met from above while falling: the feet were over its top before this move. The
                // sprite stood on is skipped, so a drop through a floor is not caught again.
                if (s != target && velY > 0 && posY - velY <= s.posY + s.bounds[1])
                {
                    player.handleInteraction(s, 1, 0);
                }
            }
            else if ((s.flags3 & 0x40000) != 0)
            {
                // The dash (state 11) is the attack's approach: what it reaches is attacked.
                if (state == 10 || state == 11) s.onHit(this, params[27]);
                else if (s.type == 65542) onHit(s, 0);
            }
        }
    }

    /**
     * Changes velX by step toward the facing side, up to limit, or away from it: then down to 0
     * with stopAtZero, else down to -limit. A speed already past the limit is kept (callers that
     * want it cut clamp it themselves).
     */
    void accelerate(int step, boolean towardFacing, boolean stopAtZero, int limit)
    {
        // Bit 0 of flags means facing left. The velocity is mirrored so the same rules serve both
        // sides.
        int v = (flags & 1) != 0 ? -velX : velX;
        // With step 300 and limit 1200, 1000 becomes 1200, and 1500 stays 1500.
        if (towardFacing) v = Math.max(v, Math.min(v + step, limit));
        else if (stopAtZero) v = v > 0 ? Math.max(v - step, 0) : Math.min(v + step, 0);
        else v = Math.min(v, Math.max(v - step, -limit));
        velX = (flags & 1) != 0 ? -v : v;
    }

    /** The speed toward the facing side; on a track the speed along it. */
    int getSpeed()
    {
        if (isMoving()) return trackSpeed;
        return (flags & 1) != 0 ? -velX : velX;
    }

    void setSpeed(int speed, boolean ahead)
    {
        if (isMoving())
        {
            // On a track only the size counts. forward gives the direction.
            trackSpeed = Math.abs(speed);
            return;
        }
        int v = ahead ? speed : -speed;
        velX = (flags & 1) != 0 ? -v : v;
    }

    void setSpeedSign(boolean negative)
    {
        if (negative) flags |= 1;
        else flags &= ~1;
    }

    /** x is within reach of the sprite and no solid tile stands between them at height y. */
    boolean canReachX(int x, int y, int reach)
    {
        if (Math.abs(x - posX) > reach) return false;
        // The row checked is the one holding the pixel above y.
        int row = tile(y - 256);
        return !solidIn(tile(Math.min(x, posX)), tile(Math.max(x, posX)), row, row);
    }

    /** The key away from the facing side is down (held) or went down this tick. */
    public boolean canPass(boolean held)
    {
        return Game.pollInput((flags & 1) == 0 ? Game.LEFT : Game.RIGHT, held);
    }

    /** The key toward the facing side is down (held) or went down this tick. */
    public boolean canBlock(boolean held)
    {
        return Game.pollInput((flags & 1) == 0 ? Game.RIGHT : Game.LEFT, held);
    }

    /** The car still stands on this sprite: inside its width, and with strict its feet at its top. */
    boolean checkSweep(Sprite car, boolean strict)
    {
        // The strict case matches the landing rule, with the feet one pixel above the top.
        return car.posX >= posX + bounds[0] && car.posX <= posX + bounds[2] && (!strict || car.posY == posY + bounds[1] - 256);
    }

    /** Hangs the car from the bottom centre of this sprite's box. */
    void attachTo(Sprite car)
    {
        car.posX = posX + (bounds[0] + bounds[2]) / 2;
        // car.bounds[1] is negative, so the top of the car meets the bottom of the box.
        car.posY = posY + bounds[3] - car.bounds[1];
    }

    void activate()
    {
        state = 1;
    }

    /** Pushes the car out of this sprite's box, to the side nearer its centre. */
    void applyTo(Sprite car)
    {
        int left = posX + bounds[0], right = posX + bounds[2];
        // A car that is already flush with a side is not pushed.
        if (!touches(car) || car.posX + car.bounds[2] == left || car.posX + car.bounds[0] == right) return;
        car.posX = car.posX < (left + right) / 2 ? left - car.bounds[2] : right - car.bounds[0];
        car.velX = 0;
    }

    /** Loses health (params[31]); at 0 the sprite is hidden and out of play, a barrier opens. */
    void onHit(Sprite other, int kind)
    {
        // Every hit costs at least 1, so kind 0 still costs 1.
        params[31] -= Math.max(kind, 1);
        if (params[31] <= 0)
        {
            state = 0;
            flags |= 0x800000;
            flags &= ~0x2000000;
            flags3 &= ~0x40000;
        }
    }

    void update()
    {
        if (this == focusObject)
        {
            if (state != 1) return;
            // The shot is fast, so it moves in steps of at most 4 pixels to hit what lies between.
            int steps = Math.max(Math.abs(velX), Math.abs(velY)) / 1024 + 1;
            for (int i = 0; i < steps && state == 1; i++)
            {
                posX += velX / steps;
                posY += velY / steps;
                // The shot stops on a solid tile a pixel above its origin, or above the top of the
                // world.
                boolean hit = isSolidTile(Game.tileAt(tile(posX), tile(posY - 256))) || posY < Game.worldBounds[1];
                for (int j = 0; j < Game.spriteCount && !hit; j++)
                {
                    Sprite s = Game.sprites[j];
                    if ((s.flags3 & 0x40000) != 0 && (s.flags & 0x800000) == 0 && touches(s))
                    {
                        s.onHit(this, 2);
                        hit = true;
                    }
                }
                if (hit)
                {
                    state = 0;
                    flags |= 0x800000;
                }
            }
        }
        else if (this == current)
        {
            // params[0] is set by emitEffect. emitEffect rewrites flags, which shows the sprite
            // again unless the flags it is given carry 0x800000.
            if (--params[0] <= 0) flags |= 0x800000;
        }
        else if (type == 65542)
        {
            // An enemy walks a pixel a tick, falls, and turns at walls and at the ends of the ground.
            velX = (flags & 1) != 0 ? -256 : 256;
            // Gravity adds 2 px a tick, up to 18 px (4608).
            velY = Math.min(velY + 512, 4608);
            move();
            // This point is one pixel past the leading edge.
            int ahead = posX + ((flags & 1) != 0 ? bounds[0] - 256 : bounds[2] + 256);
            // The enemy turns when a wall stopped it, or when it stands on ground and the tile
            // ahead under its feet is not solid.
            if (velX == 0 || (edgeTiles[2][0] & 0xf) != 0 && !isSolidTile(Game.tileAt(tile(ahead), tile(posY + 512)))) flags ^= 1;
        }
    }

    /** Shows spriteSets[set]'s action at pixel (x, y) for ticks ticks, through the spare sprite current. */
    static void emitEffect(int flags, int set, int action, int x, int y, int ticks, int dirFlags)
    {
        current.animator = Game.spriteSets[set];
        // Only bit 0 of dirFlags, the mirroring, is used.
        current.flags = flags | (dirFlags & 1);
        current.setAction(action, 0);
        current.posX = x << 8;
        current.posY = y << 8;
        current.params[0] = ticks;
    }

    static boolean isSolidTile(int tile)
    {
        return tile == 1;
    }

    static boolean isEmptyTile(int tile)
    {
        return tile == 0;
    }

    static int scaledDistance(int dx, int dy)
    {
        // Doubles keep the squares from overflowing: 200 px is 51200, and its square is past the
        // int range.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** 0..6: the angle above the horizontal on its own side, in steps of 15 degrees. */
    static int quantizeAngle(int a)
    {
        a &= Game.fullTurn - 1;
        int quarter = Game.fullTurn / 4;
        // a = 32 gives (32 * 24 + 128) / 256 = 3, and a = 64 gives 6. Angles below the horizontal
        // go negative and clamp to 0.
        int above = a <= quarter ? a : a >= 3 * quarter ? a - Game.fullTurn : Game.fullTurn / 2 - a;
        return Math.max(0, Math.min(6, (above * 24 + Game.fullTurn / 2) / Game.fullTurn));
    }

    // ---- Tracks ----

    static int getTrackFlags(int t)
    {
        return trackData[t][0];
    }

    static int getTrackLength(int t)
    {
        return trackData[t][1];
    }

    static int getTrackLimit(int t)
    {
        return trackData[t][6];
    }

    static int getSegmentFlags(int t, int s)
    {
        // The segment flags follow the 2(n + 1) point values, which start at 7.
        return trackData[t][9 + 2 * trackData[t][1] + s];
    }

    private static int pointX(int t, int i)
    {
        return trackData[t][7 + 2 * i];
    }

    private static int pointY(int t, int i)
    {
        return trackData[t][8 + 2 * i];
    }

    static void loadSegment(int t, int s)
    {
        segmentX1 = pointX(t, s);
        // Segment s runs from point s to point s + 1, so s must be below the track length.
        segmentX2 = pointX(t, s + 1);
        segmentY1 = pointY(t, s);
        segmentY2 = pointY(t, s + 1);
    }

    /**
     * The quadrant of the segment's direction with y growing down the screen (1: down right, 2: down
     * left, 3: up left, 4: up right); 0 when level or upright. It loads the segment.
     */
    static int getQuadrant(int t, int s)
    {
        loadSegment(t, s);
        int dx = segmentX2 - segmentX1, dy = segmentY2 - segmentY1;
        if (dx == 0 || dy == 0) return 0;
        if (dx > 0) return dy > 0 ? 1 : 4;
        return dy > 0 ? 2 : 3;
    }

    /** The point is in the box widened by a tile. */
    static boolean rangesOverlap(int px, int py, int x1, int y1, int x2, int y2)
    {
        return px >= x1 - 3072 && px <= x2 + 3072 && py >= y1 - 3072 && py <= y2 + 3072;
    }

    static boolean boxOverlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
    {
        return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
    }

    private static int segmentLength(int t, int s)
    {
        // At least 1, so a repeated point never divides by zero.
        return Math.max(1, scaledDistance(pointX(t, s + 1) - pointX(t, s), pointY(t, s + 1) - pointY(t, s)));
    }

    /** How far (x, y) lies along segment s from its first point. */
    private static int along(int x, int y, int t, int s)
    {
        // long keeps the 8.8 products from overflowing.
        long dx = pointX(t, s + 1) - pointX(t, s), dy = pointY(t, s + 1) - pointY(t, s);
        return (int) (((x - pointX(t, s)) * dx + (y - pointY(t, s)) * dy) / segmentLength(t, s));
    }

    /** The move from (px, py) by (vx, vy) crosses segment s; outValues[0..1] = the crossing point. */
    static boolean intersectSegments(int px, int py, int t, int s, int vx, int vy)
    {
        long ax = pointX(t, s), ay = pointY(t, s);
        long dx = pointX(t, s + 1) - ax, dy = pointY(t, s + 1) - ay;
        // num1 / denom is how far along the move the crossing lies and num2 / denom how far along
        // the segment; both must be within 0..1. A move parallel to the segment never crosses it,
        // even when they overlap.
        long denom = vx * dy - vy * dx;
        if (denom == 0) return false;
        long num1 = (ax - px) * dy - (ay - py) * dx, num2 = (ax - px) * vy - (ay - py) * vx;
        if (denom < 0)
        {
            denom = -denom;
            num1 = -num1;
            num2 = -num2;
        }
        if (num1 < 0 || num1 > denom || num2 < 0 || num2 > denom) return false;
        outValues[0] = (int) (ax + num2 * dx / denom);
        outValues[1] = (int) (ay + num2 * dy / denom);
        return true;
    }

    /**
     * outValues[0] = the speed of (vx, vy) along the segment; true when that motion, or the facing
     * when there is none, points toward its second point.
     */
    static boolean alignToSegment(int t, int s, int vx, int vy, boolean facingRight)
    {
        long dx = pointX(t, s + 1) - pointX(t, s), dy = pointY(t, s + 1) - pointY(t, s);
        int speed = (int) ((vx * dx + vy * dy) / segmentLength(t, s));
        outValues[0] = Math.abs(speed);
        if (speed != 0) return speed > 0;
        // A move with no speed counts as forward when facing right on a segment that goes right. A
        // vertical segment counts as forward only when facing left.
        return facingRight == dx > 0;
    }

    /** On a track that sets the speed itself: true when it carries the rider toward the second point. */
    static boolean resolveForward(int t, int s)
    {
        // With limit 2 the rider is carried toward the right on a segment that goes right or left;
        // otherwise toward the left.
        return (getTrackLimit(t) == 2) == (pointX(t, s + 1) > pointX(t, s));
    }

    /**
     * The cursor (x, y) has passed the end of segment s on the forward side and the track goes on:
     * outValues[0] = the next segment, [1..2] = the cursor carried onto it.
     */
    static boolean canReach(int x, int y, int t, int s, boolean forward, boolean unused)
    {
        int along = along(x, y, t, s), next = forward ? s + 1 : s - 1;
        // over is how far the cursor went past the end it is heading to.
        int over = forward ? along - segmentLength(t, s) : -along;
        if (over <= 0 || next < 0 || next >= getTrackLength(t)) return false;
        // Going forward the next segment is entered from its first point; going back, from its
        // second point.
        int from = forward ? next : next + 1, len = segmentLength(t, next), sign = forward ? 1 : -1;
        outValues[0] = next;
        outValues[1] = pointX(t, from) + sign * (int) ((long) (pointX(t, next + 1) - pointX(t, next)) * over / len);
        outValues[2] = pointY(t, from) + sign * (int) ((long) (pointY(t, next + 1) - pointY(t, next)) * over / len);
        return true;
    }

    /** The cursor (x, y) is still within segment s. */
    static boolean canReach2(int x, int y, int t, int s)
    {
        int along = along(x, y, t, s);
        return along >= 0 && along <= segmentLength(t, s);
    }

    /** The speed carried onto the next segment, scaled by the cosine of the turn. */
    static int computeDistance(int t, int s, int speed, boolean forward)
    {
        int next = forward ? s + 1 : s - 1;
        if (next < 0 || next >= getTrackLength(t)) return speed;
        long dot = (long) (pointX(t, s + 1) - pointX(t, s)) * (pointX(t, next + 1) - pointX(t, next))
                + (long) (pointY(t, s + 1) - pointY(t, s)) * (pointY(t, next + 1) - pointY(t, next));
        // Going straight on keeps the speed, a right-angle turn gives 0, and a reversal makes it
        // negative.
        return (int) (speed * dot / ((long) segmentLength(t, s) * segmentLength(t, next)));
    }

    /** outValues[0..1] = the segment's upward normal, speed long. */
    static void computeVector(int speed, int t, int s)
    {
        int dx = pointX(t, s + 1) - pointX(t, s), dy = pointY(t, s + 1) - pointY(t, s), len = segmentLength(t, s);
        // The normal points up the screen for both directions: a level segment gives (0, -speed).
        int sign = dx > 0 ? 1 : -1;
        outValues[0] = (int) ((long) sign * dy * speed / len);
        outValues[1] = (int) ((long) -sign * dx * speed / len);
    }

    /** The cursor moves speed along the segment toward forward, and the position follows. */
    void moveAlongTrack(int speed, int unused)
    {
        int t = bestIndex, s = bestSubIndex, len = segmentLength(t, s);
        // along can pass 0 or len, so the position goes on along the segment's line until canReach
        // moves it to the next segment.
        long along = along(cursorX, cursorY, t, s) + (forward ? speed : -speed);
        int x = pointX(t, s) + (int) ((pointX(t, s + 1) - pointX(t, s)) * along / len);
        int y = pointY(t, s) + (int) ((pointY(t, s + 1) - pointY(t, s)) * along / len);
        // velX and velY keep the step just made, which updateTiles treats as this tick's move.
        velX = x - posX;
        velY = y - posY;
        cursorX = posX = x;
        cursorY = posY = y;
    }
}
