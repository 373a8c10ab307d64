import java.util.concurrent.Callable;

/**
 * Plays the game's four events through key presses, watching GameDisplay's state as a player
 * watches the screen. Single event and practice are entered with {@link #enterEvent}; each
 * playEventN() starts the current player's turn on its ready screen (subState 2) and plays it
 * until the result is shown (subState 11).
 */
public class EventPlayer extends GameHarness {
	/** Items of the Play menu that start single event and practice. */
	public static final int SINGLE = 18, PRACTICE = 19;

	/** From the main menu: Play, then mode (SINGLE or PRACTICE), event 1..4, up to its ready screen. */
	public static void enterEvent(int mode, int event) throws Exception {
		choose(mode);
		for (int i = 1; i < event; i++) {
			press(DOWN);
		}
		press(FIRE);
		if (mode == SINGLE) {
			press(FIRE); // name entry: the cursor starts on the start item
		}
		waitSubState(1);
		confirm(1);
		if (mode == PRACTICE) {
			confirm(9);
		}
		waitSubState(2);
	}

	/** Presses confirm until the game leaves subState s (a press while the screen is still being set up is dropped). */
	public static void confirm(int s) throws Exception {
		for (int i = 0; GameDisplay.subState == s; i++) {
			if (i == 50) {
				throw new AssertionError("confirm does not leave subState " + s);
			}
			press(FIRE);
		}
	}

	/** Selects item, opening first the submenu that holds it if it is not on the current page. */
	public static void choose(int item) throws Exception {
		if (!moveTo(item)) {
			for (int i = 0; i < GameDisplay.itemCount; i++) {
				int info = GameDisplay.itemTable[GameDisplay.visibleItems[i] * 3];
				if ((info & 0xFFFF) == 1 && contains(GameDisplay.menuTable[info >> 16], item)) {
					moveTo(GameDisplay.visibleItems[i]);
					press(FIRE);
					break;
				}
			}
			if (!moveTo(item)) {
				throw new AssertionError("no menu item " + item);
			}
		}
		press(FIRE);
	}

	private static boolean moveTo(int item) throws Exception {
		if (!contains(GameDisplay.visibleItems, item, GameDisplay.itemCount)) {
			return false;
		}
		while (GameDisplay.visibleItems[GameDisplay.cursor] != item) {
			press(DOWN);
		}
		return true;
	}

	private static boolean contains(int[] row, int item) {
		for (int i = 2; i < row.length; i++) {
			if (row[i] == item) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(int[] a, int item, int n) {
		for (int i = 0; i < n; i++) {
			if (a[i] == item) {
				return true;
			}
		}
		return false;
	}

	public static void waitSubState(final int s) throws Exception {
		waitFor("subState " + s, new Callable<Boolean>() {
			public Boolean call() {
				return GameDisplay.subState == s;
			}
		}, 60000);
	}

	/** Presses and releases a key without the pause of press(). */
	public static void tap(int code) throws Exception {
		down(code);
		up(code);
	}

	/** Holds a key for at least one game tick. */
	public static void nudge(int code) throws Exception {
		down(code);
		int f = GameDisplay.frameCount;
		while (GameDisplay.frameCount == f) {
			Thread.yield();
		}
		up(code);
	}

	/** Starts the turn from its ready screen (subState 2) unless the countdown already runs. */
	public static void begin() throws Exception {
		waitFor("a turn to start", new Callable<Boolean>() {
			public Boolean call() {
				return GameDisplay.gameMode == 6 && GameDisplay.subState >= 2 && GameDisplay.subState <= 4;
			}
		}, 60000);
		confirm(2);
	}

	/** Plays the event now running to its result screen (event 3 holds the speed 3 s). */
	public static void playCurrentEvent() throws Exception {
		int event = GameDisplay.levelIndexes[GameDisplay.levelCursor];
		if (event == 1) {
			playEvent1();
		} else if (event == 2) {
			playEvent2();
		} else if (event == 3) {
			playEvent3(3000);
		} else {
			playEvent4();
		}
	}

	/**
	 * Event 1: starts the turn, then at every half turn of the wheel presses the key that matches
	 * the wheel's side (left on the way to 180 degrees, right on the way to 360) in the last 8
	 * degrees, which raises the speed and earns the charges; returns on the result screen.
	 */
	public static void playEvent1() throws Exception {
		begin();
		long end = System.currentTimeMillis() + 120000;
		while (GameDisplay.subState != 11) {
			int angle = GameDisplay.carAngle >> 8;
			if (GameDisplay.subState == 4 && GameDisplay.accelerating && angle >= GameDisplay.maxAngle - 8
					&& angle < GameDisplay.maxAngle) {
				tap(GameDisplay.facingUp ? RIGHT : LEFT);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("event 1 did not finish");
			}
			Thread.sleep(1);
		}
	}

	/**
	 * Event 2: starts the turn, locks the angle with left just before 180 degrees on every turn of
	 * the spin, and once far enough (cursorY 24) throws with right between 30 and 60 degrees;
	 * returns on the result screen.
	 */
	public static void playEvent2() throws Exception {
		begin();
		long end = System.currentTimeMillis() + 60000;
		while (GameDisplay.subState != 11) {
			int angle = GameDisplay.carAngle >> 8;
			if (GameDisplay.subState == 4 && GameDisplay.phase == 3) {
				if (GameDisplay.cursorY >= 24 && angle >= 30 && angle < 60) {
					tap(RIGHT);
				} else if (GameDisplay.lastCarAngle == -1 && angle >= 172 && angle < 180) {
					tap(LEFT);
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("event 2 did not finish");
			}
			Thread.sleep(1);
		}
	}

	/**
	 * Event 3: starts the turn, fixes the band with 5 while it swings wide (stage 3), then keeps
	 * the speed in it with left/right for about holdMillis, then lets go so the speed leaves the
	 * band; returns on the result screen.
	 */
	public static void playEvent3(long holdMillis) throws Exception {
		begin();
		long end = System.currentTimeMillis() + 60000;
		long stop = Long.MAX_VALUE;
		while (GameDisplay.subState != 11) {
			if (GameDisplay.subState == 4 && GameDisplay.fuelLeft == 3 && GameDisplay.cursorX2 >= 30) {
				tap(FIRE);
			} else if (GameDisplay.subState == 4 && GameDisplay.fuelLeft == 5) {
				if (stop == Long.MAX_VALUE) {
					stop = System.currentTimeMillis() + holdMillis;
				}
				if (System.currentTimeMillis() < stop) {
					nudge((GameDisplay.speedRaw >> 9) > 66 ? LEFT : RIGHT);
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("event 3 did not finish");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Event 4: starts the turn and steers with left/right under the next segment, speeding up
	 * while far from it and reversing to the slowest drift when near; returns on the result
	 * screen.
	 */
	public static void playEvent4() throws Exception {
		begin();
		long end = System.currentTimeMillis() + 120000;
		while (GameDisplay.subState != 11) {
			int seg = GameDisplay.damageTaken;
			if (GameDisplay.subState == 4 && seg < 47) {
				int err = GameDisplay.segX[seg + 1] - (GameDisplay.playerX >> 9);
				int want = Math.abs(err) <= 2 ? 0 : err / 2 + (err > 0 ? 2 : -2);
				int m = GameDisplay.menuCount;
				if (want == 0 ? Math.abs(m) > 4 : want * m <= 0 || Math.abs(m) > Math.abs(want) + 8) {
					nudge(m > 0 ? LEFT : RIGHT);
				} else if (Math.abs(m) < Math.abs(want)) {
					nudge(want > 0 ? RIGHT : LEFT);
				}
			} else if (GameDisplay.subState == 4 && GameDisplay.raceState2 == 64) {
				tap(FIRE);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("event 4 did not finish");
			}
			Thread.sleep(1);
		}
	}
}
