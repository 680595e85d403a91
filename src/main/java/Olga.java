import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Olga extends MIDlet
{
	static Olga            instance;
	GameScreen             screen         = null;

	public Olga()
	{
		instance = this;
	}

	/** Creates the game screen, shows it and starts the game loop
	 */
	public void startApp()
	{
		if (this.screen == null)
		{
			this.screen = new GameScreen();
			Display.getDisplay(this).setCurrent(this.screen);
			this.screen.startLoop();
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	/** Leaves the game (the Exit menu item)
	 */
	public static void quitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
