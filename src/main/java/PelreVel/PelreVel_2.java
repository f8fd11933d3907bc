/*
 * Builds and initialises the game canvas once and shows it. startApp shows it again and starts its
 * thread, pauseApp hides it and stops the thread, and quitApp clears the running flag before
 * signalling destruction.
 */
package PelreVel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PelreVel_2 extends MIDlet {	
	private PelreVel_2 midlet = null;
	private GameState canvas = null;
	
	public PelreVel_2() {
		midlet = this;
		canvas = new GameState( this );
		canvas.init();
		Display.getDisplay(this).setCurrent(canvas);
	}
	public final void startApp() {
		Display.getDisplay( this ).setCurrent(canvas);
		((SnookerCanvas)canvas).startThread();
	}
	public final void destroyApp(boolean unconditional) {}
	public final void pauseApp() {
		canvas.hideNotify();
		((SnookerCanvas)canvas).stopThread();
	}
	public final void quitApp() {
		System.out.println("quitApp");
		GameState.running = false;
		((MIDlet) midlet).notifyDestroyed();
		midlet = null;
	}

}
