/*
 * Starts the game once for the whole class and then calls the GameDisplay statics straight from
 * the test thread, so each test builds the menu rows or settings values it checks. settings()
 * returns the live array that adjustSetting, loadOptions and saveOptions work on, so values
 * written here are what those methods see.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the menu tables and the settings (jobs 2, 3, 16): parseItem / addItem / removeItem on
 * menu rows the game does not use (20 to 22), adjustSetting, loadOptions / saveOptions. The game
 * idles in the main menu, which neither reads those rows nor saves the settings.
 */
public class MenuRulesTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		startToMainMenu();
	}

	private static int[] settings() {
		return (int[]) field("settings");
	}

	/**
	 * Packs the ints big-endian, four bytes each, so the result can be compared byte for byte with
	 * what saveOptions stores in "ropt".
	 */
	private static byte[] ints(int... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : values) {
			out.writeInt(v);
		}
		return bytes.toByteArray();
	}

	@Test
	public void recordsOfEachKindGiveTheirRowAndLength() {
		// From index 1 the record spans 7 ints and fills row 20 with one trailing -1. From index 8
		// it spans 4 ints for row 21 (kind 1), and from index 12 it spans 3 ints for row 22 (kind
		// 2). The 99 at index 0 is never read.
		int[] records = {99, 20, 0, 33, 2, 1, 5, 7, 21, 1, 44, 2883585, 22, 2, 14};
		assertEquals(7, GameDisplay.parseItem(records, 1));
		assertEquals(4, GameDisplay.parseItem(records, 8));
		assertEquals(3, GameDisplay.parseItem(records, 12));
		assertArrayEquals(new int[] {0, 33, 5, 7, -1}, GameDisplay.menuTable[20]);
		assertArrayEquals(new int[] {1, 44, 2883585}, GameDisplay.menuTable[21]);
		assertArrayEquals(new int[] {2, 14}, GameDisplay.menuTable[22]);
	}

	@Test
	public void addReplacesInPlaceRemoveTakesTheFirstMatchAndInsertDropsTheLast() {
		GameDisplay.menuTable[20] = new int[] {0, 33, 5, 7, 9, -1};
		// addItem swaps 7 for 8 where it stands and shifts nothing.
		GameDisplay.addItem(20, 8, 7);
		assertArrayEquals(new int[] {0, 33, 5, 8, 9, -1}, GameDisplay.menuTable[20]);
		GameDisplay.menuTable[20] = new int[] {0, 33, 4, 6, 4, -1};
		// Only the first 4 goes. The later items move left and the end is padded with -1.
		GameDisplay.removeItem(20, 4);
		assertArrayEquals(new int[] {0, 33, 6, 4, -1, -1}, GameDisplay.menuTable[20]);
		GameDisplay.menuTable[20] = new int[] {0, 33, 1, 2, 3};
		// With no free -1 slot, 9 goes in at item position 1, the items after it shift right, and
		// the last item (3) falls off.
		GameDisplay.insertItem(20, 9, 2);
		assertArrayEquals(new int[] {0, 33, 1, 9, 2}, GameDisplay.menuTable[20]);
	}

	@Test
	public void volumeStepsBy32WrapsAndDrivesTheSoundFlag() {
		// Volume is settings[2] in steps of 32, and settings[0] follows it: 0 when the volume is
		// 0, else 1. Traced below: 224 goes to 256, then wraps to 0, and 0 minus one step wraps to
		// 256.
		int[] settings = settings();
		settings[2] = 224;
		GameDisplay.adjustSetting(0, 1);
		assertEquals(256, settings[2]);
		assertEquals(1, settings[0]);
		GameDisplay.adjustSetting(0, 1);
		assertEquals(0, settings[2]);
		assertEquals(0, settings[0]);
		GameDisplay.adjustSetting(0, -1);
		assertEquals(256, settings[2]);
		assertEquals(1, settings[0]);
		settings[2] = 32;
		GameDisplay.adjustSetting(0, -1);
		assertEquals(0, settings[2]);
		assertEquals(0, settings[0]);
		// A delta of 100 takes 0 to 256 but 96 to 0, so it does not step by 32.
		GameDisplay.adjustSetting(0, 100);
		assertEquals(256, settings[2]);
		assertEquals(1, settings[0]);
		settings[2] = 96;
		GameDisplay.adjustSetting(0, 100);
		assertEquals(0, settings[2]);
		assertEquals(0, settings[0]);
		// Setting 1 leaves the volume untouched.
		GameDisplay.adjustSetting(1, 1);
		assertEquals(0, settings[2]);
	}

	@Test
	public void optionsRoundTripAddWholeSecondsAndKeepDefaultsForMissingInts() throws Exception {
		int[] settings = settings();
		// With no "ropt" record, loadOptions leaves the defaults 1, 1, 160, 0.
		GameDisplay.deleteRecord("ropt");
		GameDisplay.loadOptions();
		assertArrayEquals(new int[] {1, 1, 160, 0}, settings);

		settings[0] = 0;
		settings[1] = 0;
		settings[2] = 96;
		settings[3] = 7;
		// Back-dating the tick by 2500 ms makes saveOptions add 2 whole seconds to settings[3], so
		// 7 becomes 9.
		GameDisplay.lastTickMillis = System.currentTimeMillis() - 2500;
		GameDisplay.saveOptions();
		assertEquals(9, settings[3]);
		assertArrayEquals(ints(0, 0, 96, 9), storedRecord("ropt"));
		// Spoils the value in memory so the check after it proves loadOptions read the stored 96.
		settings[2] = 5;
		GameDisplay.loadOptions();
		assertArrayEquals(new int[] {0, 0, 96, 9}, settings);

		// A two-int record fills only settings 0 and 1, and slots 2 and 3 fall back to 160 and 0.
		GameDisplay.writeRecord("ropt", ints(1, 0));
		GameDisplay.loadOptions();
		assertArrayEquals(new int[] {1, 0, 160, 0}, settings);
	}
}
