import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameDisplay extends GameCanvas implements Runnable {
	public static int[] leftKeyCodes;
	public static int[] keysNext;
	public static int[] keysFire;
	public static int[] keysBack;
	public static int[] keysDown;
	public static int[] keyNextCodes;
	public static int[] downKeyCodes;
	public static int[] selectKeyCodes;
	public static int[] keyUpCodes;
	public static int[] keyFireCodes;
	public static int[] keyConfirmCodes;
	public static int[] backKeyCodes;
	public static int[] cancelKeyCodes;
	public static long lastTickMillis;
	/**
	 * Four persisted ints saved to record store "ropt": index 1 switches vibration and index 3
	 * accumulates played seconds.
	 */
	private static int[] settings;
	public static DataInputStream dataInput;
	public static byte[] dataBuffer;
	public static int maxColorValue;
	public static int fontHeight;
	public static int[] indexTable;
	private static Font smallFont;
	private static Font defaultFont;
	private static Font boldLargeFont;
	private static Font fontSmall;
	private static int cachedFontId;
	private static int cachedFontVersion;
	private static Graphics cachedGraphics;
	public static short[][] palettes;
	private static boolean loaded;
	public static byte[] pixelBuffer;
	public static Image[] images;
	private static int pendingState;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	public static int frameCount;
	public static int baseIndex;
	public static int currentTime;
	public static int speedFactor;
	public static boolean blinkState;
	public static int cursorPos;
	public static boolean exitRequested;
	private static int elapsedMs;
	private static int prevGameTime;
	private static int sampleCount;
	private static int avgFrameMs;
	private static int startTime;
	private static int[] cursorStates;
	public static int[] scores;
	public static String[] labels;
	public static int lastSelection;
	public static byte[][] packedData;
	public static short[][] layouts;
	public static int[][] dataOffsets;
	private static boolean[] flags;
	private static int soundCount;
	private static int playingSound;
	private static byte[][] soundBytes;
	private static PlayerListener emptyListener;
	private static Player musicPlayer;
	private static VolumeControl volume;
	private static boolean soundReady;
	public static String[] texts;
	private static byte[] keyQueue;
	public static boolean[] keyDown;
	public static boolean[] keyEvent;
	public static int pendingKey;
	public static boolean inputPending;
	public static Graphics graphics;
	private static boolean needsPaint;
	private static boolean initialized;
	private static boolean finished3;
	private static boolean altInput;
	private static boolean pauseRequested;
	public static boolean redrawPending;
	public static boolean finished;
	public static GameMidlet controller;
	public static Thread gameThread;
	public static GameDisplay instance;
	public static Random random;
	public static int[] sinTable;
	public static int[] cosTable;
	public static int[] heightTable;
	public static int[] widthTable;
	private static boolean closeRequested;
	private static boolean inTitle;
	private static boolean dialogOpen;
	private static boolean titleDrawn;
	private static boolean boostPending;
	public static int dialogItem;
	public static String dialogText;
	public static int[] itemTable;
	public static int[][] menuTable;
	public static int[] entryKeys;
	public static int[] savedCursors;
	public static int menuDepth;
	public static int cursor;
	public static int itemCount;
	public static int menuPage;
	public static int titleId;
	public static int scrollOffset2;
	public static String currentText;
	public static int[] visibleItems;
	public static int pendingMenu;
	public static int queuedMenu;
	public static int menuCursor;
	public static int visibleRows;
	public static int scrollOffset;
	public static int linesPerPage;
	public static int lineCount;
	public static int pageCount;
	public static int maxCursor;
	public static int[] lineFlags;
	public static String[] lineTexts;
	public static String[] lineSubTexts;
	private static int columnWidth;
	public static final byte[][] carFrames;
	public static final byte[] frameOrder;
	public static final byte[] deltaTable;
	public static final byte[] frameIndices;
	public static final int[] brakeFrames;
	public static final int[] crashFrames;
	public static final int[] colorCycle;
	public static PlayerRecord[] playerRecords;
	public static int playerCount;
	public static int currentUnit;
	public static byte gameMode;
	public static byte subState;
	public static int pendingOps;
	public static byte continueMode;
	public static byte[] levelIndexes;
	public static byte levelCursor;
	public static int actionTimer;
	public static int lastKeyTime2;
	public static byte menuLevel;
	public static byte phase2;
	public static byte introState;
	public static int clockFrame;
	public static int introX;
	public static int menuMode;
	public static int targetX;
	public static int raceTime;
	public static int introSpeed;
	public static int introStart;
	public static boolean clearBackground;
	public static String timeText;
	public static byte attempts;
	public static int elapsedTicks;
	public static int raceStartTime;
	public static boolean boostActive;
	public static int bonus2;
	public static int elapsedMs2;
	public static int bestTime;
	public static byte bestResult;
	public static int bestScore;
	public static byte bestOutcome;
	public static int animationCounter;
	public static int carAngle;
	public static int lastCarAngle;
	public static int speedLevel;
	public static int animFrame;
	public static int lastStepTime;
	public static byte lastSecond;
	public static String finalTimeText;
	public static int[] hpTable;
	public static int[] attackTable;
	public static int[] defenseTable;
	public static int[] speedTable;
	public static int[] rangeTable;
	public static int[] costTable;
	public static int[] timerTable;
	public static int[] levelTable;
	public static int[] moveTable;
	public static int[] heightBuffer;
	public static int[] flagTable;
	public static int lastDrawTime;
	public static final int[] dotColors;
	public static int menuIndex;
	public static boolean gameOver;
	public static boolean muted;
	public static byte[] continueData;
	public static String lastName;
	public static int hintY;
	public static int menuLastLine;
	public static String[] playerNames;
	public static int nameCursor;
	public static int nameEntryMode;
	public static byte letterIndex;
	public static final char[][] letterSets;
	public static int layer3Offset;
	public static int layer1Offset;
	public static int layer2Offset;
	public static int horizonOffset;
	public static int finishPosition;
	public static int boostScale;
	public static int countdownStep;
	public static byte boostCharges;
	public static boolean finished2;
	public static int carX2;
	public static int carY;
	public static byte carFrame;
	public static byte carIndex;
	public static int countdownStart;
	public static byte raceState;
	public static int lapTimer;
	public static byte boostFlag;
	public static int[] offsets;
	public static int horizonY;
	public static int maxAngle;
	public static boolean hasPlayerRecord;
	public static boolean jumpPending;
	public static boolean engineOn;
	public static boolean accelerating;
	public static boolean airborne;
	public static int lastSteer;
	public static boolean blinkOn;
	public static int fuelLeft;
	public static int speedRaw;
	public static int overTime;
	public static boolean warnActive;
	public static int lives;
	public static boolean flashOn;
	public static int cursorX2;
	public static int lastHitTime2;
	public static int bonusCount;
	public static int accelStep;
	public static int accel;
	public static int lastKeyTime;
	public static int keyCode;
	public static int offsetAngle;
	public static boolean flagVisible;
	public static boolean hudVisible;
	public static int cursorX;
	public static boolean stageChanged;
	public static byte[] frameData;
	public static short[] frameDelays;
	public static final int[] cellTable;
	public static int markerX;
	public static int maxPoints;
	public static byte phase;
	public static short[] curveTable;
	public static int cursorY;
	public static int boost;
	public static int keyIndex;
	public static boolean flipUsed;
	public static int animStart;
	public static int lastStamp;
	public static byte angleIndex;
	public static int angleMax;
	public static int frameTimer;
	public static int bestTime2;
	public static int ascendStep;
	public static int ascendDecay;
	public static int damageTaken;
	public static int scrollX;
	public static int scrollY;
	public static int accel2;
	public static byte raceState2;
	public static short[] segX;
	public static int[] segY;
	public static boolean[] hasBonus;
	public static int bonus;
	public static int stepStart;
	public static byte stepIndex;
	public static int carX;
	public static int carY2;
	public static int lastHitTime;
	public static int playerX;
	public static int menuCount;
	public static boolean introDone;
	public static boolean finishedRace;

	public static byte[] readRecord(String recordName) throws Exception {
		// Opening with create set to false throws when the store does not exist; loadOptions
		// relies on that to keep its defaults.
		RecordStore store = RecordStore.openRecordStore(recordName, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	public static void writeRecord(String recordName, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(recordName, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(data, 0, data.length);
		byte[] bytes = out.toByteArray();
		// The store keeps one record with id 1, the one readRecord reads; it is overwritten when
		// present and added on the first save.
		if (store.getNumRecords() == 1) {
			store.setRecord(1, bytes, 0, bytes.length);
		} else {
			store.addRecord(bytes, 0, bytes.length);
		}
		store.closeRecordStore();
	}

	/**
	 * A missing store or any other failure is ignored.
	 */
	public static void deleteRecord(String recordName) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception exception) {
		}
	}

	public static void loadOptions() {
		int i;
		// Defaults are set first so a missing or short "ropt" record leaves them in place; ints
		// read before a failure still replace their defaults.
		for (i = 0; i < 4; ++i) {
			settings[i] = 0;
		}
		settings[0] = 1;
		settings[1] = 1;
		settings[2] = 160;
		lastTickMillis = System.currentTimeMillis();
		try {
			byte[] data = readRecord("ropt");
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
			for (i = 0; i < 4; ++i) {
				settings[i] = dataInputStream.readInt();
			}
		}
		catch (Exception exception) {
			// empty catch block
		}
	}

	public static void saveOptions() {
		// Only whole seconds are added and lastTickMillis is reset, so the fraction is dropped on
		// each save: 2500 ms since the last tick adds 2 and loses 500 ms.
		settings[3] = settings[3] + (int)((System.currentTimeMillis() - lastTickMillis) / 1000L);
		lastTickMillis = System.currentTimeMillis();
		try {
			int i;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Writes 16 bytes, four big-endian ints in the order loadOptions reads them.
			for (i = 0; i < 4; ++i) {
				dataOutputStream.writeInt(settings[i]);
			}
			writeRecord("ropt", byteArrayOutputStream.toByteArray());
		}
		catch (Exception exception) {
			// empty catch block
		}
	}

	public static void closeDataInput() {
		if (dataInput != null) {
			try {
				dataInput.close();
			}
			catch (Exception exception) {
				// empty catch block
			}
			// Cleared even when close fails, so a later read never reuses a closed stream.
			dataInput = null;
		}
	}

	public static void openResource(String resourceName, long offset) {
		try {
			GameDisplay.onKeyEvent(4, (int)offset);
			// Only one resource stream is open at a time; the previous one is closed before the
			// next opens.
			GameDisplay.closeDataInput();
			// The leading slash resolves the name from the root of the application's resources
			// rather than this class's package.
			DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(resourceName).toString()));
			// skip may skip fewer bytes than asked, so this loops until the whole offset is
			// consumed.
			while (offset > 0L) {
				offset -= dataInputStream.skip(offset);
			}
			dataInput = dataInputStream;
		}
		catch (Exception exception) {
			// empty catch block
		}
	}

	public static void readFully(int offset, int length, byte[] buffer) throws IOException {
		int n;
		// read may return fewer bytes than requested, so this loops until length bytes are stored.
		// dataInput must already be open.
		while (length > 0) {
			n = dataInput.read(buffer, offset, length);
			offset += n;
			length -= n;
		}
	}

	public static void skipBytes(long n) throws IOException {
		while (n > 0L) {
			n -= dataInput.skip(n);
		}
	}

	private static final byte[] loadByteBlock(int resource, int offset, int length, byte[] data) {
		// A passed buffer is reused when it is large enough; only its first length bytes are
		// filled, and it comes back partly filled if reading fails.
		if (data == null || data.length < length) {
			data = new byte[length];
		}
		try {
			// Resource names are "b" followed by the number, so resource 3 reads "b3".
			GameDisplay.openResource(new StringBuffer("b").append(resource).toString(), offset);
			GameDisplay.readFully(0, length, data);
			GameDisplay.closeDataInput();
		}
		catch (IOException iOException) {
			// empty catch block
		}
		return data;
	}

	public static short[] loadShortBlock(int resource, int offset, int length, short[] data) {
		// length counts bytes: length 10 reads five big-endian shorts, and an odd trailing byte is
		// not read.
		if (data == null || data.length < length >> 1) {
			data = new short[length >> 1];
		}
		try {
			GameDisplay.openResource(new StringBuffer("b").append(resource).toString(), offset);
			for (int i = 0; i < length >> 1; ++i) {
				data[i] = dataInput.readShort();
			}
			GameDisplay.closeDataInput();
			return data;
		}
		catch (Exception exception) {
			return data;
		}
	}

	public static void vibrate(int duration) {
		// settings[1] is the vibration switch; loadOptions defaults it to on.
		if (settings[1] != 0) {
			GameMidlet.display.vibrate(duration);
		}
	}

	public static int scaleByFlags(int flags, int value) {
		// Bit 1 halves the value and takes precedence over bit 8, which keeps it whole; with
		// neither the result is 0. Flags 9 with value 10 give 5.
		if ((flags & 1) != 0) {
			return value >> 1;
		}
		if ((flags & 8) != 0) {
			return value;
		}
		return 0;
	}

	public static int scaleByFlags2(int flags, int value) {
		// Same rule with bit 2 for half and bit 32 for the whole value.
		if ((flags & 2) != 0) {
			return value >> 1;
		}
		if ((flags & 32) != 0) {
			return value;
		}
		return 0;
	}

	public static void loadFontData(int resource) {
		// Header: glyph count and glyph height, followed by the symbol table and the glyph widths
		try {
			// The argument is not used; the header always comes from resource b0 at byte 887. Its
			// first byte is signed, so the glyph count must stay at most 127, which also keeps it
			// within the 256 entries of indexTable.
			dataBuffer = loadByteBlock(0, 887, 110, null);
			maxColorValue = dataBuffer[0];
			fontHeight = dataBuffer[1];
		}
		catch (Exception exception) {
			// empty catch block
		}
		int offset = 0;
		for (int i = 0; i < maxColorValue; ++i) {
			// indexTable holds each glyph's running x offset in the strip: widths 3, 4 and 5 give
			// offsets 0, 3 and 7. The bounds check stops adding widths once the block runs out.
			indexTable[i] = offset;
			if (2 + maxColorValue + i < dataBuffer.length) {
				offset += dataBuffer[2 + maxColorValue + i];
			}
		}
	}

	public static int glyphIndex(char ch) {
		char c = Character.toLowerCase(ch);
		if (c >= 'a' && c <= 'z') {
			return c - 97;
		}
		if (c >= '0' && c <= '9') {
			return 26 + (c - 48);
		}
		// Letters and digits fill glyphs 0 to 35, so the symbol search starts at byte 38 and
		// returns i - 2 to skip the two header bytes: byte 38 maps to glyph 36. Only the low byte
		// of the char is compared, and an unmatched char falls back to glyph 0.
		for (int i = 38; i < dataBuffer.length - maxColorValue; ++i) {
			if ((byte) c != dataBuffer[i]) continue;
			return i - 2;
		}
		return 0;
	}

	public static int textWidth(int width, String text) {
		int total = 0;
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// Characters below 0x10 are spacing codes that advance by their own value in pixels;
			// 0x10 to 0x1F are skipped and a space advances 2.
			if (c < '\u0010') {
				total += c;
				continue;
			}
			if (c < ' ') continue;
			if (c == ' ') {
				total += 2;
				continue;
			}
			total += dataBuffer[2 + maxColorValue + GameDisplay.glyphIndex(c)] + 1;
		}
		// Each glyph adds its width plus a one-pixel gap, and the trailing gap is removed: widths
		// 3 and 4 give 3+1+4+1-1 = 8. An empty string yields -1.
		return total - 1;
	}

	public static void drawText(Graphics g, int width, String text, int x, int y, int align) {
		// Alignment bits follow the Graphics anchors: LEFT (4) wins over RIGHT (8), which wins
		// over HCENTER (1), and with none set x is the left edge. Vertically TOP (0x10) wins over
		// BOTTOM (0x20), then VCENTER (2).
		int currentX = (align & 4) != 0 ? x : ((align & 8) != 0 ? x - GameDisplay.textWidth(width, text) : ((align & 1) != 0 ? x - (GameDisplay.textWidth(width, text) >> 1) : x));
		int currentY = (align & 0x10) != 0 ? y : ((align & 0x20) != 0 ? y - fontHeight : ((align & 2) != 0 ? y - (fontHeight >> 1) : y));
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// This loop must advance exactly as textWidth counts, or centred and right-aligned
			// text drifts from its measured width.
			if (c < '\u0010') {
				currentX += c;
				continue;
			}
			if (c < ' ') continue;
			if (c == ' ') {
				currentX += 2;
				continue;
			}
			int index = GameDisplay.glyphIndex(c);
			GameDisplay.drawSpriteClipped(g, 41, currentX, currentY, 20, dataBuffer[2 + maxColorValue + index], fontHeight, indexTable[index], 0);
			currentX += dataBuffer[2 + maxColorValue + index] + 1;
		}
	}

	public static void drawFontText(Graphics g, int font, String text, int x, int y, int align) {
		// Font id 256 selects the bitmap font drawn by drawText; other ids go to system fonts
		// through fontFor.
		if (font == 256) {
			GameDisplay.drawText(g, font, text, x, y, align);
		} else {
			applyFont(g, font);
			g.drawString(text, x, y, align);
		}
	}

	public static int stringWidth(int font, String text) {
		if (font == 256) {
			return GameDisplay.textWidth(256, text);
		}
		return fontFor(font).stringWidth(text);
	}

	private static final Font fontFor(int font) {
		switch (font) {
			case 0: return smallFont;
			case 1: return defaultFont;
			case 2: return boldLargeFont;
			case 16: return fontSmall;
		}
		// Unknown ids yield null.
		return null;
	}

	private static final void applyFont(Graphics g, int font) {
		// The cache also keys on frameCount, so setFont runs again whenever frameCount has changed
		// since the last call. Any direct setFont on the same Graphics elsewhere leaves this cache
		// stale.
		if (cachedGraphics == g && cachedFontVersion == frameCount && cachedFontId == font) return;
		cachedGraphics = g;
		cachedFontVersion = frameCount;
		cachedFontId = font;
		g.setFont(fontFor(font));
	}

	public static int heightOf(int font) {
		switch (font) {
			case 0: return smallFont.getHeight();
			case 1: return defaultFont.getHeight();
			case 2: return boldLargeFont.getHeight();
			case 16: return fontSmall.getHeight();
			case 256: return fontHeight;
		}
		// Unknown ids return -1.
		return -1;
	}

	static {
		leftKeyCodes = new int[]{4, 113};
		keysNext = new int[]{3, 119};
		keysFire = new int[]{62, 52, 37, 116};
		keysBack = new int[]{62, 59};
		keysDown = new int[]{116, 62, 52, 59, 37};
		keyNextCodes = new int[]{117, 1};
		downKeyCodes = new int[]{115, 2};
		selectKeyCodes = new int[]{113, 4};
		keyUpCodes = new int[]{119, 3};
		keyFireCodes = new int[]{62, 116, 37};
		keyConfirmCodes = new int[]{62, 116, 37};
		backKeyCodes = new int[]{116, 115, 117};
		cancelKeyCodes = new int[]{62, 37};
		settings = new int[4];
		// Starts at 255 so indexTable gets 256 entries; loadFontData later replaces it with the
		// glyph count from the font header.
		maxColorValue = 255;
		fontHeight = 9;
		indexTable = new int[maxColorValue + 1];
		// Face 64, style 1 and sizes 8, 0 and 16 are the proportional face, bold style and small,
		// medium and large sizes; fontSmall uses the plain system face at small size.
		smallFont = Font.getFont(64, 1, 8);
		defaultFont = Font.getFont(64, 1, 0);
		boldLargeFont = Font.getFont(64, 1, 16);
		fontSmall = Font.getFont(0, 0, 8);
		// The -1 values make sure the first applyFont call sets a font.
		cachedFontId = -1;
		cachedFontVersion = -1;
		cachedGraphics = null;
		loaded = false;
		pixelBuffer = new byte[26868];
		images = new Image[99];
		pendingState = 0;
		clipY = 0;
		clipWidth = 132;
		clipHeight = 176;
		cursorStates = new int[4];
		lastSelection = -1;
		packedData = new byte[1][];
		layouts = new short[6][];
		dataOffsets = new int[4][];
		emptyListener = new PlayerListener(){

			public final void playerUpdate(Player player, String event, Object eventData) {
			}
		};
		soundReady = false;
		texts = new String[72];
		keyQueue = new byte[20];
		keyDown = new boolean[188];
		keyEvent = new boolean[20];
		pendingKey = 0;
		needsPaint = false;
		heightTable = new int[]{0, 3, 2, 39, 1, 3, 0, 3, 2, 65537, 0, 33, 3, 327681, 0, 10, 4, 65538, 0, 34, 5, 196609, 0, 5, 6, 262145, 0, 19, 7, 5, 0, 40, 8, 65538, 0, 69, 9, 65540, 0, 41, 10, 2, 0, 36, 11, 65539, 0, 37, 12, 2, 0, 27, 15, 65538, 0, 8, 13, 2, 0, -1, 14, 2, 0, -1};
		widthTable = new int[]{0, 0, 7, 6, 2, 0, 1, 3, 2, 6, 5, 1, 0, 33, 3, 2, 7, 9, 4, 2, 0, 38, 3, 2, 10, 2, 11, 3, 1, 5, 1, 4, 1, 19, 65537, 5, 1, 10, 2};
		titleDrawn = false;
		boostPending = false;
		itemTable = new int[87];
		menuTable = new int[26][];
		entryKeys = new int[5];
		savedCursors = new int[5];
		visibleItems = new int[8];
		lineFlags = new int[100];
		lineTexts = new String[100];
		lineSubTexts = new String[100];
		carFrames = new byte[][]{{4, -25}, {4, -25}, {5, -24}};
		frameOrder = new byte[]{0, 1, 2, 1};
		deltaTable = new byte[]{0, -2, 0, -5, 0, -2, 0, 0, 0};
		frameIndices = new byte[]{2, 1, 0, 1, 2};
		brakeFrames = new int[]{97, -11, -6, 20, 100, 94, 3, -4, 24, 200, 97, -11, -6, 20, 100};
		crashFrames = new int[]{97, -11, -6, 20, 100, 96, -1, -3, 20, 200, 97, -11, -6, 20, 100};
		colorCycle = new int[]{97, 98, 97, 98, 97};
		playerCount = 1;
		levelCursor = -1;
		menuLevel = 0;
		phase2 = 0;
		introState = 1;
		clockFrame = 0;
		introX = 8650752;
		targetX = 11534336;
		introSpeed = 458752;
		hpTable = new int[]{16, 393217, 0, 9, 17, 3, 0, 11, 18, 3, 0, 12, 19, 3, 0, 13, 20, 1, 0, -1, 21, 1, 0, -1, 22, 589825, 0, 10, 23, 655361, 0, 19, 24, 720897, 0, 20, 25, 786433, 0, 50, 26, 851969, 0, 51, 27, 917505, 0, 52, 28, 983041, 0, 53};
		attackTable = new int[]{6, 0, 7, 3, 0, 17, 18, 19};
		defenseTable = new int[]{7, 2, 14, 0, 0};
		speedTable = new int[]{8, 2, 14, 0, 0};
		rangeTable = new int[]{9, 2, 10, 0, 0};
		costTable = new int[]{10, 0, 19, 5, 0, 24, 25, 26, 27, 28};
		timerTable = new int[]{11, 1, 20, 65537};
		levelTable = new int[]{12, 1, 50, 2883585};
		moveTable = new int[]{13, 1, 51, 2949121};
		heightBuffer = new int[]{14, 1, 52, 3014657};
		flagTable = new int[]{15, 1, 53, 3080193};
		lastDrawTime = 0;
		dotColors = new int[]{4608172, 7303055, 9408351, 12558143, 14663455};
		menuIndex = 0;
		continueData = null;
		lastName = null;
		hintY = -1;
		menuLastLine = -1;
		// Each set is indexed by a keypad digit and contains that digit, for example set 2 holds
		// a, b, c and 2.
		letterSets = new char[][]{{' ', '0'}, {'.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>'}, {'a', 'b', 'c', '2', '\u0084'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6', '\u0094'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
		cellTable = new int[]{6, 5, 4};
	}
}
