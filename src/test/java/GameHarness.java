import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs a MIDlet of the game in MicroEmulator without a window and drives it with the game's own
 * key codes, as a player would.
 */
public abstract class GameHarness {
	/** Key codes: confirm (5), left soft (-1), right soft / back (-4), up (2), down (8), left (4), right (6). */
	public static final int FIRE = 53, SOFT_LEFT = -1, BACK = -4, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

	public static void start(String midlet) throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midlet});
		waitFor("the canvas is shown", new Callable<Boolean>() {
			public Boolean call() {
				return GameDisplay.instance != null && GameDisplay.instance.isShown();
			}
		});
	}

	public static void startToMainMenu() throws Exception {
		startToMainMenu("GameMidlet");
	}

	/** Starts the MIDlet and answers the sound question with back, then leaves the title. */
	public static void startToMainMenu(String midlet) throws Exception {
		start(midlet);
		waitForDialog();
		press(BACK);
		press(FIRE);
		waitFor("the main menu", new Callable<Boolean>() {
			public Boolean call() {
				return !inTitle() && GameDisplay.menuDepth == 0 && GameDisplay.itemCount > 0;
			}
		});
	}

	public static void waitForDialog() throws Exception {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				return GameDisplay.dialogText != null && (Boolean) field("dialogOpen");
			}
		});
	}

	public static boolean inTitle() {
		return (Boolean) field("inTitle");
	}

	/** Presses and releases a key, then waits until the game thread has handled both. */
	public static void press(int code) throws Exception {
		down(code);
		up(code);
		Thread.sleep(60);
	}

	/**
	 * Queues a key press (down only) and waits until the game thread has taken it. The game's key
	 * queue is not synchronised, so an event queued while the game thread empties it can be lost:
	 * down and up send theirs again until the keys' state shows it. keyDown[0] (code -63, in no
	 * key table) tells a lost press from one whose handler cleared the keys.
	 */
	public static void down(int code) throws Exception {
		do {
			GameDisplay.keyDown[0] = true;
			GameDisplay.instance.keyPressed(code);
			handled();
		} while (!GameDisplay.keyDown[code + 63] && GameDisplay.keyDown[0]);
		GameDisplay.keyDown[0] = false;
	}

	public static void up(int code) throws Exception {
		do {
			GameDisplay.instance.keyReleased(code);
			handled();
		} while (GameDisplay.keyDown[code + 63]);
	}

	/** Waits without sleeping: the events read held keys every game tick. */
	private static void handled() {
		long end = System.currentTimeMillis() + 20000;
		while (GameDisplay.keyCount != 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("key not handled");
			}
			Thread.yield();
		}
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, condition, 20000);
	}

	public static void waitFor(String what, Callable<Boolean> condition, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.call()) {
			if (GameDisplay.gameThread != null && !GameDisplay.gameThread.isAlive()) {
				throw new AssertionError("the game thread died waiting for " + what);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** The labels of the items the current menu page lists. */
	public static String[] menuLabels() {
		String[] labels = new String[GameDisplay.itemCount];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = GameDisplay.texts[GameDisplay.itemTable[GameDisplay.visibleItems[i] * 3 + 2]];
		}
		return labels;
	}

	public static Object field(String name) {
		try {
			java.lang.reflect.Field f = GameDisplay.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] storedRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}
}
