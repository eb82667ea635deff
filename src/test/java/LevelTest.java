/*
 * Checks levels 0 through 7 as RunningGame.level loads them: their contents and the player's
 * start, the map's edges, checkpoints, finishing and losing a round, water, and the fixed-point
 * angle helpers. Positions carry 8 fraction bits, so a pixel is posX >> 8, and a tile, 3072 units,
 * is 12 pixels. The @Before step only makes sure the game runs with no key held, so each test
 * loads its own level.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The level and its world: loading, checkpoints, the end of a level and of a round, water, angles. */
public class LevelTest
{
    @Before
    public void start()
    {
        RunningGame.start();
    }

    @Test
    public void everyLevelLoadsWithItsPartsAndThePlayerStandsOnItsGround()
    {
        for (int n = 0; n <= 7; n++)
        {
            PlayerCar p = RunningGame.level(n);
            // Three ticks let the player settle onto the ground before the checks.
            RunningGame.ticks(3);
            assertEquals("level " + n, 0, p.state);
            assertEquals("level " + n + ": feet one pixel above a tile row", 3072 - 256, p.posY % 3072);
            // With posY = row·3072 + 2816, adding 512 gives (row + 1)·3072 + 256, so this reads
            // the tile in the row just under the feet, which must be solid.
            assertTrue(Sprite.isSolidTile(Game.tileAt(p.posX / 3072, (p.posY + 512) / 3072)));
            assertEquals("modes alternate", n % 2 == 0 ? 26 : 33, PlayerCar.stateMask);
            assertEquals("mode 1 has the shot", n % 2 == 1, Sprite.focusObject != null);
            boolean boost = false, deadly = false;
            // Scans every segment of every track for flag 0x200 and, below, every tile within the
            // world bounds for value 2; each level must have both.
            for (int t = 0; t < Sprite.trackCount; t++)
            {
                for (int s = 0; s < Sprite.getTrackLength(t); s++) boost |= (Sprite.getSegmentFlags(t, s) & 0x200) != 0;
            }
            for (int ty = 0; ty < Game.worldBounds[3] / 3072; ty++)
            {
                for (int tx = 0; tx < Game.worldBounds[2] / 3072; tx++) deadly |= Game.tileAt(tx, ty) == 2;
            }
            assertTrue(boost && deadly && Game.waterAreas.length > 0 && Game.barrier != null && Game.checkpoints.length >= 2);
            assertNotNull(RunningGame.sprite(65542, 0));
            assertNotNull(RunningGame.sprite(47, 0));
            // Sprites of type 65538 exist in odd levels only.
            assertEquals(n % 2 == 1, RunningGame.sprite(65538, 0) != null);
        }
    }

    @Test
    public void theMapIsSolidAtTheSidesAndBottomAndOpenAbove()
    {
        RunningGame.level(0);
        // Sizes in tiles; outside the map the left, right and bottom edges read as tile 1 and the
        // row above the top reads as 0.
        int width = Game.worldBounds[2] / 3072, height = Game.worldBounds[3] / 3072;
        assertEquals(1, Game.tileAt(-1, 3));
        assertEquals(1, Game.tileAt(width, 3));
        assertEquals(1, Game.tileAt(3, height));
        assertEquals(0, Game.tileAt(3, -1));
    }

    @Test
    public void aCheckpointKeepsTheContinuePointAndTheLastOneFinishesTheLevel()
    {
        PlayerCar p = RunningGame.level(0);
        Game.unlockedLevel = 0;
        // After one tick at checkpoint 0 the continue point is set to it.
        PlayerCar.placeAtCheckpoint(0);
        RunningGame.ticks(1);
        assertTrue(Game.hasContinue);
        assertEquals(0, Game.checkpoint);
        // Reaching the last checkpoint ends the level and clears the continue point.
        PlayerCar.placeAtCheckpoint(Game.checkpoints.length - 1);
        RunningGame.ticks(1);
        assertEquals(Game.FINISHED, Game.screenId);
        assertFalse(Game.hasContinue);
        int x = p.posX;
        RunningGame.hold(Canvas.KEY_NUM6);
        RunningGame.ticks(3);
        assertEquals("the player is frozen", x, p.posX);
        // unlockedLevel was 0, so confirming on FINISHED unlocks and selects level 1.
        RunningGame.tap(Canvas.KEY_NUM5);
        assertEquals(Game.MENU, Game.screenId);
        assertEquals(1, Game.unlockedLevel);
        assertEquals(1, Game.selectedLevel);
    }

    @Test
    public void losingTheLastLifeEndsTheRoundAndFireRetriesAtTheCheckpoint()
    {
        PlayerCar p = RunningGame.level(0);
        PlayerCar.placeAtCheckpoint(1);
        RunningGame.ticks(1);
        assertEquals(1, Game.checkpoint);
        // The test's name treats params[31] as lives: 1 makes the next loss the last, and after
        // the retry it reads 3.
        p.params[31] = 1;
        Sprite enemy = RunningGame.sprite(65542, 0);
        // Puts the player on the first 65542 sprite each tick, for at most 40 ticks, until the
        // screen leaves PLAYING.
        for (int i = 0; i < 40 && Game.screenId == Game.PLAYING; i++)
        {
            RunningGame.place(enemy.posX >> 8, enemy.posY >> 8);
            RunningGame.ticks(1);
        }
        assertEquals(Game.LOST, Game.screenId);
        RunningGame.tap(Canvas.KEY_NUM5);
        assertEquals(Game.PLAYING, Game.screenId);
        // Read again so the checks concern the player as it stands after the retry.
        p = Sprite.player;
        assertEquals(Game.checkpoints[1].posX, p.posX);
        assertEquals(0, p.state);
        assertEquals(3, p.params[31]);

        // endRound is called directly, then key code -7 is held over one tick.
        Game.endRound();
        RunningGame.canvas.keyPressed(-7);
        RunningGame.ticks(1);
        RunningGame.canvas.keyReleased(-7);
        assertEquals("the right soft key goes to the menu", Game.MENU, Game.screenId);
    }

    @Test
    public void waterIsFoundAndAFallIntoItSplashesAtItsSurface()
    {
        PlayerCar p = RunningGame.level(0);
        int[] water = Game.waterAreas[0];
        // Entries are used as left, top, right, bottom in fixed point; (left + right) >> 9 is
        // their mean in pixels, e.g. 25600 and 51200 give 76800 >> 9 = 150.
        int middle = (water[0] + water[2]) >> 9;
        // One pixel above the bottom, inside the area; the next place is 20 pixels left of it,
        // outside.
        RunningGame.place(middle, (water[3] >> 8) - 1);
        assertEquals(0, Game.findWaterArea(p));
        RunningGame.place((water[0] >> 8) - 20, (water[3] >> 8) - 1);
        assertEquals(-1, Game.findWaterArea(p));

        // Starts 30 pixels above the surface and ticks, at most 20 times, until findWaterArea
        // finds the player, then once more.
        RunningGame.place(middle, (water[1] >> 8) - 30);
        p.state = 16;
        for (int i = 0; i < 20 && Game.findWaterArea(p) < 0; i++) RunningGame.ticks(1);
        RunningGame.ticks(1);
        assertEquals("the splash shows", 0, Sprite.current.flags & 0x800000);
        // The splash sits at water[1], the surface, not at the player's depth.
        assertEquals(water[1], Sprite.current.posY);
        RunningGame.ticks(30);
        assertTrue("and goes", (Sprite.current.flags & 0x800000) != 0);
    }

    @Test
    public void waterSlowsTheWalkAlikeBothWays()
    {
        // Walks right in from 12 pixels left of the area, then left in from 12 pixels right of it,
        // each on a fresh load for 12 ticks.
        int[] crossed = new int[2];
        for (int way = 0; way < 2; way++)
        {
            PlayerCar p = RunningGame.level(0);
            int[] water = Game.waterAreas[0];
            p.setSpeedSign(way == 1);
            // From 12 pixels outside, into the water and through it.
            int start = way == 0 ? (water[0] >> 8) - 12 : (water[2] >> 8) + 12;
            RunningGame.place(start, (water[3] >> 8) - 1);
            RunningGame.hold(way == 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
            RunningGame.ticks(12);
            crossed[way] = Math.abs(RunningGame.x() - start);
        }
        // The crossing must pass 20 pixels, and the two ways must agree within 2 pixels.
        assertTrue(crossed[0] > 20);
        assertEquals(crossed[0], crossed[1], 2);
    }

    @Test
    public void anglesOnKnownVectors()
    {
        // A full turn is 256 units, measured from +x toward +y, so 64 is a quarter turn.
        assertEquals(0, Game.angleOf(10, 0));
        assertEquals(32, Game.angleOf(10, 10));
        assertEquals(64, Game.angleOf(0, 10));
        // Straight left is checked against defaultAngle, whose cosine is -256.
        assertEquals(Game.defaultAngle, Game.angleOf(-10, 0));
        assertEquals(192, Game.angleOf(0, -10));
        // sin and cos are scaled by 256, so 256 stands for 1.
        assertEquals(256, Game.cos(0));
        assertEquals(256, Game.sin(64));
        assertEquals(-256, Game.cos(Game.defaultAngle));
        assertEquals(-256, Game.sin(-64));
        assertEquals(90, Game.toDegrees(64));
        // 36 units are 36 × 360 / 256 = 50.625 degrees, and 50 comes back, so the fraction is
        // dropped.
        assertEquals(50, Game.toDegrees(36));
        // 32 and 96 both give 3, so steps mirror about the vertical at 64.
        assertEquals(0, Sprite.quantizeAngle(0));
        assertEquals(0, Sprite.quantizeAngle(Game.defaultAngle));
        assertEquals(3, Sprite.quantizeAngle(32));
        assertEquals(3, Sprite.quantizeAngle(96));
        assertEquals(6, Sprite.quantizeAngle(64));
        assertEquals("below the horizontal counts as level", 0, Sprite.quantizeAngle(224));
        assertEquals(7, Game.wrapDistance(-7));
        assertTrue(Game.isSignalOn(0));
        assertFalse(Game.isSignalOn(39));
        // Each of 100 draws must be zero or more.
        for (int i = 0; i < 100; i++) assertTrue(Game.nextRandom() >= 0);
    }
}
