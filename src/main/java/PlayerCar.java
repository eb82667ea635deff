/**
 * Runs the player's car each game tick. update first resolves collisions and samples neighbouring
 * tiles and input. It then dispatches twice on the numeric state: once for input and animation
 * choices (mostly through advanceState), and once for physics on velX and velY or, while state is
 * 1 or 2, on trackSpeed along a track segment. Positions and speeds are 8.8 fixed point, so one
 * 12-pixel tile is 3072 units. Static fields such as stateMask, lockedTarget, pendingEvent and
 * pendingTarget are shared by all instances and reset by clearAll, while per-car data lives in
 * params, flags, flags2 and edgeTiles, which setup allocates and which must exist before update
 * runs. grabTrack attaches a moving car to a segment, resolveMove carries it along, and
 * slopeAction and normalizeAction convert between base actions and their slope variants.
 */
final class PlayerCar extends Sprite {
    /**
     * Shared by every instance, and each setup call overwrites it: true for difficulty 0. Many
     * branches depend on it. For example, only easy mode allows the jump in advanceState and
     * restores the saved speed after an attack chain.
     */
    public static boolean easyMode = true;
    /**
     * Filled by setState only for sprites of type 196608, before the new state is written. State
     * 25 and updateAttackChain hand these back to setState to resume what the car was doing.
     */
    private int prevState;
    private int prevSubState;
    /**
     * Recomputed in the middle of every update from hasFlag(2), hazard tracks and boost segments;
     * in state 16 that step leaves it as it was. It caps velX on the ground and trackSpeed on a
     * track, and dash can raise it for the rest of the tick.
     */
    private int maxSpeed;
    /**
     * Only bit 1 is read here. While it is set, holding the key that matches the facing keeps
     * input bit 0x2000 or 0x1000 raised in Game.inputFlags. Letting go clears both this bit and
     * that input bit.
     */
    private static int stickyFlags;
    /**
     * Capability bits tested by hasFlag. setup writes 26 (bits 2, 8 and 16) for difficulty 0 and
     * 33 (bits 1 and 32) otherwise, replacing any earlier value; clearAll zeroes it.
     */
    static int stateMask;
    /**
     * Packed as track << 16 | sub-index for the segment the car last jumped from, or -1 for none.
     * grabTrack refuses that exact segment, and setState into state 0 and clearAll reset it.
     */
    static int lockedTarget = -1;
    /**
     * Written in this class only through setPending and clearPending. update and advanceState post
     * event 16416 or 294270, with an argument, on each tick the matching condition holds.
     */
    static int pendingEvent;
    static int pendingArg;
    /**
     * Reset to null at the start of each update, and set by launchProjectile to the sprite it
     * aimed at.
     */
    private static Sprite nearestCar;
    /**
     * Sprite remembered by handleInteraction kind 4. State 11 (action 234) pushes the car to its
     * edge, and state 5 (action 249) attaches to it or warps onto it; both clear it once used.
     */
    private static Sprite pendingTarget;
    /**
     * Speed and action captured when fire starts the attack chain in advanceState, so
     * updateAttackChain can restore them in easy mode when the chain ends.
     */
    private int savedSpeed = 0;
    private int savedAction = 0;
    /**
     * Position at the start of advanceState. It is put back at the end of that method when the car
     * is wedged against walls on either side.
     */
    private int returnX = 0;
    private int returnY = 0;
    /**
     * velX seen on the previous airborne tick whose velY was 0. If the next such tick shows the
     * same non-zero velX, state 16 treats the car as landed.
     */
    private static int lastSpeed;
    public static int counterA = 0;
    public static int counterB = 0;
    /**
     * Set in state 25 when the held target is type 44 with params[8] equal to 1; this class only
     * ever sets it to true.
     */
    public static boolean bonusCollected = false;
    /**
     * Frame tick of the last fire press during an attack chain, or 0 after a reset or a finished
     * step. doubleTap becomes true when two presses come less than 6 ticks apart.
     */
    private static int lastPressTime;
    private static boolean doubleTap;

    /**
     * True when any bit of mask is present in stateMask. With stateMask 26, hasFlag(2) is true
     * because 26 & 2 = 2, and hasFlag(1) is false because 26 & 1 = 0.
     */
    static boolean hasFlag(int mask) {
        if ((stateMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets the shared jump lock, pending event, aim result and capability bits. pendingArg,
     * pendingTarget, stickyFlags and easyMode keep their values.
     */
    static void clearAll() {
        lockedTarget = -1;
        pendingEvent = 0;
        nearestCar = null;
        stateMask = 0;
    }

    /**
     * Places the car at pixel position (x, y), facing as given, with fresh bounds, params and
     * edgeTiles arrays. difficulty 0 selects easy mode, a params[15] budget of 30 and stateMask
     * 26. Any other value gives hard mode, 60 and 33, and every call replaces the shared easyMode
     * and stateMask.
     */
    final void setup(int type, int x, int y, boolean facingLeft, int difficulty) {
        bounds = new int[4];
        state = 0;
        flags2 = 0;
        flags &= 0xdfffffff;
        // Bit 0x800000 makes updateAndRender skip the car, so clearing it here lets the car be
        // drawn.
        flags &= ~0x800000;
        flags |= 0x2000000;
        // Bit 0 of flags is the facing. Set means facing toward negative x, which is why dash and
        // the ground clamps treat a clear bit as positive velX.
        if (facingLeft) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        flags |= 0xc0000000;
        flags3 |= 0x100800;
        attrs |= 4;
        attrs &= ~8;
        // Pixel coordinates become 8.8 fixed point: x = 10 gives posX 2560, and one tile is 3072.
        posX = x << 8;
        posY = y << 8;
        frame = 20;
        this.type = type;
        // Slots used in this class include 10 (freeze flag), 15 (budget spent by dash and fire
        // actions), 17 (invulnerability ticks), 18 (round-over flag), 25 and 30 (countdowns
        // lowered by update) and 31 (hits left, 3 here).
        params = new int[32];
        params[14] = 1;
        params[13] = 0;
        if (difficulty == 0) {
            params[15] = 30;
            easyMode = true;
        } else {
            params[15] = 60;
            easyMode = false;
        }
        params[16] = 0;
        params[21] = 7680;
        params[22] = 5000;
        params[31] = 3;
        // Created only if absent, so repeated setup calls keep the same instance; it is in place
        // before registerCar runs.
        if (Sprite.current == null) {
            Sprite.current = new Sprite();
        }
        Game.registerCar(this);
        initTiles();
        // 26 enables hasFlag(2), which gives the 5324 speed cap and allows dash, and hasFlag(16),
        // which makes fire start the attack chain. 33 instead enables hasFlag(1) for aiming and
        // stance, and hasFlag(32), which lets a held down key enter state 25.
        if (difficulty == 0) {
            stateMask = 26;
        } else {
            stateMask = 33;
        }
        // Three rows of eight tile bytes. update, checkSpinOut and settleOnTiles read row 2, whose
        // first byte holds a count in its low nibble plus bits 0x10 and 0x20.
        edgeTiles = new byte[3][8];
    }

    /**
     * States 1 and 2 mean the car is attached to the segment (bestIndex, bestSubIndex). While this
     * is true, most code drives trackSpeed instead of velX, and canPass and canBlock read input
     * relative to forward.
     */
    public final boolean isMoving() {
        if (state != 1 && state != 2) {
            return false;
        }
        return true;
    }

    /**
     * True only while riding a valid segment whose flags carry 0x200. setState and grabTrack then
     * raise trackSpeed to at least 1228 and pick action 69, and update picks a maxSpeed of 1706.
     */
    private boolean isOnBoostTile() {
        if (bestIndex < 0) {
            return false;
        }
        if (isMoving() && (Sprite.getSegmentFlags(bestIndex, bestSubIndex) & 0x200) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests segment bit 0x100 at the current position without checking bestIndex, so callers must
     * hold a valid segment.
     */
    final boolean snapToObstacle() {
        if ((Sprite.getSegmentFlags(bestIndex, bestSubIndex) & 0x100) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Looks one segment ahead in the travel direction for bit 0x100. Stepping past either end
     * returns false: bestSubIndex 0 with forward false checks -1 and stops there.
     */
    final boolean isIgnored() {
        int subIndex = bestSubIndex;
        if (forward) {
            subIndex++;
        } else {
            subIndex--;
        }
        if (subIndex >= 0 && subIndex < Sprite.getTrackLength(bestIndex)) {
            if ((Sprite.getSegmentFlags(bestIndex, subIndex) & 0x100) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tests a track-level bit, 0x800, rather than a segment bit, and only while riding. update
     * then caps the speed at 1228.
     */
    private boolean isOnHazardTile() {
        if (isMoving() && (Sprite.getTrackFlags(bestIndex) & 0x800) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The packed value compares the position before and after the move. Index 3, sub-index 5 packs
     * to (3 << 16) + 5 = 196613, so any change of segment makes the two values differ.
     */
    public final void rideTrack() {
        int oldPos = (bestIndex << 16) + bestSubIndex;
        moveAlongTrack(trackSpeed, 0);
        if (oldPos == (bestIndex << 16) + bestSubIndex) {
            // Only when the car stayed on the same segment is the action re-derived from the slope
            // and the facing bit copied back from outValues[0].
            setAction(slopeAction(getAction()), 14);
            flags = Sprite.outValues[0];
        }
    }

    /**
     * One tick for the car, and the order matters. Collisions resolve before the position
     * snapshot, the first state switch runs before maxSpeed is chosen, and the physics switch then
     * uses that maxSpeed. Several states return early and so skip physics, world clamping and the
     * barrier.
     */
    final void update() {
        resolveCollisions();
        // These are countdowns, each lowered by one per tick and stopped at 0. params[17] is
        // invulnerability, set to 25 by onHit. params[25] selects animator mode 1 and turns hits
        // back on the other sprite. params[30] keeps canBlock true.
        if (params[17] > 0) {
            params[17]--;
        }
        if (params[25] > 0) {
            params[25]--;
        }
        if (params[30] > 0) {
            params[30]--;
        }
        // Snapshot used later in the tick. params[0] carries the sign of velX into the track
        // physics, and params[11] and params[12] are where a frozen car is held.
        params[0] = velX;
        params[1] = velY;
        params[11] = posX;
        params[12] = posY;
        // resolveMove searches the track from the cursor, so the cursor starts each tick at the
        // current position.
        cursorX = posX;
        cursorY = posY;
        nearestCar = null;
        // While Game.isLocked(0) holds, the car ignores physics. Each held arrow moves it one
        // whole tile (3072) per tick, bounds are recomputed and state is forced to 0.
        if (Game.isLocked(0)) {
            if (Game.pollInput(Game.LEFT, true)) {
                posX -= 3072;
            }
            if (Game.pollInput(Game.RIGHT, true)) {
                posX += 3072;
            }
            if (Game.pollInput(Game.UP, true)) {
                posY -= 3072;
            }
            if (Game.pollInput(Game.DOWN, true)) {
                posY += 3072;
            }
            computeBounds();
            state = 0;
            return;
        }
        // tile coordinates: one tile is 12 pixels in 8.8 fixed point
        int tileX = posX / 3072;
        // The + 512 samples the tile row two pixels below posY.
        int tileY = (posY + 512) / 3072;
        boolean blockHere = Sprite.isSolidTile(Game.tileAt(tileX, tileY));
        boolean blockWest = Sprite.isSolidTile(Game.tileAt(tileX - 1, tileY));
        boolean blockEast = Sprite.isSolidTile(Game.tileAt(tileX + 1, tileY));
        boolean blockNorthWest = Sprite.isSolidTile(Game.tileAt(tileX - 1, tileY - 1));
        boolean blockNorthEast = Sprite.isSolidTile(Game.tileAt(tileX + 1, tileY - 1));
        // On the ground the car is shifted by one of its bounds edges when the tiles around it
        // show it is at an edge. In hard mode, a solid tile with an open west side (facing
        // positive x) or an open east side (facing negative x) shifts posX by bounds[2] or
        // bounds[0]. Over an empty tile with an open side, the upper diagonals and the facing
        // choose the shift, and nudge then also lowers posY by bounds[3].
        if (state == 0) {
            int nudge = 0;
            if ((flags & 1) == 0 && !blockWest && blockHere && !easyMode) {
                posX += bounds[2];
            } else if ((flags & 1) != 0 && !blockEast && blockHere && !easyMode) {
                posX += bounds[0];
            } else if (!blockHere && (!blockWest || !blockEast)) {
                if (blockNorthEast && !blockNorthWest) {
                    posX += bounds[0];
                    nudge = 1;
                } else if (!blockNorthEast && blockNorthWest) {
                    posX += bounds[2];
                    nudge = 1;
                } else if ((flags & 1) == 0 && !blockNorthEast) {
                    posX += bounds[2];
                    nudge = !blockEast ? 1 : 0;
                } else if ((flags & 1) != 0 && !blockNorthWest) {
                    posX += bounds[0];
                    nudge = !blockWest ? 1 : 0;
                }
            }
            if (nudge != 0) {
                posY += bounds[3];
            }
        }
        // params[10] == 1 (set by freeze) freezes the car at the position saved at the start of
        // this update.
        if (params[10] == 1) {
            posX = params[11];
            posY = params[12];
            return;
        }
        // frame is set back to 20 on each tick that gets this far, the same value setup writes.
        frame = 20;
        // Key 8 while bit 0 of flags is clear, or key 2 while it is set, keeps the matching input
        // bit raised. Any other input clears the sticky bit.
        if ((stickyFlags & 1) != 0) {
            if (Game.pollInput(8, true) && (flags & 1) == 0 || Game.pollInput(2, true) && (flags & 1) != 0) {
                if ((flags & 1) == 0) {
                    Game.inputFlags |= 0x2000;
                } else {
                    Game.inputFlags |= 0x1000;
                }
            } else {
                stickyFlags &= ~1;
                Game.inputFlags &= (flags & 1) == 0 ? ~0x2000 : ~0x1000;
            }
        }
        // State 20 is the end sequence. Bit 0x2000000 and params[24], [25] and [31] are cleared
        // each tick, and Game.endRound runs once the action 80 animation set by tryEndRound or
        // startEnding finishes. Both paths return, so physics never runs in state 20.
        if (state == 20) {
            flags &= 0xfdffffff;
            params[25] = 0;
            params[31] = 0;
            params[24] = 0;
            if (isAnimDone()) {
                Game.endRound();
                return;
            }
            return;
        }
        // checkSpinOut enters state 20 when row 2 of edgeTiles has bit 0x20, and the tick ends
        // there.
        if (checkSpinOut()) {
            return;
        }
        // First pass: per-state input and animation choices. States 0, 1 and 2 reach advanceState,
        // directly or through updateRiding, and that method reads most keys.
        switch (state) {
            case 0:
                advanceState();
                break;
            case 1:
                updateRiding();
                break;
            case 2:
                updateRiding();
                break;
            // In state 3 the car stands on target. It stays there while target.checkSweep(this,
            // false) holds, and otherwise drops the target and starts falling in state 16.
            case 3:
                {
                    PlayerCar car = this;
                    if (target != null && car.target.checkSweep(car, false)) {
                        car.advanceState();
                        break;
                    }
                    car.target = null;
                    car.setState(16, 0);
                    break;
                }
            case 5:
                {
                    PlayerCar car = this;
                    switch (getAction()) {
                        // Launch out of action 176. Once it finishes, the car falls in state 16
                        // with sub-state 16 and velY -1638. Its horizontal speed comes from the
                        // angle in params[23], is at least 512 in magnitude, and is negated when
                        // facing negative x.
                        case 176:
                            if (car.isAnimDone()) {
                                car.setState(16, 16);
                                car.setAction(173, 0);
                                car.velX = Math.max(Math.abs(1638 * Game.cos(car.params[23]) >> 8), 512);
                                if ((car.flags & 1) != 0) {
                                    car.velX = -car.velX;
                                }
                                car.velY = -1638;
                            }
                            break;
                        // When action 249 finishes, a type-42 pendingTarget is attached and the
                        // car hangs in state 7 with action 81. Any other target moves the car onto
                        // it and starts action 176 in state 5, with params[23] set to half a turn.
                        // pendingTarget must be set here, and it is cleared afterward.
                        case 249:
                            if (car.isAnimDone()) {
                                if (pendingTarget.type == 42) {
                                    car.target = pendingTarget;
                                    car.target.params[7] = 0;
                                    car.target.state = 1;
                                    car.target.attachTo(car);
                                    car.target.params[9] = (car.flags & 1) == 0 ? 0 : 1;
                                    // The attach offset is fullTurn minus the angle between the two,
                                    // signed by facing, then shifted into 8.8 fixed point.
                                    car.target.params[6] = (((car.flags & 1) == 0 ? -1 : 1) * (Game.fullTurn
                                            - Game.angleOf(Math.abs(car.posX - pendingTarget.posX), Math.abs(pendingTarget.posY - car.posY))
                                            % Game.fullTurn));
                                    car.target.params[6] <<= 8;
                                    car.state = 7;
                                    car.setAction(81, 0);
                                    car.target.activate();
                                } else {
                                    car.posX = pendingTarget.posX;
                                    car.posY = pendingTarget.posY;
                                    car.velX = 819;
                                    car.params[23] = Game.fullTurn / 2;
                                    player.setState(5, 0);
                                    player.setAction(176, 128);
                                }
                                pendingTarget = null;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            // State 7 hangs from the target, which is re-attached to the car every tick. Pressing
            // UP, 2 or 8 lets go: the car enters state 16 with sub-state 1537 and an upward kick
            // of 5120. Keys 2 and 8 add a 614 sideways push, and params[5] records the key so
            // state 16 can test whether it is still held.
            case 7:
                {
                    PlayerCar car = this;
                    boolean turnRightHeld = Game.pollInput(Game.UP, false);
                    boolean turnLeftHeld = Game.pollInput(2, false);
                    boolean brakeHeld = Game.pollInput(8, false);
                    if (car.target != null) {
                        car.target.attachTo(car);
                    }
                    if (!turnRightHeld && !turnLeftHeld && !brakeHeld) {
                        break;
                    }
                    car.setState(16, 1537);
                    car.params[4] = 0;
                    car.velY -= 5120;
                    if (turnLeftHeld) {
                        car.velX -= 614;
                        car.flags |= 1;
                    }
                    if (brakeHeld) {
                        car.velX += 614;
                        car.flags &= ~1;
                    }
                    car.params[5] = turnRightHeld ? Game.UP : turnLeftHeld ? 2 : 8;
                    int frameLength = player.animator.getFrameLength(81);
                    // The swing offset in params[6], divided by 2275, is compared with half the
                    // frame length of action 81 minus one. With a length of 20 the limit is 9, so
                    // a params[6] of 25600 gives 11. The push is then replaced by a fixed launch
                    // of 1638 across and 5120 up, toward the side given by the offset's sign.
                    int half = car.target.params[6] / 2275;
                    int limit = frameLength / 2 - 1;
                    if (Math.abs(half) >= limit) {
                        car.flags &= ~1;
                        car.velX = 1638;
                        car.velY = -5120;
                        if (half < 0) {
                            car.flags |= 1;
                            car.velX = -car.velX;
                        }
                    }
                    // With hasFlag(4) the released car uses action 173, otherwise action 6. The
                    // target is set to state 2 and dropped.
                    if (hasFlag(4)) {
                        car.setAction(173, 46);
                    } else {
                        car.setAction(6, 46);
                    }
                    car.target.state = 2;
                    car.target = null;
                    break;
                }
            // State 10 is the attack chain; updateAttackChain advances it one step per tick.
            case 10:
                updateAttackChain(false);
                break;
            // In state 11 with action 234, while velX is non-zero the car tries to reach
            // pendingTarget's near edge: bounds[0] when moving toward positive x, bounds[2]
            // otherwise. If canReachX allows it, the car is placed so its own opposite edge
            // touches that point and velX becomes 0. The next tick then starts the action stored
            // in flags2 and enters state 10.
            case 11:
                {
                    PlayerCar car = this;
                    switch (getAction()) {
                        case 234:
                            if (car.velX != 0) {
                                car.posX += car.velX;
                                car.posX -= car.velX;
                                // Example: moving toward positive x, a target at posX 10000 with
                                // bounds[0] of -1536 gives nextX 8464, and the car's posX becomes
                                // 8464 minus its own bounds[2].
                                int targetX = pendingTarget.posX;
                                int nextX;
                                if (car.velX > 0) {
                                    nextX = targetX + pendingTarget.bounds[0];
                                } else {
                                    nextX = targetX + pendingTarget.bounds[2];
                                }
                                boolean canMove;
                                if (canMove = car.canReachX(nextX, car.posY, 5120)) {
                                    car.posX = nextX;
                                    if (car.velX > 0) {
                                        car.posX -= car.bounds[2];
                                    } else {
                                        car.posX -= car.bounds[0];
                                    }
                                    pendingTarget = null;
                                    car.velX = 0;
                                }
                                break;
                            }
                            // handleInteraction stored its arg in flags2 through setState(11,
                            // arg), so this replays that action (227 when called from
                            // advanceState) and begins the attack chain.
                            car.setAction(car.flags2, 128);
                            car.setState(10, 1);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            // State 16 is the airborne state; gravity and air control are applied later, in the
            // physics switch.
            case 16:
                {
                    PlayerCar car = this;
                    // Posts event 16416 on each airborne tick, with argument 10 in hard mode and 3
                    // in easy mode.
                    if (!easyMode) {
                        setPending(16416, 10);
                    } else {
                        setPending(16416, 3);
                    }
                    if (car.target != null && !car.target.checkSweep(car, true)) {
                        car.target = null;
                    }
                    int carIdx;
                    // While the car is over water, flags2 bit 0x8000 marks it. The splash
                    // effect fires only on the first tick of entering.
                    if ((carIdx = Game.findWaterArea(car)) >= 0 && (car.flags2 & 0x8000) == 0) {
                        Sprite.emitEffect(1073741824, 0, 165, car.posX >> 8, Game.waterAreas[carIdx][1] >> 8, 30, 0);
                    }
                    if (carIdx >= 0) {
                        car.flags2 |= 0x8000;
                    } else {
                        car.flags2 &= ~0x8000;
                    }
                    // A tick with velY exactly 0 counts as landing when row 2 of edgeTiles has bit
                    // 0x10, or when velX is unchanged since the previous such tick and non-zero. A
                    // car still in state 16 then goes to state 0 through land().
                    if (car.velY == 0) {
                        if ((car.edgeTiles[2][0] & 0x10) != 0 || lastSpeed == car.velX && lastSpeed != 0) {
                            // The car is first lowered by bounds[3], and the snap below rounds its
                            // bottom to a tile. With bounds[3] at 0 and posY 9700, (9700 + 256) /
                            // 3072 = 3, so posY becomes 9216 - 256 = 8960.
                            car.posY += car.bounds[3];
                            if (car.state == 16) {
                                car.setAction(0, 128);
                                car.setState(0, 0);
                                car.land();
                                car.velY = 0;
                            }
                            // snap back onto the tile grid
                            car.posY = (car.posY + car.bounds[3] + 256) / 3072 * 3072 - 256 - car.bounds[3];
                            break;
                        }
                        // Remembers velX for the landing test on the next airborne tick.
                        lastSpeed = car.velX;
                    }
                    // Holding the jump key extends upward thrust by 256 per tick (179 over
                    // water), capped at -6144. Releasing it clears flags2 bit 0x200 for good.
                    if (((car.flags2 & 0x40) == 0 || car.velY > 0) && ((car.flags2 & 0x80) == 0 || car.velY < 0) && (car.flags2 & 0x200) != 0) {
                        // params[5] holds the key that started the jump, and hasFlag(4) turns this
                        // extension off.
                        if (Game.pollInput(car.params[5], true) && !hasFlag(4)) {
                            int half = 256;
                            if ((car.flags2 & 0x8000) != 0) {
                                half = 179;
                            }
                            car.velY -= half;
                            if (car.velY < -6144) {
                                car.velY = -6144;
                            }
                        } else {
                            car.flags2 &= ~0x200;
                        }
                    }
                    // Action 173 keeps bit 0x1000 of flags set while in the air.
                    if (car.getAction() == 173) {
                        car.flags |= 0x1000;
                    }
                    // Reversing in the air: canPass(false), or holding key 2 while facing positive
                    // x or key 8 while facing negative x, turns the car unless its action is 6.
                    if (car.canPass(false) || (car.flags & 1) == 0 && Game.pollInput(2, true)
                            || (car.flags & 1) != 0 && Game.pollInput(8, true)) {
                        if (car.getAction() != 6) {
                            car.turnAround();
                        }
                    }
                    int action;
                    int normalized;
                    // Each time a slope variant finishes, it steps back one variant toward its
                    // base. Action 20 normalizes to 2 and becomes 19, then 18 and 17; the next
                    // step gives 16, which is below 17, so base action 2 is set.
                    if (car.isAnimDone() && (normalized = normalizeAction(action = car.getAction())) != action) {
                        action--;
                        switch (normalized) {
                            case 2:
                                if (action < 17) {
                                    action = 2;
                                }
                                break;
                            case 3:
                                if (action < 26) {
                                    action = 3;
                                }
                                break;
                            case 4:
                                if (action < 35) {
                                    action = 4;
                                }
                                break;
                            case 6:
                                if (action < 44) {
                                    action = 6;
                                }
                                break;
                            case 172:
                                action = 172;
                                break;
                            default:
                                break;
                        }
                        car.setAction(action, 14);
                    }
                    // Once falling (velY >= 0) outside jump, hold and special actions, the car
                    // switches to fall action 8 when flags2 has a 0x21 bit, otherwise 9, or 9 with
                    // mode 46 after actions 240 and 241. It then turns to face its horizontal
                    // motion.
                    if (car.velY >= 0 && car.getAction() != 6 && car.getAction() != 4 && car.getAction() != 9 && (car.flags2 & 0x1c0) == 0
                            && car.getAction() != 181 && (car.flags2 & 4) == 0) {
                        if (car.getAction() != 241 && car.getAction() != 240) {
                            if ((car.flags2 & 0x21) != 0) {
                                car.setAction(8, 14);
                            } else {
                                car.setAction(9, 14);
                            }
                        } else {
                            car.setAction(9, 46);
                        }
                        car.flags |= 0x1000;
                        if ((car.flags & 1) == 0 && car.velX < 0 || (car.flags & 1) != 0 && car.velX > 0) {
                            car.turnAround();
                        }
                    }
                    break;
                }
            // State 19 follows a hit. advanceState still runs, gravity adds 614 per tick, and a
            // landing (velY 0 with edge bit 0x10) snaps to the tile grid and returns to state 0.
            // In hard mode the car instead waits for the action 79 animation to end before
            // returning to state 0. Either way tryEndRound ends the round if no hits are left.
            case 19:
                {
                    PlayerCar car = this;
                    advanceState();
                    if (!easyMode) {
                        if (player.getAction() != 79) {
                            player.setAction(79, 14);
                        }
                        if (player.getAction() == 79 && car.isAnimDone()) {
                            car.setState(0, 0);
                            car.setAction(0, 0);
                            if (!car.tryEndRound()) {
                                car.velY += 614;
                            }
                            break;
                        }
                    }
                    if (car.velY == 0 && (car.edgeTiles[2][0] & 0x10) != 0) {
                        car.posY += car.bounds[3];
                        // Same rounding as the snap in state 16, done in pixels: 10000 >> 8 = 39,
                        // 39 / 12 = 3, and (3 << 8) * 12 = 9216.
                        car.posY = ((car.posY + car.bounds[3] + 256 >> 8) / 12 << 8) * 12 - 256 - car.bounds[3];
                        car.setState(0, 0);
                        car.setAction(0, 0);
                        if (car.tryEndRound()) {
                            break;
                        }
                    }
                    car.velY += 614;
                    break;
                }
            // State 25 plays actions 180, 181 and 182 in order, holding the car still during 180
            // and playing a sound when 182 starts. During 182, a target of type 65538, or of type
            // 44 with params[8] equal to 1, ends the sequence early by dropping the car into state
            // 16 at velY 936. Type 44 also sets bonusCollected and moves the car to the target's
            // x.
            case 25:
                {
                    PlayerCar car = this;
                    int action;
                    if ((action = getAction()) == 180) {
                        car.velX = 0;
                        car.velY = 0;
                        if (car.isAnimDone()) {
                            car.setAction(181, 0);
                        }
                        break;
                    }
                    if (action == 181) {
                        if (car.isAnimDone()) {
                            car.setAction(182, 128);
                            Game.playSound(3, 3, 7);
                        }
                        break;
                    }
                    if (action == 182) {
                        if (player.target != null) {
                            if (player.target.type == 65538) {
                                car.setAction(9, 0);
                                player.setState(16, 0);
                                player.velY = 936;
                                break;
                            }
                            if (player.target.type == 44 && player.target.params[8] == 1) {
                                bonusCollected = true;
                                car.setAction(9, 0);
                                player.setState(16, 0);
                                player.velY = 936;
                                player.posX = player.target.posX;
                                break;
                            }
                        }
                        if (car.isAnimDone()) {
                            car.setAction(0, 0);
                            // The arguments are read before setState overwrites prevState with 25,
                            // so the state from before the sequence is the one restored.
                            player.setState(car.prevState, car.prevSubState);
                            if (player.target != null) {
                                // passing is 1 when the target lies on the side named by its
                                // params[12]: 0 means lower x, 1 means higher x. A type-65537
                                // target more than one tile away that is not passing sets
                                // Sprite.armed.
                                int passing = player.target.params[12] == 0 && player.target.posX < player.posX
                                        || player.target.params[12] == 1 && player.target.posX > player.posX ? 1 : 0;
                                if (player.target.type == 65537 && Game.wrapDistance(player.target.posX - player.posX) > 3072
                                        && passing == 0) {
                                    Sprite.armed = true;
                                }
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // maxSpeed for this tick, where the first match wins: hasFlag(2) gives 5324 in both
        // branches, a hazard track gives 1228, and a boost segment gives 1706 and posts event
        // 294270. State 16 keeps last tick's value while posting 16416, and anything else gives
        // 1066.
        if (hasFlag(2)) {
            if (isMoving()) {
                maxSpeed = 5324;
            } else {
                maxSpeed = 5324;
            }
        } else if (isOnHazardTile()) {
            maxSpeed = 1228;
        } else if (isOnBoostTile()) {
            maxSpeed = 1706;
            setPending(294270, 3);
        } else if (state == 16) {
            setPending(16416, 3);
        } else {
            maxSpeed = 1066;
        }
        // Second pass: physics for whatever state the first pass left the car in.
        PlayerCar self2 = this;
        switch (state) {
            // On the ground or standing on a target. Braking and stance actions 12, 13, 199 and
            // 200 only get accelerate with step 537 under hasFlag(2), else 128. Otherwise action
            // 172 with motion uses step 768, and every other action lets resolveNextAction pick a
            // run action from |velX| before accelerate is called with a step that depends on input
            // and speed.
            case 0:
            case 3:
                {
                    PlayerCar car = self2;
                    if (self2.getAction() != 12 && car.getAction() != 13 && car.getAction() != 199 && car.getAction() != 200) {
                        if (car.getAction() == 172 && car.velX != 0) {
                            car.accelerate(768, false, true, car.maxSpeed);
                            break;
                        }
                        boolean moving;
                        if (moving = car.resolveNextAction(Math.abs(car.velX))) {
                            // With hasFlag(1), holding fire outside a special action enters stance
                            // action 199.
                            if (!isSpecialAction(car.getAction()) && hasFlag(1) && Game.pollInput(Game.FIRE, true)) {
                                car.updateStance();
                            }
                            if (car.canBlock(true)) {
                                car.accelerate(153, true, true, car.maxSpeed);
                            } else if (car.canPass(true)) {
                                if (car.getAction() == 6) {
                                    car.accelerate(153, false, true, 3407);
                                } else {
                                    if (car.getAction() == 2) {
                                        car.setAction(0, 0);
                                    }
                                    if (isSpecialAction(car.getAction())) {
                                        car.turnAround();
                                    } else if (car.getAction() != 2) {
                                        car.brake();
                                    }
                                }
                            } else if (car.velX > 5324) {
                                car.accelerate(102, false, true, car.maxSpeed);
                            } else if (car.getAction() != 6 && (car.getAction() == 2 || car.getAction() == 3)) {
                                car.accelerate(268, false, true, car.maxSpeed);
                            } else {
                                car.accelerate(153, false, true, car.maxSpeed);
                            }
                        }
                        // The clamps keep velX within maxSpeed and on the side of the facing:
                        // facing positive x with velX -300 gives 0.
                        if (car.velX > car.maxSpeed) {
                            car.velX = car.maxSpeed;
                        }
                        if ((car.flags & 1) != 0 && car.velX > 0) {
                            car.velX = 0;
                        }
                        if ((car.flags & 1) == 0 && car.velX < 0) {
                            car.velX = 0;
                        }
                        break;
                    }
                    if (hasFlag(2)) {
                        car.accelerate(537, false, true, car.maxSpeed);
                        break;
                    }
                    car.accelerate(128, false, true, car.maxSpeed);
                    break;
                }
            // Riding a track. Tracks with bit 0x2000 fix trackSpeed at 4096 and skip all other
            // track physics. Otherwise resolveNextAction settles the action, and an obstacle
            // segment counts as moving.
            case 1:
            case 2:
                {
                    PlayerCar car = self2;
                    int trackFlags;
                    if (((trackFlags = Sprite.getTrackFlags(car.bestIndex)) & 0x2000) != 0) {
                        car.trackSpeed = 4096;
                        break;
                    }
                    boolean moving = car.resolveNextAction(car.trackSpeed);
                    if (car.snapToObstacle()) {
                        moving = true;
                    }
                    if (moving) {
                        // Forward and reverse input are re-judged against the car's motion, using
                        // params[0], which is velX from the start of the tick. Facing positive x
                        // with params[0] 500 keeps canBlockFwd true, while facing negative x with
                        // 500 turns it into reverse. A params[0] of 0 keeps the input's original
                        // meaning, and a 0x8000 segment inverts the result.
                        int armedTile = (Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x8000) != 0 ? 1 : 0;
                        int facingRight = (car.flags & 1) == 0 ? 1 : 0;
                        boolean hasSpeed = car.params[0] > 0;
                        boolean canBlockFwd = car.canBlock(true);
                        boolean canPassFwd = car.canPass(true);
                        if (canBlockFwd) {
                            canBlockFwd = car.params[0] == 0 ? true : facingRight != 0 ? hasSpeed : !hasSpeed;
                            if (armedTile != 0) {
                                canBlockFwd = !canBlockFwd;
                            }
                            canPassFwd = !canBlockFwd;
                        } else if (canPassFwd && car.flags2 != 2) {
                            if (car.params[0] == 0) {
                                canBlockFwd = false;
                            } else if (facingRight != 0) {
                                canBlockFwd = !hasSpeed;
                            } else {
                                canBlockFwd = hasSpeed;
                            }
                            if (armedTile != 0) {
                                canBlockFwd = !canBlockFwd;
                            }
                            canPassFwd = !canBlockFwd;
                        }
                        // On segments without 0x8000, the two roles swap when the current
                        // segment's x direction differs from that of segment 0, or when segment 0
                        // runs toward lower x.
                        if ((canBlockFwd || canPassFwd) && armedTile == 0) {
                            Sprite.loadSegment(car.bestIndex, car.bestSubIndex);
                            if (Sprite.segmentX1 != Sprite.segmentX2) {
                                int sOrder = Sprite.segmentX1 > Sprite.segmentX2 ? 1 : 0;
                                Sprite.loadSegment(car.bestIndex, 0);
                                if (sOrder != (Sprite.segmentX1 > Sprite.segmentX2 ? 1 : 0) || Sprite.segmentX1 > Sprite.segmentX2) {
                                    boolean swap = canBlockFwd;
                                    canBlockFwd = canPassFwd;
                                    canPassFwd = swap;
                                }
                            }
                        }
                        if (!isSpecialAction(car.getAction()) && hasFlag(1) && Game.pollInput(Game.FIRE, true)) {
                            car.updateStance();
                        }
                        // Speeding up depends on the segment: 409 on 0x800 segments that are not
                        // obstacles, 265 on 0x200 segments, and 307 elsewhere.
                        if (canBlockFwd) {
                            if ((Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x800) != 0 && !car.snapToObstacle()) {
                                car.trackSpeed += 409;
                            } else if ((Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x200) != 0) {
                                car.trackSpeed += 265;
                            } else {
                                car.trackSpeed += 307;
                            }
                        } else if (car.isMoving() && (Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x200) == 0) {
                            if (car.getAction() != 13 && car.getAction() != 12 && car.getAction() != 199 && car.getAction() != 200) {
                                if (canPassFwd) {
                                    if (car.getAction() == 6) {
                                        car.trackSpeed -= 716;
                                    } else if (car.snapToObstacle()) {
                                        car.trackSpeed -= 921;
                                    } else if (car.isOnHazardTile()) {
                                        car.trackSpeed -= 614;
                                    } else {
                                        if (isSpecialAction(car.getAction())) {
                                            car.turnAround();
                                            // Special actions reverse, restart at 307 and skip the
                                            // rest of the riding physics.
                                            car.trackSpeed = 307;
                                            break;
                                        }
                                        if (!car.isTargetReached()) {
                                            car.brake();
                                        }
                                    }
                                } else if (car.trackSpeed > 5324) {
                                    car.trackSpeed -= 102;
                                } else if (car.flags2 == 2) {
                                    if (!car.isTargetReached()) {
                                        car.trackSpeed -= 204;
                                    }
                                } else if (!car.isTargetReached()) {
                                    if (car.getAction() != 2 && car.getAction() != 3) {
                                        if (car.snapToObstacle()) {
                                            car.trackSpeed -= 614;
                                        } else if (car.isOnHazardTile()) {
                                            car.trackSpeed -= 204;
                                        } else {
                                            car.trackSpeed -= 409;
                                        }
                                    } else {
                                        car.trackSpeed -= 268;
                                    }
                                }
                            } else if (hasFlag(2)) {
                                car.trackSpeed -= 537;
                            } else {
                                car.trackSpeed -= 128;
                            }
                        }
                        // trackSpeed is the speed along the track and is kept within [0, maxSpeed].
                        if (car.trackSpeed < 0) {
                            car.trackSpeed = 0;
                        }
                        if (car.trackSpeed > car.maxSpeed) {
                            car.trackSpeed = car.maxSpeed;
                        }
                        // Braking, stance and 241 actions skip the slope and stall handling below.
                        // Action 240 becomes 241 once trackSpeed reaches 0.
                        if (car.getAction() == 13 || car.getAction() == 12 || car.getAction() == 199 || car.getAction() == 200
                                || car.getAction() == 241) {
                            break;
                        }
                        if (car.getAction() == 240) {
                            if (car.trackSpeed == 0) {
                                car.setAction(241, 0);
                            }
                            break;
                        }
                    }
                    if (car.isMoving()) {
                        if (car.getAction() != 0 && car.getAction() != 172 && car.getAction() != 10 && car.getAction() != 11
                                && (car.trackSpeed != 0 || (Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x200) != 0)) {
                            int hit = car.slopePull;
                            // Downhill slope pull, from slopePull, is multiplied by 6 when not
                            // climbing.
                            if (car.velY >= 0 && hit > 0 && car.flags2 != 2) {
                                hit *= 6;
                            }
                            car.trackSpeed += hit;
                        }
                        if (car.trackSpeed < 0) {
                            car.trackSpeed = 0;
                        }
                        if (car.trackSpeed > car.maxSpeed) {
                            car.trackSpeed = car.maxSpeed;
                        }
                        // A slow car may fall off: below 1228, or below 2883 on 0x1000 tracks. On
                        // a 0x200 segment, stopping turns the car around at 307. On 0x8000 or
                        // 0x100 segments, while not falling (or always on 0x100), it detaches when
                        // the horizontal extent times 4 exceeds the vertical one. For example, dx
                        // 1000 and dy 3000 give 4000 > 3000, so it leaves.
                        if (car.trackSpeed < 1228 || car.trackSpeed < 2883 && (Sprite.getTrackFlags(car.bestIndex) & 0x1000) != 0) {
                            if ((Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x200) != 0) {
                                if (car.trackSpeed == 0) {
                                    car.turnAround();
                                    car.trackSpeed += 307;
                                    break;
                                }
                            } else if (((Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x8000) != 0 || (Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x100) != 0)
                                    && (car.velY <= 0 || (Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x100) != 0)) {
                                Sprite.loadSegment(car.bestIndex, car.bestSubIndex);
                                if (Math.abs(Sprite.segmentX1 - Sprite.segmentX2) << 2 > Math.abs(Sprite.segmentY1 - Sprite.segmentY2)) {
                                    // The car is launched along the segment. velX is three
                                    // quarters of the speed-2048 vector unless that is under 768,
                                    // and obstacle segments set it to 0. The car becomes airborne
                                    // in state 16 with sub-state 192, centred on its box, with the
                                    // segment released.
                                    Sprite.computeVector(2048, car.bestIndex, car.bestSubIndex);
                                    car.velX = Sprite.outValues[0] * 3 / 4;
                                    if (Math.abs(car.velX) < 768) {
                                        car.velX = Sprite.outValues[0];
                                    }
                                    if (car.snapToObstacle()) {
                                        car.velX = 0;
                                    }
                                    car.velY = Sprite.outValues[1];
                                    car.setState(16, 192);
                                    car.params[4] = 0;
                                    car.posX += (car.bounds[0] + car.bounds[2]) / 2;
                                    car.posY += car.bounds[3];
                                    car.setAction(9, 14);
                                    car.bestIndex = -1;
                                    break;
                                }
                            }
                        }
                        // At zero track speed the car either slides back (slopePull < 0), holds with a
                        // small push, or picks an idle or range action.
                        if (car.trackSpeed == 0) {
                            // flags2 2 marks the backward slide started below; stopping ends it by
                            // reversing forward again.
                            if (car.flags2 == 2) {
                                car.forward = !car.forward;
                                car.setAction(0, 0);
                            }
                            car.flags2 = 0;
                            int go = 1;
                            // On a steep segment the car, when slopePull is negative, turns if
                            // reverse is held and otherwise slides backward at 1228 with flags2
                            // set to 2. Without negative pull it holds with 819. Either way the
                            // alignment step is skipped.
                            if (car.isTargetReached()) {
                                if (car.slopePull < 0) {
                                    if (car.canPass(true)) {
                                        car.turnAround();
                                        break;
                                    }
                                    car.forward = !car.forward;
                                    car.computeSlopePull();
                                    car.trackSpeed = 1228;
                                    car.flags2 = 2;
                                } else {
                                    car.computeSlopePull();
                                    car.trackSpeed = 819;
                                }
                                go = 0;
                            } else if (car.getAction() != 11 && car.getAction() != 10 && car.getAction() != 0 && car.getAction() != 172
                                    && car.getAction() != 6 && car.getAction() != 7 && car.getAction() != 179 && car.getAction() != 178
                                    && car.getAction() != 177 && car.getAction() != 182 && (car.getAction() < 183 || car.getAction() > 196)
                                    && car.getAction() != 197 && car.getAction() != 198 && car.getAction() != 199 && car.getAction() != 200
                                    && car.getAction() != 201 && car.getAction() != 202 && car.getAction() != 203 && car.getAction() != 241
                                    && car.getAction() != 240) {
                                // Actions outside the long list above, such as run actions 2, 3
                                // and 4, become the slope variant of 10 on a 41 to 49 degree
                                // segment, or idle 0 otherwise.
                                if (car.isTargetInRange()) {
                                    car.setAction(car.slopeAction(10), 256);
                                } else {
                                    car.setAction(0, 256);
                                }
                            }
                            if (go != 0) {
                                // forward is recomputed from the segment and the facing once the
                                // car is at rest.
                                car.forward = car.alignToSegment(car.bestIndex, car.bestSubIndex, 0, 0, (car.flags & 1) == 0);
                            }
                        }
                    }
                    break;
                }
            // While hanging, the target carries the car, so the car's own velocity is held at 0.
            case 7:
                self2.velY = 0;
                self2.velX = 0;
                break;
            // Airborne physics. Gravity per tick is 512, or 1024 when flags2 & 1, or 1280 when
            // flags2 & 2; over water (flags2 0x8000) these become 409, 819 and 1024, and flags2
            // bit 0x100 turns gravity off. Bit 0x10 adds the low value and ends the tick's
            // physics, skipping air control and the 4608 cap.
            case 16:
                {
                    PlayerCar car = self2;
                    if ((self2.flags2 & 0x100) == 0) {
                        int lowAccel = 512;
                        int midAccel = 1024;
                        int highAccel = 1280;
                        if ((car.flags2 & 0x8000) != 0) {
                            lowAccel = 409;
                            midAccel = 819;
                            highAccel = 1024;
                        }
                        if ((car.flags2 & 1) != 0) {
                            car.velY += midAccel;
                        } else if ((car.flags2 & 2) != 0) {
                            car.velY += highAccel;
                        } else {
                            if ((car.flags2 & 0x10) != 0) {
                                car.velY += lowAccel;
                                break;
                            }
                            car.velY += lowAccel;
                        }
                    }
                    // Air control runs unless flags2 has both 0x40 and 0x80. Action 4 variants get
                    // a horizontal cap of 2139062143 instead of 1792. With neither pollInput(8264)
                    // while facing positive x nor pollInput(4114) while facing negative x, reverse
                    // input applies step 768, and otherwise drag 128 applies unless flags2 has a
                    // 0x204 bit. A held key applies 768, or 128 while rising with flags2 0x4000.
                    if ((car.flags2 & 0xc0) != 192) {
                        int normalized = normalizeAction(car.getAction());
                        int maxTurn = 1792;
                        if (normalized == 4) {
                            maxTurn = 2139062143;
                        }
                        int keyLeft = (car.flags & 1) == 0 && Game.pollInput(8264, true) ? 1 : 0;
                        int keyRight = (car.flags & 1) != 0 && Game.pollInput(4114, true) ? 1 : 0;
                        if (((car.flags2 & 0x40) == 0 || car.velY > 0) && ((car.flags2 & 0x80) == 0 || car.velY < 0) && normalized != 181) {
                            if (keyLeft == 0 && keyRight == 0) {
                                if (car.canPass(true)) {
                                    car.accelerate(768, false, false, maxTurn);
                                } else if ((car.flags2 & 0x204) == 0) {
                                    car.accelerate(128, false, true, maxTurn);
                                }
                            } else {
                                int turnSpeed = 768;
                                if ((car.flags2 & 0x4000) != 0 && car.velY < 0) {
                                    turnSpeed = 128;
                                }
                                car.accelerate(turnSpeed, true, false, 1792);
                            }
                        }
                        // Downward speed is capped at 4608 per tick.
                        if (car.velY >= 4608) {
                            car.velY = 4608;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // With params[19] equal to 1, the player is kept inside Game.worldBounds: one tile in from
        // the left and right edges, and moved vertically so its box stays between the top and
        // bottom bounds.
        if (player.params[19] == 1) {
            if (player.posX < Game.worldBounds[0] + 3072) {
                player.posX = Game.worldBounds[0] + 3072;
            } else if (player.posX > Game.worldBounds[2] - 3072) {
                player.posX = Game.worldBounds[2] - 3072;
            }
            if (player.bounds[1] < Game.worldBounds[1]) {
                player.posY += Game.worldBounds[1] - player.bounds[1];
            } else if (player.bounds[3] > Game.worldBounds[3]) {
                player.posY -= player.bounds[3] - Game.worldBounds[3];
            }
        }
        // A barrier in state 1 acts on the player after all of this tick's movement.
        if (Game.barrier != null && Game.barrier.state == 1) {
            Game.barrier.applyTo(player);
        }
    }

    /**
     * flags2 doubles as the sub-state. For type 196608 the old pair is first kept in prevState and
     * prevSubState. When player is not riding and bit 31 of the new state is clear, the car leaves
     * the track: attrs gets 0x70 and bestIndex is dropped, except in state 25. Otherwise 0x70 is
     * cleared and an action is picked from the segment: 69 on boost with trackSpeed at least 1228,
     * 68 on 0x1000 tracks, 241 on hazard tracks, or idle after state 10.
     */
    public final void setState(int newState, int newSubState) {
        if (type == 196608) {
            prevState = state;
            prevSubState = flags2;
        }
        state = newState;
        flags2 = newSubState;
        if (type == 196608) {
            if (!player.isMoving() && (state & 0x80000000) == 0) {
                if (state != 25) {
                    attrs |= 0x70;
                    bestIndex = -1;
                }
            } else {
                attrs &= ~0x70;
                if (isOnBoostTile()) {
                    if (trackSpeed < 1228) {
                        trackSpeed = 1228;
                    }
                    Game.playEffect(0, 15, false);
                    setAction(69, 14);
                } else if ((isMoving() && (Sprite.getTrackFlags(bestIndex) & 0x1000) != 0 ? 1 : 0) != 0) {
                    setAction(68, 14);
                } else if (isOnHazardTile()) {
                    setAction(241, 0);
                } else if (prevState == 10) {
                    setAction(0, 0);
                }
            }
            // Returning to the ground clears lockedTarget, so grabTrack may reattach to the
            // segment the car jumped from.
            if (state == 0) {
                lockedTarget = -1;
            }
        }
    }

    /**
     * Walks the action up or down the run ladder by speed until it settles. Each case either sets
     * a new action and continues (the loop repeats while the action changed), marks found, or
     * breaks to the found = true after the switch. From action 2 at speed 5000, 2 becomes 3, then
     * 4, and 4 holds at 5000, so the result is true. At speed 0 from action 0 nothing changes, and
     * the result is false.
     */
    private boolean resolveNextAction(int speed) {
        boolean found;
        int action;
        do {
            found = false;
            int normalized = action = getAction();
            boolean canBlockNow = canBlock(true);
            if (isMoving()) {
                // While riding, slope variants map to their base, so action 20 is handled as 2.
                normalized = normalizeAction(getAction());
            }
            switch (normalized) {
                case 0:
                case 10:
                case 11:
                case 172:
                    // Idle actions start running at any speed above 0, and 172 keeps its own id.
                    if (speed != 0) {
                        setAction(action == 172 ? 172 : 2, 14);
                        break;
                    }
                    continue;
                case 2:
                    // The thresholds are 1638 for moving up to 3 and 4505 for moving up to 4; on
                    // the way down, forward input holds the current level.
                    if (speed >= 1638) {
                        setAction(3, 14);
                        continue;
                    }
                    found = true;
                    continue;
                case 3:
                    if (speed >= 4505) {
                        setAction(4, 14);
                        continue;
                    }
                    if (speed < 1638 && !canBlockNow) {
                        setAction(action == 172 ? 172 : 2, 14);
                        continue;
                    }
                    found = true;
                    continue;
                case 4:
                    if (speed < 4505 && !canBlockNow) {
                        setAction(3, 14);
                        continue;
                    }
                    found = true;
                    continue;
                case 6:
                    if (speed < 327 && !canBlockNow) {
                        setAction(action == 172 ? 172 : 2, 14);
                        continue;
                    }
                    found = true;
                    continue;
                // Braking, stance and fire actions count as settled without change.
                case 12:
                case 13:
                case 199:
                case 200:
                case 201:
                case 202:
                case 203:
                    break;
                case 68:
                    found = true;
                    continue;
                case 69:
                    if (speed < maxSpeed) {
                        break;
                    }
                    continue;
                // These six actions, and 182, end the search at once with false, so callers skip
                // their speed-based changes.
                case 82:
                case 95:
                case 108:
                case 121:
                case 134:
                case 147:
                    return false;
                case 182:
                    return false;
                case 240:
                    found = true;
                    continue;
                // Action 241 stays at rest, and any speed switches it to 240.
                case 241:
                    if (speed != 0) {
                        setAction(240, 10);
                        break;
                    }
                    continue;
                default:
                    continue;
            }
            found = true;
        } while (!found && action != getAction());
        return found;
    }

    /**
     * Reports a segment too steep for plain running: callers then slide back, pick run action 2 on
     * catching the track, or skip braking. 0x8000 segments always count. Type-1 tracks without
     * segment bit 0x1000 use the 0x400 rules below, and other tracks use the angle test.
     */
    private boolean isTargetReached() {
        if (bestIndex < 0) {
            return false;
        }
        int segFlags;
        if (((segFlags = Sprite.getSegmentFlags(bestIndex, bestSubIndex)) & 0x8000) != 0) {
            return true;
        }
        Sprite.loadSegment(bestIndex, bestSubIndex);
        int dx = Math.abs(Sprite.segmentX1 - Sprite.segmentX2) >> 8;
        int dy = Math.abs(Sprite.segmentY1 - Sprite.segmentY2) >> 8;
        if ((Sprite.getTrackFlags(bestIndex) & 0xf) == 1 && (Sprite.getSegmentFlags(bestIndex, bestSubIndex) & 0x1000) == 0) {
            // Without 0x400, the segment counts as steep when slopeAction turns base action 2 into
            // a variant.
            if ((segFlags & 0x400) == 0) {
                if (slopeAction(2) != 2) {
                    return true;
                }
                return false;
            }
            // On a 0x400 segment, one half, chosen by which end has the larger y, returns false.
            // Elsewhere dy must be at least half of dx, so dx 100 and dy 60 give true.
            if (Sprite.segmentY1 > Sprite.segmentY2 && posX > (Sprite.segmentX1 + Sprite.segmentX2) / 2 || Sprite.segmentY1 < Sprite.segmentY2 && posX < (Sprite.segmentX1 + Sprite.segmentX2) / 2) {
                return false;
            }
            if (dy >= dx / 2) {
                return true;
            }
            return false;
        }
        // Other tracks count as reached when the segment slopes 50 degrees or more.
        // isTargetInRange covers 41 to 49 degrees.
        if (Game.toDegrees(Game.angleOf(dx, dy)) >= 50) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same 0x8000 shortcut as isTargetReached, then a window strictly between 40 and 50
     * degrees, so a 45-degree segment (dx equal to dy) passes. bestIndex is not checked, so
     * callers must be riding.
     */
    private boolean isTargetInRange() {
        int segFlags;
        if (((segFlags = Sprite.getSegmentFlags(bestIndex, bestSubIndex)) & 0x8000) != 0) {
            return true;
        }
        Sprite.loadSegment(bestIndex, bestSubIndex);
        int degrees;
        if ((degrees = Game.toDegrees(Game.angleOf(Math.abs(Sprite.segmentX1 - Sprite.segmentX2) >> 8, Math.abs(Sprite.segmentY1 - Sprite.segmentY2) >> 8))) > 40 && degrees < 50) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the braking animation: 200 when hasFlag(1) holds and a flagged sprite is found
     * behind the car (findNearestCar with ahead false), 13 at a speed of 4505 or more, and 12
     * otherwise.
     */
    private void brake() {
        // This condition always holds: an action that fails its first part is not 200.
        if (getAction() != 13 && getAction() != 12 && getAction() != 199 || getAction() != 200) {
            Sprite nearby;
            if (hasFlag(1) && (nearby = findNearestCar(false, false)) != null) {
                setAction(200, 14);
                return;
            }
            if (getSpeed() >= 4505) {
                setAction(13, 14);
                return;
            }
            setAction(12, 14);
        }
    }

    /**
     * Stance and fire actions 199, 201, 202 and 203; braking action 200 is not included.
     */
    private static boolean isSpecialAction(int action) {
        if (action != 199 && action != 201 && action != 202 && action != 203) {
            return false;
        }
        return true;
    }

    /**
     * Enters stance 199 unless the car is already in a stance or fire action, in 240, or braking.
     */
    private void updateStance() {
        if (!isSpecialAction(getAction()) && getAction() != 240 && getAction() != 13 && getAction() != 12 && getAction() != 199 && getAction() != 200) {
            setAction(199, 14);
        }
    }

    /**
     * Sets a countdown that update lowers by one per tick. While it is above 0, canBlock returns
     * true, so a value of 10 forces forward input for 10 ticks.
     */
    public final void applyDirection(int value) {
        params[30] = value;
    }

    /**
     * While riding, reverse means the key against the direction of travel along the track (RIGHT
     * when forward is false, LEFT when it is true), and strict is ignored. Off the track the
     * Sprite rule applies.
     */
    public final boolean canPass(boolean strict) {
        if (isMoving()) {
            if (!forward && Game.pollInput(Game.RIGHT, true) || forward && Game.pollInput(Game.LEFT, true)) {
                return true;
            }
            return false;
        }
        return super.canPass(strict);
    }

    /**
     * params[30] forces true first. Then, while riding, it is the key along the direction of
     * travel; off the track the Sprite rule applies.
     */
    public final boolean canBlock(boolean strict) {
        if (params[30] > 0) {
            return true;
        }
        if (isMoving()) {
            if (forward && Game.pollInput(Game.RIGHT, true) || !forward && Game.pollInput(Game.LEFT, true)) {
                return true;
            }
            return false;
        }
        return super.canBlock(strict);
    }

    public final void computeSlopePull() {
        // Slope pull base: 512, or 384 in state 2, or 2560 on 0x4000 segments, or 0 on obstacle
        // segments. It is then scaled by the segment slope and signed by direction into slopePull.
        int speed = 512;
        if (state == 2) {
            speed = 384;
        }
        if ((Sprite.getSegmentFlags(bestIndex, bestSubIndex) & 0x4000) != 0) {
            speed = 2560;
        }
        if (snapToObstacle()) {
            speed = 0;
        }
        short segX = bestIndex;
        short segY = bestSubIndex;
        boolean fwd = forward;
        int baseSpeed = speed;
        short subIdx = segY;
        short trackIdx = segX;
        Sprite.loadSegment(segX, subIdx);
        int result;
        // Horizontal segments give 0. Vertical ones give the full base, negated when (segmentY1 <
        // segmentY2) differs from forward.
        if (Sprite.segmentY1 == Sprite.segmentY2) {
            result = 0;
        } else if (Sprite.segmentX1 == Sprite.segmentX2) {
            if (Sprite.segmentY1 < Sprite.segmentY2 ^ fwd) {
                baseSpeed = -baseSpeed;
            }
            result = baseSpeed;
        } else {
            // scale by the segment's slope
            int absS = Math.abs(Sprite.segmentX1 - Sprite.segmentX2);
            int absU = Math.abs(Sprite.segmentY1 - Sprite.segmentY2);
            // The base is multiplied by the vertical extent in pixels and divided by
            // Sprite.scaledDistance of the pair in pixels: base 512 with dy 12 and a distance of
            // 24 gives 256. Quadrants 1 and 3 then negate when (X1 < X2) differs from forward, and
            // quadrants 2 and 4 when (X1 > X2) differs.
            int scaled = baseSpeed * (absU >> 8) / (Sprite.scaledDistance(absS, absU) >> 8);
            switch (Sprite.getQuadrant(trackIdx, subIdx)) {
                case 1:
                case 3:
                    if (Sprite.segmentX1 < Sprite.segmentX2 ^ fwd) {
                        scaled = -scaled;
                    }
                    result = scaled;
                    break;
                case 2:
                case 4:
                    if (Sprite.segmentX1 > Sprite.segmentX2 ^ fwd) {
                        scaled = -scaled;
                    }
                    result = scaled;
                    break;
                default:
                    result = scaled;
                    break;
            }
        }
        slopePull = result;
    }

    /**
     * Maps slope variants back to base actions: 17-24 to 2, 26-33 to 3, 35-42 to 4, 44-51 to 6,
     * 70-77 to 69, and the six 12-wide ranges from 83 to 159 to 4. Anything else, including 25, 34
     * and 43, is returned unchanged. slopeAction builds variants as a range start + dir - 1, so
     * these ranges undo it.
     */
    public static int normalizeAction(int action) {
        if (action >= 17 && action <= 24) {
            return 2;
        }
        if (action >= 26 && action <= 33) {
            return 3;
        }
        if (action >= 35 && action <= 42) {
            return 4;
        }
        if (action >= 44 && action <= 51) {
            return 6;
        }
        if (action >= 70 && action <= 77) {
            return 69;
        }
        if (action >= 83 && action <= 94) {
            return 4;
        }
        if (action >= 96 && action <= 107) {
            return 4;
        }
        if (action >= 135 && action <= 146) {
            return 4;
        }
        if (action >= 109 && action <= 120) {
            return 4;
        }
        if (action >= 122 && action <= 133) {
            return 4;
        }
        if (action >= 148 && action <= 159) {
            return 4;
        }
        return action;
    }

    /**
     * The main control routine for the ground, track and hit states. Its steps run in order, and
     * several return early: fire (attack chain or dash), easy-mode auto speed on tracks with flag
     * bit 1, jumps, forced detach from 0x4000 and 0x1000 tracks, and projectile and approach
     * handling. Then come the down key, per-action transitions, water damping, and a wall check
     * that undoes the movement.
     */
    private void advanceState() {
        returnX = posX;
        returnY = posY;
        // Read once here; the down-key block below tests this start-of-call value.
        boolean boostHeld = Game.pollInput(Game.DOWN, true);
        // A negative action is reset to idle first.
        if (getAction() < 0) {
            setAction(0, 0);
        }
        // The target is dropped as soon as the sweep test fails.
        if (target != null && !target.checkSweep(this, false)) {
            target = null;
        }
        int act = getAction();
        // Taken from track flag bit 1 while riding. It blocks fire and selects the easy-mode auto
        // speed below.
        int airborne = 0;
        if (isMoving()) {
            airborne = (Sprite.getTrackFlags(bestIndex) & 1) != 0 ? 1 : 0;
        }
        // The attack button starts the attack chain when flag 16 is set, and otherwise a dash.
        // It is never allowed on airborne tracks, in state 19, or over water.
        if (airborne == 0 && Game.pollInput(Game.FIRE, false) && state != 19 && Game.findWaterArea(this) < 0) {
            if (hasFlag(16)) {
                savedSpeed = getSpeed();
                savedAction = act;
                updateAttackChain(true);
                setState(10, 1);
                setAction(171, 0);
                Game.playEffect(0, 16, false);
            } else {
                Game.playEffect(0, 12, false);
                dash(6553);
            }
        }
        if (isMoving()) {
            act = normalizeAction(getAction());
        }
        // On such tracks in easy mode, the facing follows Sprite.getTrackLimit (1 sets bit 0, 2
        // clears it), the speed is forced to 5324, and event 294270 is posted.
        if (airborne != 0 && easyMode) {
            if (Sprite.getTrackLimit(bestIndex) == 1) {
                player.flags |= 1;
            } else if (Sprite.getTrackLimit(bestIndex) == 2) {
                player.flags &= ~1;
            }
            setSpeed(5324, true);
            setPending(294270, 3);
        }
        // Jumps happen only in easy mode, off flag-1 tracks, with a key in pollInput(1038), and
        // only from idle, run, boost, range or hazard actions or action 160.
        if ((airborne == 0 || !isMoving()) && easyMode && Game.pollInput(1038, true)) {
            int act2 = act;
            PlayerCar car = this;
            int handled;
            block: {
                if (act2 == 0 || act2 == 2 || act2 == 172 || act2 == 3 || act2 == 4 || act2 == 6 || act2 == 69 || act2 == 10 || act2 == 11
                        || act2 == 160 || act2 == 241 || act2 == 240) {
                    boolean wasMoving = car.isMoving();
                    boolean forwardHeld = Game.pollInput(Game.UP, false);
                    boolean turnLeft = Game.pollInput(2, true);
                    boolean turnRight = Game.pollInput(8, true);
                    // The keys UP, 2 and 8 choose the jump, and params[5] remembers which one for
                    // the hold test in state 16.
                    if (forwardHeld || turnLeft || turnRight) {
                        if (wasMoving) {
                            Sprite.segmentKind = Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0xf;
                            // The segment being jumped from is packed as index << 16 | sub-index.
                            // grabTrack skips it so the car does not reattach at once;
                            // setState(0) clears it.
                            lockedTarget = car.bestIndex << 16 | car.bestSubIndex;
                            // Jumping is refused on 0x1000 tracks: handled stays 0, so the rest of
                            // advanceState runs. 0x2000 segments halve velX first.
                            if ((Sprite.getTrackFlags(car.bestIndex) & 0x1000) != 0) {
                                handled = 0;
                                break block;
                            }
                            if ((Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x2000) != 0) {
                                car.velX >>= 1;
                            }
                        }
                        // From the track, the car leaves along the segment. It takes action 173
                        // with sub-state 1537 (0x601: hold-extension bit 0x200 and gravity bit 1)
                        // under hasFlag(4), or action 6 with 1540 (0x604) otherwise. Unless it is
                        // on a hazard track, velX and velY come from computeVector at speed 3276.
                        if (wasMoving && (Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0x2000) == 0) {
                            car.params[4] = act2;
                            short segX = car.bestIndex;
                            short segY = car.bestSubIndex;
                            if (car.snapToObstacle()) {
                                car.velX = (car.flags & 1) == 0 ? Math.abs(car.velX) : -Math.abs(car.velX);
                            }
                            if (hasFlag(4)) {
                                if (car.isOnHazardTile()) {
                                    car.setAction(173, 46);
                                    car.velY = -6144;
                                } else {
                                    car.setAction(173, 0);
                                }
                                car.setState(16, 1537);
                            } else {
                                car.setAction(6, 256);
                                car.setState(16, 1540);
                            }
                            if (!car.isOnHazardTile()) {
                                Sprite.computeVector(3276, segX, segY);
                                car.velX = Sprite.outValues[0];
                                car.velY = Sprite.outValues[1];
                            }
                            car.params[5] = forwardHeld ? Game.UP : turnLeft ? 2 : 8;
                            handled = 1;
                        } else if (act2 != 172 && act2 != 0 && act2 != 10 && act2 != 11) {
                            car.setState(16, 1537);
                            car.params[4] = act2;
                            car.velY = -5734;
                            if (Game.isSignalOn(Game.lightPhase)) {
                                car.velY = -6144;
                            }
                            car.params[5] = forwardHeld ? Game.UP : turnLeft ? 2 : 8;
                            if (act2 == 4 || act2 == 6) {
                                car.velY = -5734;
                            }
                            if (hasFlag(4)) {
                                if (car.isOnHazardTile()) {
                                    car.velY = 6144;
                                    car.setAction(173, 46);
                                } else {
                                    car.setAction(173, 14);
                                }
                            } else {
                                car.setAction(6, 14);
                            }
                            handled = 1;
                        } else {
                            int notFacing = (car.flags & 1) == 0 ? 1 : 0;
                            car.params[5] = forwardHeld ? Game.UP : turnLeft ? 2 : 8;
                            if (notFacing != 0 && turnLeft || notFacing == 0 && turnRight) {
                                car.turnAround();
                            }
                            car.setState(16, 1537);
                            car.velY = -5734;
                            if (Game.isSignalOn(Game.lightPhase)) {
                                car.velY = -6144;
                            }
                            if (forwardHeld) {
                                if (hasFlag(4)) {
                                    if (car.isOnHazardTile()) {
                                        car.velY = 6144;
                                        car.setAction(173, 46);
                                    } else {
                                        car.setAction(173, 14);
                                    }
                                } else {
                                    car.setAction(6, 4);
                                }
                            } else {
                                if (hasFlag(4)) {
                                    if (car.isOnHazardTile()) {
                                        car.velY = 6144;
                                        car.setAction(173, 36);
                                    } else {
                                        car.setAction(173, 4);
                                    }
                                } else {
                                    car.setAction(6, 4);
                                }
                                car.velX = 1024;
                                if (turnLeft) {
                                    car.velX = -1024;
                                }
                            }
                            handled = 1;
                        }
                    } else {
                        handled = 0;
                    }
                } else {
                    handled = 0;
                }
            }
            // A jump plays effect 18 and ends advanceState for this tick.
            if (handled != 0) {
                Game.playEffect(0, 18, false);
                return;
            }
        }
        // Riding a 0x4000 track, or a 0x1000 track slower than 2883, drops the car into state 16
        // with fall action 9.
        if (isMoving()) {
            if ((Sprite.getTrackFlags(bestIndex) & 0x4000) != 0) {
                setState(16, 0);
                setAction(9, 14);
                return;
            }
            if ((Sprite.getTrackFlags(bestIndex) & 0x1000) != 0 && Math.abs(velX) < 2883) {
                setState(16, 0);
                setAction(9, 14);
                return;
            }
        }
        int act3 = act;
        PlayerCar car = this;
        int handled2;
        // With hasFlag(1), fire near a focus object in state 0 or 3 aims or attacks, from an idle
        // or run-2 action with ground under the car or a target. A type-65542 sprite ahead within
        // 16384 is attacked directly within 9216 (action 227, state 10) and otherwise approached
        // through handleInteraction kind 4. Other cases start charge action 178 or the attack
        // chain. handled2 is 1 for the type-65542 cases and the charge, so after the other chain
        // starts the per-action switch still runs this tick.
        if (hasFlag(1)) {
            if (!Game.pollInput(Game.FIRE, (stateMask & 1) == 0) || Sprite.focusObject == null) {
                handled2 = 0;
            } else {
                int hasTarget;
                if ((hasTarget = act3 != 0 && act3 != 2 && act3 != 172 && act3 != 10 && act3 != 11
                        || car.edgeTiles[2][0] == 0 && car.target == null ? 0 : 1) == 0 || Sprite.focusObject.state != 0 && Sprite.focusObject.state != 3) {
                    handled2 = 0;
                } else {
                    Sprite candidate = car.findNearestCar(true, false);
                    if (!car.isMoving() && candidate != null && candidate.type == 65542 && Sprite.outValues[0] <= 16384) {
                        if (Sprite.outValues[0] <= 9216) {
                            car.updateAttackChain(true);
                            car.setState(10, 1);
                            car.setAction(227, 0);
                        } else {
                            player.handleInteraction(candidate, 4, 227);
                        }
                        handled2 = 1;
                    } else if (car.isMoving() || candidate != null && (candidate.flags3 & 0x402000) != 0) {
                        if (Sprite.focusObject.state != 0) {
                            handled2 = 0;
                        } else if (candidate == null || (candidate.flags3 & 0x402000) == 0 || car.state != 0
                                || Math.abs(candidate.posY - car.posY >> 8) >= 2) {
                            car.setAction(178, 257);
                            handled2 = 1;
                        } else {
                            car.updateAttackChain(true);
                            car.setState(10, 1);
                            car.setAction(227, 0);
                            handled2 = 0;
                        }
                    } else {
                        car.updateAttackChain(true);
                        car.setState(10, 1);
                        car.setAction(227, 0);
                        handled2 = 0;
                    }
                }
            }
        } else {
            handled2 = 0;
        }
        if (handled2 != 0) {
            return;
        }
        int actionId;
        // Holding down in an idle or run action sets params[8] to DOWN and turns the car when
        // reverse is held from idle. With hasFlag(32) it starts the state 25 sequence at action
        // 180.
        if (((actionId = getAction()) == 0 || actionId == 2 || actionId == 172 || actionId == 3 || actionId == 4 || actionId == 10 || actionId == 11)
                && boostHeld) {
            // When entered through the outer condition boostHeld is already true, so params[8]
            // always becomes Game.DOWN here.
            params[8] = boostHeld ? Game.DOWN : 512;
            if (canPass(true) && (actionId == 0 || actionId == 172)) {
                turnAround();
            }
            if (hasFlag(32) && Game.pollInput(Game.DOWN, false)) {
                Game.playEffect(0, 12, false);
                player.setAction(180, 128);
                player.setState(25, 0);
                return;
            }
        }
        // Per-action transitions. Case 9 resets to idle and falls through to the idle cases, while
        // actionId stays 9.
        switch (actionId) {
            case 9:
                setAction(0, 0);
            case 0:
            case 10:
            case 11:
            case 172:
                // Idle on a 41 to 49 degree segment uses the slope variant of 10; off the track,
                // action 10 follows input at once. Forward input starts running at 819 (trackSpeed
                // on a track), and reverse input turns the car.
                if (isMoving() && isTargetInRange()) {
                    setAction(slopeAction(10), 256);
                } else if (!isMoving() && actionId == 10) {
                    if (canPass(false)) {
                        setAction(0, 0);
                    }
                    if (canBlock(false)) {
                        setAction(getAction() == 172 ? 172 : 2, 17);
                        break;
                    }
                }
                if (canBlock(true)) {
                    setAction(getAction() == 172 ? 172 : 2, 0);
                    if (isMoving()) {
                        trackSpeed = 819;
                    } else {
                        accelerate(819, true, true, maxSpeed);
                    }
                }
                if (canPass(true)) {
                    turnAround();
                }
                break;
            // Run action 2 returns to idle when reverse is held off 0x200 segments, when riding
            // with trackSpeed 0 outside a backward slide, or when standing with velX 0 and no
            // forward input.
            case 2:
                {
                    int turn;
                    if ((turn = canPass(true) && (!isMoving() || (Sprite.getSegmentFlags(bestIndex, bestSubIndex) & 0x200) == 0) ? 1 : 0) == 0) {
                        if (isMoving()) {
                            int spin;
                            turn = (spin = flags2 != 2 ? 1 : 0) != 0 && trackSpeed == 0 ? 1 : 0;
                        } else {
                            turn = velX == 0 && !canBlock(true) ? 1 : 0;
                        }
                    }
                    if (turn != 0) {
                        setAction(actionId == 172 ? 172 : 0, 0);
                    }
                    break;
                }
            // Action 7 lasts while the key in params[8] is held. On release, a pending params[9]
            // gives a 3407 dash, and action 6 follows.
            case 7:
                if (!Game.pollInput(params[8], true)) {
                    if (params[9] == 1) {
                        dash(3407);
                        params[9] = 0;
                    }
                    setAction(6, 14);
                }
                break;
            // Braking animations end in idle, and 200 also turns the car.
            case 12:
            case 13:
            case 200:
                if (isAnimDone()) {
                    if (actionId == 200) {
                        turnAround();
                    }
                    setAction(0, 0);
                }
                break;
            // Leaving a boost segment picks a run action from the current speed.
            case 69:
                if (!isOnBoostTile()) {
                    approachTarget(getSpeed(), true);
                }
                break;
            case 78:
            case 79:
                if (isAnimDone()) {
                    setAction(9, 14);
                }
                break;
            case 174:
                if (getAction() == 174 && isAnimDone()) {
                    setAction(0, 0);
                }
                break;
            // Charging: releasing fire launches the projectile and sets action 190 plus the
            // quantized angle, or 197 when launchProjectile returns -1 because a sprite is too
            // close. Holding past the animation moves to 179, which adds one charge per tick in
            // focusObject.params[4].
            case 178:
                Sprite.focusObject.params[4] = 0;
                if (!Game.pollInput(Game.FIRE, true)) {
                    int launchResult;
                    if ((launchResult = launchProjectile()) == -1) {
                        setAction(197, 128);
                        break;
                    }
                    setAction(190 + Sprite.quantizeAngle(launchResult), 128);
                    break;
                }
                if (isAnimDone()) {
                    setAction(179, 0);
                }
                break;
            case 179:
                Sprite.focusObject.params[4]++;
                if (!Game.pollInput(Game.FIRE, true)) {
                    int launchResult;
                    if ((launchResult = launchProjectile()) == -1) {
                        setAction(198, 128);
                        break;
                    }
                    setAction(190 + Sprite.quantizeAngle(launchResult), 128);
                }
                break;
            case 182:
                if (isAnimDone()) {
                    setAction(0, 0);
                }
                break;
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
                // Firing again while the projectile is out (state 1) with at least 5 in params[15]
                // recalls it at a cost of 5, so 12 becomes 7.
                if (Game.pollInput(Game.FIRE, false) && Sprite.focusObject.state == 1 && params[15] >= 5) {
                    setAction(201, 128);
                    params[26] = 0;
                    params[15] -= 5;
                    Sprite.focusObject.state = 0;
                    break;
                }
                if (isAnimDone() && Sprite.focusObject.state == 0) {
                    setAction(0, 0);
                }
                break;
            case 197:
            case 198:
                // After a failed launch, fire within 8 ticks (params[26] counts them) still starts
                // action 201 at a cost of 5.
                params[26]++;
                if (Game.pollInput(Game.FIRE, false) && params[26] <= 8 && params[15] >= 5) {
                    setAction(201, 128);
                    params[26] = 0;
                    params[15] -= 5;
                    Sprite.focusObject.state = 0;
                }
                if (isAnimDone()) {
                    setAction(0, 0);
                }
                break;
            case 199:
                // From stance, fire with a budget of 5 or more starts 201 and spends 5.
                if (Game.pollInput(Game.FIRE, false) && params[15] >= 5) {
                    setAction(201, 142);
                    params[26] = 0;
                    params[15] -= 5;
                }
                if (isAnimDone()) {
                    setAction(0, 0);
                }
                break;
            case 201:
            case 202:
                // A press during 201 or 202 is buffered in params[26]. When the animation ends, it
                // chains into 202 at a cost of 5; otherwise 203 finishes the sequence.
                if (Game.pollInput(Game.FIRE, false) && params[15] >= 5) {
                    params[26] = 1;
                }
                if (isAnimDone()) {
                    if (params[26] == 1) {
                        setAction(202, 14);
                        params[26] = 0;
                        params[15] -= 5;
                        break;
                    }
                    setAction(203, 142);
                }
                break;
            case 203:
                if (isAnimDone()) {
                    setAction(0, 0);
                }
                break;
            // Hazard action 241: forward input restarts at 240 with trackSpeed 819, and reverse
            // input turns the car. Unless the car is on a hazard track with no key in
            // pollInput(2944), it drops into state 16.
            case 241:
                if (canBlock(true)) {
                    setAction(240, 0);
                    trackSpeed = 819;
                }
                if (canPass(true)) {
                    turnAround();
                }
                if (isOnHazardTile() && !Game.pollInput(2944, true)) {
                    break;
                }
                setState(16, 0);
                setAction(9, 32);
                break;
            default:
                break;
        }
        if (Game.findWaterArea(this) >= 0) {
            // Only speeds under 3071 in magnitude are damped, and idle on water becomes action
            // 172.
            if (Math.abs(getSpeed()) < 3071) {
                // Over water, the speed is damped to 90 percent. For example, 2000 becomes
                // 1800.
                int half = getSpeed() * 90 / 100;
                setSpeed(isMoving() ? Math.abs(half) : half, true);
            }
            if (getAction() == 0) {
                setAction(172, 0);
            }
        }
        int tileX = posX / 3072;
        int tileY = (posY + 512) / 3072;
        boolean blockWest = Sprite.isSolidTile(Game.tileAt(tileX - 1, tileY));
        boolean blockEast = Sprite.isSolidTile(Game.tileAt(tileX + 1, tileY));
        boolean blockNorthWest = Sprite.isSolidTile(Game.tileAt(tileX - 1, tileY - 1));
        boolean blockNorthEast = Sprite.isSolidTile(Game.tileAt(tileX + 1, tileY - 1));
        // wedged between walls: undo this frame's movement
        if (blockWest && blockNorthWest || blockEast && blockNorthEast) {
            posX = returnX;
            posY = returnY;
        }
    }

    /**
     * Flips the facing bit and forward, then rebuilds bounds; on a track, slopePull is recomputed.
     * During a backward slide (flags2 2), forward is flipped back and the slide ends, so only the
     * facing and the slope variant change.
     */
    public final void turnAround() {
        flags ^= 1;
        forward = !forward;
        computeBounds();
        if (isMoving()) {
            computeSlopePull();
            if (flags2 == 2) {
                switchAction(slopeAction(getAction()));
                computeBounds();
                flags2 = 0;
                forward = !forward;
            }
        }
    }

    /**
     * On 0x2000 tracks the car just takes action 6 and a speed sign from velX. On a boost segment
     * whose low flag nibble is 0 while facing negative x, or 1 while facing positive x, the car
     * turns and stops dead. advanceState then runs as it does on the ground.
     */
    private void updateRiding() {
        int frameFlags;
        if (((frameFlags = Sprite.getTrackFlags(bestIndex)) & 0x2000) != 0) {
            setAction(6, 14);
            setSpeedSign(velX < 0);
            return;
        }
        PlayerCar car = this;
        int result;
        if (isOnBoostTile()) {
            int left = (car.flags & 1) == 0 ? 1 : 0;
            int zeroDir = (Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0xf) == 0 ? 1 : 0;
            int oneDir = (Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0xf) == 1 ? 1 : 0;
            if (zeroDir != 0 && left == 0) {
                result = 1;
            } else if (oneDir != 0 && left != 0) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            result = 0;
        }
        if (result != 0) {
            turnAround();
            velX = 0;
            velY = 0;
            trackSpeed = 0;
        }
        advanceState();
    }

    /**
     * Moves the car one step. On a track, if canReach finds a path from the cursor,
     * computeDistance returns the new trackSpeed (made positive) and outValues[0..2] give the new
     * sub-index and position. State 1 or 2 is then re-picked from the track type, and false is
     * returned. Off the track, tile settling can return true first, and a spin-out returns false.
     */
    public final boolean resolveMove() {
        int tileX = posX / 3072;
        int tileY = (posY + 512) / 3072;
        if (isMoving()) {
            if (Sprite.canReach(cursorX, cursorY, bestIndex, bestSubIndex, forward, false)) {
                trackSpeed = Sprite.computeDistance(bestIndex, bestSubIndex, trackSpeed, forward);
                if (trackSpeed < 0) {
                    trackSpeed = -trackSpeed;
                }
                bestSubIndex = (short) Sprite.outValues[0];
                if ((state & 0x80000000) == 0) {
                    if ((Sprite.getTrackFlags(bestIndex) & 0xf) == 1 && (Sprite.getSegmentFlags(bestIndex, bestSubIndex) & 0x1000) == 0) {
                        setState(2, flags2);
                    } else {
                        setState(1, flags2);
                    }
                }
                computeSlopePull();
                cursorX = Sprite.outValues[1];
                cursorY = Sprite.outValues[2];
                posX = cursorX;
                posY = cursorY;
                return false;
            }
        } else {
            if (settleOnTiles()) {
                return true;
            }
            if (checkSpinOut()) {
                return false;
            }
        }
        switch (state) {
            case 1:
            case 2:
                // A riding car whose segment canReach2 rejects falls off into state 16 with no
                // segment. If it was falling outside a slide, it faces the way velX points. If the
                // tile at its feet is solid, it lands at once on the tile top: tileY 4 gives posY
                // 12288 - 256 = 12032.
                if (bestIndex >= 0 && !Sprite.canReach2(cursorX, cursorY, bestIndex, bestSubIndex)) {
                    int savedFlags = flags2;
                    setState(16, 0);
                    params[4] = 0;
                    bestIndex = -1;
                    Sprite.segmentKind = -1;
                    if (velY > 0 && savedFlags != 2) {
                        if (velX < 0) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                    }
                    if (Sprite.isSolidTile(Game.tileAt(tileX, tileY))) {
                        setState(0, 0);
                        posY = tileY * 3072 - 256;
                        velY = 0;
                    }
                    return false;
                }
                break;
            default:
                break;
        }
        // Every other case returns true.
        return true;
    }

    /**
     * Re-reads edgeTiles through updateTiles and returns that result, except that state 7 returns
     * true. On the ground, an empty row 2 header starts a fall in state 16, with action 9 unless
     * the action is 6 or 7; action 182 while the signal is on stays put and returns false.
     */
    public final boolean settleOnTiles() {
        if (state == 7) {
            return true;
        }
        boolean updated = updateTiles();
        if (state == 0) {
            byte[] row;
            byte first;
            if ((first = (row = edgeTiles[2])[0]) == 0) {
                if (Game.isSignalOn(Game.lightPhase) && normalizeAction(getAction()) == 182) {
                    return false;
                }
                setState(16, 0);
                int normalizedAction;
                if ((normalizedAction = normalizeAction(getAction())) != 6 && normalizedAction != 7) {
                    setAction(9, 0);
                }
                return true;
            }
            int offset = 0;
            if (type == 196608 && state == 0 && velY == 0) {
                offset = 768;
            }
            // Snaps the bottom to the tile grid, adding 768 (3 pixels) first for a standing
            // player. Bottom plus offset 10240 gives 10240 >> 8 = 40, 40 / 12 = 3 and (3 << 8) *
            // 12 = 9216, then minus 256 and bounds[3].
            posY = ((posY + bounds[3] + offset >> 8) / 12 << 8) * 12 - 256 - bounds[3];
            // With hasFlag(2), an idle or run-2 car with no forward input and at least two ground
            // tiles checks the tile under its front: the last counted entry when facing positive
            // x, entry 1 otherwise. An empty front tile next to a solid one sets action 10.
            if (hasFlag(2) && (getAction() == 2 || getAction() == 0 || getAction() == 172)) {
                PlayerCar car = this;
                byte[] row1;
                byte rowHeader;
                int count = (rowHeader = (row1 = edgeTiles[2])[0]) & 0xf;
                if (car.canBlock(false)) {
                    count = 0;
                }
                if (count >= 2) {
                    byte[] row2 = row1;
                    PlayerCar car1 = car;
                    byte header;
                    int nibble;
                    int ok;
                    if ((nibble = (header = row2[0]) & 0xf) >= 2) {
                        byte tA;
                        byte tB;
                        if ((car1.flags & 1) == 0) {
                            tA = row2[nibble];
                            tB = row2[nibble - 1];
                        } else {
                            tA = row2[1];
                            tB = row2[2];
                        }
                        if (Sprite.isEmptyTile(tA) && Sprite.isSolidTile(tB)) {
                            if (car1.type == 196608) {
                                car1.setAction(10, 0);
                            }
                            ok = 1;
                        } else {
                            ok = 0;
                        }
                    } else {
                        ok = 0;
                    }
                    if (ok != 0) {
                        car.setAction(10, 0);
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Maps a base action to its slope-specific variant and also writes the current flags to
     * outValues[0].
     */
    public final int slopeAction(int action) {
        // rideTrack copies outValues[0] back into flags after this call, so it is written before
        // any return.
        Sprite.outValues[0] = flags;
        // Without a valid segment, the action is returned as given.
        if (bestIndex >= 0 && bestSubIndex >= 0) {
            int normalized;
            // Only run, boost and range actions have slope variants; any other action is returned
            // normalized.
            if ((normalized = normalizeAction(action)) != 2 && normalized != 172 && normalized != 3 && normalized != 4 && normalized != 6 && normalized != 69 && normalized != 10
                    && normalized != 11 && normalized != 82 && normalized != 95 && normalized != 108 && normalized != 134 && normalized != 121
                    && normalized != 147) {
                return normalized;
            }
            Sprite.loadSegment(bestIndex, bestSubIndex);
            int armed = (Sprite.getSegmentFlags(bestIndex, bestSubIndex) & 0x8000) != 0 ? 1 : 0;
            int boost = (Sprite.getSegmentFlags(bestIndex, bestSubIndex) & 0x100) != 0 ? 1 : 0;
            int leftSide = (flags & 1) == 0 ? 1 : 0;
            int dx = Math.abs(Sprite.segmentX1 - Sprite.segmentX2) >> 8;
            int dy = Math.abs(Sprite.segmentY1 - Sprite.segmentY2) >> 8;
            int dir = 2;
            int quadrant = Sprite.getQuadrant(bestIndex, bestSubIndex);
            // On 0x100 segments the result is an action number taken directly from where posY lies
            // in the segment's vertical span. For example, in quadrant 1 with low nibble 1, velY
            // >= 0, facing negative x and no boost, posY 600 past the minimum over a span of 1200
            // gives 128 + 600 * 6 / 1200 = 131. Quadrants other than 1 to 4 give 0.
            if (boost != 0) {
                PlayerCar car = this;
                int onSide = (Sprite.getSegmentFlags(car.bestIndex, car.bestSubIndex) & 0xf) == 1 ? 1 : 0;
                Sprite.loadSegment(car.bestIndex, car.bestSubIndex);
                int quad2 = Sprite.getQuadrant(car.bestIndex, car.bestSubIndex);
                int leftSide2 = (car.flags & 1) == 0 ? 1 : 0;
                int abs = Math.abs(Sprite.segmentY1 - Sprite.segmentY2);
                int min = Math.min(Sprite.segmentY1, Sprite.segmentY2);
                int max = Math.max(Sprite.segmentY1, Sprite.segmentY2);
                int upward = car.velY >= 0 ? 1 : 0;
                boolean hazard = car.isOnBoostTile();
                int range = 0;
                switch (quad2) {
                    case 1:
                    case 3:
                        if (onSide != 0) {
                            if (upward != 0) {
                                if (leftSide2 == 0) {
                                    if (hazard) {
                                        range = 154 + Math.abs(car.posY - min) * 6 / abs;
                                        break;
                                    }
                                    range = 128 + Math.abs(car.posY - min) * 6 / abs;
                                    break;
                                }
                                if (hazard) {
                                    range = 148 + Math.abs(car.posY - min) * 5 / abs;
                                    break;
                                }
                                range = 122 + Math.abs(car.posY - min) * 5 / abs;
                                break;
                            }
                            if (leftSide2 == 0) {
                                if (hazard) {
                                    range = 135 + Math.abs(car.posY - max) * 6 / abs;
                                    break;
                                }
                                range = 109 + Math.abs(car.posY - max) * 6 / abs;
                                break;
                            }
                            if (hazard) {
                                range = 141 + Math.abs(car.posY - max) * 5 / abs;
                                break;
                            }
                            range = 115 + Math.abs(car.posY - max) * 5 / abs;
                            break;
                        }
                        if (leftSide2 == 0) {
                            if (hazard) {
                                range = 83 + Math.abs(car.posY - max) * 6 / abs;
                                break;
                            }
                            range = 96 + Math.abs(car.posY - max) * 6 / abs;
                            break;
                        }
                        if (hazard) {
                            range = 89 + Math.abs(car.posY - min) * 5 / abs;
                            break;
                        }
                        range = 102 + Math.abs(car.posY - min) * 5 / abs;
                        break;
                    case 2:
                    case 4:
                        if (onSide != 0) {
                            if (upward != 0) {
                                if (leftSide2 != 0) {
                                    if (hazard) {
                                        range = 154 + Math.abs(car.posY - min) * 6 / abs;
                                        break;
                                    }
                                    range = 128 + Math.abs(car.posY - min) * 6 / abs;
                                    break;
                                }
                                if (hazard) {
                                    range = 148 + Math.abs(car.posY - min) * 5 / abs;
                                    break;
                                }
                                range = 122 + Math.abs(car.posY - min) * 5 / abs;
                                break;
                            }
                            if (leftSide2 != 0) {
                                if (hazard) {
                                    range = 135 + Math.abs(car.posY - max) * 6 / abs;
                                    break;
                                }
                                range = 109 + Math.abs(car.posY - max) * 6 / abs;
                                break;
                            }
                            if (hazard) {
                                range = 141 + Math.abs(car.posY - max) * 5 / abs;
                                break;
                            }
                            range = 115 + Math.abs(car.posY - max) * 5 / abs;
                            break;
                        }
                        if (leftSide2 != 0) {
                            if (hazard) {
                                range = 83 + Math.abs(car.posY - max) * 6 / abs;
                                break;
                            }
                            range = 96 + Math.abs(car.posY - max) * 6 / abs;
                            break;
                        }
                        if (hazard) {
                            range = 89 + Math.abs(car.posY - min) * 5 / abs;
                            break;
                        }
                        range = 102 + Math.abs(car.posY - min) * 5 / abs;
                        break;
                    default:
                        break;
                }
                return range;
            }
            // Direction index: a flat segment gives 2, or 7 on 0x8000 segments. Otherwise it is 0
            // when dy <= dx, 1 when dy <= 2dx, and 2 beyond that. Quadrants 2 and 4 add 5 on
            // 0x8000 segments, and quadrants 1 and 3 do the same and then mirror to 9 - dir.
            if (dy == 0) {
                dir = 2;
                if (armed != 0) {
                    dir = 7;
                }
            } else {
                if (dy <= dx) {
                    dir = 0;
                } else if (dy <= dx << 1) {
                    dir = 1;
                }
                switch (quadrant) {
                    case 1:
                    case 3:
                        if (armed != 0) {
                            dir += 5;
                        }
                        dir = 9 - dir;
                        break;
                    case 2:
                    case 4:
                        if (armed != 0) {
                            dir += 5;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Facing positive x keeps dir, while facing negative x mirrors it to 9 - dir. A
            // variant is the base's first variant plus dir - 1: action 2 with dir 3 gives 17 + 2 =
            // 19, which normalizeAction maps back to 2. A dir of 0 or 9 returns the base.
            if (normalized != 10 && normalized != 11) {
                if (dir != 0 && dir != 9) {
                    if (leftSide == 0) {
                        dir = 9 - dir;
                    }
                    switch (normalized) {
                        case 2:
                            return dir + 17 - 1;
                        case 3:
                            return dir + 26 - 1;
                        case 4:
                            return dir + 35 - 1;
                        case 6:
                            return dir + 44 - 1;
                        case 69:
                            return dir + 70 - 1;
                        default:
                            return normalized;
                    }
                }
                return normalized;
            }
            // Range actions choose between 10 and 11 by facing and quadrant, and quadrants 2 and 4
            // swap the choice.
            if (leftSide != 0) {
                if (quadrant != 2 && quadrant != 4) {
                    return 10;
                }
                return 11;
            }
            if (quadrant != 2 && quadrant != 4) {
                return 11;
            }
            return 10;
        }
        return action;
    }

    /**
     * Searches for a track segment to catch the moving car and attaches to the first hit. A
     * stationary car, or one rising slowly in state 16 (|velX| under 819, not action 6), never
     * attaches. Tracks with 0x4000, and those whose box in trackData does not contain the
     * position, are skipped.
     */
    public final boolean grabTrack() {
        if (velY == 0 && velX == 0) {
            return false;
        }
        if (state == 16 && velY < 0 && getAction() != 6 && Math.abs(velX) < 819) {
            return false;
        }
        int bestTrack = -1;
        int bestSub = -1;
        int facingRight = (flags & 1) == 0 ? 1 : 0;
        int px = posX;
        int py = posY;
        // segmentKind was recorded at takeoff, and it decides which segments of the track just
        // left may be caught again.
        int savedA = Sprite.segmentKind;
        tracks: for (int track = 0; track < Sprite.trackCount; track++) {
            int tf;
            if (((tf = Sprite.getTrackFlags(track)) & 0x4000) != 16384
                    && Sprite.rangesOverlap(px, py, Sprite.trackData[track][2], Sprite.trackData[track][3], Sprite.trackData[track][4], Sprite.trackData[track][5])) {
                int hasEdge = (Sprite.getTrackFlags(track) & 0x800) != 0 ? 1 : 0;
                int gated;
                // Gated 0x1000 tracks need |velX| / 3 >= |velY| and |velX| >= 2883: velX 3000 with
                // velY 900 passes, since 1000 >= 900.
                if ((gated = (Sprite.getTrackFlags(track) & 0x1000) != 0 ? 1 : 0) == 0 || Math.abs(velX / 3) >= Math.abs(velY) && Math.abs(velX) >= 2883) {
                    int flagOne = (tf & 0xf) == 1 ? 1 : 0;
                    int sub = 0;
                    while (true) {
                        found: {
                            if (sub < Sprite.trackData[track][1]) {
                                skipCell: {
                                    int segFlags;
                                    // 0x8000 segments are never caught here.
                                    if (((segFlags = Sprite.getSegmentFlags(track, sub)) & 0x8000) == 0) {
                                        // On 0x800 tracks, a falling car whose vertical span
                                        // crosses the segment's box is caught at its own x and at
                                        // the segment's first y.
                                        if (hasEdge != 0) {
                                            Sprite.loadSegment(track, sub);
                                            if (velY > 0 && Sprite.boxOverlaps(posX, posY + bounds[1], posX, posY + bounds[3],
                                                    Sprite.segmentX1 < Sprite.segmentX2 ? Sprite.segmentX1 : Sprite.segmentX2, Sprite.segmentY1 < Sprite.segmentY2 ? Sprite.segmentY1 : Sprite.segmentY2, Sprite.segmentX1 > Sprite.segmentX2 ? Sprite.segmentX1 : Sprite.segmentX2,
                                                    Sprite.segmentY1 > Sprite.segmentY2 ? Sprite.segmentY1 : Sprite.segmentY2)) {
                                                Sprite.outValues[0] = posX;
                                                Sprite.outValues[1] = Sprite.segmentY1;
                                                bestTrack = track;
                                                bestSub = sub;
                                                break found;
                                            }
                                        } else {
                                            // Obstacle (0x100) segments can be caught only from
                                            // the open side for the facing, and only with a fast,
                                            // shallow approach: |velX| / 3 >= |velY| and |velX| >=
                                            // 2522.
                                            if ((segFlags & 0x100) != 0) {
                                                int quad;
                                                switch (quad = Sprite.getQuadrant(track, sub)) {
                                                    case 1:
                                                    case 3:
                                                        {
                                                            int edgeX = Math.abs(posX - Sprite.segmentX1) > Math.abs(posX - Sprite.segmentX2)
                                                                    ? Sprite.segmentX1 : Sprite.segmentX2;
                                                            if (facingRight != 0 && posX > edgeX) {
                                                                break skipCell;
                                                            }
                                                            break;
                                                        }
                                                    case 2:
                                                    case 4:
                                                        if (facingRight == 0) {
                                                            int edgeX = Math.abs(posX - Sprite.segmentX1) > Math.abs(posX - Sprite.segmentX2)
                                                                    ? Sprite.segmentX1 : Sprite.segmentX2;
                                                            if (posX < edgeX) {
                                                                break skipCell;
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (Math.abs(velX / 3) < Math.abs(velY) || Math.abs(velX) < 2522) {
                                                    break skipCell;
                                                }
                                            }
                                            // On type-1 tracks, a segment of the track named in
                                            // lockedTarget must have the recorded segmentKind
                                            // unless it carries 0x1000, and the exact locked
                                            // segment is always refused. intersectSegments then
                                            // decides the hit, and the catch point is read back
                                            // from outValues[0] and [1].
                                            if ((flagOne == 0 || (segFlags & 0x1000) != 0 || savedA < 0 || (Sprite.getSegmentFlags(track, sub) & 0xf) == savedA
                                                    || PlayerCar.lockedTarget >> 16 != track) && (PlayerCar.lockedTarget < 0 || PlayerCar.lockedTarget != (track << 16 | sub))
                                                    && Sprite.intersectSegments(px, py, track, sub, velX, velY)) {
                                                bestTrack = track;
                                                bestSub = sub;
                                                break found;
                                            }
                                        }
                                    }
                                }
                                sub++;
                                continue;
                            }
                        }
                        // Only the first hit counts: a hit ends the whole search, and otherwise
                        // the next track is tried.
                        if (bestTrack < 0) {
                            break;
                        }
                        break tracks;
                    }
                }
            }
        }
        // Attaching: the catch point becomes the position, and alignToSegment's outValues[0]
        // becomes trackSpeed.
        if (bestTrack >= 0) {
            int oldState = state;
            Sprite.segmentKind = -1;
            bestIndex = (short) bestTrack;
            bestSubIndex = (short) bestSub;
            posX = Sprite.outValues[0];
            posY = Sprite.outValues[1];
            forward = (flags & 1) == 0;
            alignToSegment(bestIndex, bestSubIndex, velX, velY, (flags & 1) == 0);
            trackSpeed = Sprite.outValues[0];
            computeSlopePull();
            // Together the two flips reverse forward exactly when the current segment runs toward
            // lower x (X1 > X2), whatever segment 0 does.
            Sprite.loadSegment(bestTrack, 0);
            if (Sprite.segmentX1 > Sprite.segmentX2) {
                forward = !forward;
            }
            int sideA = Sprite.segmentX1 > Sprite.segmentX2 ? 1 : 0;
            Sprite.loadSegment(bestTrack, bestSub);
            if (sideA != (Sprite.segmentX1 > Sprite.segmentX2 ? 1 : 0)) {
                forward = !forward;
            }
            int wasFrozen = 0;
            // 0x2000 tracks ask resolveForward instead and skip the landing step below.
            if ((Sprite.getTrackFlags(bestIndex) & 0x2000) != 0) {
                forward = resolveForward(bestIndex, bestSubIndex);
                wasFrozen = 1;
            }
            // Steep segments start run action 2, and a car coming from the air onto a segment that
            // is not steep lands.
            if (isTargetReached()) {
                setAction(getAction() == 172 ? 172 : 2, 0);
            }
            if ((state & 0x80000000) == 0) {
                if ((Sprite.getTrackFlags(bestIndex) & 0xf) == 1 && (Sprite.getSegmentFlags(bestIndex, bestSubIndex) & 0x1000) == 0) {
                    setState(2, 0);
                } else {
                    setState(1, 0);
                }
                if (oldState == 16 && !isTargetReached() && wasFrozen == 0) {
                    land();
                }
            }
            cursorX = posX;
            cursorY = posY;
            velY = 0;
            // Boost and hazard segments pick actions 69 and 241, as setState does.
            if (isOnBoostTile()) {
                if (trackSpeed < 1228) {
                    trackSpeed = 1228;
                }
                setAction(69, 14);
            } else if (isOnHazardTile()) {
                setAction(241, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Picks the run action for |dist|: 4505 or more gives 4, 1638 or more gives 3, 409 or more
     * gives 2 (172 is kept), and anything lower gives idle 0 when allowStop is true. It returns
     * false without a change for action-6 variants, or when the speed is too low and stopping is
     * not allowed. A dist of -2000 gives action 3.
     */
    private boolean approachTarget(int dist, boolean allowStop) {
        if (dist < 0) {
            dist = -dist;
        }
        if (normalizeAction(getAction()) == 6) {
            return false;
        }
        if (dist >= 4505) {
            setAction(4, 14);
        } else if (dist >= 1638) {
            setAction(3, 14);
        } else if (dist >= 409) {
            setAction(getAction() == 172 ? 172 : 2, 14);
        } else {
            if (!allowStop) {
                return false;
            }
            setAction(0, 0);
        }
        return true;
    }

    /**
     * Turns an aerial or attack action into a ground one, reading the speed before the action is
     * normalized. Forward input runs at 409 or more, and hasFlag(2) with fall action 8 or 9 picks
     * from 4 by speed. Run, boost and range actions keep a speed-based run action if
     * approachTarget accepts it. Otherwise 181 becomes 182 with a sound, 173 becomes 174, and 6, 8
     * and 9 end in 174 with hasFlag(1) or in idle.
     */
    private void land() {
        int distance = getSpeed();
        setAction(normalizeAction(getAction()), 0);
        Sprite.segmentKind = -1;
        computeBounds();
        if (canBlock(true) && getAction() != 182 && getAction() != 181) {
            setAction(2, 14);
            if (Math.abs(distance) < 409) {
                setSpeed(409, true);
                distance = 409;
            }
            approachTarget(distance, false);
            return;
        }
        if (hasFlag(2) && (getAction() == 9 || getAction() == 8)) {
            setAction(4, 14);
            approachTarget(distance, true);
            return;
        }
        if (getAction() != 8 && getAction() != 3 && getAction() != 4 && getAction() != 2 && getAction() != 172 && getAction() != 69 && getAction() != 10
                && getAction() != 11 || !approachTarget(distance, false)) {
            if (getAction() != 9 && getAction() != 8 && getAction() != 6) {
                if (getAction() == 181) {
                    setAction(182, 128);
                    Game.playSound(3, 3, 7);
                    return;
                }
                if (getAction() == 9) {
                    setAction(0, 0);
                }
                if (getAction() == 173) {
                    setAction(174, 128);
                }
                return;
            }
            if (hasFlag(1)) {
                setAction(174, 128);
                return;
            }
            setAction(0, 128);
            return;
        }
    }

    /**
     * Raises the speed to minSpeed in the facing direction; it needs hasFlag(2) and spends one
     * params[15] per call. maxSpeed is lifted to minSpeed so this tick's clamps keep the dash, and
     * update picks a new cap next tick. A dash while recordStartX is 0 and the camera is unlocked
     * records the start x and locks the camera. For example, velX -1000 facing negative x with
     * minSpeed 3407 gives -3407; on a track, trackSpeed takes the magnitude.
     */
    private void dash(int minSpeed) {
        if (!hasFlag(2)) {
            return;
        }
        if (minSpeed > maxSpeed) {
            maxSpeed = minSpeed;
        }
        params[15]--;
        // When the boost budget params[15] runs out on a 6553 dash, the camera lock is released
        // and no boost is applied.
        if (params[15] <= 0 && minSpeed == 6553) {
            Game.cameraLocked = false;
            params[15] = 0;
            return;
        }
        int speed = isMoving() ? trackSpeed : velX;
        if (Game.recordStartX == 0 && !Game.cameraLocked) {
            Game.recordCounter = 0;
            Game.recordStartX = posX;
            Game.cameraLocked = true;
        }
        if (Math.abs(speed) < minSpeed) {
            if ((flags & 1) == 0) {
                speed = minSpeed;
            } else {
                speed = -minSpeed;
            }
        }
        if (isMoving()) {
            trackSpeed = Math.abs(speed);
        } else {
            velX = speed;
        }
        // Holding fire also emits effect 3 at the car's pixel position.
        if (Game.pollInput(Game.FIRE, false)) {
            Sprite.emitEffect(1073741824, 3, 0, posX >> 8, posY >> 8, 30, flags);
        }
    }

    /**
     * Acts only on a car that is neither standing (state 0) nor riding. It is lifted one tile and
     * falls at velY 12288, with move and update run in a loop until it leaves state 16 or stops
     * falling; the original action is then restored.
     */
    public final void dropToGround(int amount) {
        if (state != 0 && !isMoving()) {
            int action = getAction();
            posY -= 3072;
            setState(16, 0);
            setAction(9, 0);
            velY = 12288;
            while (state == 16 && velY > 0) {
                move();
                update();
            }
            setAction(action, 0);
            return;
        }
    }

    /**
     * update holds the car at its start-of-tick position while params[10] is 1.
     */
    final void freeze() {
        params[10] = 1;
    }

    final void unfreeze() {
        params[10] = 0;
    }

    /**
     * Copies a checkpoint's position to player; velocity and state are left as they are.
     */
    static void placeAtCheckpoint(int index) {
        player.posX = Game.checkpoints[index].posX;
        player.posY = Game.checkpoints[index].posY;
    }

    /**
     * Applies a hit from other. Hits are ignored while Game.isLocked(4), in state 20, or during
     * the 25-tick invulnerability in params[17]. A held type-45 target is released first, and with
     * params[25] active a type-65542 other is hit back instead. kind 5 ends the round at once.
     */
    final void onHit(Sprite other, int kind) {
        if (Game.isLocked(4)) {
            return;
        }
        if (target != null && target.type == 45) {
            target.setAction(2, 0);
            target.state = 8;
            clearPending();
            player.target = null;
        }
        if (params[25] > 0 && other.type == 65542) {
            other.onHit(player, 0);
            return;
        }
        if (state == 20) {
            return;
        }
        if (kind == 5) {
            startEnding();
            return;
        }
        if (params[17] > 0) {
            return;
        }
        params[17] = 25;
        if (easyMode) {
            Game.playEffect(0, 17, false);
        } else {
            Game.playEffect(0, 13, false);
        }
        // One hit point is lost. At 0, params[18] marks the round over and tryEndRound takes the
        // car to state 20.
        params[31]--;
        Game.needsRedraw = true;
        if (params[31] <= 0) {
            params[18] = 1;
            params[17] = 0;
            if (tryEndRound()) {
                return;
            }
        }
        // params[22] moves a quarter of the way toward 2000: 5000 becomes 5000 - 750 = 4250.
        params[22] -= params[22] - 2000 >> 2;
        // The knockback speed and upward kick are 2457 each in easy mode, and 1228 and 204 in hard
        // mode; the car then enters state 19 with action 79.
        int brakeSpeed = easyMode ? 2457 : 1228;
        int brakeDecel = easyMode ? 2457 : 204;
        boolean fromRight = other.posX > posX && (flags & 1) == 0 || other.posX < posX && (flags & 1) != 0;
        // The knockback is pushed away from the side that was hit. If the speed is already
        // small, the direction flips.
        if (Math.abs(getSpeed()) < brakeSpeed) {
            setSpeed(brakeSpeed, !fromRight);
        } else {
            setSpeed(brakeSpeed, fromRight);
        }
        setAction(79, 142);
        velY = -brakeDecel;
        setState(19, 0);
    }

    /**
     * params[18] is set by onHit when the hits run out. With it set, the car enters state 20 with
     * action 80 and drops its target.
     */
    final boolean tryEndRound() {
        if (params[18] != 0) {
            setAction(80, 128);
            setState(20, 0);
            target = null;
            return true;
        }
        return false;
    }

    /**
     * Row 2 bit 0x20 of edgeTiles ends the run through startEnding, with effect 17 in easy mode or
     * 13 in hard mode.
     */
    private boolean checkSpinOut() {
        if ((edgeTiles[2][0] & 0x20) != 0) {
            if (easyMode) {
                Game.playEffect(0, 17, false);
            } else {
                Game.playEffect(0, 13, false);
            }
            startEnding();
            return true;
        }
        return false;
    }

    /**
     * The same ending as tryEndRound, but without the params[18] check.
     */
    private void startEnding() {
        setAction(80, 128);
        setState(20, 0);
        target = null;
    }

    /**
     * Bit 0x800000 hides the car, and the animator mode follows the params[25] countdown. While a
     * hasFlag(2) dash holds the camera and fire is held, an extra sprite from set 3 is drawn over
     * the car, its frame cycling with Game.frameTick.
     */
    final void updateAndRender() {
        if ((flags & 0x800000) != 0) {
            return;
        }
        if (params[25] > 0) {
            animator.setMode(1);
        } else {
            animator.setMode(0);
        }
        super.updateAndRender();
        if (hasFlag(2) && Game.cameraLocked && Game.pollInput(Game.FIRE, true)) {
            Game.spriteSets[3].draw(Game.graphics, 0, Game.frameTick % player.animator.getFrameLength(0), (player.posX >> 8) - Game.cameraX, (player.posY >> 8) - Game.cameraY,
                    player.flags, 0, 0);
        }
    }

    /**
     * kind 1 stands the car on target. player.land() runs first, then the target's top sets posY
     * (bounds[1] used as is for type 47, otherwise added to its posY), and state 3 begins. kind 4
     * enters state 11 with arg as the sub-state that is later replayed as an action, sets action
     * 234 and speed 1, and stores pendingTarget.
     */
    public final void handleInteraction(Sprite target, int kind, int arg) {
        switch (kind) {
            case 1:
                PlayerCar.player.land();
                this.target = target;
                if (target.type == 47) {
                    posY = target.bounds[1] - 256;
                } else {
                    posY = target.posY + target.bounds[1] - 256;
                }
                if (state == 19) {
                    setAction(0, 0);
                }
                setState(3, 0);
                velY = 0;
                return;
            case 4:
                setState(11, arg);
                setAction(234, 0);
                setSpeed(1, true);
                pendingTarget = target;
                break;
            default:
                break;
        }
    }

    /**
     * A later call in the same tick replaces the earlier event and argument.
     */
    public static void setPending(int event, int arg) {
        pendingEvent = event;
        pendingArg = arg;
    }

    public static void clearPending() {
        pendingEvent = 0;
        pendingArg = 0;
    }

    /**
     * Fires the focus object. The nearest flagged sprite ahead sets the angle; within 9216 the
     * method returns -1 and launches nothing, and with no such sprite the angle is 0 or
     * Game.defaultAngle by facing. The charge level is focusObject.params[4] capped at 6, and the
     * speed is 14336 + level * 768: 3 charges give 16640 and the cap gives 18944. The object
     * starts at the car's feet in state 1, made visible, and the angle is returned.
     */
    private int launchProjectile() {
        nearestCar = findNearestCar(true, false);
        int angle = (flags & 1) == 0 ? 0 : Game.defaultAngle;
        if (nearestCar != null) {
            int dist;
            if ((dist = Sprite.scaledDistance(posX - nearestCar.posX, posY - nearestCar.posY)) <= 9216) {
                return -1;
            }
            angle = Game.angleOf(nearestCar.posX - posX, posY - nearestCar.posY);
        }
        int slotCount = focusObject.params[4];
        int pad = angle;
        int zero = 0;
        int level = slotCount;
        PlayerCar car = this;
        if (level > 6) {
            level = 6;
        }
        focusObject.setAction(0 + Sprite.quantizeAngle(pad), 0);
        int speedScale = 14336 + level * 768;
        focusObject.flags &= ~1;
        focusObject.flags |= car.flags & 1;
        focusObject.velX = speedScale * Game.cos(pad) >> 8;
        focusObject.velY = -speedScale * Game.sin(pad) >> 8;
        focusObject.params[3] = pad;
        focusObject.posX = car.posX;
        focusObject.posY = car.posY + car.bounds[3];
        focusObject.state = 1;
        focusObject.flags &= ~0x800000;
        focusObject.flags |= 0x2000000;
        focusObject.computeBounds();
        return angle;
    }

    /**
     * Returns the closest flagged sprite ahead (or behind) within 24576 and no more than 2 pixels
     * lower. Ties keep the earlier sprite, and outValues[0] receives the distance.
     */
    private Sprite findNearestCar(boolean ahead, boolean strict) {
        Sprite found = null;
        int bestDist = 24576;
        // outValues[0] stays 24576 when nothing is found.
        Sprite.outValues[0] = 24576;
        int forwardDir = (flags & 1) == 0 ? 1 : 0;
        if (!ahead) {
            forwardDir = forwardDir == 0 ? 1 : 0;
        }
        for (int idx = 0; idx < Game.spriteCount; idx++) {
            Sprite cand;
            // Candidates must carry flags3 bit 0x40000, be no more than 512 lower than the car,
            // and lie on the chosen side.
            if (((cand = Game.sprites[idx]).flags3 & 0x40000) != 0 && cand.posY - posY <= 512
                    && (forwardDir != 0 ? cand.posX >= posX : cand.posX <= posX)) {
                int dist = Sprite.scaledDistance(posX - cand.posX, posY - cand.posY);
                int blockDist = -9999;
                // When a barrier exists, candidates farther than the barrier's near edge are
                // excluded.
                if (Game.barrier != null) {
                    if (forwardDir != 0) {
                        blockDist = Sprite.scaledDistance(posX - Game.barrier.bounds[2], 0);
                    } else {
                        blockDist = Sprite.scaledDistance(posX - Game.barrier.bounds[0], 0);
                    }
                }
                if (dist <= 24576 && (blockDist == -9999 || dist <= blockDist) && (found == null || found != null && dist < bestDist)) {
                    bestDist = dist;
                    found = cand;
                    Sprite.outValues[0] = dist;
                }
            }
        }
        return found;
    }

    /**
     * Advances the attack combo by one tick. A lost target ends the chain with a fall, and reset
     * only clears the press timing. Fire presses under 6 ticks apart set doubleTap, and tooSoon is
     * 1 after a double tap or within 3 ticks of the last press: pressed at tick 100, tick 102
     * gives 2 < 3 and the combo continues. When an animation ends with tooSoon set, 227 goes to
     * 228, then to 229 or 230 (230 on an even random with a sprite ahead), and 231 goes to 232,
     * then 233; otherwise the chain finishes.
     */
    private void updateAttackChain(boolean reset) {
        if (target != null && !target.checkSweep(this, false)) {
            target = null;
            setAction(9, 0);
            setState(16, 0);
            return;
        }
        if (reset) {
            lastPressTime = 0;
            doubleTap = false;
            return;
        }
        if (Game.pollInput(Game.FIRE, false)) {
            doubleTap = Game.frameTick - lastPressTime < 6;
            lastPressTime = Game.frameTick;
        } else {
            if (Game.wasReleased(false)) {
                lastPressTime = 0;
            }
            doubleTap = false;
        }
        int fired = 0;
        int tooSoon = !doubleTap && Game.frameTick - lastPressTime >= 3 ? 0 : 1;
        switch (getAction()) {
            // An opening 171 begun from a track (prevState 1) hops up by 768 and falls into state
            // 16 when it ends.
            case 171:
                params[27] = 2;
                if (prevState == 1) {
                    if (isAnimDone()) {
                        setState(16, 0);
                    }
                    if (velY == 0) {
                        velY -= 768;
                    }
                    break;
                }
                if (isAnimDone()) {
                    fired = 1;
                }
                break;
            case 227:
                params[27] = 2;
                if (isAnimDone()) {
                    if (tooSoon != 0) {
                        setAction(228, 0);
                        break;
                    }
                    fired = 1;
                }
                break;
            case 228:
                params[27] = 2;
                if (isAnimDone()) {
                    if (tooSoon != 0) {
                        if (findNearestCar(true, false) != null && Game.nextRandom() % 2 == 0) {
                            setAction(230, 0);
                            break;
                        }
                        setAction(229, 0);
                        break;
                    }
                    fired = 1;
                }
                break;
            case 229:
            case 230:
                params[27] = 5;
                if (isAnimDone()) {
                    fired = 1;
                }
                break;
            case 231:
                if (isAnimDone()) {
                    prevState = 0;
                    prevSubState = 0;
                    if (tooSoon != 0) {
                        setAction(232, 0);
                        break;
                    }
                    fired = 1;
                }
                break;
            case 232:
                if (isAnimDone()) {
                    prevState = 0;
                    prevSubState = 0;
                    if (tooSoon != 0) {
                        setAction(233, 0);
                        break;
                    }
                    fired = 1;
                }
                break;
            case 233:
                if (isAnimDone()) {
                    prevState = 0;
                    prevSubState = 0;
                    fired = 1;
                }
                break;
            default:
                break;
        }
        // Finishing restores the state from before the chain, with 11 mapped to 0. Easy mode
        // restores the saved action and speed, and hard mode goes to idle.
        if (fired != 0) {
            lastPressTime = 0;
            doubleTap = false;
        }
        if (fired != 0) {
            if (prevState == 11) {
                prevState = 0;
                prevSubState = 0;
            }
            setState(prevState, prevSubState);
            if (easyMode) {
                if (savedAction == 4 || savedAction == 3) {
                    // On easy mode, restarting from run or sprint restores a fixed speed of
                    // 4096.
                    savedSpeed = 4096;
                }
                setAction(savedAction, 0);
                setSpeed(savedSpeed, true);
                return;
            }
            setAction(0, 0);
        }
    }
}
