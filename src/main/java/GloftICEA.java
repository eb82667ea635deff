/*
 * MIDlet entry point: creates one Game on first start and forwards lifecycle events to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftICEA extends MIDlet
{
	public static GloftICEA instance;
	private static Game gameEngine = null;

	public GloftICEA() 
	{
		instance = this;
	}

	public final void startApp() 
	{
		// Game is built and initialised only once; later starts after a pause only resume it.
		if(gameEngine == null)
		{
			gameEngine = new Game(this, Display.getDisplay(this));
			gameEngine.init();
		}
		gameEngine.resume();
	}

	public final void pauseApp() { Game.pause(); }

	public final void destroyApp(boolean unconditional)
	{
 	    // Progress is stored according to the current screen before shutdown.
 	    if(Game.screenId == 18) Game.finishLevel();
	    else if(Game.screenId == 26) Game.saveGame();
	    else if(Game.screenId == 14) { if(Game.hasContinue) Game.saveGame(); }
	    
	    if(gameEngine != null) Game.shutdown();
	}
}
