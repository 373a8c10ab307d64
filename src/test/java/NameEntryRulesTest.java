/*
 * The tests run in name order, and each one carries on from the cursor, player count and names the
 * previous one left. The class setup writes "ppgdefnames" before it opens the screen, so those
 * saved names are the ones the name entry loads. The soft key labels are checked through hintY
 * with waitFor instead of a direct assert.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules of the name entry (jobs 7, 8): loadPlayerNames, the cursor and player count wrap, the
 * multi-tap letters of letterSets, and drawNameEntry's soft key labels, driven by key presses in
 * the running game (Play, tournament). The last test starts the tournament.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryRulesTest extends GameHarness {
	@BeforeClass
	public static void openNameEntry() throws Exception {
		startToMainMenu();
		// The record is a player count byte, then each name as a length byte followed by its
		// letters: "bob" and "al".
		GameDisplay.writeRecord("ppgdefnames", new byte[] {2, 3, 'b', 'o', 'b', 2, 'a', 'l'});
		press(FIRE); // Play
		press(FIRE); // tournament
		// 7 is the name entry's category in entryKeys.
		assertEquals(7, GameDisplay.entryKeys[GameDisplay.menuDepth]);
	}

	/**
	 * Digit keys are sent as their character codes, '0' plus the digit.
	 */
	private static void digit(int d) throws Exception {
		press('0' + d);
	}

	private static void waitForHint(final int hintY) throws Exception {
		waitFor("the soft key labels " + hintY, new Callable<Boolean>() {
			public Boolean call() {
				return GameDisplay.hintY == hintY;
			}
		});
	}

	/** Leaves editing if needed, moves the cursor down to the slot and starts editing it. */
	private static void editSlot(int slot) throws Exception {
		// Mode 2 is editing and mode 1 is browsing. Soft left leaves editing and keeps the name.
		if (GameDisplay.nameEntryMode == 2) {
			press(SOFT_LEFT);
		}
		// The cap of 14 presses stops a cursor that never reaches the slot from looping, and the
		// assert below then reports the miss.
		for (int i = 0; i < 14 && GameDisplay.nameCursor != slot; i++) {
			press(DOWN);
		}
		assertEquals(slot, GameDisplay.nameCursor);
		press(FIRE);
		assertEquals(2, GameDisplay.nameEntryMode);
	}

	@Test
	public void a_savedNamesAreOfferedAndTheOtherSlotsGetDefaults() throws Exception {
		// The cursor opens on -2, the start item. -1 is the player count row and 0 up are the
		// slots.
		assertEquals(-2, GameDisplay.nameCursor);
		assertEquals(1, GameDisplay.nameEntryMode);
		assertEquals("bob", GameDisplay.playerNames[0]);
		assertEquals("al", GameDisplay.playerNames[1]);
		assertEquals("playman3", GameDisplay.playerNames[2]);
		assertEquals("playman10", GameDisplay.playerNames[9]);
		// hintY is 26 while browsing and 17 while editing (see the next test).
		waitForHint(26);
	}

	@Test
	public void b_cursorAndPlayerCountWrap() throws Exception {
		assertEquals(1, GameDisplay.playerCount);
		// With one player, the last slot is 0, so up from -2 wraps to 0.
		press(UP); // from the start item back to the last player slot
		assertEquals(0, GameDisplay.nameCursor);
		press(DOWN);
		assertEquals(-2, GameDisplay.nameCursor);
		press(DOWN);
		assertEquals(-1, GameDisplay.nameCursor);
		// On the count row, left wraps 1 to 10 and right wraps 10 back to 1.
		press(LEFT);
		assertEquals(10, GameDisplay.playerCount);
		assertEquals(-1, GameDisplay.nameCursor);
		press(RIGHT);
		assertEquals(1, GameDisplay.playerCount);
		// Fire on the count row also raises the count, so fire then right takes it from 1 to 3. Up
		// twice from -1 then passes -2 and wraps to the last slot, 2.
		press(FIRE);
		press(RIGHT);
		assertEquals(3, GameDisplay.playerCount);
		press(UP);
		press(UP);
		assertEquals(2, GameDisplay.nameCursor);
		press(RIGHT); // off the count row, right moves the cursor
		assertEquals(-2, GameDisplay.nameCursor);
	}

	@Test
	public void c_keysCycleTheirLettersAndANewKeyAppends() throws Exception {
		editSlot(1);
		assertEquals("al", GameDisplay.playerNames[1]);
		waitForHint(17);
		// A first press of a key appends its first letter, and repeats within the pause cycle
		// through that key's letters.
		digit(2);
		assertEquals("ala", GameDisplay.playerNames[1]);
		digit(2);
		assertEquals("alb", GameDisplay.playerNames[1]);
		for (int i = 0; i < 4; i++) {
			digit(2); // c, 2, the fifth letter, then back to a
		}
		assertEquals("ala", GameDisplay.playerNames[1]);
		digit(3);
		assertEquals("alad", GameDisplay.playerNames[1]);
		// Back deletes the last letter.
		press(BACK);
		assertEquals("ala", GameDisplay.playerNames[1]);
		press(SOFT_LEFT);
		assertEquals(1, GameDisplay.nameEntryMode);
		assertEquals("ala", GameDisplay.playerNames[1]);
		waitForHint(26);
	}

	@Test
	public void d_namesStopAtEightLettersAndADefaultNameIsClearedThenRestored() throws Exception {
		editSlot(0);
		// Keys 2 to 5 append a, d, g and j, making eight letters. Key 6 appends m as the eighth,
		// then 7 replaces it with p, and later 9 replaces p with w.
		for (int d = 2; d <= 7; d++) {
			digit(d);
		}
		assertEquals("bobadgjp", GameDisplay.playerNames[0]);
		digit(9);
		assertEquals("bobadgjw", GameDisplay.playerNames[0]);
		// Slot 2 holds the default "playman3". Editing clears it, and leaving it empty restores
		// the default.
		editSlot(2);
		assertEquals("", GameDisplay.playerNames[2]);
		press(SOFT_LEFT);
		assertEquals("playman3", GameDisplay.playerNames[2]);
	}

	@Test
	public void e_theSameKeyAfterTheMultiTapPauseAppendsANewLetter() throws Exception {
		editSlot(2);
		digit(6);
		// 1300 ms outlasts the multi-tap pause, so the second 6 adds a new m instead of cycling to
		// n.
		Thread.sleep(1300);
		digit(6);
		assertEquals("mm", GameDisplay.playerNames[2]);
	}

	@Test
	public void f_startSavesTheNamesOfThePlayersOnly() throws Exception {
		if (GameDisplay.nameEntryMode == 2) {
			press(SOFT_LEFT);
		}
		// Walks up to the start item; firing there starts the tournament.
		for (int i = 0; i < 14 && GameDisplay.nameCursor != -2; i++) {
			press(UP);
		}
		// Taken before fire so the stored record can be checked against the names as they were.
		String[] names = GameDisplay.playerNames.clone();
		press(FIRE);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Same layout as the record seeded in setup: count 3, then length-prefixed names. Slots
		// past playerCount are left out.
		expected.write(3);
		for (int i = 0; i < 3; i++) {
			expected.write(names[i].length());
			expected.write(names[i].getBytes(), 0, names[i].length());
			assertEquals(names[i], GameDisplay.playerRecords[i].name);
		}
		assertEquals("bobadgjw", names[0]);
		assertArrayEquals(expected.toByteArray(), storedRecord("ppgdefnames"));
		assertEquals(3, GameDisplay.playerRecords.length);
	}
}
