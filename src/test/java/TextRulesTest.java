import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the text layout and the number formats (jobs 5, 6, 11 to 14): wrapText with the bitmap
 * font of resource b0 (letter 'a' is 4 pixels wide, a space 2, one pixel between glyphs, 8 pixels
 * high), formatTime, formatScore and formatElapsedTime, and loadImage's palette lookup, which the
 * font goes through too. The game idles in the main menu, which uses neither the wrapped lines nor
 * image 0.
 */
public class TextRulesTest extends GameHarness {
	@BeforeClass
	public static void startGame() throws Exception {
		startToMainMenu();
	}

	private static void assertLines(String[] texts, int[] flags) {
		assertEquals(texts.length, GameDisplay.lineCount);
		for (int i = 0; i < texts.length; i++) {
			assertEquals("line " + i, texts[i], GameDisplay.lineTexts[i]);
			assertEquals("flag of line " + i, flags[i], GameDisplay.lineFlags[i]);
		}
	}

	@Test
	public void wrapBreaksAtTheLastSpaceOrCutsBeforeTheCharThatReachesTheWidth() {
		assertEquals(19, GameDisplay.textWidth(256, "aaaa"));
		GameDisplay.wrapText(256, "aaa aaa aaa", 20, 16);
		assertLines(new String[] {"aaa", "aaa", "aaa"}, new int[] {17, 17, 17});
		assertEquals(2, GameDisplay.linesPerPage);
		assertEquals(2, GameDisplay.pageCount);
		assertEquals(1, GameDisplay.maxCursor);

		// "aaaa" is exactly 19 wide, which already overflows; no character is lost at a cut
		GameDisplay.wrapText(256, "aaaaaaaaa", 19, 5);
		assertLines(new String[] {"aaa", "aaa", "aaa"}, new int[] {17, 17, 17});
		assertEquals(1, GameDisplay.linesPerPage);
		assertEquals(3, GameDisplay.pageCount);
	}

	@Test
	public void controlCharsSwitchTheAnchorWithoutEmptyLines() {
		GameDisplay.wrapText(256, "\024ab\ncd\026ef\025gh\n\nij", 112, 80);
		assertLines(new String[] {"ab", "cd", "ef", "gh", "", "ij"}, new int[] {20, 20, 17, 24, 24, 24});
		assertEquals(-4, GameDisplay.maxCursor);
	}

	@Test
	public void leftBlockSplitsLabelFromValueAndAWidePairBreaksAfterTheLabel() {
		GameDisplay.wrapText(256, "\024Up\0252, 8\nLeft\0254", 112, 80);
		assertLines(new String[] {"Up", "Left"}, new int[] {-65535, -65535});
		assertEquals("2, 8", GameDisplay.lineSubTexts[0]);
		assertEquals("4", GameDisplay.lineSubTexts[1]);

		// "Name" is 20 wide; label and "aa" reach 30, so the label stands alone and the value
		// follows right-anchored
		GameDisplay.wrapText(256, "\024Name\025aaaa aaaa", 30, 80);
		assertLines(new String[] {"Name", "aaaa", "aaaa"}, new int[] {20, 24, 24});
		assertNull(GameDisplay.lineSubTexts[0]);
	}

	@Test
	public void timesAndScoresAreFormattedByType() {
		assertEquals("05.07", GameDisplay.formatTime(5070));
		assertEquals("59.99", GameDisplay.formatTime(59999));
		assertEquals("1:00.00", GameDisplay.formatTime(60000));
		assertEquals("1:23.45", GameDisplay.formatTime(83456));
		assertEquals("940", GameDisplay.formatScore(0, 940));
		assertEquals("1:23.45", GameDisplay.formatScore(1, -83456));
		assertEquals("05.07", GameDisplay.formatScore(4, -5070));
		assertEquals("26.00", GameDisplay.formatScore(3, 26000));
		assertEquals("12.05m", GameDisplay.formatScore(2, 1205));
		assertEquals("22.67m", GameDisplay.formatScore(2, 2267));

		// the menu does not advance currentTime, so the race clock can be set here
		GameDisplay.raceStartTime = 1000;
		GameDisplay.currentTime = 6070;
		GameDisplay.formatElapsedTime();
		assertEquals(5070, GameDisplay.elapsedMs2);
		assertEquals("00:05.07", GameDisplay.timeText);
		GameDisplay.currentTime = 84456;
		GameDisplay.formatElapsedTime();
		assertEquals("1:23.45", GameDisplay.timeText);
	}

	@Test
	public void imagePixelsTakeTheirColourFromPaletteEntriesAbove127() throws Exception {
		short[][] palettes = GameDisplay.palettes;
		int length = GameDisplay.dataOffsets[1][0];
		Image image = GameDisplay.images[0];
		try {
			short[] palette = new short[201];
			palette[200] = (short) 0xF800;
			GameDisplay.palettes = new short[][] {palette};
			GameDisplay.dataOffsets[1][0] = 5 + 2 + 1;
			// width 2, height 1, palette 0, pixels 1 and 200, one byte after them
			GameDisplay.dataInput = new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2, 0, 1, 0, 1, (byte) 200, 0}));
			GameDisplay.loadImage(0);
			int[] rgb = new int[2];
			GameDisplay.images[0].getRGB(rgb, 0, 2, 0, 0, 2, 1);
			assertEquals(0xFFF80000, rgb[1]);
		} finally {
			GameDisplay.palettes = palettes;
			GameDisplay.dataOffsets[1][0] = length;
			GameDisplay.dataInput = null;
			GameDisplay.images[0] = image;
		}
	}
}
