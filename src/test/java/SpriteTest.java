/*
 * Drives the player of levels 0 and 1 tick by tick through the RunningGame helpers and checks its
 * movement, collisions with tiles and walls, enemy contact, attacks and platforms. Each test
 * starts the game fresh and loads a level to get its PlayerCar. It then holds or taps keypad keys,
 * moves the player with place and advances ticks before asserting on state codes, positions and
 * flags. posX, posY and bounds are fixed point with 8 fraction bits, while x(), y() and place work
 * in whole pixels, and tiles are 12 pixels square.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The player through PlayerCar as the game runs it: the move, tiles, enemies, attacks, platforms. */
public class SpriteTest
{
    @Before
    public void start()
    {
        RunningGame.start();
    }


    @Test
    public void theWalkTurnsIntoARunAndTheOtherKeyTurnsThePlayer()
    {
        PlayerCar p = RunningGame.level(0);
        RunningGame.hold(Canvas.KEY_NUM6);
        RunningGame.ticks(12);
        assertTrue(RunningGame.x() > 60);
        // normalizeAction maps the current action to 3 after twelve ticks of holding right.
        assertEquals("running", 3, PlayerCar.normalizeAction(p.getAction()));
        RunningGame.hold(Canvas.KEY_NUM4);
        // Holding the opposite key must set bit 0 of flags while velX turns negative, so that bit
        // goes with moving left.
        RunningGame.tickUntil(40, () -> (p.flags & 1) != 0 && p.velX < 0);
    }

    @Test
    public void modeZeroJumpsHigherWhileTheKeyIsHeldAndLands()
    {
        PlayerCar p = RunningGame.level(0);
        int ground = RunningGame.y(), top = ground;
        // The signal is off for the next ticks: both jumps start at the same speed.
        Game.lightPhase = 20;
        RunningGame.tap(Canvas.KEY_NUM2);
        assertEquals(16, p.state);
        // A smaller y is higher on screen, so the lowest y seen while airborne (state 16) marks
        // the peak and ground - top is the jump height.
        while (p.state == 16) { top = Math.min(top, RunningGame.y()); RunningGame.ticks(1); }
        int tapped = ground - top;
        assertEquals(0, p.state);
        assertEquals(ground, RunningGame.y());
        RunningGame.ticks(2);
        Game.lightPhase = 20;
        RunningGame.hold(Canvas.KEY_NUM2);
        top = ground;
        RunningGame.tickUntil(60, () -> p.state == 16);
        while (p.state == 16) { top = Math.min(top, RunningGame.y()); RunningGame.ticks(1); }
        // The held jump must rise more than 10 pixels above the tapped one.
        assertTrue(ground - top > tapped + 10);
    }

    @Test
    public void wallsAndCeilingsStopThePlayer()
    {
        RunningGame.level(0);
        RunningGame.hold(Canvas.KEY_NUM4);
        RunningGame.ticks(20);
        assertEquals("the world's left side", 4, RunningGame.x());
        RunningGame.ticks(2);
        assertEquals(4, RunningGame.x());
        // Under the wall that hangs over the barrier, a jump stops at its bottom, 108.
        int wallX = (Game.barrier.bounds[0] >> 8) + 16;
        RunningGame.hold();
        RunningGame.place(wallX, 131);
        RunningGame.ticks(2);
        RunningGame.hold(Canvas.KEY_NUM2);
        int top = 131;
        for (int i = 0; i < 20; i++) { RunningGame.ticks(1); top = Math.min(top, RunningGame.y()); }
        // The rise stops with y() 18 pixels below the wall's bottom at 108, so at 126.
        assertEquals(108 + 18, top);
    }

    @Test
    public void theModeZeroPlayerTeetersAtALedge()
    {
        PlayerCar p = RunningGame.level(0);
        // The plateau's right end: the box spans its last tile and the open one beyond.
        int edge = 0;
        while (Game.tileAt(edge, 9) != 1) edge++;
        while (Game.tileAt(edge, 9) == 1) edge++;
        // Row 9 starts at pixel 9 * 12 = 108, so y 107 stands on it, and edge * 12 - 2 puts the
        // player 2 pixels left of the first open tile.
        RunningGame.place(edge * 12 - 2, 107);
        RunningGame.ticks(2);
        assertEquals(0, p.state);
        // Still grounded (state 0), the player takes action 10 at the ledge.
        assertEquals(10, p.getAction());
    }

    @Test
    public void aDeadlyTileEndsTheRound()
    {
        PlayerCar p = RunningGame.level(0);
        int pit = 0;
        while (Game.tileAt(pit, 12) != 2) pit++;
        // pit * 12 + 6 is the middle of the deadly tile in row 12, and y 100 is above it; setting
        // state 16 makes the player fall in.
        RunningGame.place(pit * 12 + 6, 100);
        p.state = 16;
        RunningGame.tickUntil(20, () -> p.state == 20);
        RunningGame.tickUntil(10, () -> Game.screenId == Game.LOST);
    }

    /** The level's first enemy, walking toward the player, who stands gap pixels to its left. */
    private static Sprite enemyComing(int gap)
    {
        Sprite enemy = RunningGame.sprite(65542, 0);
        RunningGame.place((enemy.posX >> 8) - gap, enemy.posY >> 8);
        // Bit 0 faces the enemy left, toward the player placed gap pixels to its left.
        enemy.flags |= 1;
        return enemy;
    }

    @Test
    public void anEnemyTouchCostsALifeWithKnockbackThen25TicksOfSafety()
    {
        PlayerCar p = RunningGame.level(0);
        Sprite enemy = enemyComing(12);
        // params[31] counts down per hit, so 2 marks the first touch.
        RunningGame.tickUntil(5, () -> p.params[31] == 2);
        assertTrue("pushed back, away from the enemy", p.velX < 0);
        for (int i = 0; i < 20; i++)
        {
            // Re-placing the player onto the enemy each tick keeps them touching through the safe
            // window, so the count must stay 2.
            RunningGame.place(enemy.posX >> 8, enemy.posY >> 8);
            RunningGame.ticks(1);
        }
        assertEquals(2, p.params[31]);
        RunningGame.ticks(6);
        RunningGame.place(enemy.posX >> 8, enemy.posY >> 8);
        RunningGame.ticks(1);
        // After 20 + 6 = 26 ticks, more than the 25 safe ones, a touch costs another.
        assertEquals(1, p.params[31]);
    }

    private static boolean outOfPlay(Sprite s)
    {
        // Out of play means bit 0x800000 of flags is set while bit 0x40000 of flags3 is clear.
        return (s.flags & 0x800000) != 0 && (s.flags3 & 0x40000) == 0;
    }

    @Test
    public void theModeZeroAttackPutsAnEnemyOutOfPlay()
    {
        PlayerCar p = RunningGame.level(0);
        Sprite enemy = enemyComing(11);
        RunningGame.tap(Canvas.KEY_NUM5);
        assertEquals(10, p.state);
        RunningGame.ticks(3);
        assertTrue(outOfPlay(enemy));
        assertEquals(3, p.params[31]);
    }

    @Test
    public void theModeOneDashPutsAnOncomingEnemyOutOfPlay()
    {
        PlayerCar p = RunningGame.level(1);
        // Level 1's first enemy, moved out of the water's reach.
        RunningGame.sprite(65542, 0).posX = 410 << 8;
        Sprite enemy = enemyComing(52);
        RunningGame.ticks(2);
        RunningGame.tap(Canvas.KEY_NUM5);
        assertEquals("the dash", 11, p.state);
        RunningGame.tickUntil(40, () -> outOfPlay(enemy));
        assertEquals(3, p.params[31]);
    }

    /** Drops the player onto the first sprite of a type, from above its middle. */
    private static Sprite landOn(PlayerCar p, int type)
    {
        Sprite s = RunningGame.sprite(type, 0);
        // (left + right) >> 9 halves the sum and drops the fraction bits, e.g. 100 and 140 pixels
        // give 120; the player starts 20 pixels above the top.
        RunningGame.place((s.bounds[0] + s.bounds[2]) >> 9, (s.bounds[1] >> 8) - 20);
        p.state = 16;
        RunningGame.tickUntil(15, () -> p.state == 3);
        assertSame(s, p.target);
        // Standing puts posY one pixel (256) above the sprite's top edge.
        assertEquals(s.bounds[1] - 256, p.posY);
        return s;
    }

    @Test
    public void theModeOneShotPutsAnEnemyOutOfPlay()
    {
        PlayerCar p = RunningGame.level(1);
        landOn(p, 47);
        RunningGame.ticks(6);
        Sprite enemy = RunningGame.sprite(65542, 1);
        enemy.posX = p.posX + (80 << 8);
        enemy.posY = p.posY;
        // The enemy is 80 pixels ahead at the same height, with bit 0 cleared.
        enemy.flags &= ~1;
        RunningGame.tap(Canvas.KEY_NUM5);
        RunningGame.ticks(2);
        assertTrue(outOfPlay(enemy));
        // The sprite in Sprite.focusObject must be out of play as well.
        assertTrue(outOfPlay(Sprite.focusObject));
    }

    @Test
    public void thePlayerStandsOnAPlatformAndWalksOffIt()
    {
        PlayerCar p = RunningGame.level(0);
        Sprite platform = landOn(p, 47);
        RunningGame.hold(Canvas.KEY_NUM6);
        RunningGame.tickUntil(30, () -> p.state != 3);
        // Leaving state 3 happens only once x() reaches the platform's right edge, which also
        // clears target.
        assertTrue(RunningGame.x() >= platform.bounds[2] >> 8);
        assertNull(p.target);
        int y = RunningGame.y();
        RunningGame.ticks(2);
        assertTrue("falling", RunningGame.y() > y);
    }

    @Test
    public void modeOneDropsThroughAFloorWithDown()
    {
        PlayerCar p = RunningGame.level(1);
        Sprite floor = landOn(p, 65538);
        RunningGame.ticks(6);
        RunningGame.tap(Canvas.KEY_NUM8);
        RunningGame.tickUntil(30, () -> p.state == 16);
        RunningGame.tickUntil(30, () -> p.state == 0);
        // After the fall the player must end below the floor's bottom edge.
        assertTrue(p.posY > floor.bounds[3]);
    }

    @Test
    public void theBarrierHoldsThePlayerUntilAnAttackOpensIt()
    {
        PlayerCar p = RunningGame.level(0);
        int left = Game.barrier.bounds[0] >> 8, right = Game.barrier.bounds[2] >> 8;
        RunningGame.place(left - 30, 131);
        RunningGame.hold(Canvas.KEY_NUM6);
        RunningGame.ticks(15);
        // Holding right stops the player 4 pixels short of the closed barrier, as x 4 is the stop
        // at the world's left side.
        assertEquals(left - 4, RunningGame.x());
        RunningGame.tap(Canvas.KEY_NUM5);
        RunningGame.ticks(3);
        assertEquals("open", 0, Game.barrier.state);
        RunningGame.hold(Canvas.KEY_NUM6);
        RunningGame.tickUntil(20, () -> RunningGame.x() > right);
    }

    @Test
    public void enemiesTurnAtWallsAndAtTheEndsOfTheGround()
    {
        RunningGame.level(0);
        Sprite enemy = RunningGame.sprite(65542, 0);
        // Facing left toward the world's side, then right toward the spike pit.
        enemy.posX = 30 << 8;
        enemy.flags |= 1;
        // Waits for bit 0 to clear, the enemy turning right after reaching the world's left side.
        RunningGame.tickUntil(40, () -> (enemy.flags & 1) == 0);
        assertEquals(enemy.posY, 131 << 8);
        int pit = 0;
        while (Game.tileAt(pit, 12) != 2) pit++;
        enemy.posX = (pit * 12 - 20) << 8;
        RunningGame.tickUntil(40, () -> (enemy.flags & 1) != 0);
        // pit * 3072 is pit * 12 * 256, the deadly tile's left edge in fixed point, so the turn
        // happens before the enemy's box reaches it.
        assertTrue(enemy.posX + enemy.bounds[2] < pit * 3072);
    }
}
