import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

/** Menu helpers on top of GameHarness (menus, record stores, the MIDlet's end). */
public abstract class MenuHarness extends GameHarness {
	/** Right / left as the menus read them (codes -62 / -61, the joystick's right and left). */
	public static final int MENU_RIGHT = -62, MENU_LEFT = -61;

	/** The menu shown: its category in menuTable. */
	public static int menu() {
		return GameDisplay.entryKeys[GameDisplay.menuDepth];
	}

	public static String[] texts(int... indexes) {
		String[] result = new String[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			result[i] = GameDisplay.texts[indexes[i]];
		}
		return result;
	}

	/** Moves the cursor down to row {@code row} of the current menu page. */
	public static void moveTo(int row) throws Exception {
		for (int i = 0; i < 10 && GameDisplay.cursor != row; i++) {
			press(DOWN);
		}
		if (GameDisplay.cursor != row) {
			throw new AssertionError("the cursor does not reach row " + row);
		}
	}

	/** Moves to row and confirms it. */
	public static void choose(int row) throws Exception {
		moveTo(row);
		press(FIRE);
	}

	public static int[] settings() {
		return (int[]) field("settings");
	}

	public static boolean flag(String name) {
		return (Boolean) field(name);
	}

	public static void waitForFlag(final String name, final boolean value) throws Exception {
		waitFor(name + " = " + value, new Callable<Boolean>() {
			public Boolean call() {
				return flag(name) == value;
			}
		});
	}

	/** The ints a record store's record starts with. */
	public static int[] storedInts(String store, int count) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(storedRecord(store)));
		int[] ints = new int[count];
		for (int i = 0; i < count; i++) {
			ints[i] = in.readInt();
		}
		return ints;
	}

	/** Confirms the exit question and waits until the game has stopped (press() would fail: gameThread becomes null). */
	public static void confirmExit() throws Exception {
		GameDisplay.instance.keyPressed(FIRE);
		GameDisplay.instance.keyReleased(FIRE);
		waitFor("the game stops", new Callable<Boolean>() {
			public Boolean call() {
				return GameDisplay.gameThread == null;
			}
		});
	}

	/** MicroEmulator's MIDlet keeps notifyDestroyed() in its private field "destroyed". */
	public static boolean destroyed(Object midlet) throws Exception {
		java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(midlet);
	}
}
