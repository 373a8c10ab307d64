/*
 * Plays the single event mode of Play. The event chooser wraps between rows 0 and 3, and up then
 * fire picks row 3, which becomes level index 4. It passes the name entry, plays the event through
 * the JobFlow helpers and checks the rank against that event's default table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: Play, single event: the chooser, name entry, one event, its results and records. */
public class SingleEventJobTest extends JobFlow {
	@Test
	public void singleEventPlaysChosenEventThenReturnsToMenu() throws Exception {
		startToMainMenu();
		openPlayMode(1);
		assertEquals(8, GameDisplay.entryKeys[GameDisplay.menuDepth]);
		press(UP);
		assertEquals(3, GameDisplay.menuIndex);
		press(DOWN);
		assertEquals(0, GameDisplay.menuIndex);
		press(UP);
		press(FIRE);
		assertEquals(7, GameDisplay.entryKeys[GameDisplay.menuDepth]);
		press(FIRE);
		assertArrayEquals(new byte[] {4}, GameDisplay.levelIndexes);
		int points = playEvent();
		assertEquals(6, GameDisplay.subState);
		assertEquals(points, GameDisplay.playerRecords[0].total);
		int rank = GameDisplay.bestResult;
		// A rank other than -1 is expected only if the score beats the default table for that
		// event.
		assertEquals(beatsDefaultTable(4, GameDisplay.playerRecords[0].bestId), rank != -1);
		press(FIRE);
		// With a rank, subState 7 shows the record, stored under the default name at that rank.
		if (rank != -1) {
			assertEquals(7, GameDisplay.subState);
			assertEquals("playman1", storedNames(4)[rank]);
			press(FIRE);
		}
		backAtMenuRoot();
		assertEquals(5, GameDisplay.itemCount);
	}
}
