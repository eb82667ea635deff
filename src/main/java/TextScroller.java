/*
 * Scrolls measured text upward through a 100-pixel band starting at y=30, using static state
 * shared by begin, step, paint and release. begin measures the text and resets position, step
 * advances it each frame from elapsed time (faster while down is held) and loops back after the
 * last line, and paint draws the visible rows clipped to the band.
 */
import javax.microedition.lcdui.Graphics;

final class TextScroller
{
	private static String text = null;
	private static short[] lineStarts = null;
	private static Frame font = Game.fonts[0];
	private static int fontAscent, fontDescent;
	private static int clipWidth, clipHeight;
	private static int scrollY = 0, baseY = 0, speed = 0, elapsed = 0, scratch = 0;
	private static int scrollSteps = 0, visibleRows = 0;
	private static int upwardSpeed = -20, downwardSpeed = -60, scrollDistance = 40;

	public static void begin(String text, int width, int height) 
	{
		clipWidth = width;
		clipHeight = height;
		fontAscent = font.getAscent();
		fontDescent = font.getDescent();

		TextScroller.text = text;
		lineStarts = font.measure(TextScroller.text, 124, 0);
		// Four extra rows cover partly visible rows; a 13 px line height gives 100/13+4 = 11 rows.
		visibleRows = (100 / (fontAscent + fontDescent)) + 4;
		scrollSteps = 0;
		baseY = 130; scrollY = baseY;
		speed = upwardSpeed;
		elapsed = 0;
	}

	public static void step() 
	{
		if (lineStarts == null) return;

		int wanted = Game.pollInput(Game.DOWN, true) ? downwardSpeed : upwardSpeed;
		if (speed != wanted)
		{
		    speed = wanted;
		    // Rebasing at the current position keeps the text from jumping when speed changes.
		    baseY = scrollY; elapsed = 0;
		}
		if ((30 - scrollY) >= scrollDistance)
		{
			// lineStarts[0] holds the line count, so advancing stops once the last rows are
			// visible.
			if (scrollSteps + visibleRows < lineStarts[0])
			{
				// Converts scrolled pixels into whole lines: with 13 px lines and scrollY -12, 42
				// px gives delta 3, old 39, leftover 3, so three lines are skipped and baseY
				// becomes 27, matching the on-screen position.
				int delta = scrollDistance / (fontAscent + fontDescent);
				int old = (fontAscent + fontDescent) * delta;
				int leftover = (30 - scrollY) - old;
				scrollSteps += delta;
				baseY = 30 - leftover; 
				elapsed = 0;
			}
		}
		elapsed += Game.deltaTime;
		scrollY = baseY + (speed * elapsed) / 1000;

		// Once the last line has scrolled out of view, restart from the bottom
		if (((scrollSteps + visibleRows) >= lineStarts[0]) && (scrollY + (visibleRows * (fontAscent + fontDescent))) < 30) 
		{baseY = 130; scrollY = baseY; elapsed = 0; scrollSteps = 0; }
	}

	public static void paint(Graphics g) 
	{
		if (lineStarts == null) return;

		g.setClip(0, 30, clipWidth, 100);
		g.setColor(0x000000);
		g.fillRect(0, 30, clipWidth, 100);
        if(text != null) font.draw(g, text, lineStarts, 64, scrollY, scrollSteps, visibleRows, 17);
		g.setClip(0, 0, clipWidth, clipHeight);
	}
	
	public static void release()
	{
	    // With lineStarts null, step and paint return at once until begin runs again.
	    text = null;
	    lineStarts = null;
	    System.gc();
	}
}
