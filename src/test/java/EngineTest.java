/*
 * Drives the running game through RunningGame to check the menu's level choice, help scrolling,
 * font line breaking, saving on close and per-tick key state. The @Before step puts the game on
 * the menu screen, so each test starts from the menu whatever the previous test left. Key presses
 * go in through the canvas's keyPressed and keyReleased and take effect only when
 * RunningGame.ticks runs Game.tick, so every check on a key's effect comes after at least one
 * tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** The lifecycle's jobs: the menu, the help screen, the save and the keys. */
public class EngineTest
{
    @Before
    public void start()
    {
        // Only the first call launches the MIDlet; every call releases all number keys and runs
        // two ticks, which clears presses left by an earlier test.
        RunningGame.start();
        Game.screenId = Game.MENU;
    }

    @Test
    public void theMenuChoosesAmongUnlockedLevelsAndPlayStartsTheChoice()
    {
        Game.unlockedLevel = 1;
        Game.selectedLevel = 0;
        Game.menuItem = 0;
        // With level 1 the highest unlocked, the first right press moves 0 to 1 and the second is
        // held there.
        RunningGame.tap(Canvas.KEY_NUM6);
        RunningGame.tap(Canvas.KEY_NUM6);
        assertEquals("no choice past the highest unlocked level", 1, Game.selectedLevel);
        // Two left presses bring the choice back to 0, and the second stops at that lower end.
        RunningGame.tap(Canvas.KEY_NUM4);
        RunningGame.tap(Canvas.KEY_NUM4);
        assertEquals(0, Game.selectedLevel);
        RunningGame.tap(Canvas.KEY_NUM6);
        // The right press picks level 1 again, and KEY_NUM5 starts it with menu item 0 selected.
        RunningGame.tap(Canvas.KEY_NUM5);
        assertEquals(Game.PLAYING, Game.screenId);
        assertEquals("level 1 is played in mode 1", 33, PlayerCar.stateMask);
    }

    /** The topmost row of the help text on screen, in the band TextScroller draws. */
    private static int textTop()
    {
        // Scans rows 30 to 129 from the top, one 128-pixel row at a time from the off-screen
        // image, and returns the first y holding a pure white pixel, with alpha masked off; 130
        // means no white was found in the band.
        int[] row = new int[128];
        for (int y = 30; y < 130; y++)
        {
            RunningGame.screen.getRGB(row, 0, 128, 0, y, 128, 1);
            for (int x = 0; x < 128; x++) if ((row[x] & 0xffffff) == 0xffffff) return y;
        }
        return 130;
    }

    private static int scrollFor(int steps, int ms, int... keys)
    {
        // Holds the keys for one tick and measures, then steps TextScroller directly with a fixed
        // deltaTime per step and repaints, so the return value is the number of pixels the text
        // rose over exactly steps × ms.
        RunningGame.hold(keys);
        RunningGame.ticks(1);
        int before = textTop();
        for (int i = 0; i < steps; i++)
        {
            Game.deltaTime = ms;
            TextScroller.step();
        }
        RunningGame.canvas.paint(RunningGame.screen.getGraphics());
        return before - textTop();
    }

    @Test
    public void helpScrollsTheKeysUpAndDownScrollsFasterThenAnyOtherKeyLeaves()
    {
        Game.menuItem = 1;
        RunningGame.tap(Canvas.KEY_NUM5);
        assertEquals(Game.HELP, Game.screenId);
        // The result is ignored; these steps only move the text along before the measured runs.
        scrollFor(4, 250);
        // 20 pixels a second, 60 with DOWN held: 250 ms steps move 5 and 15 pixels.
        assertEquals(10, scrollFor(2, 250));
        assertEquals(30, scrollFor(2, 250, Canvas.KEY_NUM8));
        // Held on through short ticks, DOWN keeps its speed: 25 steps of 10 ms move 15 pixels.
        assertEquals(15, scrollFor(25, 10, Canvas.KEY_NUM8));
        assertEquals(Game.HELP, Game.screenId);
        // KEY_NUM1 is not the scroll key, and one tap of it leaves help for the menu.
        RunningGame.tap(Canvas.KEY_NUM1);
        assertEquals(Game.MENU, Game.screenId);
    }

    @Test
    public void fontLinesBreakAtSpacesAndNewlinesToFitTheWidth()
    {
        Frame font = Game.fonts[0];
        Font host = Font.getDefaultFont();
        String text = "one two three\nfour";
        // measure gives the line count, then each line's start offset: at width 500 only the
        // newline breaks, so the lines start at 0 and at 14, just after the newline at index 13.
        assertArrayEquals(new short[] {2, 0, 14}, font.measure(text, 500, 0));
        // One pixel wider than "one two", so that pair fits and "three" starts a second line at
        // offset 8, after the space, before "four" at 14.
        int width = host.stringWidth("one two") + 1;
        assertArrayEquals(new short[] {3, 0, 8, 14}, font.measure(text, width, 0));
        // A word wider than the line is cut where it overflows.
        short[] cut = font.measure("abcdefgh", host.stringWidth("abc"), 0);
        // Eight letters at the width of three give three lines, the second starting at offset 3.
        assertEquals(3, cut[0]);
        assertEquals(3, cut[2]);
    }

    @Test
    public void closingOnAFinishedLevelUnlocksTheNextAndTheSaveReadsBack()
    {
        // Closing from FINISHED on level 2 saves level 3 as both unlocked and selected and one
        // more attempt, 4 becoming 5.
        Game.unlockedLevel = 2;
        Game.selectedLevel = 2;
        Game.attempts = 4;
        Game.hasContinue = false;
        Game.screenId = Game.FINISHED;
        GloftICEA.instance.destroyApp(true);
        // Zeroed so that only loadGame can supply the values checked below.
        Game.unlockedLevel = Game.selectedLevel = Game.attempts = 0;
        Game.loadGame();
        assertEquals(3, Game.unlockedLevel);
        assertEquals(3, Game.selectedLevel);
        assertEquals(5, Game.attempts);

        // A lost round keeps the continue point across starts.
        Game.hasContinue = true;
        Game.checkpoint = 1;
        Game.screenId = Game.LOST;
        GloftICEA.instance.destroyApp(true);
        // Cleared so that true and 1 can only come back from the save made on the LOST screen.
        Game.hasContinue = false;
        Game.checkpoint = 0;
        Game.loadGame();
        assertTrue(Game.hasContinue);
        assertEquals(1, Game.checkpoint);

        // The last level unlocks nothing more.
        Game.unlockedLevel = Game.selectedLevel = 7;
        Game.screenId = Game.FINISHED;
        GloftICEA.instance.destroyApp(true);
        Game.loadGame();
        assertEquals(7, Game.unlockedLevel);
    }

    @Test
    public void keysAreHeldPressedAndReleasedByTick()
    {
        RunningGame.hold(Canvas.KEY_NUM4);
        RunningGame.ticks(1);
        // The second argument picks between held (true) and newly pressed this tick (false), as
        // the checks over the next two ticks show.
        assertTrue(Game.pollInput(0x1010, true));
        assertTrue("it went down this tick", Game.pollInput(0x1010, false));
        RunningGame.ticks(1);
        assertTrue(Game.pollInput(0x1010, true));
        assertFalse(Game.pollInput(0x1010, false));
        assertFalse(Game.wasReleased(false));
        // No keys given, so every number key is released; the next tick reports that release.
        RunningGame.hold();
        RunningGame.ticks(1);
        assertFalse(Game.pollInput(0x1010, true));
        assertTrue(Game.wasReleased(false));

        // A tap between two ticks still counts for the next one.
        RunningGame.canvas.keyPressed(Canvas.KEY_NUM5);
        RunningGame.canvas.keyReleased(Canvas.KEY_NUM5);
        RunningGame.ticks(1);
        // Pressed and released before the tick, the key still counts as new on that tick and is
        // gone by the one after.
        assertTrue(Game.pollInput(0x4020, false));
        RunningGame.ticks(1);
        assertFalse(Game.pollInput(0x4020, true));

        // The phone's direction keys reach the same bits as the number keys.
        RunningGame.canvas.keyPressed(RunningGame.canvas.getKeyCode(Canvas.RIGHT));
        RunningGame.ticks(1);
        assertEquals(0x2000, Game.inputFlags);
        RunningGame.canvas.keyReleased(RunningGame.canvas.getKeyCode(Canvas.RIGHT));
        RunningGame.ticks(1);
        assertEquals(0, Game.inputFlags);
    }

    @Test
    public void locksComeFromTheMidletProperty()
    {
        // The answers come from the JAD properties that RunningGame.start hands to the emulator.
        assertTrue(Game.isLocked(1));
        assertFalse(Game.isLocked(0));
        assertFalse(Game.isLocked(4));
    }
}
