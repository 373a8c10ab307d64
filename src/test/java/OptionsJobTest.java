import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: Options: the volume slider and the vibration switch, saved to "ropt" and read back at the start. */
public class OptionsJobTest extends MenuHarness {
	@Test
	public void volumeStepsWrapsAndSwitchesVibrationTogglesBothSavedAndReadAtStart() throws Exception {
		startToMainMenu();
		choose(2);
		assertArrayEquals(texts(40, 41, 34), menuLabels());
		int[] settings = settings();
		assertEquals(160, settings[2]);
		int[] steps = {MENU_RIGHT, MENU_RIGHT, MENU_RIGHT, MENU_RIGHT, MENU_LEFT, MENU_LEFT, FIRE, FIRE, MENU_LEFT};
		int[] volumes = {192, 224, 256, 0, 256, 224, 0, 256, 224};
		for (int i = 0; i < steps.length; i++) {
			press(steps[i]);
			assertEquals(volumes[i], settings[2]);
			assertEquals(volumes[i] == 0 ? 0 : 1, settings[0]);
			assertEquals(volumes[i], storedInts("ropt", 3)[2]);
		}
		press(DOWN);
		assertEquals(1, settings[1]);
		press(FIRE);
		assertEquals(0, settings[1]);
		assertEquals(16, storedRecord("ropt").length);
		assertArrayEquals(new int[] {1, 0, 224, settings[3]}, storedInts("ropt", 4));
		press(FIRE);
		assertEquals(1, storedInts("ropt", 2)[1]);
		press(FIRE);

		// the start code (run() calls loadOptions) sets the defaults 1, 1, 160, then reads "ropt"
		int[] stored = storedInts("ropt", 4);
		GameDisplay.loadOptions();
		assertArrayEquals(stored, settings);
	}
}
