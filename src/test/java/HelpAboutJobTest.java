import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: Help (general and four event pages) and About: wrapped text, up/down scroll, back returns. */
public class HelpAboutJobTest extends MenuHarness {
	@Test
	public void helpPagesAndAboutAreWrappedScrollAndBackReturns() throws Exception {
		startToMainMenu();
		choose(3);
		assertArrayEquals(texts(20, 50, 51, 52, 53), menuLabels());
		String[] t = GameDisplay.texts;
		t[44] = t[44] + "\n" + t[45] + "\n" + t[46]; // longer than a screen, so that it scrolls
		for (int row = 0; row < 5; row++) {
			choose(row);
			checkPage(row == 0 ? GameDisplay.texts[1] : GameDisplay.texts[43 + row]);
			press(BACK);
			assertEquals(10, menu());
			assertEquals(row, GameDisplay.cursor);
		}
		press(BACK);
		choose(4);
		checkPage(GameDisplay.texts[0] + "\n\n" + GameDisplay.texts[2]);
		press(BACK);
		assertEquals(0, GameDisplay.menuDepth);
		assertEquals(4, GameDisplay.cursor);
	}

	static void checkPage(String text) throws Exception {
		assertEquals(1, GameDisplay.menuPage);
		assertEquals(text, GameDisplay.currentText);
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < GameDisplay.lineCount; i++) {
			String value = GameDisplay.lineSubTexts[i]; // the value of a label/value line
			String line = GameDisplay.lineTexts[i] + (value == null ? "" : value);
			assertTrue(line, GameDisplay.textWidth(256, line) <= 112);
			words.append(line);
		}
		assertEquals(text.replaceAll("[\\s\u0014-\u0016]", ""), words.toString().replaceAll("\\s", ""));
		int bottom = Math.max(0, GameDisplay.maxCursor);
		for (int i = 0; i <= bottom; i++) {
			press(DOWN);
		}
		assertEquals(bottom, firstLineShown());
		press(UP);
		assertEquals(Math.max(0, bottom - 1), firstLineShown());
	}

	/** drawMenuItems starts at line menuCursor and skips negative lines. */
	static int firstLineShown() {
		return Math.max(0, GameDisplay.menuCursor);
	}
}
