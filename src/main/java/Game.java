/*
 * Runs a MIDlet game on one Canvas: init loads the save, the fonts and the sprite sets, then
 * starts a thread whose run loop calls tick and repaints about every 50 ms. Key events set bits
 * that tick copies into inputFlags, and each screen reads them through pollInput. The level's
 * tiles, sprites, tracks, water and camera are static fields, which loadLevel fills and
 * updateWorld and paintWorld use. The save is one RMS record; it is written on level choice and on
 * a finished level, and read once at start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the loop, the keys, the screens, the level and its world, drawing, sound and the
 * save. The world is static, so a level can be loaded and run tick by tick without a window.
 */
final class Game extends Canvas implements Runnable
{
    /**
     * Screen ids that tick and paint switch on; screenId holds one of them.
     */
    static final int MENU = 2, HELP = 3, PLAYING = 14, FINISHED = 18, LOST = 26;
    // Key bits of inputFlags that a screen reads.
    static final int UP = 0x404, DOWN = 0x900, LEFT = 0x1010, RIGHT = 0x2040, FIRE = 0x4020, RIGHT_SOFT = 0x40000, ALL_KEYS = 0x7ffff;
    /**
     * TICK_MS is the target length of one loop pass; LIGHT_CYCLE is how many ticks lightPhase
     * counts before it wraps.
     */
    private static final int TICK_MS = 50, LIGHT_CYCLE = 40;
    // The sprite sets, in the order of Sprite's type table: effects, player, enemy, dash aura,
    // shot, platform, floor, barrier, checkpoint.
    private static final String[] SETS = {"effect", "player", "enemy", "aura", "shot", "platform", "floor", "barrier", "checkpoint"};

    static int screenId;
    /**
     * Progress kept in the save: unlockedLevel is the highest level that can be chosen, and
     * checkpoint with hasContinue is the restart point in selectedLevel.
     */
    static int unlockedLevel, selectedLevel, attempts, checkpoint;
    static boolean hasContinue;

    /**
     * inputFlags is the key bits for this tick, deltaTime the measured milliseconds since the last
     * tick, and frameTick a tick counter (Frame uses its low bit to blink).
     */
    static int inputFlags, deltaTime, frameTick;
    /**
     * keysDown and keysTapped are written by the event thread in keyPressed and keyReleased, and
     * read in tick.
     */
    private static int previousInput, keysDown, keysTapped, locks;
    private static long lastTick;
    /**
     * Set from the MIDlet's thread and read by the loop thread, so both are volatile.
     */
    private static volatile boolean paused, running;
    static int menuItem;
    private static String helpText;

    static Frame[] fonts;
    static Frame[] spriteSets;
    static Graphics graphics;

    // The level and its world.
    private static byte[][] map = new byte[0][0];
    /**
     * The world box in 8.8 fixed point, {x1, y1, x2, y2}, set from the map's size.
     */
    static int[] worldBounds = new int[4];
    static int[][] waterAreas = new int[0][];
    static Sprite[] checkpoints = new Sprite[0];
    /**
     * Only the first spriteCount entries are live; addSprite grows the array.
     */
    static Sprite[] sprites = new Sprite[0];
    static int spriteCount;
    static Sprite barrier;
    /**
     * The camera is in pixels: the world point drawn at the screen's top left.
     */
    static int cameraX, cameraY, recordStartX, recordCounter;
    static boolean cameraLocked;
    static boolean needsRedraw;
    private static String hud;
    /**
     * Sizes used before init reads the real canvas size.
     */
    private static int hudEnergy, width = 128, height = 160;

    // Angles: fullTurn units make a full turn.
    static final int fullTurn = 256, defaultAngle = fullTurn / 2;
    /**
     * Sine of each angle step in 8.8 fixed point.
     */
    private static final int[] SIN = new int[fullTurn];
    static int lightPhase;
    private static int seed = 12345;

    static
    {
        // Rounded to the nearest unit: SIN[64] = 256 (a quarter turn), SIN[32] = 181.
        for (int a = 0; a < fullTurn; a++) SIN[a] = (int) Math.floor(Math.sin(a * 2 * Math.PI / fullTurn) * 256 + 0.5);
    }

    private final MIDlet midlet;
    private final Display display;

    Game(MIDlet midlet, Display display)
    {
        this.midlet = midlet;
        this.display = display;
    }

    /** Loads the save, the fonts and the sprite sets, shows the menu and starts the loop. */
    void init()
    {
        // Without the Locks property no lock bit is set.
        String lockProperty = midlet.getAppProperty("Locks");
        locks = lockProperty == null ? 0 : Integer.parseInt(lockProperty.trim());
        // The save is read first, so the menu opens on the saved level.
        loadGame();
        fonts = new Frame[] {new Frame(Font.getDefaultFont())};
        spriteSets = new Frame[SETS.length];
        for (int i = 0; i < SETS.length; i++)
        {
            try
            {
                // Sets load in the order of SETS, and Sprite.initTiles finds a sprite's set by
                // that index, so the sets must exist before any level is loaded.
                spriteSets[i] = new Frame("/" + SETS[i] + ".png");
            }
            catch (java.io.IOException e)
            {
                // Missing art stops the game here rather than at first draw.
                throw new RuntimeException("missing art " + SETS[i] + ".png");
            }
        }
        helpText = readResource("/help.txt");
        // Full screen mode is set before getWidth and getHeight are read, so the camera and menu
        // use the full size.
        setFullScreenMode(true);
        display.setCurrent(this);
        width = getWidth();
        height = getHeight();
        screenId = MENU;
        running = true;
        // Set just before the thread starts, so the first deltaTime covers only the first pass.
        lastTick = System.currentTimeMillis();
        new Thread(this).start();
    }

    void resume()
    {
        paused = false;
        display.setCurrent(this);
    }

    static void pause()
    {
        paused = true;
    }

    static void shutdown()
    {
        running = false;
    }

    public void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            if (!paused)
            {
                tick();
                repaint();
                serviceRepaints();
            }
            // The pass's own time is taken off the 50 ms; a pass of 70 ms gives -20, and the sleep
            // falls to 1 ms.
            long rest = TICK_MS - (System.currentTimeMillis() - start);
            try
            {
                // At least 1 ms, so the loop always yields the CPU, paused or not.
                Thread.sleep(Math.max(rest, 1));
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the loop thread for good.
                return;
            }
        }
    }

    protected void sizeChanged(int w, int h)
    {
        width = w;
        height = h;
    }

    /** One tick: the time, the keys, then the current screen. */
    static void tick()
    {
        long now = System.currentTimeMillis();
        // Wall-clock time, so a slow pass gives a larger deltaTime.
        deltaTime = (int) (now - lastTick);
        lastTick = now;
        frameTick++;
        lightPhase = (lightPhase + 1) % LIGHT_CYCLE;
        previousInput = inputFlags;
        // A key pressed and released between two ticks is still down for this one tick.
        inputFlags = keysDown | keysTapped;
        keysTapped = 0;
        switch (screenId)
        {
            case MENU:
                updateMenu();
                break;
            case HELP:
                TextScroller.step();
                // Any key except the DOWN bits leaves help.
                if (pollInput(ALL_KEYS & ~DOWN, false))
                {
                    TextScroller.release();
                    screenId = MENU;
                }
                break;
            case PLAYING:
                updateWorld();
                break;
            case FINISHED:
                if (pollInput(FIRE, false))
                {
                    finishLevel();
                    screenId = MENU;
                }
                break;
            case LOST:
                // FIRE reloads the same level, with its continue point if one is set; the right
                // soft key returns to the menu.
                if (pollInput(FIRE, false)) startLevel();
                else if (pollInput(RIGHT_SOFT, false)) screenId = MENU;
                break;
            default:
                break;
        }
    }

    private static void updateMenu()
    {
        // Adding 2 modulo 3 steps back with wrap: from Play (0) up goes to Exit (2).
        if (pollInput(UP, false)) menuItem = (menuItem + 2) % 3;
        if (pollInput(DOWN, false)) menuItem = (menuItem + 1) % 3;
        int level = selectedLevel;
        // The level changes only on the Play line and stays within 0 to unlockedLevel.
        if (menuItem == 0 && pollInput(LEFT, false) && level > 0) level--;
        if (menuItem == 0 && pollInput(RIGHT, false) && level < unlockedLevel) level++;
        if (level != selectedLevel)
        {
            // The continue point belongs to the level it was reached in.
            selectedLevel = level;
            hasContinue = false;
            saveGame();
        }
        // All three actions need a fresh FIRE press.
        if (!pollInput(FIRE, false)) return;
        if (menuItem == 0) startLevel();
        else if (menuItem == 1)
        {
            TextScroller.begin(helpText, width, height);
            screenId = HELP;
        }
        else
        {
            // Exit ends the app through the MIDlet's destroyApp and notifyDestroyed.
            GloftICEA.instance.destroyApp(true);
            GloftICEA.instance.notifyDestroyed();
        }
    }

    /** The rule for a finished level, on FIRE on screen 18 and when the game is closed there. */
    static void finishLevel()
    {
        // Only finishing the newest level unlocks the next, up to 7: unlocked 2 and selected 2
        // become 3 and 3; selected 1 unlocks nothing. attempts grows and the save is written in
        // every case.
        if(Game.unlockedLevel < 7)
        {
            if (Game.selectedLevel  == Game.unlockedLevel)
            {
                Game.unlockedLevel++;
                Game.selectedLevel++;
            }
            Game.attempts++;
            Game.saveGame();
        }
        else { Game.attempts++; Game.saveGame(); }
    }

    // ---- Keys ----

    private int keyBit(int keyCode)
    {
        // Digits give bits 0 to 9, so each direction mask joins a digit and a game action: UP
        // 0x404 is key 2 (bit 2) and the UP action 0x400, FIRE 0x4020 is key 5 and FIRE 0x4000.
        // ALL_KEYS 0x7ffff covers bits 0 to 18.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << (keyCode - KEY_NUM0);
        if (keyCode == KEY_STAR) return 0x8000;
        if (keyCode == KEY_POUND) return 0x10000;
        // The soft keys of most phones, MicroEmulator's among them.
        if (keyCode == -6) return 0x20000;
        if (keyCode == -7) return RIGHT_SOFT;
        int action;
        try
        {
            // getGameAction throws IllegalArgumentException for a code that is not a key, which
            // maps to no bit.
            action = getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
        switch (action)
        {
            case Canvas.UP: return 0x400;
            case Canvas.DOWN: return 0x800;
            case Canvas.LEFT: return 0x1000;
            case Canvas.RIGHT: return 0x2000;
            case Canvas.FIRE: return 0x4000;
            default: return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        keysDown |= bit;
        // A tap between two ticks still counts for the next one.
        keysTapped |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        // A key with no bit clears nothing.
        keysDown &= ~keyBit(keyCode);
    }

    /** held: a key of mask is down; not held: a key of mask went down this tick. */
    static boolean pollInput(int mask, boolean held)
    {
        if (held) return (inputFlags & mask) != 0;
        // Edge test: a key held over two ticks is in previousInput on the second, so FIRE held
        // down starts only one action.
        return (inputFlags & ~previousInput & mask) != 0;
    }

    /** A key went up this tick. */
    static boolean wasReleased(boolean unused)
    {
        // True when any key at all went up, whatever the argument.
        return (previousInput & ~inputFlags) != 0;
    }

    /** Bit `bit` of the lock mask from the MIDlet property Locks. */
    static boolean isLocked(int bit)
    {
        // Bit 3 of a Locks value of 8 is set, so isLocked(3) is true.
        return (locks >> bit & 1) != 0;
    }

    // ---- The save ----

    static void saveGame()
    {
        try
        {
            // The record holds three ints, a boolean and an int: 17 bytes, read back in the same
            // order by loadGame.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(unlockedLevel);
            out.writeInt(selectedLevel);
            out.writeInt(attempts);
            out.writeBoolean(hasContinue);
            out.writeInt(checkpoint);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first record added to a new store gets id 1, which the later writes and loadGame
            // use.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // The game goes on unsaved.
        }
    }

    static void loadGame()
    {
        try
        {
            // With create false, a missing store throws and the fields keep their defaults; a
            // field read before a failure keeps its new value.
            RecordStore store = RecordStore.openRecordStore("save", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            unlockedLevel = in.readInt();
            selectedLevel = in.readInt();
            attempts = in.readInt();
            hasContinue = in.readBoolean();
            checkpoint = in.readInt();
        }
        catch (Exception e)
        {
            // No save yet: a new game.
        }
    }

    // ---- The level ----

    static String readResource(String name)
    {
        try
        {
            // getResourceAsStream gives null for a missing resource, which fails below and becomes
            // the RuntimeException naming it.
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Read a byte at a time into memory, then decoded as UTF-8 in one go, so multi-byte
            // characters are not split.
            for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        }
        catch (Exception e)
        {
            throw new RuntimeException("missing resource " + name);
        }
    }

    private static int[] numbers(String line)
    {
        // At most 64 numbers are kept; any beyond are dropped.
        int[] values = new int[64];
        int count = 0, i = 0;
        while (i < line.length())
        {
            while (i < line.length() && line.charAt(i) == ' ') i++;
            int start = i;
            while (i < line.length() && line.charAt(i) != ' ') i++;
            // Runs of spaces separate values: " 10 20  30" gives {10, 20, 30}; text that is not a
            // number throws.
            if (i > start && count < values.length) values[count++] = Integer.parseInt(line.substring(start, i));
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    private static Sprite addSprite(Sprite s)
    {
        if (spriteCount == sprites.length)
        {
            // Grows to twice plus 8: 16 slots become 40.
            Sprite[] more = new Sprite[spriteCount * 2 + 8];
            System.arraycopy(sprites, 0, more, 0, spriteCount);
            sprites = more;
        }
        sprites[spriteCount++] = s;
        return s;
    }

    private static Sprite newSprite(int type, int x, int y)
    {
        Sprite s = new Sprite();
        s.type = type;
        // Pixels become 8.8 fixed point: 5 becomes 1280.
        s.posX = x << 8;
        s.posY = y << 8;
        s.initTiles();
        return addSprite(s);
    }

    /** A zone at origin 0,0 whose bounds are its world box, given in pixels. */
    private static Sprite newZone(int type, int[] box)
    {
        Sprite s = newSprite(type, 0, 0);
        // With the origin at 0,0, bounds relative to the origin are the world box itself.
        for (int i = 0; i < 4; i++) s.bounds[i] = box[i] << 8;
        // Sprite.resolveCollisions skips sprites without 0x2000000, so this bit makes the zone
        // collide with the player.
        s.flags |= 0x2000000;
        return s;
    }

    /**
     * Loads level n from /level<n>.txt: rows of tiles ('.' empty, '#' solid, '^' deadly), then one
     * line per thing, positions in pixels (see the README).
     */
    static void loadLevel(int n)
    {
        String text = readResource("/level" + n + ".txt");
        java.util.Vector rows = new java.util.Vector(), things = new java.util.Vector();
        int start = 0;
        while (start < text.length())
        {
            // Lines split on newline and trimmed, so a trailing carriage return goes too; blank
            // lines are skipped.
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0) continue;
            char c = line.charAt(0);
            // The first character decides: a tile character makes a map row, anything else a thing
            // line.
            if (c == '.' || c == '#' || c == '^') rows.addElement(line);
            else things.addElement(line);
        }
        map = new byte[rows.size()][];
        for (int r = 0; r < map.length; r++)
        {
            String row = (String) rows.elementAt(r);
            map[r] = new byte[row.length()];
            // '.', '#', '^' become 0, 1, 2; any other character in a row becomes -1, which is
            // neither solid nor deadly to the checks in Sprite.
            for (int c = 0; c < row.length(); c++) map[r][c] = (byte) ".#^".indexOf(row.charAt(c));
        }
        // The width comes from the first row only: 40 columns give 40 * 3072 = 122880, which is
        // 480 pixels.
        worldBounds = new int[] {0, 0, map[0].length * 3072, map.length * 3072};
        // The previous level's sprites, barrier, focus shot, camera lock and counters are dropped
        // before the new ones are built.
        spriteCount = 0;
        sprites = new Sprite[16];
        barrier = null;
        Sprite.focusObject = null;
        cameraLocked = false;
        recordStartX = 0;
        recordCounter = 0;
        PlayerCar.clearAll();
        java.util.Vector water = new java.util.Vector(), tracks = new java.util.Vector(), checks = new java.util.Vector();
        int[] playerStart = null;
        for (int i = 0; i < things.size(); i++)
        {
            String line = (String) things.elementAt(i);
            // The kind is the text before the first space; the numbers after it are in pixels.
            String kind = line.substring(0, line.indexOf(' '));
            int[] v = numbers(line.substring(kind.length()));
            if (kind.equals("player")) playerStart = v;
            else if (kind.equals("water")) water.addElement(new int[] {v[0] << 8, v[1] << 8, v[2] << 8, v[3] << 8});
            else if (kind.equals("track")) tracks.addElement(track(v));
            else if (kind.equals("check")) checks.addElement(newSprite(Sprite.CHECKPOINT, v[0], v[1]));
            else if (kind.equals("enemy"))
            {
                // Enemies have Sprite's type 65542, which Sprite.update walks and turns.
                Sprite e = newSprite(65542, v[0], v[1]);
                // The third number ORs into flags; its bit 1 makes the enemy face left, as Sprite
                // reads that bit as mirrored.
                e.flags |= 0x2000000 | v[2];
                // An enemy is an attack target (0x40000) that can be shot from afar (0x2000).
                e.flags3 |= 0x42000;
                // Two health points: one shot (which hits for 2) takes them both.
                e.params[31] = 2;
            }
            else if (kind.equals("platform")) newZone(47, v);
            else if (kind.equals("floor")) newZone(65538, v);
            else if (kind.equals("barrier"))
            {
                barrier = newZone(Sprite.BARRIER, v);
                // The barrier is an attack target with one health point; activate puts it in state
                // 1.
                barrier.flags3 |= 0x40000;
                barrier.params[31] = 1;
                barrier.activate();
            }
        }
        waterAreas = new int[water.size()][];
        water.copyInto(waterAreas);
        Sprite.trackData = new int[tracks.size()][];
        tracks.copyInto(Sprite.trackData);
        Sprite.trackCount = Sprite.trackData.length;
        checkpoints = new Sprite[checks.size()];
        checks.copyInto(checkpoints);
        PlayerCar car = new PlayerCar();
        // The four player numbers are passed on as x, y, the third as a boolean (nonzero is true)
        // and the fourth as a mode.
        car.setup(196608, playerStart[0], playerStart[1], playerStart[2] != 0, playerStart[3]);
        // The spare sprite for effects is drawn over the player.
        Sprite.current.flags |= 0x800000;
        addSprite(Sprite.current);
        if (playerStart[3] == 1)
        {
            // With player mode 1 a shot sprite is made and kept as Sprite.focusObject, hidden by
            // 0x800000 at first.
            Sprite.focusObject = newSprite(Sprite.SHOT, 0, 0);
            Sprite.focusObject.flags |= 0x800000;
        }
        needsRedraw = true;
    }

    /** A track line: flags limit x0 y0, then for each segment: its flags and its end point x y. */
    private static int[] track(int[] v)
    {
        // Input is flags, limit, x0, y0, then a triple per segment. {f, l, 0, 0, a, 10, 0, b, 10,
        // 10} has 10 numbers, so n = 2: points at 7 to 12, segment flags a and b at 13 and 14.
        int n = (v.length - 4) / 3;
        int[] t = new int[9 + 3 * n];
        t[0] = v[0];
        t[1] = n;
        t[6] = v[1];
        // The box starts at the first point, so the min and max below fold over every point.
        t[2] = t[4] = v[2] << 8;
        t[3] = t[5] = v[3] << 8;
        for (int i = 0; i <= n; i++)
        {
            int x = v[2 + 3 * i] << 8, y = v[3 + 3 * i] << 8;
            t[7 + 2 * i] = x;
            t[8 + 2 * i] = y;
            t[2] = Math.min(t[2], x);
            t[3] = Math.min(t[3], y);
            t[4] = Math.max(t[4], x);
            t[5] = Math.max(t[5], y);
            // Only the n segments have flags; the last point has none.
            if (i < n) t[9 + 2 * n + i] = v[4 + 3 * i];
        }
        return t;
    }

    /** Starts the chosen level, at its saved checkpoint when there is one. */
    static void startLevel()
    {
        loadLevel(selectedLevel);
        if (hasContinue)
        {
            // The player is moved to the saved checkpoint before its state is set.
            PlayerCar.placeAtCheckpoint(checkpoint);
            // Put at the checkpoint, the player is in the air until dropToGround lands it.
            Sprite.player.state = 16;
            Sprite.player.dropToGround(0);
        }
        // Unfrozen after any move to the checkpoint, and the camera follows before the first drawn
        // tick.
        Sprite.player.unfreeze();
        followPlayer();
        screenId = PLAYING;
    }

    static void registerCar(PlayerCar car)
    {
        Sprite.player = car;
        // The car takes a slot in the sprite list, so paintWorld draws it with the others.
        addSprite(car);
        followPlayer();
    }

    /** Ends the round once the player's ending animation is over. */
    static void endRound()
    {
        screenId = LOST;
    }

    /** A playing tick: the player's move then its logic, the other sprites, checkpoints, camera. */
    private static void updateWorld()
    {
        PlayerCar car = Sprite.player;
        // The player goes first, so other sprites and the checkpoint test see its new position.
        car.move();
        car.update();
        for (int i = 0; i < spriteCount; i++)
        {
            Sprite s = sprites[i];
            // Hidden sprites (0x800000) are not updated, so spent shots, effects and dead enemies
            // stay still.
            if (s != car && (s.flags & 0x800000) == 0) s.update();
        }
        // The scan starts after the checkpoint already reached; touching the last one finishes the
        // level, and the loop stops once screenId changes.
        for (int i = hasContinue ? checkpoint + 1 : 0; i < checkpoints.length && screenId == PLAYING; i++)
        {
            if (!car.touches(checkpoints[i])) continue;
            if (i == checkpoints.length - 1)
            {
                hasContinue = false;
                car.freeze();
                screenId = FINISHED;
            }
            else
            {
                hasContinue = true;
                // Several checkpoints met in one tick leave the highest; the value is kept in
                // memory only until a later saveGame.
                checkpoint = i;
            }
        }
        // Counts the ticks the camera stays locked.
        if (cameraLocked) recordCounter++;
        followPlayer();
    }

    /** The camera centres the player inside the world; while locked it keeps its height. */
    private static void followPlayer()
    {
        Sprite car = Sprite.player;
        // Clamped to the world: with width 128 and a 480-pixel world, a player at x 40 gives 40 -
        // 64 = -24, raised to 0; at x 470 gives 406, cut to 352.
        cameraX = Math.max(worldBounds[0] >> 8, Math.min((car.posX >> 8) - width / 2, (worldBounds[2] >> 8) - width));
        // The player sits three fifths down the screen: with height 160, 96 pixels under the top.
        if (!cameraLocked) cameraY = Math.max(worldBounds[1] >> 8, Math.min((car.posY >> 8) - height * 3 / 5, (worldBounds[3] >> 8) - height));
    }

    static byte tileAt(int tx, int ty)
    {
        // Above the map is open, so a sprite can rise past the top; left, right, below and past
        // the end of a short row are solid.
        if (ty < 0) return 0;
        if (tx < 0 || ty >= map.length || tx >= map[ty].length) return 1;
        return map[ty][tx];
    }

    /** The index of the water area that holds the sprite's position, or -1. */
    static int findWaterArea(Sprite s)
    {
        for (int i = 0; i < waterAreas.length; i++)
        {
            // Edges count as inside, and the first listed area that holds the point wins.
            if (s.posX >= waterAreas[i][0] && s.posX <= waterAreas[i][2] && s.posY >= waterAreas[i][1] && s.posY <= waterAreas[i][3]) return i;
        }
        return -1;
    }

    // ---- Drawing ----

    protected void paint(Graphics g)
    {
        // Kept for Sprite.updateAndRender, which draws through Game.graphics and steps the
        // animation once per paint.
        graphics = g;
        // The clip is reset to the whole canvas before each screen is drawn.
        g.setClip(0, 0, width, height);
        g.setFont(Font.getDefaultFont());
        if (screenId == MENU) paintMenu(g);
        else if (screenId == HELP)
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            TextScroller.paint(g);
            g.setColor(0xffffff);
            g.drawString("Help - any key", width / 2, 8, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            paintWorld(g);
            if (screenId == FINISHED) paintMessage(g, new String[] {"Level finished", "FIRE: menu"});
            else if (screenId == LOST) paintMessage(g, new String[] {"Round lost", "FIRE: retry", "right soft key: menu"});
        }
    }

    private static void paintMenu(Graphics g)
    {
        g.setColor(0x102040);
        g.fillRect(0, 0, width, height);
        String[] items = {"Play", "Help", "Exit"};
        int x = width / 2;
        for (int i = 0; i < items.length; i++)
        {
            int boxWidth = LayoutConstants.heights[i];
            g.setColor(i == menuItem ? 0x3060c0 : 0x203050);
            // Each item's box takes its width from LayoutConstants.heights and its top from
            // thresholds, 2 pixels above the text, with sizes[0] plus 4 as its height.
            g.fillRect(x - boxWidth / 2, LayoutConstants.thresholds[i] - 2, boxWidth, LayoutConstants.sizes[0] + 4);
            g.setColor(0xffffff);
            g.drawString(items[i], x, LayoutConstants.thresholds[i], Graphics.HCENTER | Graphics.TOP);
        }
        // The level choice sits between Play and Help: < n >, levels counted from 1.
        int y = (LayoutConstants.thresholds[0] + LayoutConstants.thresholds[1]) / 2;
        g.setColor(0xffff80);
        // Levels are shown counted from 1, so level 0 shows as 1.
        g.drawString(String.valueOf(selectedLevel + 1), x, y, Graphics.HCENTER | Graphics.TOP);
        if (selectedLevel > 0) g.drawString("<", x + LayoutConstants.offsets[0], y, Graphics.HCENTER | Graphics.TOP);
        if (selectedLevel < unlockedLevel) g.drawString(">", x + LayoutConstants.offsets[1], y, Graphics.HCENTER | Graphics.TOP);
        if (hasContinue) g.drawString("continue", x, LayoutConstants.sizes[1], Graphics.HCENTER | Graphics.TOP);
    }

    private static void paintMessage(Graphics g, String[] lines)
    {
        // Block centred vertically: 3 lines of height 15 on a 160-pixel screen start at (160 - 45)
        // / 2 = 57.
        int line = g.getFont().getHeight(), top = (height - line * lines.length) / 2;
        g.setColor(0x000000);
        g.fillRect(0, top - 2, width, line * lines.length + 4);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], width / 2, top + i * line, Graphics.HCENTER | Graphics.TOP);
    }

    private static void paintWorld(Graphics g)
    {
        g.setColor(0x80c0ff);
        g.fillRect(0, 0, width, height);
        // Only tiles the screen can show are visited: camera y 30 starts at row 2, and the last
        // row is (30 + height) / 12.
        for (int ty = Math.max(0, cameraY / 12); ty <= (cameraY + height) / 12 && ty < map.length; ty++)
        {
            for (int tx = Math.max(0, cameraX / 12); tx <= (cameraX + width) / 12 && tx < map[ty].length; tx++)
            {
                // Tile corners are in screen pixels: column 2 with camera x 30 starts at 24 - 30 =
                // -6, partly off screen.
                int x = tx * 12 - cameraX, y = ty * 12 - cameraY;
                if (map[ty][tx] == 1)
                {
                    g.setColor(0x806040);
                    g.fillRect(x, y, 12, 12);
                }
                else if (map[ty][tx] == 2)
                {
                    g.setColor(0xe02020);
                    g.fillTriangle(x, y + 12, x + 6, y, x + 12, y + 12);
                }
            }
        }
        // Water is drawn after the tiles, so it covers them.
        g.setColor(0x2040c0);
        for (int i = 0; i < waterAreas.length; i++)
        {
            g.fillRect((waterAreas[i][0] >> 8) - cameraX, (waterAreas[i][1] >> 8) - cameraY, (waterAreas[i][2] - waterAreas[i][0]) >> 8, (waterAreas[i][3] - waterAreas[i][1]) >> 8);
        }
        for (int t = 0; t < Sprite.trackCount; t++)
        {
            for (int s = 0; s < Sprite.getTrackLength(t); s++)
            {
                Sprite.loadSegment(t, s);
                // Segments with flag 0x200 are drawn orange, the others yellow.
                g.setColor((Sprite.getSegmentFlags(t, s) & 0x200) != 0 ? 0xff8000 : 0xffff00);
                g.drawLine((Sprite.segmentX1 >> 8) - cameraX, (Sprite.segmentY1 >> 8) - cameraY, (Sprite.segmentX2 >> 8) - cameraX, (Sprite.segmentY2 >> 8) - cameraY);
            }
        }
        // Sprites are drawn in list order, so later entries cover earlier ones.
        for (int i = 0; i < spriteCount; i++) sprites[i].updateAndRender();
        PlayerCar car = Sprite.player;
        // The HUD string is rebuilt only when energy changes or a redraw is asked for; the lives
        // count alone does not trigger it.
        if (needsRedraw || car.params[15] != hudEnergy)
        {
            hudEnergy = car.params[15];
            hud = "Lives " + car.params[31] + "  Energy " + hudEnergy;
            needsRedraw = false;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, width, 14);
        g.setColor(0xffffff);
        g.drawString(hud, 2, 1, Graphics.LEFT | Graphics.TOP);
    }

    // ---- Sound ----

    /** A short tone for a sound effect; the host may have no audio, and the game goes on silently. */
    static void playEffect(int channel, int id, boolean loop)
    {
        playSound(channel, id, 8);
    }

    static void playSound(int channel, int id, int volume)
    {
        if (paused) return;
        try
        {
            // MMAPI playTone takes a MIDI note (60 is middle C), a length in ms and a volume 0 to
            // 100: id 2 at volume 8 plays note 62 for 80 ms at 80.
            Manager.playTone(60 + id, 80, volume * 10);
        }
        catch (Exception e)
        {
            // No audio on this host.
        }
    }

    // ---- Maths ----

    /** 8.8 fixed point: 256 is 1. */
    static int sin(int a)
    {
        // Masking with 255 wraps any angle, negative ones too: -64 reads entry 192.
        return SIN[a & (fullTurn - 1)];
    }

    static int cos(int a)
    {
        // Cosine is the sine a quarter turn (64) further on: cos(0) reads SIN[64] = 256.
        return SIN[(a + fullTurn / 4) & (fullTurn - 1)];
    }

    /** The angle of the vector (x, y), y up, in [0, fullTurn). */
    static int angleOf(int x, int y)
    {
        // atan2 with y up: (0, 1) gives 64, and (0, -1) gives -64, wrapped by the mask to 192.
        return (int) Math.floor(Math.atan2(y, x) * fullTurn / (2 * Math.PI) + 0.5) & (fullTurn - 1);
    }

    /** The angle in degrees. */
    static int toDegrees(int angle)
    {
        // 64 steps give 64 * 360 / 256 = 90 degrees.
        return angle * 360 / fullTurn;
    }

    static int wrapDistance(int d)
    {
        return Math.abs(d);
    }

    static int nextRandom()
    {
        seed = seed * 1103515245 + 12345;
        // The multiply wraps in int arithmetic; the shift and mask keep the result in 0 to 2^30 -
        // 1.
        return (seed >>> 1) & 0x3fffffff;
    }

    /** The signal is on during the first half of each light cycle. */
    static boolean isSignalOn(int phase)
    {
        // lightPhase runs 0 to 39, so the signal is on for phases 0 to 19: 20 ticks, about one
        // second at 50 ms a tick.
        return phase < LIGHT_CYCLE / 2;
    }
}
