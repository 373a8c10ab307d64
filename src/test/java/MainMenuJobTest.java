import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 2: the main menu: its items, the wrapping cursor, back asks to exit, Continue after a saved tournament. */
public class MainMenuJobTest extends MenuHarness {
	@Test
	public void itemsOpenTheirPagesCursorWrapsAndSkipsBackAsksToExit() throws Exception {
		startToMainMenu();
		assertArrayEquals(texts(9, 10, 33, 19, 5), menuLabels());
		press(UP);
		assertEquals(4, GameDisplay.cursor);
		press(DOWN);
		assertEquals(0, GameDisplay.cursor);
		int[] pages = {6, 9, 1, 10, 3}; // Play, High scores, Options, Help, About
		for (int row = 0; row < 5; row++) {
			choose(row);
			assertEquals(1, GameDisplay.menuDepth);
			assertEquals(pages[row], menu());
			press(BACK);
			assertEquals(0, GameDisplay.menuDepth);
			assertEquals(row, GameDisplay.cursor);
		}
		moveTo(0);
		int state = GameDisplay.visibleItems[1] * 3 + 1;
		GameDisplay.itemTable[state] = 1; // greyed: cannot be chosen
		press(DOWN);
		assertEquals(2, GameDisplay.cursor);
		press(UP);
		assertEquals(0, GameDisplay.cursor);
		GameDisplay.itemTable[state] = 0;

		press(BACK);
		assertTrue(flag("dialogOpen"));
		assertEquals(GameDisplay.texts[25].replace("%1", GameDisplay.texts[8]), GameDisplay.dialogText);
		press(BACK);
		assertFalse(flag("dialogOpen"));
		assertEquals(0, GameDisplay.menuDepth);

		// Play > Tournament > start, then quit it from the pause menu: the save stays
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitForFlag("altInput", true);
		press(BACK);
		assertEquals(2, menu());
		choose(2);
		press(FIRE);
		waitFor("the main menu", new Callable<Boolean>() {
			public Boolean call() {
				return !flag("altInput") && GameDisplay.menuDepth == 0 && menu() == 0;
			}
		});
		storedRecord("ppgcontinue");
		GameDisplay.loadContinueGame(); // what run() does at the next start
		press(FIRE);
		press(BACK);
		assertArrayEquals(texts(39, 9, 10, 33, 19, 5), menuLabels());
		press(UP);
		assertEquals(5, GameDisplay.cursor);
	}
}
