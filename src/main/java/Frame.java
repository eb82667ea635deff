import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite set or a font. The art is missing: a sprite set is one placeholder PNG, a plain box the
 * size of the sprite's box, and a font is the host's default font.
 */
final class Frame
{
    // Every animation of a placeholder set has this many frames.
    private static final int FRAMES = 4;

    private Image image;
    private Font font;
    private int mode;
    // The placeholder's size in pixels: the box of the sprites drawn with it.
    int width, height;

    Frame(String png) throws java.io.IOException
    {
        image = Image.createImage(png);
        width = image.getWidth();
        height = image.getHeight();
    }

    Frame(Font font)
    {
        this.font = font;
    }

    public int getFrameLength(int anim)
    {
        return FRAMES;
    }

    /** 0 draws normally, 1 blinks: the set is drawn only on every other tick. */
    public void setMode(int m)
    {
        mode = m;
    }

    /** Draws the frame with its bottom centre at (x + hx, y + hy), mirrored when flags has bit 1. */
    public void draw(Graphics g, int anim, int frame, int x, int y, int flags, int hx, int hy)
    {
        // Blinking skips drawing on odd values of Game.frameTick, which advances once a tick, so
        // the set shows on every other tick.
        if (mode == 1 && (Game.frameTick & 1) != 0) return;
        int transform = (flags & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0;
        // The region is always the whole image, so anim and frame do not change what is drawn.
        g.drawRegion(image, 0, 0, width, height, transform, x + hx, y + hy, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public int getAscent()
    {
        return font.getBaselinePosition();
    }

    public int getDescent()
    {
        // The descent is the part of the font's height below the baseline.
        return font.getHeight() - font.getBaselinePosition();
    }

    /**
     * Breaks text into lines no wider than width, at spaces and newlines. [0] is the number of lines,
     * then where each line starts.
     */
    public short[] measure(String text, int width, int unused)
    {
        // Every line starts at a different character, so there are at most text.length() lines
        // plus slot 0 for the count.
        short[] starts = new short[text.length() + 2];
        int count = 0, start = 0;
        while (start < text.length())
        {
            starts[++count] = (short) start;
            int end = start, lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n')
            {
                if (text.charAt(end) == ' ') lastSpace = end;
                // The end > start test keeps at least one character on each line, so a character
                // wider than width still moves start on and the loop ends.
                if (font.substringWidth(text, start, end - start + 1) > width && end > start)
                {
                    // The line breaks at its last space when there is one after its start;
                    // otherwise the word is cut before the character that overflowed.
                    if (lastSpace > start) end = lastSpace;
                    break;
                }
                end++;
            }
            // The break character (space or newline) starts no line.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        starts[0] = (short) count;
        short[] lines = new short[count + 1];
        System.arraycopy(starts, 0, lines, 0, count + 1);
        return lines;
    }

    /** Draws lines first .. first + count - 1 one under the other from y, placed by anchor. */
    public void draw(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor)
    {
        g.setFont(font);
        g.setColor(0xffffff);
        for (int i = first; i < first + count && i < lines[0]; i++)
        {
            // lines[i + 2] is the next line's start and the last line runs to the end of the text;
            // trim drops the break space or newline left in the slice.
            int end = i + 1 < lines[0] ? lines[i + 2] : text.length();
            String line = text.substring(lines[i + 1], end).trim();
            g.drawString(line, x, y + (i - first) * font.getHeight(), anchor);
        }
    }
}
