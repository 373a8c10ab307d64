import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 5: High scores: five tables, left/right change the table, up/down scroll, back returns. */
public class HighScoresJobTest extends MenuHarness {
	@Test
	public void leftRightCycleTheFiveTablesUpDownStayInsideTheTable() throws Exception {
		startToMainMenu();
		choose(1);
		assertEquals(9, menu());
		int[] keys = {0, RIGHT, MENU_RIGHT, RIGHT, RIGHT, RIGHT, LEFT, MENU_LEFT};
		int[] tables = {0, 1, 2, 3, 4, 0, 4, 3};
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != 0) {
				press(keys[i]);
			}
			final int table = tables[i];
			assertEquals(table, GameDisplay.menuLevel);
			waitFor("table " + table + " drawn", new Callable<Boolean>() {
				public Boolean call() {
					return GameDisplay.lastSelection == table
							&& GameDisplay.scores[0] == GameDisplay.getTargetValue(table, 0);
				}
			});
		}
		// all ten rows are in view: up and down keep the first row at the top
		press(DOWN);
		press(UP);
		press(UP);
		assertEquals(0, GameDisplay.phase2);
		press(BACK);
		assertEquals(0, GameDisplay.menuDepth);
		assertEquals(1, GameDisplay.cursor);
		assertTrue(GameDisplay.gameThread.isAlive());
	}
}
