/*
 * Starts the game by creating a GameCanvas, showing it, and keeping a static instance so exit()
 * can shut down from anywhere.
 */
package ValviFen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mainMIDlet extends MIDlet {
	
	static mainMIDlet instance;
	GameCanvas screen;
	boolean initialized = false;

	public mainMIDlet()
	{
		if ( !initialized )
		{
			instance = this;
			screen = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(screen);
			initialized = true;
		}
	}

	public void startApp() 
	{
		
	}

	public void pauseApp() 
	{
		
	}

	public void destroyApp(boolean unconditional)
	{
		// Ends the game loop, which runs while its thread is screen.thread.
		screen.thread = null;
	}

	public static void exit()
	{
		// Clears the loop thread before notifying the platform of destruction.
		instance.destroyApp( true );
		instance.notifyDestroyed();
	}
}
