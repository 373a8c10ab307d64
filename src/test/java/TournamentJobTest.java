/*
 * Drives a one-player tournament through key presses and checks the shared GameDisplay state after
 * each step. It covers player count and name entry, then four events with running totals and
 * per-event record tables, then the overall ranking. The entered name is checked in the stored
 * names record, in each table it reaches, and again after returning to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: a one-player tournament from name entry to the final ranking. */
public class TournamentJobTest extends JobFlow {
	@Test
	public void tournamentRunsAllEventsAndSavesNamesAndRecords() throws Exception {
		startToMainMenu();
		openPlayMode(0);
		assertEquals(7, GameDisplay.entryKeys[GameDisplay.menuDepth]);
		assertEquals(-2, GameDisplay.nameCursor);
		press(DOWN);
		press(LEFT);
		assertEquals(10, GameDisplay.playerCount);
		// RIGHT from 10 wraps back to 1, so the count cycles.
		press(RIGHT);
		assertEquals(1, GameDisplay.playerCount);
		press(DOWN);
		press(FIRE);
		assertEquals("", GameDisplay.playerNames[0]);
		press(50); // multi-tap: 2 2 3 gives "bd"; delete the d, then 3 3 gives "be"
		press(50);
		press(51);
		assertEquals("bd", GameDisplay.playerNames[0]);
		press(BACK);
		press(51);
		press(51);
		assertEquals("be", GameDisplay.playerNames[0]);
		press(SOFT_LEFT);
		press(DOWN);
		assertEquals(-2, GameDisplay.nameCursor);
		press(FIRE);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, GameDisplay.levelIndexes);
		assertArrayEquals(new byte[] {1, 2, 'b', 'e'}, storedRecord("ppgdefnames"));
		int total = 0;
		for (int event = 1; event <= 4; event++) {
			total += playEvent();
			assertEquals(event, GameDisplay.levelIndexes[GameDisplay.levelCursor]);
			assertEquals(6, GameDisplay.subState);
			assertEquals(total, GameDisplay.playerRecords[0].total);
			int rank = GameDisplay.bestResult;
			// A rank of -1 means the event result did not reach that event's stored table.
			assertEquals(beatsDefaultTable(event, GameDisplay.playerRecords[0].bestId), rank != -1);
			press(FIRE);
			if (rank != -1) {
				assertEquals(7, GameDisplay.subState);
				assertEquals(event, GameDisplay.lastSelection);
				assertEquals("be", GameDisplay.labels[rank * 2]);
				assertEquals("be", storedNames(event)[rank]);
				press(FIRE);
			}
			// A new record on the last event skips state 8 and goes straight to the overall
			// ranking.
			if (event < 4 || rank == -1) {
				assertEquals(8, GameDisplay.subState);
				press(FIRE);
			}
		}
		assertEquals(8, GameDisplay.gameMode);
		int rank = GameDisplay.bestOutcome;
		// The four-event total must exceed getTargetValue(0, 9) for the overall table to take the
		// name.
		assertEquals(total > GameDisplay.getTargetValue(0, 9), rank != -1);
		press(FIRE);
		if (rank != -1) {
			assertEquals(9, GameDisplay.gameMode);
			assertEquals("be", storedNames(0)[rank]);
			press(FIRE);
		}
		backAtMenuRoot();
		openPlayMode(0);
		assertEquals("be", GameDisplay.playerNames[0]);
	}
}
