import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 16: back at the main menu root, confirmed, saves the settings and destroys the MIDlet. */
public class ExitJobTest extends MenuHarness {
	@Test
	public void confirmedExitSavesSettingsStopsTheGameAndDestroysTheMidlet() throws Exception {
		startToMainMenu();
		try {
			RecordStore.deleteRecordStore("ropt");
		} catch (Exception e) {
			// not written yet
		}
		press(BACK);
		assertEquals(GameDisplay.texts[25].replace("%1", GameDisplay.texts[8]), GameDisplay.dialogText);
		Object midlet = GameDisplay.controller;
		assertFalse(destroyed(midlet));
		confirmExit();
		assertTrue(destroyed(midlet));
		assertNull(GameDisplay.gameThread);
		assertEquals(16, storedRecord("ropt").length);
		assertArrayEquals(settings(), storedInts("ropt", 4));
	}
}
