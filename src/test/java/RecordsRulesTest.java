import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the record tables (jobs 4, 5, 7, 8): recordScore, loadRecords / saveRecords and the
 * defaults. The statics are called from the test thread while the game idles in the main menu,
 * which does not touch the tables.
 */
public class RecordsRulesTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		startToMainMenu();
	}

	/** Opens a table from its store, as a fresh start would. */
	private static void openTable(int table, boolean fromDefaults) {
		if (fromDefaults) {
			GameDisplay.deleteRecord("420" + table);
		}
		GameDisplay.clearRecords();
		assertEquals(!fromDefaults, GameDisplay.loadRecords(table));
	}

	private static int[] column(int k) {
		int[] values = new int[10];
		for (int i = 0; i < 10; i++) {
			values[i] = GameDisplay.scores[i * 5 + k];
		}
		return values;
	}

	@Test
	public void missingTableGetsItsDefaultsAndSavedTableReadsBackWhole() throws Exception {
		openTable(1, true);
		assertEquals(-33000, GameDisplay.scores[0]);
		for (int i = 0; i < 10; i++) {
			assertEquals(GameDisplay.getTargetValue(1, i), GameDisplay.scores[i * 5]);
			assertEquals(i + 1, GameDisplay.scores[i * 5 + 1]);
			assertEquals(GameDisplay.computeRatio(1, i), GameDisplay.scores[i * 5 + 2]);
			assertEquals(0, GameDisplay.scores[i * 5 + 4]);
			assertEquals(GameDisplay.getCredit(1, i), GameDisplay.labels[i * 2]);
			assertEquals("", GameDisplay.labels[i * 2 + 1]);
		}
		// the defaults were saved under "4201": a new score there survives a reload whole
		assertEquals(3, GameDisplay.recordScore(1, "Zo\u00eb", -40000, -111, 0, "msg"));
		int[] scores = GameDisplay.scores.clone();
		String[] labels = GameDisplay.labels.clone();
		openTable(1, false);
		assertArrayEquals(scores, GameDisplay.scores);
		assertArrayEquals(labels, GameDisplay.labels);
	}

	@Test
	public void higherScoreShiftsRowsDownAndTiesGoBelowSharingTheRank() throws Exception {
		openTable(2, true); // 2267, 2224, 2181, ... 1880
		assertEquals(-1, GameDisplay.recordScore(2, "C", 1880, 0, 0, "")); // not strictly greater
		assertEquals(2, GameDisplay.recordScore(2, "A", 2200, 97, 0, "x"));
		assertArrayEquals(new int[] {2267, 2224, 2200, 2181, 2138, 2095, 2052, 2009, 1966, 1923}, column(0));
		assertEquals(97, GameDisplay.scores[2 * 5 + 2]);
		assertEquals(System.currentTimeMillis() / 1000, GameDisplay.scores[2 * 5 + 3], 5);
		assertEquals("A", GameDisplay.labels[4]);
		assertEquals("x", GameDisplay.labels[5]);
		assertEquals(GameDisplay.getCredit(2, 2), GameDisplay.labels[6]);

		assertEquals(3, GameDisplay.recordScore(2, "B", 2200, 0, 0, null));
		assertEquals("A", GameDisplay.labels[4]);
		assertEquals("B", GameDisplay.labels[6]);
		assertEquals("", GameDisplay.labels[7]);
		assertArrayEquals(new int[] {1, 2, 3, 3, 5, 6, 7, 8, 9, 10}, column(1));

		// another table is loaded before a score goes in, so table 2 is left as saved
		assertEquals(0, GameDisplay.recordScore(3, "D", 26500, 0, 0, ""));
		assertEquals(26000, GameDisplay.scores[5]);
		openTable(2, false);
		assertEquals("B", GameDisplay.labels[6]);
	}

	@Test
	public void anIdHoldsOneRowAndOnlyABetterScoreMovesIt() throws Exception {
		openTable(4, true); // -32000, -33573, -35146, -36719, ... -46157
		assertEquals(6, GameDisplay.recordScore(4, null, -40000, 0, 7, null));
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR) - 2000;
		assertEquals(now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + (year < 10 ? "0" : "") + year,
				GameDisplay.labels[12]);

		assertEquals(2, GameDisplay.recordScore(4, "P", -34000, 0, 7, ""));
		assertArrayEquals(new int[] {-32000, -33573, -34000, -35146, -36719, -38292, -39865, -41438, -43011, -44584}, column(0));
		assertArrayEquals(new int[] {0, 0, 7, 0, 0, 0, 0, 0, 0, 0}, column(4));

		assertEquals(-1, GameDisplay.recordScore(4, "P", -42000, 0, 7, ""));
		assertEquals(-1, GameDisplay.recordScore(4, "P", -34000, 0, 7, ""));
		assertEquals(1, GameDisplay.recordScore(4, "Q", -33000, 0, 8, ""));
		assertEquals(3, GameDisplay.recordScore(4, "P", -33700, 0, 7, ""));
		assertArrayEquals(new int[] {-32000, -33000, -33573, -33700, -35146, -36719, -38292, -39865, -41438, -43011}, column(0));
		assertArrayEquals(new int[] {0, 8, 0, 7, 0, 0, 0, 0, 0, 0}, column(4));
		assertEquals("P", GameDisplay.labels[6]);
	}

	/** The tournament's end keeps the best overall rank: a later player without one does not hide it. */
	@Test
	public void tournamentEndKeepsTheBestRankOverAllPlayers() throws Exception {
		openTable(0, true);
		GameDisplay.playerCount = 2;
		GameDisplay.playerRecords = new Score[] {new Score("A", 99999, 0, 0, ""), new Score("B", 0, 0, 0, "")};
		GameDisplay.continueMode = 1;
		GameDisplay.bestOutcome = -1;
		GameDisplay.endSession();
		assertEquals(0, GameDisplay.bestOutcome);
	}
}
