/*
 * Puts a top score into each of the five tables first, so a reset that changed nothing would show.
 * Then it opens Options, confirms the reset dialog and reads each "420"+table store back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 4: Options > Reset records, confirmed, puts all five high-score tables back to their defaults. */
public class ResetRecordsJobTest extends MenuHarness {
	@Test
	public void confirmedResetRestoresAllFiveTables() throws Exception {
		startToMainMenu();
		for (int table = 0; table < 5; table++) {
			// 1000000 ranks first, row 0, in every table.
			assertEquals(0, GameDisplay.recordScore(table, "h3", 1000000, 0, 0, null));
		}
		choose(2);
		choose(2);
		assertEquals(GameDisplay.texts[25].replace("%1", GameDisplay.texts[34]), GameDisplay.dialogText);
		press(FIRE);
		assertFalse(flag("dialogOpen"));
		for (int table = 0; table < 5; table++) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(storedRecord("420" + table)));
			for (int row = 0; row < 10; row++) {
				assertEquals(GameDisplay.getTargetValue(table, row), in.readInt());
				assertEquals(row + 1, in.readInt());
				// Skips the row's other three ints, 12 bytes, which the reset check does not
				// compare.
				in.skipBytes(12);
			}
			for (int row = 0; row < 10; row++) {
				// The ten rows of five ints are followed by ten pairs of UTF strings: the default
				// credit, then an empty text.
				assertEquals(GameDisplay.getCredit(table, row), in.readUTF());
				assertEquals("", in.readUTF());
			}
		}
	}
}
