/*
 * Checks the saved tournament and the standings against GameDisplay's statics while the game
 * idles. One test packs two players and the turn position into a record, overwrites that state,
 * reads it back with loadContinueGame and then clears it; the other ranks four players for each
 * event. Both tests set playerRecords and playerCount through setPlayers, so they share those
 * statics.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the saved tournament and the standings (jobs 7, 8, 10): packContinueData with
 * loadContinueGame's read and clearContinueData, and sortPlayers. The game idles in the main
 * menu, which uses neither the players nor the saved game.
 */
public class ContinueRulesTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		startToMainMenu();
	}

	@AfterClass
	public static void hideContinue() {
		// Puts back the 2 that clearContinueData leaves, in case a test stops after
		// loadContinueGame has set this entry to 0.
		GameDisplay.itemTable[1] = 2;
	}

	private static void setPlayers(Score... players) {
		// The count is set with the array so the two always agree.
		GameDisplay.playerCount = players.length;
		GameDisplay.playerRecords = players;
	}

	private static String names(Score[] players) {
		StringBuilder s = new StringBuilder();
		for (Score p : players) {
			s.append(p.name);
		}
		return s.toString();
	}

	@Test
	public void savedTournamentReadsBackFieldByFieldAndIsRemovedWhenCleared() throws Exception {
		setPlayers(new Score("anna", 40000, 300, 61250, "12,05m"), new Score("bo", 513, 0, 0, ""));
		GameDisplay.levelCursor = 2;
		GameDisplay.currentUnit = 1;
		GameDisplay.attempts = 3;
		byte[] data = GameDisplay.packContinueData();
		// Four bytes, then per player a length byte with the name, 2+2+4 bytes of numbers and a
		// length byte with the best text: 4 + 20 + 12 = 36.
		assertEquals(4 + (1 + 4 + 2 + 2 + 4 + 1 + 6) + (1 + 2 + 2 + 2 + 4 + 1), data.length);
		GameDisplay.writeRecord("ppgcontinue", data);

		// Every field the record holds is changed first, so each assert below proves the value
		// came from the record.
		setPlayers(new Score("x"));
		GameDisplay.levelCursor = 0;
		GameDisplay.currentUnit = 0;
		GameDisplay.attempts = 0;
		GameDisplay.itemTable[1] = 2;
		GameDisplay.loadContinueGame();
		// The loaded bytes are kept as they were read.
		assertArrayEquals(data, GameDisplay.continueData);
		assertEquals(0, GameDisplay.itemTable[1]);
		assertEquals(2, GameDisplay.playerCount);
		assertEquals(2, GameDisplay.levelCursor);
		assertEquals(1, GameDisplay.currentUnit);
		assertEquals(3, GameDisplay.attempts);
		Score a = GameDisplay.playerRecords[0], b = GameDisplay.playerRecords[1];
		assertEquals("anna", a.name);
		assertEquals(40000, a.total);
		assertEquals(300, a.best);
		assertEquals(61250, a.bestId);
		assertEquals("12,05m", a.bestText);
		assertEquals("bo", b.name);
		assertEquals(513, b.total);
		assertEquals("", b.bestText);

		GameDisplay.clearContinueData();
		assertEquals(2, GameDisplay.itemTable[1]);
		assertNull(GameDisplay.continueData);
		// Cleared so that a load which read anything would show.
		GameDisplay.playerRecords = null;
		GameDisplay.loadContinueGame(); // no record left: nothing is loaded
		assertNull(GameDisplay.continueData);
		assertNull(GameDisplay.playerRecords);
		assertEquals(2, GameDisplay.itemTable[1]);
	}

	@Test
	public void playersRankByTotalOrByTimeLowerFirstForEvents1And4() {
		// Totals a 10, b 30, c 30, d 20; times a 300, b 100, c 200, d 100. Ties keep their input
		// order: b stays before c on total 30 and before d on time 100.
		Score[] players = {new Score("a", 10, 0, 300, ""), new Score("b", 30, 0, 100, ""),
				new Score("c", 30, 0, 200, ""), new Score("d", 20, 0, 100, "")};
		setPlayers(players);
		// The running game reads subState, so its value is restored even when an assert fails.
		byte subState = GameDisplay.subState;
		try {
			GameDisplay.subState = 0;
			assertEquals("bcda", names(GameDisplay.sortPlayers(0)));
			assertEquals("bdca", names(GameDisplay.sortPlayers(1)));
			assertEquals("bdca", names(GameDisplay.sortPlayers(4)));
			assertEquals("acbd", names(GameDisplay.sortPlayers(2)));
			Score[] sorted = GameDisplay.sortPlayers(3);
			assertEquals("acbd", names(sorted));
			GameDisplay.subState = 8; // the standings screen ranks by total
			assertEquals("bcda", names(GameDisplay.sortPlayers(2)));
			// The sort returns copies of the players, and the list itself keeps its order.
			assertNotSame(players[0], sorted[0]);
			assertEquals("abcd", names(GameDisplay.playerRecords));
		} finally {
			GameDisplay.subState = subState;
		}
	}
}
