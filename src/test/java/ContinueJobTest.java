import static org.junit.Assert.*;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * Job 10: quit a tournament between events, restart, continue. A MIDlet starts once per JVM, so
 * the restart is the start path's own step: run() calls loadContinueGame() before the menu.
 */
public class ContinueJobTest extends JobFlow {
	@Test
	public void continueResumesSavedTournamentAndFinishingRemovesTheSave() throws Exception {
		startToMainMenu();
		openPlayMode(0);
		press(FIRE); // start with the offered player
		int total = playEvent();
		while (GameDisplay.subState != 1) {
			press(FIRE);
		}
		total += playEvent();
		press(BACK); // at event 2's results: the pause menu, then quit game and confirm
		assertEquals(2, GameDisplay.entryKeys[0]);
		while (GameDisplay.visibleItems[GameDisplay.cursor] != 11) {
			press(DOWN);
		}
		press(FIRE); // quit game
		press(FIRE); // confirm
		backAtMenuRoot();
		assertNotNull(storedRecord("ppgcontinue"));

		GameDisplay.playerRecords = null; // as at a restart
		GameDisplay.playerCount = 1;
		GameDisplay.levelCursor = -1;
		GameDisplay.currentUnit = 0;
		GameDisplay.loadContinueGame();
		press(FIRE); // into Play and back: the root menu is listed again
		press(BACK);
		assertEquals(GameDisplay.texts[39], menuLabels()[0]);
		assertEquals(0, GameDisplay.cursor);
		press(FIRE);
		until("the resumed tournament", () -> playing() && GameDisplay.subState == 1);
		assertEquals(3, GameDisplay.levelIndexes[GameDisplay.levelCursor]);
		assertEquals("playman1", GameDisplay.playerRecords[0].name);
		assertEquals(total, GameDisplay.playerRecords[0].total);
		total += playEvent();
		assertEquals(total, GameDisplay.playerRecords[0].total);
		while (GameDisplay.subState != 1) {
			press(FIRE);
		}
		playEvent();
		assertNotNull(storedRecord("ppgcontinue"));
		while (GameDisplay.gameMode != 3) { // the records, the final ranking
			press(FIRE);
		}
		backAtMenuRoot();
		try {
			storedRecord("ppgcontinue");
			fail("the save is still there");
		} catch (RecordStoreNotFoundException e) {
		}
		assertEquals(5, GameDisplay.itemCount);

		// A save made after every player finished the last event resumes at the final ranking.
		GameDisplay.levelCursor = 3;
		GameDisplay.currentUnit = 1;
		GameDisplay.writeRecord("ppgcontinue", GameDisplay.packContinueData());
		GameDisplay.loadContinueGame();
		press(FIRE);
		press(BACK);
		press(FIRE); // continue
		until("the final ranking", () -> GameDisplay.gameMode == 8);
		while (GameDisplay.gameMode != 3) {
			press(FIRE);
		}
		backAtMenuRoot();
	}
}
