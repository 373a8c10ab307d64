/*
 * Runs the game's MIDlet lifecycle through static fields shared with GameDisplay. The constructor
 * builds the canvas and starts its game thread, startApp shows the canvas, pauseApp forwards a
 * hide, and destroyApp clears the statics before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
	private static MIDlet instance;
	public static Display display;
	public static GameDisplay canvas;

	public final void startApp() {
		display.setCurrent(canvas);
	}

	public final void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		// The null check means cleanup runs only if the canvas was built.
		if (canvas != null)
			GameDisplay.stopGame();
		canvas = null;
		if (display != null)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}

	public final void destroyApp() {
		destroyApp(false);
	}

	public MainMidlet() {
		instance = this;
		display = Display.getDisplay(this);
		try {
			canvas = new GameDisplay(this);
			// Started here, once the canvas exists, so the thread runs before startApp shows it.
			GameDisplay.gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
