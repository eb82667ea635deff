import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Slopes, through PlayerCar as the game runs it, on level 0: track 0 climbs from the ground to a
 * plateau (a gentle segment, a steep step, a boost segment on top), track 1 runs down from it.
 */
public class TrackTest
{
    private PlayerCar p;

    @Before
    public void start()
    {
        RunningGame.start();
        p = RunningGame.level(0);
    }


    private void rideUp()
    {
        RunningGame.hold(Canvas.KEY_NUM6);
        // State 1 means riding a track.
        RunningGame.tickUntil(40, () -> p.state == 1);
    }

    @Test
    public void walkingOntoASlopeGrabsItAndRidesIt()
    {
        rideUp();
        // Track 0, segment 0: the gentle first segment.
        assertEquals(0, p.bestIndex);
        assertEquals(0, p.bestSubIndex);
        int y = p.posY;
        RunningGame.ticks(2);
        assertTrue("climbing", p.posY < y);
        assertTrue("on its segment", Sprite.canReach2(p.posX, p.posY, p.bestIndex, p.bestSubIndex));
    }

    @Test
    public void thePullSlowsTheClimbAndSpeedsTheRideDown()
    {
        rideUp();
        RunningGame.hold();
        // With no key held on the climb, the pull alone must lower trackSpeed within one tick.
        int speed = p.trackSpeed;
        RunningGame.ticks(1);
        assertTrue(p.trackSpeed < speed);

        // Off the plateau's edge onto track 1, with no key held once on it.
        p = RunningGame.level(0);
        Sprite.loadSegment(1, 0);
        // Four pixels before track 1 starts, at plateau height; velX 512 is two pixels a tick.
        RunningGame.place((Sprite.segmentX1 >> 8) - 4, 107);
        p.velX = 512;
        RunningGame.hold(Canvas.KEY_NUM6);
        RunningGame.tickUntil(20, () -> p.state == 1 && p.bestIndex == 1);
        RunningGame.hold();
        speed = p.trackSpeed;
        RunningGame.ticks(1);
        assertTrue(p.trackSpeed > speed);
        assertTrue("descending", p.velY > 0);
    }

    @Test
    public void theRideGoesOnFromSegmentToSegmentAndLandsAtTheTracksEnd()
    {
        rideUp();
        RunningGame.tickUntil(20, () -> p.bestSubIndex == 1);
        RunningGame.tickUntil(20, () -> p.bestSubIndex == 2);
        assertEquals("on the boost segment", 69, PlayerCar.normalizeAction(p.getAction()));
        // 1228 is the least trackSpeed the boost segment has to reach.
        assertTrue(p.trackSpeed >= 1228);
        RunningGame.tickUntil(20, () -> !p.isMoving());
        assertEquals(0, p.state);
        assertEquals("on the plateau", 107, RunningGame.y());
    }

    @Test
    public void tooSlowOnTheSteepStepThePlayerFallsOff()
    {
        // From a short run up, too slow to climb the step without the key held.
        Sprite.loadSegment(0, 0);
        // Eight pixels before segment 0 starts, on the ground, is too short a run for the step.
        RunningGame.place((Sprite.segmentX1 >> 8) - 8, 131);
        rideUp();
        RunningGame.tickUntil(10, () -> p.bestSubIndex == 1);
        RunningGame.hold();
        RunningGame.tickUntil(20, () -> !p.isMoving());
        assertEquals(16, p.state);
        // bestIndex -1 means no track is held.
        assertEquals(-1, p.bestIndex);
        RunningGame.tickUntil(30, () -> p.state == 0);
        assertTrue("back below the plateau", RunningGame.y() > 107);
    }

    @Test
    public void aJumpLeavesTheTrackAlongItsNormal()
    {
        rideUp();
        RunningGame.hold();
        RunningGame.tap(Canvas.KEY_NUM2);
        assertEquals(16, p.state);
        assertEquals(-1, p.bestIndex);
        // Track 0 climbs to the right, so its normal points up and to the left.
        assertTrue("up and back off the climbing surface", p.velY < 0 && p.velX < 0);
        RunningGame.ticks(1);
        // Leaving by a jump stops the ride at once.
        assertFalse(p.isMoving());
    }

    @Test
    public void aJumpPoseOnASteepSegmentTakesTheJumpVariants()
    {
        // Segment 0 made steeper than 1:1 (its second point raised to y 96), ridden facing right.
        Sprite.trackData[0][10] = 96 << 8;
        rideUp();
        assertEquals(6, PlayerCar.normalizeAction(p.slopeAction(6)));
        assertEquals(4, PlayerCar.normalizeAction(p.slopeAction(4)));
    }

    @Test
    public void segmentGeometry()
    {
        // Track 0, segment 0 climbs to the right; track 1 runs down to the right.
        assertEquals(4, Sprite.getQuadrant(0, 0));
        assertEquals(1, Sprite.getQuadrant(1, 0));
        assertEquals(0, Sprite.getQuadrant(0, 2));
        Sprite.loadSegment(0, 0);
        int x1 = Sprite.segmentX1, y1 = Sprite.segmentY1, x2 = Sprite.segmentX2, y2 = Sprite.segmentY2;
        int midX = (x1 + x2) / 2, midY = (y1 + y2) / 2;
        // A 20-pixel horizontal line starting 10 pixels left of the middle crosses the segment
        // there; the point found is within one pixel.
        assertTrue(Sprite.intersectSegments(midX - 2560, midY, 0, 0, 5120, 0));
        assertEquals(midX, Sprite.outValues[0], 256);
        assertEquals(midY, Sprite.outValues[1], 256);
        // Starting 20 pixels left with only 8 pixels of length, the line ends 12 pixels short.
        assertFalse("stops short", Sprite.intersectSegments(midX - 5120, midY, 0, 0, 2048, 0));
        // The segment itself moved 10 pixels up never meets it.
        assertFalse("parallel", Sprite.intersectSegments(x1, y1 - 2560, 0, 0, x2 - x1, y2 - y1));
        // Past the end of a segment the cursor goes on to the next one, but not past the last.
        assertTrue(Sprite.canReach(x2 + 512, y2 - 256, 0, 0, true, false));
        // outValues[0] holds the segment reached: the next one, 1.
        assertEquals(1, Sprite.outValues[0]);
        assertFalse(Sprite.canReach(x1 - 512, y1, 0, 0, false, false));
        assertFalse(Sprite.canReach2(x2 + 1024, y2 - 512, 0, 0));
        Sprite.loadSegment(0, 2);
        // Segment 2 is the last of track 0, so nothing lies past its end.
        assertFalse(Sprite.canReach(Sprite.segmentX2 + 512, Sprite.segmentY2, 0, 2, true, false));
        // The speed carried over a turn is scaled by its cosine.
        int carried = Sprite.computeDistance(0, 1, 1000, true);
        assertTrue(carried > 0 && carried < 1000);
        Sprite.computeVector(1000, 0, 2);
        // For these arguments all 1000 goes into y, upward (negative), none into x.
        assertEquals(0, Sprite.outValues[0]);
        assertEquals(-1000, Sprite.outValues[1]);
    }
}
