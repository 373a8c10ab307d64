import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: Play, practice: choose an event, read its description, play, play again, quit. */
public class PracticeJobTest extends JobFlow {
	@Test
	public void practiceShowsDescriptionPlaysAgainAndQuits() throws Exception {
		startToMainMenu();
		openPlayMode(2);
		assertEquals(8, GameDisplay.entryKeys[GameDisplay.menuDepth]);
		press(DOWN);
		press(FIRE);
		until("the intro", () -> playing() && GameDisplay.subState == 1);
		assertArrayEquals(new byte[] {2}, GameDisplay.levelIndexes);
		assertEquals("playman1", GameDisplay.playerRecords[0].name);
		press(FIRE);
		waitSubState(9);
		assertTrue(GameDisplay.texts[45].startsWith(GameDisplay.lineTexts[0]));
		press(DOWN);
		assertEquals(Math.max(0, Math.min(1, GameDisplay.maxCursor)), GameDisplay.menuCursor);
		press(UP);
		assertEquals(0, GameDisplay.menuCursor);
		// A player who never throws: the spin runs out and the result box comes up.
		for (int run = 0; run < 2; run++) {
			press(FIRE);
			waitSubState(2);
			press(FIRE);
			waitSubState(11);
			press(FIRE);
			waitSubState(10);
			assertTrue(playing());
		}
		press(BACK);
		backAtMenuRoot();
		assertEquals(5, GameDisplay.itemCount);
	}
}
