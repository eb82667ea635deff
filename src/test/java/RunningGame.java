import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator without a window, on the tests' own class loader, and
 * drives it tick by tick the way its loop does: the loop itself is paused.
 */
final class RunningGame
{
    static Game canvas;
    static Image screen;

    static synchronized void start()
    {
        if (canvas == null)
        {
            // Locks: 2 sets a lock bit that the game does not use, so that isLocked can be seen.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/test/resources/locks.jad", "GloftICEA"});
            while (!(Display.getDisplay(GloftICEA.instance).getCurrent() instanceof Game)) Thread.yield();
            // Stops the game's own loop, so only the tests' ticks move the game.
            Game.pause();
            try
            {
                // A tick the loop had begun ends within its period.
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            canvas = (Game) Display.getDisplay(GloftICEA.instance).getCurrent();
            screen = Image.createImage(128, 160);
        }
        // Keys are released and two ticks run on every start, so key edges left by the last test
        // are used up.
        hold();
        ticks(2);
    }

    /** Starts a level afresh, as Play does. */
    static PlayerCar level(int n)
    {
        Game.selectedLevel = n;
        Game.hasContinue = false;
        Game.startLevel();
        return Sprite.player;
    }

    /** Releases every key, then presses these. */
    static void hold(int... keyCodes)
    {
        // Only the number keys are released. A direction or soft key pressed directly stays down
        // until released.
        for (int k = Canvas.KEY_NUM0; k <= Canvas.KEY_NUM9; k++) canvas.keyReleased(k);
        for (int i = 0; i < keyCodes.length; i++) canvas.keyPressed(keyCodes[i]);
    }

    /** Presses a key for one tick, then releases it for one. */
    static void tap(int keyCode)
    {
        hold(keyCode);
        ticks(1);
        hold();
        // The release tick lets the next tap of the same key count as a new press.
        ticks(1);
    }

    /** n ticks as the loop runs them: the update, then the paint. */
    static void ticks(int n)
    {
        for (int i = 0; i < n; i++)
        {
            Game.tick();
            canvas.paint(screen.getGraphics());
        }
    }

    /** Ticks until done holds, at most most ticks. */
    static void tickUntil(int most, java.util.function.BooleanSupplier done)
    {
        for (int i = 0; i < most && !done.getAsBoolean(); i++) ticks(1);
        org.junit.Assert.assertTrue("within " + most + " ticks", done.getAsBoolean());
    }

    /** Puts the player's feet at pixel (x, y), in the air unless that is on the ground. */
    static void place(int x, int y)
    {
        // Pixels to units with 8 fraction bits: 10 pixels is 2560.
        Sprite.player.posX = x << 8;
        Sprite.player.posY = y << 8;
        // The bounds follow the new position before the next tick reads them.
        Sprite.player.computeBounds();
    }

    /** The nth live sprite of a type in the level. */
    static Sprite sprite(int type, int n)
    {
        for (int i = 0; i < Game.spriteCount; i++)
        {
            // n counts down over the matches, so n = 0 returns the first.
            if (Game.sprites[i].type == type && n-- == 0) return Game.sprites[i];
        }
        return null;
    }

    static int x()
    {
        return Sprite.player.posX >> 8;
    }

    static int y()
    {
        return Sprite.player.posY >> 8;
    }
}
