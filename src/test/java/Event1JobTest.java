import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 11: event 1 in single event mode, played with keys timed at the half turns. */
public class Event1JobTest extends GameHarness {
	@Test
	public void timedKeysFinishTheRaceWithATimeABonusAndARank() throws Exception {
		startToMainMenu();
		EventPlayer.enterEvent(EventPlayer.SINGLE, 1);
		EventPlayer.confirm(2);
		Thread.sleep(2000);
		assertEquals("the countdown runs", 3, GameDisplay.subState);
		EventPlayer.playEvent1();
		Score player = GameDisplay.playerRecords[0];
		int ms = player.bestId;
		// Without speed and charges from the keys the race would last over 500 s (no bonus).
		assertTrue("time " + ms, ms > 0 && ms < 60000);
		assertEquals(String.format("00:%02d.%02d", ms / 1000, ms % 1000 / 10), GameDisplay.finalTimeText);
		assertEquals(GameDisplay.finalTimeText.substring(3), player.bestText);
		assertEquals((90000 - ms) / 228, player.best);
		assertTrue(player.best > 0);

		press(FIRE);
		assertEquals("the results", 6, GameDisplay.subState);
		int rank = 0;
		while (rank < 10 && 33000 + rank * 3137 <= ms) {
			rank++; // the default event 1 table: 33.00 s, then 3.137 s slower per row
		}
		assertTrue("beats a default row", rank < 10);
		assertEquals(rank, GameDisplay.bestResult);
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(storedRecord("4201")));
		int[] rows = new int[50];
		for (int i = 0; i < 50; i++) {
			rows[i] = table.readInt();
		}
		String[] labels = new String[20];
		for (int i = 0; i < 20; i++) {
			labels[i] = table.readUTF();
		}
		assertEquals(-ms, rows[rank * 5]);
		assertEquals(player.name, labels[rank * 2]);
	}
}
