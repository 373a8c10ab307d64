/*
 * Runs a MIDP canvas game on a fixed 132x176 screen. The thread created in the constructor loads
 * options, resource tables, strings, images and sounds in run, then loops: updateTimer advances a
 * smoothed millisecond clock, processKeys drains the queue that keyPressed and keyReleased fill,
 * and either the table-driven menu (tickMenu, handleKeyPress) or the event chosen by
 * levelIndexes[levelCursor] (tickGame, handleInput) updates the shared static state. Drawing
 * happens inside paint, which run requests through requestRepaint before waiting on the
 * initialized flag. Each of the four events has its own setup, release, tick, draw and key
 * methods, and results flow into per-event ten-row high-score tables, a continue record and saved
 * player names in record stores. All resource files are read through the one shared dataInput
 * stream, so loaders run one at a time and each closes it when done.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most members are static and reach the canvas through instance; the drawing helpers use the
 * graphics field, which paint sets before it draws anything.
 */
public class GameDisplay extends GameCanvas implements Runnable {
	//< 各操作对应的按键索引数组（键码 + 63）
	public static int[] keysPrevious;
	/**
	 * keysPrevious and keysNext drive list menus. Under the keyToDigit mapping, where index 111 is
	 * digit 0, 113 and 119 are the digit keys 2 and 8.
	 */
	public static int[] keysNext;
	/**
	 * Confirm keys for list menus and dialogs; 116 is the digit-5 key. Index 62 is also in
	 * keysBack, so code that tests both sets has to decide which one wins.
	 */
	public static int[] keysFire;
	/**
	 * Index 59 is the back key throughout; handleKeyPress, handleSubmenuKey and handleNameKey test
	 * it directly with isEqual rather than through this array.
	 */
	public static int[] keysBack;
	/**
	 * Any of these leaves the title screen. drawIntroAnimation injects keysFire[0], which is in
	 * this set, to leave the title on its own.
	 */
	public static int[] keysAction;
	/** Keys that move the name cursor forward or raise the player count. */
	public static int[] keyNextCodes;
	/** Keys that move the name cursor back or lower the player count. */
	public static int[] keyPreviousCodes;
	/** Keys that move the name cursor up. */
	public static int[] keyUpCodes;
	/**
	 * Name cursor down, event chooser down and row scrolling; 119 is the digit-8 key.
	 */
	public static int[] keyDownCodes;
	/**
	 * Fire keys in a game and on the ranking screens; handleInput treats a key in this set as fire
	 * even when it is also in keysBack.
	 */
	public static int[] keyFireCodes;
	/** Confirm keys. */
	public static int[] keyConfirmCodes;
	/**
	 * The digit keys 5, 4 and 6; event 3 uses them to fix the width of its gauge.
	 */
	public static int[] middleRowKeyCodes;
	/** Keys that leave name editing. */
	public static int[] cancelKeyCodes;
	//----------------与系统有关的变量及函数----------
	public static long lastTickMillis;
	/**
	 * Options saved as four ints in record "ropt": [0] sound on when nonzero, [1] vibration on
	 * when nonzero, [2] volume 0..256 in steps of 32, [3] accumulated play time in whole seconds.
	 */
	private static int[] settings;
	/**
	 * The single open resource stream: openResource replaces it and closeDataInput nulls it, so
	 * two loaders must never read at the same time.
	 */
	public static DataInputStream dataInput;
	/**
	 * Bitmap font header from loadFontData: [0] glyph count, [1] glyph height, then from index 2
	 * the symbol code of each glyph, then from 2 + glyph count the pixel width of each glyph.
	 */
	public static byte[] dataBuffer;
	/**
	 * Glyph count once loadFontData has run; the starting value 255 only sizes indexTable.
	 */
	public static int maxColorValue;
	public static int fontHeight;
	/**
	 * Left x of each glyph inside the font strip image 41.
	 */
	public static int[] indexTable;
	/** Cached small / normal fonts. */
	private static Font smallFont;
	private static Font defaultFont;
	private static Font boldLargeFont;
	private static Font fontSmall;
	/**
	 * applyFont skips setFont when the Graphics, frameCount and font id all match these three.
	 */
	private static int cachedFontId;
	private static int cachedFontVersion;
	private static Graphics cachedGraphics;
	/**
	 * One palette per index, RGB565 entries; entry 0 is left at 0 and stands for a transparent
	 * pixel.
	 */
	public static short[][] palettes;
	/**
	 * Set after the palettes were read, so loadPalettes reads resource "p" once.
	 */
	private static boolean loaded;
	/**
	 * Holds the palette indices of one image while loadImage converts it; the dataLength - 5 bytes
	 * read for an image must fit.
	 */
	public static byte[] pixelBuffer;
	// 像素索引缓冲，每像素一字节
	public static Image[] images;
	private static int pendingState;
	/**
	 * clipX, clipY, clipWidth and clipHeight are the base clip that applyClip restores after
	 * drawSpriteClipped narrows it; they start as the whole 132x176 screen.
	 */
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	//-----------------
	//----------计时相关变量-----------
	public static int frameCount;
	/**
	 * Smoothed milliseconds since startTime, advanced by updateTimer; menus, the intro, blinking
	 * and loading repaints run on it.
	 */
	public static int baseIndex;
	/**
	 * Event clock in ms; it grows by speedFactor only while altInput is set and exitRequested is
	 * clear, so it stands still while the menu is up.
	 */
	public static int currentTime;
	/**
	 * How far the smoothed clock moved in the last frame; event physics scale their per-frame
	 * steps by it.
	 */
	public static int speedFactor;
	/**
	 * Flips each time baseIndex moves more than 600 ms past cursorPos.
	 */
	public static boolean blinkState;
	/**
	 * baseIndex at the last blink flip; setting it to baseIndex restarts the 600 ms blink period.
	 */
	public static int cursorPos;
	/**
	 * Freezes currentTime while set.
	 */
	public static boolean exitRequested;
	private static int elapsedMs;
	private static int prevGameTime;
	private static int sampleCount;
	private static int avgFrameMs;
	private static int startTime;
	/**
	 * The last four raw elapsed times, oldest first, used to average the frame period.
	 */
	private static int[] cursorStates;
	//----------游戏记录及数据文件载入部分--------
	 
	//-----------游戏记录--------
	public static int[] scores;
	/**
	 * Two strings per row of scores: the name and a message.
	 */
	public static String[] labels;
	/**
	 * Index of the table held in scores and labels; it also names the record "420" + index that
	 * saveRecords writes, and -1 forces a reload.
	 */
	public static int lastSelection;
	/**
	 * [0] holds one type byte per sound entry; 1 marks MIDI data that loadSoundGroup keeps in
	 * soundBytes.
	 */
	public static byte[][] packedData;
	/**
	 * Six tables read from resource "i": [0] first string of each text group, [1] image count and
	 * [2] first image id of each image group, [3] size and [4] first entry of each sound group,
	 * [5] soundBytes slot of each sound entry.
	 */
	public static short[][] layouts;
	/**
	 * Four tables read from resource "i": [0] offset of each text group in "l", [1] byte length of
	 * each image, [2] offset of each sound entry in "s", [3] byte length of each sound entry.
	 */
	public static int[][] dataOffsets;
	/**
	 * One flag per sound group, true once loadSoundGroup has read it.
	 */
	private static boolean[] flags;
	private static int soundCount;
	private static int playingSound;
	private static byte[][] soundBytes;
	private static PlayerListener emptyListener;
	private static Player musicPlayer;
	private static VolumeControl volume;
	private static boolean soundReady;
	//-----------字符操作部分--------------
	public static String[] texts;
	//按组加载的字符串表
	 
	//---------键盘控制部分--------
	private static byte[] keyQueue;
	//按键缓存队列
	public static boolean[] keyDown;
	//188个键值，当该值数组下标的哪键按下时为true
	public static boolean[] keyEvent;
	public static int pendingKey;
	//队列中按键事件的个数
	public static boolean inputPending;
	//有按键事件时设为true
	public static Graphics graphics;
	//当前绘制用的图形对象
	private static boolean needsPaint;
	private static volatile boolean initialized;
	private static boolean finished3;
	//上一次绘制已完成
	private static boolean altInput;
	private static boolean pauseRequested;
	public static boolean redrawPending;
	public static boolean finished;
	public static MIDlet controller;
	// 定义midlet实例对象
	public static Thread gameThread;
	public static GameDisplay instance;
	public static Random random;
	public static int[] sinTable;
	public static int[] cosTable;
	public static int[] baseItems;
	public static int[] baseMenus;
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
	/** Drawing offsets of the car body for each frame. */
	public static final byte[][] carFrames;
	/** Sequence of car body frames. */
	public static final byte[] frameOrder;
	public static final byte[] deltaTable;
	public static final byte[] frameIndices;
	public static final int[] brakeFrames;
	public static final int[] crashFrames;
	public static final int[] colorCycle;
	/** Players. */
	public static Score[] playerRecords;
	/** Players count. */
	public static int playerCount;
	public static int currentUnit;
	/** Current state. */
	public static byte gameMode;
	/** Current sub state. */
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
	/** Best level score. */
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
	public static int[] extraItems;
	public static int[] playMenu;
	public static int[] nameEntryMenu;
	public static int[] eventMenu;
	public static int[] highScoresMenu;
	public static int[] helpMenu;
	public static int[] helpPage;
	public static int[] event1HelpPage;
	public static int[] event2HelpPage;
	public static int[] event3HelpPage;
	public static int[] event4HelpPage;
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
	/** 1 - select position, 2 - enter name. */
	public static int nameEntryMode;
	public static byte letterIndex;
	/** Valid characters for each key. */
	public static final char[][] letterSets;
	/** Offset to draw background layers. */
	public static int layer3Offset;
	public static int layer1Offset;
	public static int layer2Offset;
	public static int horizonOffset;
	public static int finishPosition;
	/** Scale of applied boost. */
	public static int boostScale;
	public static int countdownStep;
	/** Number of boost charges. */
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
	/**
	 * Stage of the event run by handleRaceTick and renderFrame: 2 and 4 play scripted frames, 3 sizes
	 * the gauge, 5 is the steady-speed part, 7 and 8 are the two closing sequences, 10 is done.
	 */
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
    public static byte[] fontData;


    
    //------------绘图参数------------
    private static int clipX = 0;
    public static int keyCount = 0;
    public static boolean needsRedraw;
    
    public static int drawClockFace;

    public static long frameTime;
    private static int lastKey = -1;
    public static boolean selectionChanged;
    public static boolean menuFlag;
    public static int pageTitle;
    public static int[] extraData;
  
  private static int idleCounter = 0;
  
  // player events are ignored
  private static PlayerListener playerListener = new PlayerListener() {
     public final void playerUpdate(Player player, String event, Object data) {}
  };
  
  public static int counter = 0;
  
  
  
  public static boolean continueSaved;
  
    public static int pendingIndex = 0;
    public static int introOffset;
	public static long time;
	public static int selectedItem = -1;
	private static boolean[] keysEnabled;
	private static boolean repaintRequested;
	private static boolean dataLoaded;
	public static Random rng;
	private static boolean screenTransition;
	public static int[] spriteTable;
	public static int[] layoutTable;
	public static int tickIndex;
	public static boolean facingUp;
	public static int globalScale;
	public static int steerInput;

    public static int frameCounter;

    public static int selectedIndex;



    public static int stepSize;

    public static boolean bonusShown;

    public static int distance;

    public static int timerValue;
  private static int currentFontId = -1;
  private static int fadeLevel;
  public static boolean hitFlag;


	public static byte[] readRecord(String recordName) throws Exception {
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
		if (store.getNumRecords() == 1) {
			store.setRecord(1, bytes, 0, bytes.length);
		} else {
			store.addRecord(bytes, 0, bytes.length);
		}
		store.closeRecordStore();
	}

	public static void deleteRecord(String recordName) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception exception) {
		}
	}

	public static void loadOptions() {
		int i;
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
		settings[3] = settings[3] + (int)((System.currentTimeMillis() - lastTickMillis) / 1000L);
		lastTickMillis = System.currentTimeMillis();
		try {
			int i;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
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
			dataInput = null;
		}
	}

	public static void openResource(String resourceName, long offset) {
		try {
			GameDisplay.updateLoadProgress(4, (int)offset);
			GameDisplay.closeDataInput();
			DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(resourceName).toString()));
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
		if (data == null || data.length < length) {
			data = new byte[length];
		}
		try {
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
		if (settings[1] != 0) {
			Display.getDisplay(controller).vibrate(duration);
		}
	}

	public static int offsetX(int flags, int value) {
		if ((flags & 1) != 0) {
			return value >> 1;
		}
		if ((flags & 8) != 0) {
			return value;
		}
		return 0;
	}

	public static int offsetY(int flags, int value) {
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
			dataBuffer = loadByteBlock(0, 887, 110, null);
			maxColorValue = dataBuffer[0];
			fontHeight = dataBuffer[1];
		}
		catch (Exception exception) {
			// empty catch block
		}
		int offset = 0;
		for (int i = 0; i < maxColorValue; ++i) {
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
		return total - 1;
	}

	public static void drawText(Graphics g, int width, String text, int x, int y, int align) {
		int currentX = (align & 4) != 0 ? x : ((align & 8) != 0 ? x - GameDisplay.textWidth(width, text) : ((align & 1) != 0 ? x - (GameDisplay.textWidth(width, text) >> 1) : x));
		int currentY = (align & 0x10) != 0 ? y : ((align & 0x20) != 0 ? y - fontHeight : ((align & 2) != 0 ? y - (fontHeight >> 1) : y));
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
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
		return null;
	}

	private static final void applyFont(Graphics g, int font) {
		if (cachedGraphics == g && cachedFontVersion == frameCount && cachedFontId == font) return;
		cachedGraphics = g;
		cachedFontVersion = frameCount;
		cachedFontId = font;
		g.setFont(fontFor(font));
	}

	public static int lineHeight(int font) {
		switch (font) {
			case 0: return smallFont.getHeight();
			case 1: return defaultFont.getHeight();
			case 2: return boldLargeFont.getHeight();
			case 16: return fontSmall.getHeight();
			case 256: return fontHeight;
		}
		return -1;
	}

	static {
		keysPrevious = new int[]{4, 113};
		keysNext = new int[]{3, 119};
		keysFire = new int[]{62, 52, 37, 116};
		keysBack = new int[]{62, 59};
		keysAction = new int[]{116, 62, 52, 59, 37};
		keyNextCodes = new int[]{117, 1};
		keyPreviousCodes = new int[]{115, 2};
		keyUpCodes = new int[]{113, 4};
		keyDownCodes = new int[]{119, 3};
		keyFireCodes = new int[]{62, 116, 37};
		keyConfirmCodes = new int[]{62, 116, 37};
		middleRowKeyCodes = new int[]{116, 115, 117};
		cancelKeyCodes = new int[]{62, 37};
		settings = new int[4];
		maxColorValue = 255;
		fontHeight = 9;
		indexTable = new int[maxColorValue + 1];
		smallFont = Font.getFont(64, 1, 8);
		defaultFont = Font.getFont(64, 1, 0);
		boldLargeFont = Font.getFont(64, 1, 16);
		fontSmall = Font.getFont(0, 0, 8);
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
		baseItems = new int[]{0, 3, 2, 39, 1, 3, 0, 3, 2, 65537, 0, 33, 3, 327681, 0, 10, 4, 65538, 0, 34, 5, 196609, 0, 5, 6, 262145, 0, 19, 7, 5, 0, 40, 8, 65538, 0, 69, 9, 65540, 0, 41, 10, 2, 0, 36, 11, 65539, 0, 37, 12, 2, 0, 27, 15, 65538, 0, 8, 13, 2, 0, -1, 14, 2, 0, -1};
		baseMenus = new int[]{0, 0, 7, 6, 2, 0, 1, 3, 2, 6, 5, 1, 0, 33, 3, 2, 7, 9, 4, 2, 0, 38, 3, 2, 10, 2, 11, 3, 1, 5, 1, 4, 1, 19, 65537, 5, 1, 10, 2};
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
		extraItems = new int[]{16, 393217, 0, 9, 17, 3, 0, 11, 18, 3, 0, 12, 19, 3, 0, 13, 20, 1, 0, -1, 21, 1, 0, -1, 22, 589825, 0, 10, 23, 655361, 0, 19, 24, 720897, 0, 20, 25, 786433, 0, 50, 26, 851969, 0, 51, 27, 917505, 0, 52, 28, 983041, 0, 53};
		playMenu = new int[]{6, 0, 7, 3, 0, 17, 18, 19};
		nameEntryMenu = new int[]{7, 2, 14, 0, 0};
		eventMenu = new int[]{8, 2, 14, 0, 0};
		highScoresMenu = new int[]{9, 2, 10, 0, 0};
		helpMenu = new int[]{10, 0, 19, 5, 0, 24, 25, 26, 27, 28};
		helpPage = new int[]{11, 1, 20, 65537};
		event1HelpPage = new int[]{12, 1, 50, 2883585};
		event2HelpPage = new int[]{13, 1, 51, 2949121};
		event3HelpPage = new int[]{14, 1, 52, 3014657};
		event4HelpPage = new int[]{15, 1, 53, 3080193};
		lastDrawTime = 0;
		dotColors = new int[]{4608172, 7303055, 9408351, 12558143, 14663455};
		menuIndex = 0;
		continueData = null;
		lastName = null;
		hintY = -1;
		menuLastLine = -1;
		letterSets = new char[][]{{' ', '0'}, {'.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>'}, {'a', 'b', 'c', '2', '\u0084'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6', '\u0094'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
		cellTable = new int[]{6, 5, 4};
	}



    public static void loadPalettes() {
        //-------------避免重复加载---------
        if (loaded) {
            return;
        }

        try {
            openResource("p", 0L);//打开对应的文件名和偏移量
            int paletteCount = dataInput.readByte();
            if (paletteCount < 0) {
                paletteCount += 256; // 调色板数量
            }

            palettes = new short[paletteCount][];

            // 逐条读入所有的调色板
            for (int i = 0; i < paletteCount; ++i) {
                int paletteLength = dataInput.readByte();
                if (paletteLength < 0) {
                    paletteLength += 256; //调色板的长度
                }
                palettes[i] = new short[paletteLength];
                for (int j = 1; j < paletteLength; ++j) {
                    palettes[i][j] = dataInput.readShort();//对应的各调色板内容
                }
            }
            loaded = true;
            closeDataInput();//关闭资源文件
        } catch (Exception localException2) {
            return;
        }
    }

    //--------------图像加载与释放及相关的图像操作--------------

    //---------通过精灵ID判断对应图像的高度---------
    public static int imageHeight(int spriteId) {
        if (images[spriteId] == null) {
            return 0;
        }
        return images[spriteId].getHeight();
    }

    //---------通过精灵ID判断对应图像的宽度---------
    public static int imageWidth(int spriteId) {
        if (images[spriteId] == null) {
            return 0;
        }
        return images[spriteId].getWidth();
    }

    //---------按组加载图像---------
    public static void loadImageGroup(int groupId) {
        short frameCount = layouts[1][groupId];
        int imageId = layouts[2][groupId];

        loadPalettes();        
        if (images[imageId] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(groupId).toString(), 0L);
            for (int i = 0; i < frameCount; ++i) {
                updateLoadProgress(2, imageId);// 更新加载进度
                loadImage(imageId);
                ++imageId;
            }
            closeDataInput();
        } catch (Exception localException1) {
            return;
        }
    }

    public static void unloadImageGroup(int groupId) {
        for (int i = 0; i < layouts[1][groupId]; ++i) {
            images[layouts[2][groupId] + i] = null;
        }
    }

    //---------------加载单帧图像，用于加载整个资源文件---------
    public static void loadImage(int imageId) {
        try {
            int dataLength = dataOffsets[1][imageId];
            int imageWidth = dataInput.readUnsignedShort();
            int imageHeight = dataInput.readUnsignedShort();                       
            int paletteIndex = dataInput.readUnsignedByte();
            readFully(0, dataLength - 5, pixelBuffer);// 读取除5字节头以外的像素数据
            
            boolean hasTransparent = false;
            int[] rgbData = new int[imageWidth * imageHeight];
            int paletteEntry;
            for (int i = 0; i < imageWidth * imageHeight; ++i) {
                int index = pixelBuffer[i] & 0xFF;
                paletteEntry = palettes[paletteIndex][index];
                int argb = 0;
                if (index != 0) {
                    // RGB565 转换为 ARGB8888
                    int green = paletteEntry >> 5 & 63;
                    int red = paletteEntry >> 0xB & 31;
                    int blue = paletteEntry >> 0 & 31;
                    argb = blue << 3 | green << 2 << 8 | red << 3 << 16 | 0xFF000000;
                } else {
                    hasTransparent = true;
                }
                rgbData[i] = argb;
            }
            images[imageId] = Image.createRGBImage(rgbData, imageWidth, imageHeight, hasTransparent);
            int tailIndex = imageWidth * imageHeight;
            int tailBits = pixelBuffer[tailIndex++] & 0xF;
        } catch (Exception exception) {
        }
    }

    //------------图像及图形绘制操作-----------------
    public static void drawSpriteClipped(Graphics g, int spriteId, int posX, int posY,
            int anchor, int spriteWidth, int spriteHeight, int srcX, int srcY) {
        int left = posX - offsetX(anchor, spriteWidth);
        int top = posY - offsetY(anchor, spriteHeight);
        if (left >= 132 || top >= 176 || left + spriteWidth < 0 || top + spriteHeight < 0) {
            return;
        }
        intersectClip(g, left, top, spriteWidth, spriteHeight);
        drawSprite(g,spriteId, left - srcX, top - srcY, 0, 0);
        applyClip(g);
    }

    public static void drawSprite(Graphics g,int spriteId, int posX, int posY,
            int anchor, int transform) {
        int spriteWidth = imageWidth(spriteId);
        int spriteHeight = imageHeight(spriteId);
        int drawX = posX - offsetX(anchor, spriteWidth);
        int drawY = posY - offsetY(anchor, spriteHeight);
        if (images[spriteId] == null) {
            return;
        }
        g.drawImage(images[spriteId], drawX, drawY, 0);
    }

    public static void setClipRect(Graphics g,int x, int y,
                                   int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip(g);
    }

    private final static void applyClip( Graphics g ) {
        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    private final static void intersectClip(Graphics g, int x, int y,
                                            int width, int height) {
        int right = x + width;
        int bottom = y + height;
        if (x < clipX) {
            x = clipX;
        }
        if (y < clipY) {
            y = clipY;
        }
        if (right > clipX + clipWidth) {
            right = clipX + clipWidth;
        }
        if (bottom > clipY + clipHeight) {
            bottom = clipY + clipHeight;
        }
         g.setClip(x, y, right - x, bottom - y);        
    }

    public static void drawHLine( Graphics g , int x0, int y,
                                  int x1) {
        if (x1 < x0) {
            int swap = x1;
            x1 = x0;
            x0 = swap;
        }
        g.fillRect(x0, y, (x1 - x0), 1);
    }

    public static void fillTriangle(Graphics g,int x0, int y0, int x1, int y1, int x2,
                                    int y2) {
        int swap;

        if (y1 < y0) {
            swap = y1;
            y1 = y0;
            y0 = swap;
            swap = x1;
            x1 = x0;
            x0 = swap;
        }
        if (y2 < y1) {
            swap = y2;
            y2 = y1;
            y1 = swap;
            swap = x2;
            x2 = x1;
            x1 = swap;
        }
        if (y1 < y0) {
            swap = y1;
            y1 = y0;
            y0 = swap;
            swap = x1;
            x1 = x0;
            x0 = swap;
        }
        if (y2 < 0 || y0 > 176) {
            return;
        }
        int dy01 = y1 - y0;
        int dy02 = y2 - y0;
        int dy12 = y2 - y1;
        int dx01 = 0;
        int dx02 = 0;
        int dx12 = 0;
        if (dy01 != 0) {
            dx01 = ((x1 - x0) << 8) / dy01;
        }
        if (dy02 != 0) {
            dx02 = ((x2 - x0) << 8) / dy02;
        }
        if (dy12 != 0) {
            dx12 = ((x2 - x1) << 8) / dy12;
        }
        int leftX = 0;
        int rightX = 0;

        for (int y = y0; y < y1; y++) {
            drawHLine( g,x0 + (leftX >> 8), y, x0 + (rightX >> 8));
            leftX += dx01;
            rightX += dx02;
        }

        leftX = 0;
        for (int y = y1; y < y2; y++) {
            drawHLine( g,x1 + (leftX >> 8), y, x0 + (rightX >> 8));
            leftX += dx12;
            rightX += dx02;
        }
    }

    //-------------时间和计时器---------------
    //------------与定时相关的加载及初始化及运作-----------------
    public static void resetTimers() {
        frameCount = 0;
        elapsedMs = 0;
        prevGameTime = 0;
        sampleCount = 0;
        startTime = ( int ) System.currentTimeMillis();
        speedFactor = 0;
        currentTime = 0;
        baseIndex = 0;
        exitRequested = false;
        for( int i = 0; i < 4; i++ )
            cursorStates[i] = 0;
        blinkState = true;
        cursorPos = 0;
    }

    private final static void updateTimer() {
        frameCount++;
        prevGameTime = baseIndex;

        elapsedMs = ( int ) System.currentTimeMillis() - startTime;
        int frameDelta = elapsedMs - prevGameTime;
        if( frameDelta < -1000 || frameDelta > 1000 ) {
            startTime += frameDelta;
            elapsedMs = ( int ) System.currentTimeMillis() - startTime;
        }

        for( int i = 0; i < 3; i++ ) {
            cursorStates[i] = cursorStates[i + 1];
        }

        cursorStates[3] = elapsedMs;

        if( sampleCount < 4 ) {
            sampleCount++;
        }

        avgFrameMs = ( elapsedMs - cursorStates[4 - sampleCount] ) / sampleCount;        
        
        baseIndex += avgFrameMs;
        baseIndex += ( elapsedMs - baseIndex ) >> 2;
        speedFactor = baseIndex - prevGameTime;

        if( altInput && !exitRequested ) {
            currentTime += speedFactor;
        }

        if(  baseIndex - cursorPos > 600 ) {

            blinkState = !blinkState;
            cursorPos = baseIndex;
        }
    }

    //-------------游戏记录--------------
    public static int recordScore( int index, String name, int score, int ratio,
            int id, String message )
    {
        if( lastSelection != index || scores == null ) {
            loadRecords( index );
        }

        int rank = -1;

        for( int i = 0; i < 10; i++ ) {
            if( score > scores[ i * 5 ] ) {
                if( id == 0 ) {               
                    for( int j = 8; j >= i; j-- ) {
                        for( int k = 0; k < 5; k++ )
                            scores[( j + 1 ) * 5 + k] = scores[j * 5 + k];
                        for( int k = 0; k < 2; k++ )
                            labels[( j + 1 ) * 2 + k] = labels[j * 2 + k];
                    }
                }
                else {                  
                    int ex = -1;
                   
                    for( int k = 0; k < 10; k++ ) {
                        if( scores[k * 5 + 4] == id )
                            ex = k;
                    }

                    if( ex == -1 ) {
                      
                        for( int j = 8; j >= i; j-- ) {
                            for( int k = 0; k < 5; k++ )
                                scores[( j + 1 ) * 5 + k] = scores[j * 5 + k];
                            for( int k = 0; k < 2; k++ )
                                labels[( j + 1 ) * 2 + k] = labels[j * 2 + k];
                        }
                    }
                    else if( ex >= i ) {
                        if( ex > i ) {                           
                            for( int j = ex - 1; j >= i; j-- ) {
                                for( int k = 0; k < 5; k++ )
                                    scores[( j + 1 ) * 5 + k] = scores[j * 5 + k];

                                for( int k = 0; k < 2; k++ )
                                    labels[( j + 1 ) * 2 + k] = labels[j * 2 + k];
                            }
                        }
                    }
                    else {                       
                        break;
                    }
                }

                if( name == null ) {                  
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime( new Date() );

                    int year = calendar.get( Calendar.YEAR ) - 2000;
                    name = new StringBuffer().append( calendar.get( Calendar.DAY_OF_MONTH ) ).append( '/' ).append( calendar.get( Calendar.MONTH ) + 1 ).append( '/' ).toString();

                    name = new StringBuffer( name ).append( year < 10 ? "0" + year : new StringBuffer().append( year ).toString() ).toString();
                }

                // Store the new score
                scores[i * 5 + 0] = score;
                scores[i * 5 + 1] = i;
                scores[i * 5 + 2] = ratio;
                scores[i * 5 + 3] = ( int ) ( System.currentTimeMillis() / 1000 );
                scores[i * 5 + 4] = id;
                labels[i * 2 + 0] = name;
                labels[i * 2 + 1] = message == null ? "" : message;

                rank = i;

                break;
            }
        }

        if( rank < 0 )
            return -1;

        // Fix the rank
        int rk = 1;
        int sk = -1;
        for( int i = 0; i < 10; i++ ) {
            if( scores[i * 5 + 0] == sk ) {
                scores[i * 5 + 1] = rk;
            }
            else {
                scores[i * 5 + 1] = i + 1;
                rk = i + 1;
                sk = scores[i * 5 + 0];
            }
        }

        saveRecords();

        return rank;
    }



    public static boolean loadRecords( int index )
    {
        // Allocate the buffers
        if( scores == null )
            scores = new int[10 * 5];
        labels = new String[10 * 2];

        // Index of the records list we're going to open
        lastSelection = index;

        // Read the records
        boolean isSuccessful = false;
        try {
            byte[] bytes = readRecord( new StringBuffer( "420" ).append( lastSelection ).toString() );

            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream( bytes ) );
            for( int i = 0; i < scores.length; i++ )
                scores[i] = in.readInt();        
            for( int i = 0; i < labels.length; i++ )
                labels[i] = in.readUTF();
            isSuccessful = true;
        } catch( Exception e ) {
            // Exception thrown, init the file with the default values
            resetRecordSlot( index );
        }

       
        return isSuccessful;
    }

    public static boolean saveRecords() {
       
        if( lastSelection < 0 )
            return false;

        boolean isSuccessful = false;
        try {          
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );

            for( int i = 0; i < scores.length; i++ )
                out.writeInt( scores[i] );
            for( int i = 0; i < labels.length; i++ )
                out.writeUTF( labels[i] );

            writeRecord( new StringBuffer( "420" ).append( lastSelection ).toString(), bytes.toByteArray() );

            isSuccessful = true;
        } 
        catch( Exception e ) {
        }       
        return isSuccessful;
    }


    public static void initRecords() {
        for( int i = 0; i < 5; i++ )
            resetRecordSlot( i );
    }

    public static void resetRecordSlot( int index )
    {
        // saveRecords writes the table named by lastSelection, so it must name this one.
        lastSelection = index;
        if( scores == null )
            scores = new int[10 * 5];
   
        labels = new String[10 * 2];

        for( int i = 0; i < 10; i++ ) {
            scores[i * 5 + 0] = getTargetValue( index, i );
            scores[i * 5 + 1] = i + 1;
            scores[i * 5 + 2] = computeRatio( index, i );
            labels[i * 2 + 0] = getCredit( index, i );
            scores[i * 5 + 3] = ( int ) ( System.currentTimeMillis() / ( long ) 1000 );
            scores[i * 5 + 4] = 0;
            labels[i * 2 + 1] = "";
        }
        saveRecords();
    }

    public static void clearRecords()
    {
        scores = null;
        labels = null;
    }

    public static String getRecordText( int index ) {
        // Load the list if another one (or none) is open
        if( lastSelection != index || scores == null )
            loadRecords( index );
        // Build the record text
        String text = "";
        for( int i = 0; i < 10; i++ ) {
            text = new StringBuffer().append( text ).append( 20 + scores[i * 5 + 1] ).append( ' ' ).append( labels[i * 2] ).append( ( char ) 21 ).append( scores[i * 5] ).toString();           
        }
        return text;
    }

    //----------资源数据包加载----------------

    //-------------读取数据包的资源，并统一存放在三个数组中
    public static void loadSounds()
    {
        try {            
            openResource("i",0L);
            
            for( int i = 0; i < 1; i++ ) {                
                short packsCount = dataInput.readShort();
                packedData[i] = new byte[packsCount];
                readFully(0, packsCount, packedData[i]);
            }

            for( int i = 0; i < 6; i++ ) {
                short dsl = dataInput.readShort();
                layouts[i] = new short[dsl];
                for( int j = 0; j < dsl; j++ ) {
                    layouts[i][j] = dataInput.readShort();
                }
            }       
            for( int i = 0; i < 4; i++ ) {
                short dsl2 = dataInput.readShort();
                dataOffsets[i] = new int[dsl2];

                for( int j = 0; j < dsl2; j++ ) {
                   
                    dataOffsets[i][j] = dataInput.readInt();
                }
            }
            closeDataInput();            
        }
        catch( IOException e ) {
        }
    }

    //----------声音播放部分-----------

    public static void setVolume( int level )
    {
        if( musicPlayer != null)
        {
            // 换算为0 - 100的音量百分比
            int percent = ( ( ( ( level * 100 ) >> 8 ) * 128 ) >> 8 );
            if( percent > 100 ) {
                percent = 100;
            }
            else if( percent < 0 ) {
                percent = 0;
            }
            volume = ( VolumeControl ) musicPlayer.getControl( "VolumeControl" );
            volume.setLevel( percent );
        }
    }

    public static void initSound()
    {        
        musicPlayer = null;
        soundCount = 0;
        playingSound = -1;

        flags = new boolean[3];
        soundBytes = new byte[4][];

        for(int i = 0; i < 3; i++){
            flags[i] = false;
        }
        
        soundReady = true;
    }

    public static void loadSoundGroup(int groupId)
    {
        if (!soundReady) {
            initSound();
        }
        
        if (flags[groupId])
            return;
        short startIndex = layouts[4][groupId];
        short groupSize = layouts[3][groupId];
        int segmentStart = dataOffsets[2][startIndex];
        try {          
            openResource("s",segmentStart);
            for( int i = startIndex; i < startIndex + groupSize; i++ ) {
                //更新进度条
                updateLoadProgress(3, i);
                byte typeId = packedData[0][i];
                int dataLength = dataOffsets[3][i];
                if (typeId == 1) {                    
                    short soundIndex = layouts[5][i];
                    soundBytes[soundIndex] = new byte[dataLength];                
                    readFully(0, dataLength, soundBytes[soundIndex] );
                }
                else{                    
                    skipBytes(dataLength);
                }
            }
            closeDataInput();
            // Volume is reapplied from settings[2], so a player created later starts at the stored
            // level.
            flags[groupId] = true;            
            setVolume(settings[2]);
            return;
        } catch (Exception localException1) {
            return;
        }
    }
    
    public static void stopGroup(int groupId) {
        if(!soundReady){
            return;
        }
        else{
            stopGroupIfPlaying(groupId);
        }
    }
    
    //---------播放midi声音所具体函数的实现部分----------------
    public static void playSoundBytes(int pos, int loopCount){
        stopSound();
        try {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundBytes[pos]), "audio/midi");
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(loopCount);
                musicPlayer.addPlayerListener(emptyListener);
                musicPlayer.start();
        } catch (Exception exception) {
        }
    }    
    
    //--------------此处为具体的声音调用时所用的函数--------------
    public static void playSoundEffect(int soundPos,int offset,int loopCount){
        // settings[0] == 0 mutes all sound effects.
        if(settings[0] == 0){
            return;
        }
        stopSound();
        if (packedData[0][soundPos] == 1) {
            short soundIndex = layouts[5][soundPos];
            playSoundBytes(soundIndex, loopCount);
            playingSound = soundPos;
        }       
        
    }
    
        //-------MIDI声音相关的操作--------
    public static void stopGroupIfPlaying(int groupId) {
        if (flags[groupId]) {
            short startIndex = layouts[4][groupId];
            short frameCount = layouts[3][groupId];
            if (startIndex <= playingSound && startIndex + frameCount > playingSound) {
                stopSound();
            }
        }
    }

    public static void stopSound() {
        if (playingSound != -1) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
            } catch (Exception localException1) {
            }
            musicPlayer = null;
            playingSound = -1;
        }
    }

    public static void unloadSound(int groupId) {
        for (int i = layouts[0][groupId]; i < layouts[0][groupId + 1]; i++) {
            texts[i] = null;
        }
    }
    
    
    //----------字符串载入--------

    //--------数据包的类型为UTF-----------------

    public static void loadStrings(int groupId)
    {
        if (texts[layouts[0][groupId]] != null)
            return;
        
        try {           
            openResource("l", dataOffsets[0][groupId]);
            for( int i = layouts[0][groupId]; i < layouts[0][groupId+1]; i++ ) {
                texts[i] = dataInput.readUTF();
            }
            closeDataInput();
        }
        catch( Exception e ) {
          
        }
    }

    //---------将模板中的%n占位符替换为给定文字-----------
    public static String replacePlaceholder(String template, String value,
                                            int index) {
        int start = template.indexOf(new StringBuffer("%").append(index).
                                     toString());
        if (start == -1) {
            return template;
        }
        return new StringBuffer().append(template.substring(0, start)).append(
                value).append(template.substring(start + 2,
                                                 template.length())).toString();
    }
    //--------------按键响应模块--------------------
    public static void clearKeys() {
        keyCount = 0;
        for (int i = 0; i < 188; i++) {
            keyDown[i] = false;
        }
    }

    public void keyPressed(int keyCode) {
        inputPending = true;

        if (keyCount >= 19) {
            clearKeys();
        }
        //键码加63得到其在keyDown[]数组中的索引
        keyCode += 63;
        keyQueue[keyCount] = (byte) keyCode;
        keyEvent[keyCount] = true;
        keyCount++;

       
    }

    public void keyReleased(int keyCode) {
        inputPending = true;

        if (keyCount >= 19) {
            clearKeys();
        }
        keyCode += 63;
        keyQueue[keyCount] = (byte) keyCode;
        keyEvent[keyCount] = false;
        keyCount++;
    }

    public void processKeys() {
        for (int i = 0; i < keyCount; i++) {
            byte code = keyQueue[i];
            if (keyEvent[i]) {
                keyDown[code] = true;
                if (!altInput) {
                    handleKeyPress(code);
                } else {
                    handleInput(code);
                }
            } else if (keyDown[code]) {
                keyDown[code] = false;
                if (!altInput) {
                    handleKeyRelease(code);
                } else {
                    handleInputRelease(code);
                }
            }
        }
        keyCount = 0;
    }
    
    public static boolean isEqual( int i, int j )
    {
        boolean isTrue = false;
        if( i == j ) {
            isTrue = true;
        }
        return isTrue;
    }

    //-------------组内任一键是否按下--------------
	public static boolean anyKeyDown( int[] codes )
	{
		for( int i = 0; i < codes.length; i++ )
			if( keyDown[codes[i]] ) {
				return true;
            }
		return false;
	}

	public static boolean containsKey( int code, int[] codes ) {
		for( int i = 0; i < codes.length; i++ ) {
			if( code == codes[i] ) {
				return true;
            }
        }
		return false;
	}

    // 将按键索引换算为数字键0-9（111为数字键0的索引：48 + 63），否则返回-1
    public static int keyToDigit(int keyIndex) {
        int digit = keyIndex - 111;
        if (digit >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    //------------绘图函数----------------
    public void requestRepaint() {
        initialized = false;
        needsPaint = true;
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        if (!needsPaint)
            return;

        needsPaint = false;
        graphics = g;

        if (pauseRequested) {
            drawDotRing();
        } else if (!altInput) {
            drawMenuScreen();
        } else {
            updateScreenState();
        }

        initialized = true;
    }

    // 请求一次暂停画面的绘制，并等待其完成
    public static void pauseAndWait() {
        if (!initialized)
            return;

        needsRedraw = false;
        pauseRequested = true;

        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!initialized);

        pauseRequested = false;
    }

    public void run() {
        initialized = true;
        loadOptions();
        loadSounds();
        loadStrings(1);
        loadImageGroup(2);
        loadSoundGroup(1);
        resetState();
        loadContinueGame();
        finished3 = false;
        altInput = false;
        pauseRequested = false;
        needsRedraw = false;
        finished = true;
        updateMenu();
        clearKeys();
        while (gameThread != null) {
            updateTimer();
            processKeys();

            // With altInput set, the loop returns to the menu only when tickGame() fails.
            if (altInput) {
                if (!tickGame()) {
                    stopAndAdvance();
                    resetTables();
                    finished3 = false;
                    altInput = false;
                    finished = true;
                    needsRedraw = false;
                    updateMenu();
                    clearKeys();
                }
            } else if (!tickMenu()) {
                needsRedraw = false;
                finished = true;
                if (!finished3) {
                    clearText();
                    resetTables();
                    startLevel();
                }
                finished3 = true;
                altInput = true;
                clearKeys();
            }

            if (needsRedraw) {
                instance.requestRepaint();
                // ждём, пока кадр будет отрисован
                do {
                    inputPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!initialized || inputPending);
                needsRedraw = false;
                continue;
            }

            try {
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    public static void updateLoadProgress(int stage, int progress) {
        updateTimer();
        updateTimedEvent(stage, progress);
        finished = true;
    }

    public void hideNotify() {
        finished = true;
        if (altInput) {
            pauseGame();
        }
    }

    public void showNotify() {
        finished = true;
        needsRedraw = true;
    }

    public static void stopGame() {
        saveOptions();
        gameThread = null;
    }

    public static void quitApp() {
        if (controller instanceof MainMidlet) {
            ((MainMidlet) controller).destroyApp();
        } else {
            ((GameMidlet) controller).exit();
        }
    }

    public static void pauseGame() {
        altInput = false;
        finished = true;
        updateMenu();
    }

    public static int absValue(int n) {
        return n < 0 ? -n : n;
    }

    public static int nextRandom() {
        if (random == null) {
            random = new Random();
        }

        return absValue(random.nextInt());
    }

    // Таблицы синуса и косинуса по градусам в фиксированной точке 16.16
    public static void initSineTables() {
        if (sinTable != null) return;
        sinTable = new int[360];
        cosTable = new int[360];
        long previous = 1073741824L;
        long current = 1073578287L;
        cosTable[0] = (int) (previous >> 14);
        cosTable[1] = (int) (current >> 14);

        for (int i = 2; i < 90; ++i) {
            long next = ((current * 2147156574L) >> 30) - previous;
            cosTable[i] = (int) (next >> 14);
            previous = current;
            current = next;
        }

        cosTable[90] = 0;

        for (int i = 89; i > 0; --i) {
            cosTable[90 + i] = -cosTable[90 - i];
        }

        cosTable[180] = -65536;

        for (int i = 179; i > 0; --i) {
            cosTable[180 + i] = cosTable[180 - i];
        }

        for (int i = 359; i >= 0; --i) {
            sinTable[i] = cosTable[(i + 270) % 360];
        }

    }

    // Квадратный корень в фиксированной точке 8.8 методом Ньютона
    public static int isqrt(int value) {
        int tolerance = 256;
        int estimate = value;

        while (true) {
            if (estimate == 0) {
                estimate = 1;
            }

            int next = (estimate + (value << 8) / estimate) >> 1;
            if (estimate - next < tolerance && next - estimate < tolerance) {
                return next;
            }

            estimate = next;
        }
    }

    public static void drawArrows(boolean up, boolean down) {
        graphics.setColor(0);
        int y = 176 - lineHeight(0) - 1 + (lineHeight(256) >> 1);
        int height = lineHeight(256) >> 1;
        int x = 66;
        int halfWidth = height;
        if (up) {
            fillTriangle(graphics, x - halfWidth, y - 1, x, y - height - 1, x + halfWidth, y - 1);
        }

        if (down) {
            fillTriangle(graphics, x - halfWidth, y + 1, x, y + height + 1, x + halfWidth, y + 1);
        }

        graphics.setColor(16711680);
        ++x;
        --y;
        if (up) {
            fillTriangle(graphics, x - halfWidth, y - 1, x, y - height - 1, x + halfWidth, y - 1);
        }

        if (down) {
            fillTriangle(graphics, x - halfWidth, y + 1, x, y + height + 1, x + halfWidth, y + 1);
        }

    }

    public static void drawOptionLabels(int leftIndex, int rightIndex) {
        if (leftIndex != -1) {
            drawOutlinedText(graphics, 0, texts[leftIndex], 0, 16777215, 1, 176 - lineHeight(0) - 1, 20);
        }

        if (rightIndex != -1) {
            drawOutlinedText(graphics, 0, texts[rightIndex], 0, 16777215, 130, 176 - lineHeight(0) - 1, 24);
        }

    }

    public static void drawOutlinedText(Graphics g, int font, String text, int outlineColor, int textColor, int x, int y, int anchor) {
        g.setColor(outlineColor);
        drawText(g, font, text, x + 1, y, anchor);
        drawText(g, font, text, x - 1, y, anchor);
        drawText(g, font, text, x, y + 1, anchor);
        drawText(g, font, text, x, y - 1, anchor);
        g.setColor(textColor);
        drawText(g, font, text, x, y, anchor);
    }

    public static void drawMenuScreen() {
        setClipRect(graphics, 0, 0, 132, 176);

        if (menuPage == 0) {
            scrollOffset = 23 + lineHeight(256) + (cursor - scrollOffset2) * (lineHeight(256) + 1);
        } else {
            scrollOffset = -1;
        }

        if (dialogOpen) {
            scrollOffset = -1;
            drawDialogBackground();
            graphics.setColor(11184810);
            drawText(graphics, 256, dialogText, 66, 88, 33);
            drawOptionLabels(23, 24);
        } else {
            if (inTitle) {
                drawIntroAnimation();
                drawOptionLabels(70, -1);
            } else {
                drawDialogBackground();
                int y = 23 + lineHeight(256);
                graphics.setColor(16711680);
                drawText(graphics, 256, texts[pageTitle], 66, 14, 17);
                int leftLabel = -1;
                int spareLabel = -1;
                boolean canScrollUp = false;
                boolean canScrollDown = false;
                int rightLabel;
                if (menuDepth > 0) {
                    rightLabel = 27;
                } else if (finished3) {
                    rightLabel = 30;
                } else {
                    rightLabel = 29;
                }

                switch (menuPage) {
                    case 0:
                        for (int row = scrollOffset2; row < itemCount && row - scrollOffset2 < visibleRows; row++) {
                            int offset = visibleItems[row] * 3;
                            int itemInfo = itemTable[offset];
                            int param = itemInfo >> 16;
                            int type = itemInfo & 0xFFFF;
                            int state = itemTable[offset + 1];
                            int textIndex = itemTable[offset + 2];
                            String label = texts[textIndex];
                            int color = 11184810;
                            if (type == 4) {
                                String prefix = new StringBuffer().append(label).append(" : ").toString();
                                if (settings[param] == 1) {
                                    label = new StringBuffer().append(prefix).append(texts[31]).toString();
                                } else {
                                    label = new StringBuffer().append(prefix).append(texts[32]).toString();
                                }
                            }

                            int textX = 66;
                            if (type == 5) {
                                label = new StringBuffer().append(label).append(" : ").toString();
                                int labelWidth = stringWidth(256, label);
                                int barX = 66 - ((labelWidth + itemWidth(param)) >> 1) + labelWidth;
                                textX = barX - (labelWidth >> 1);
                                if (param == 0) {
                                    drawProgressBar(graphics, barX, y, itemWidth(2), lineHeight(256), settings[2], 2);
                                } else {
                                    drawProgressBar(graphics, barX, y, itemWidth(param), lineHeight(256), settings[param], param);
                                }
                            }

                            if (state == 1) {
                                color = 5592405;
                            } else if (row == cursor) {
                                color = 16777215;
                                if (type == 4) {
                                    leftLabel = 28;
                                } else {
                                    leftLabel = 26;
                                }
                            }

                            graphics.setColor(color);
                            drawText(graphics, 256, label, textX, y, 17);
                            y += lineHeight(256) + 1;
                        }

                        if (scrollOffset2 > 0) {
                            canScrollUp = true;
                        }

                        if (scrollOffset2 < itemCount - visibleRows) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                        drawOptionLabels(leftLabel, rightLabel);
                        break;
                    case 1:
                        String text = currentText;
                        graphics.setColor(11184810);
                        drawMenuItems(graphics, 256, 10, 23 + lineHeight(256), menuCursor);
                        if (menuCursor > 0) {
                            canScrollUp = true;
                        }

                        if (menuCursor < maxCursor) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                        drawOptionLabels(leftLabel, rightLabel);
                        break;
                    case 2:
                        drawSubmenu(entryKeys[menuDepth]);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void resetState() {
        loadFontData(256);
        releaseResources();
        inTitle = true;
        pendingMenu = -1;
        queuedMenu = -1;
        scrollOffset = -1;
        dialogOpen = false;
    }

    public static void updateMenu() {
        if (inTitle) {
            loadImageGroup(5);
            loadStrings(4);
            settings[0] = 0;
            openDialogIfNeeded(8);
        } else {
            visibleRows = (156 - lineHeight(256) - (23 + lineHeight(256))) / lineHeight(256);
            closeRequested = false;
            resetMenuStack();
            if (finished3) {
                if (queuedMenu != -1) {
                    pushMenu(queuedMenu);
                    queuedMenu = -1;
                } else {
                    pushMenu(2);
                }
            } else {
                loadStrings(0);
                // boostPending makes loadTables run only once.
                if (!boostPending) {
                    loadTables();
                    boostPending = true;
                }

                pushMenu(0);
                if (pendingMenu != -1) {
                    pushMenu(pendingMenu);
                    pendingMenu = -1;
                }
            }
        }
    }

    public static void clearText() {
        unloadSound(0);
        currentText = null;
        dialogText = null;
    }

    public static boolean tickMenu() {
        if (inTitle) {
            if (!titleDrawn && !dialogOpen) {
                resetSession();
                titleDrawn = true;
            }
            needsRedraw = true;
            return true;
        }

        if (closeRequested) {
            return false;
        }

        while (scrollOffset2 > cursor) {
            --scrollOffset2;
        }

        while (scrollOffset2 + visibleRows <= cursor) {
            ++scrollOffset2;
        }

        needsRedraw = true;
        return true;
    }

    public static boolean openDialogIfNeeded(int index) {
        int type = itemTable[index * 3] >> 16;
        if (!dialogOpen && type == 1) {
            dialogOpen = true;
            dialogItem = index;
            dialogText = replacePlaceholder(texts[25], texts[itemTable[index * 3 + 2]], 1);
            return false;
        }
        return true;
    }

    public static void activateItem(int index, int action) {
        int itemInfo = itemTable[index * 3];
        int param = itemInfo >> 16;
        int type = itemInfo & 0xFFFF;
        if (type == 1 && action == 1) {
            pushMenu(param);
        }
        if (type == 4 && action == 1) {
            settings[param] = 1 - settings[param];
            saveOptions();
            if (param == 0) {
                stopSound();
            }
            if (param == 1 && settings[1] != 0) {
                vibrate(300);
            }
        }

        if (type == 5) {
            if (action == 1) {
                adjustSetting(param, 100);
            }

            if (action == 2) {
                adjustSetting(param, 1);
            }

            if (action == 3) {
                adjustSetting(param, -1);
            }

            if (param == 0 && settings[param] == 0) {
                stopSound();
            }

            saveOptions();
        }

        if (type == 2 && action == 1 && openDialogIfNeeded(index)) {
            handleSpecialItem(index);
        }

        if (type == 3 && action == 1 && openDialogIfNeeded(index)) {
            handleRaceItem(index);
        }

    }

    public static void handleSpecialItem(int index) {
        if (index == 10) {
            closeRequested = true;
        }

        if (index == 15) {
            quitApp();
        }

        if (index == 12) {
            popMenu();
        }

        if (index == 13) {
            activateItem(dialogItem, 1);
            dialogOpen = false;
        } else if (index == 14) {
            dialogOpen = false;
        }

        if (index == 4) {
            initRecords();
        }

        if (index == 8) {
            if (settings[2] == 0) {
                settings[2] = 160;
            }

            settings[0] = 1;
            setVolume(settings[2]);
        }

    }

    public static void handleKeyPress(int keyCode) {
        if (dialogOpen) {
            if (containsKey(keyCode, keysFire)) {
                activateItem(13, 1);
            }

            if (isEqual(keyCode, 59)) {
                activateItem(14, 1);
            }
            return;
        }

        if (inTitle) {
            if (containsKey(keyCode, keysAction)) {
                inTitle = false;
                unloadImageGroup(5);
                unloadSound(4);
                updateMenu();
            }
            return;
        }

        switch (menuPage) {
            case 0: {
                int direction = 0;
                if (containsKey(keyCode, keysPrevious)) {
                    direction = -1;
                }

                if (containsKey(keyCode, keysNext)) {
                    direction = 1;
                }

                // пропускаем недоступные пункты
                while (direction != 0) {
                    selectionChanged = true;
                    cursorPos = baseIndex;
                    cursor += direction;
                    if (cursor < 0) {
                        cursor = itemCount - 1;
                    }

                    if (cursor >= itemCount) {
                        cursor = 0;
                    }

                    if (itemTable[visibleItems[cursor] * 3 + 1] == 0) {
                        direction = 0;
                    }
                }

                int itemIndex = visibleItems[cursor];
                if (!containsKey(keyCode, keysFire) && !isEqual(keyCode, 1) && !isEqual(keyCode, 2)) {
                    break;
                }

                int action = 1;
                if (!containsKey(keyCode, keysFire)) {
                    if (isEqual(keyCode, 1)) {
                        action = 2;
                    } else if (isEqual(keyCode, 2)) {
                        action = 3;
                    }
                }

                activateItem(itemIndex, action);
                break;
            }
            case 1:
                if (containsKey(keyCode, keysNext)) {
                    ++menuCursor;
                }

                if (containsKey(keyCode, keysPrevious)) {
                    --menuCursor;
                }

                if (menuCursor < 0) {
                    menuCursor = 0;
                }

                if (menuCursor > maxCursor) {
                    menuCursor = maxCursor;
                }
                break;
            case 2:
                handleSubmenuKey(keyCode, entryKeys[menuDepth]);
                if (containsKey(keyCode, keysPrevious) || containsKey(keyCode, keysNext)) {
                    selectionChanged = true;
                    cursorPos = baseIndex;
                }
                return;
            default:
                break;
        }

        if (isEqual(keyCode, 59)) {
            if (menuDepth == 0) {
                if (finished3) {
                    activateItem(10, 1);
                } else {
                    activateItem(15, 1);
                }
            } else {
                activateItem(12, 1);
            }
        }
    }

    public static void handleKeyRelease(int keyCode) {
        if (menuPage == 2 && !isEqual(keyCode, 59)) {
            releaseSubmenuKey(keyCode, entryKeys[menuDepth]);
        }
    }

    public static void releaseResources() {
        loadItems(baseItems);
        baseItems = null;
        parseItems(baseMenus);
        baseMenus = null;
    }

    public static void resetMenuStack() {
        menuDepth = -1;
    }

    public static void loadMenu() {
        int menuCategory = entryKeys[menuDepth];
        menuPage = menuTable[menuCategory][0];
        pageTitle = menuTable[menuCategory][1];
        itemCount = 0;
        scrollOffset2 = 0;

        if (menuPage == 0) {
            for (int i = 2; i < menuTable[menuCategory].length; ++i) {
                int item = menuTable[menuCategory][i];
                if (item != -1 && itemTable[item * 3 + 1] != 2) {
                    visibleItems[itemCount] = item;
                    ++itemCount;
                }
            }
            return;
        }

        if (menuPage == 1) {
            int entry = menuTable[menuCategory][2];
            int param = entry >> 16;
            switch (entry & 0xFFFF) {
                case 1:
                    currentText = texts[param];
                    if (menuCategory == 3) {
                        String text = currentText;
                        currentText = new StringBuffer().append(text).append("\n\n").append(texts[2]).toString();
                    }
                    break;
                case 2:
                    if (param < 256) {
                        currentText = getRecordText(param);
                    }
                    break;
                default:
                    break;
            }
            wrapText(256, currentText, 112, 156 - lineHeight(256) - (23 + lineHeight(256)));
            menuCursor = 0;
            itemCount++;
        } else if (menuPage == 2) {
            loadSubmenu(menuCategory);
        }

    }

    public static void pushMenu(int menuCategory) {
        if (menuDepth >= 0) {
            savedCursors[menuDepth] = cursor;
        }

        ++menuDepth;
        entryKeys[menuDepth] = menuCategory;
        cursor = 0;
        loadMenu();
    }

    public static void popMenu() {
        --menuDepth;
        cursor = savedCursors[menuDepth];
        loadMenu();
    }

    public static int indexOfItem(int menuCategory, int value) {
        int[] row = menuTable[menuCategory];

        for (int i = 2; i < row.length; ++i) {
            if (row[i] == value) {
                return i - 2;
            }
        }

        return -1;
    }

    public static void insertItem(int menuCategory, int index, int value) {
        int position = indexOfItem(menuCategory, value);
        int[] row = menuTable[menuCategory];

        for (int i = row.length - 2; i >= position + 2; --i) {
            row[i + 1] = row[i];
        }

        row[position + 2] = index;
    }

    public static void addItem(int menuCategory, int index, int value) {
        insertItem(menuCategory, index, value);
        removeItem(menuCategory, value);
    }

    public static void removeItem(int menuCategory, int index) {
        int position = indexOfItem(menuCategory, index);
        int[] row = menuTable[menuCategory];

        for (int i = 2 + position; i < row.length - 1; ++i) {
            row[i] = row[i + 1];
        }

        row[row.length - 1] = -1;
    }

    public static void setItem(int index, int itemIndex, int value, int mode) {
        itemTable[index * 3] = itemIndex;
        itemTable[index * 3 + 1] = value;
        itemTable[index * 3 + 2] = mode;
    }

    public static void setMenuItems(int menuCategory, int[] itemIds) {
        menuTable[menuCategory] = itemIds;
    }

    public static int parseItem(int[] array, int offset) {
        int menuCategory = array[offset];
        int pageKind = array[offset + 1];
        int rowLength = 2;
        int count = 0;
        if (pageKind == 0) {
            count = array[offset + 3];
            rowLength += count + array[offset + 4];
        } else if (pageKind == 1) {
            rowLength++;
        }
        int[] row = new int[rowLength];
        row[0] = pageKind;
        row[1] = array[offset + 2];
        if (pageKind == 0) {
            for (int i = 2; i < rowLength; ++i) {
                if (i - 2 < count) {
                    row[i] = array[offset + 3 + i];
                } else {
                    row[i] = -1;
                }
            }
        } else if (pageKind == 1) {
            row[2] = array[offset + 3];
        }

        setMenuItems(menuCategory, row);
        return pageKind == 0 ? count + 5 : rowLength + 1;
    }

    public static void parseItems(int[] itemsArray) {
        for (int i = 0; i < itemsArray.length; i += parseItem(itemsArray, i)) {
        }
    }

    public static void loadItems(int[] items) {
        for (int i = 0; i < items.length; i += 4) {
            setItem(items[i], items[i + 1], items[i + 2], items[i + 3]);
        }

    }

    /**
     * This must append the same " : " suffixes as drawMenuScreen, so the measured width matches the
     * drawn label.
     */
    public static int measureCurrentItem(int font) {
        int width;
        int offset = visibleItems[cursor] * 3;
        StringBuffer buffer = new StringBuffer(texts[itemTable[offset + 2]]);
        if ((itemTable[offset] & 0xFFFF) == 4) {
            buffer.append(" : ");
            buffer.append(settings[itemTable[offset] >> 16] != 0 ? texts[31] : texts[32]);
            width = stringWidth(font, buffer.toString());
        } else if ((itemTable[offset] & 0xFFFF) == 5) {
            buffer.append(" : ");
            width = stringWidth(font, buffer.toString()) + itemWidth(itemTable[offset] >> 16);
        } else {
            width = stringWidth(font, buffer.toString());
        }

        return width;
    }

    public static void adjustSetting(int index, int delta) {
        // громкость: 100 переключает вкл/выкл, иначе шаг ±32 по кругу
        if (index == 0) {
            if (delta == 100) {
                if (settings[2] > 0) {
                    settings[2] = 0;
                } else {
                    settings[2] = 256;
                }
            } else if (delta > 0) {
                settings[2] += 32;
                if (settings[2] > 256) {
                    settings[2] = 0;
                }
            } else {
                settings[2] -= 32;
                if (settings[2] < 0) {
                    settings[2] = 256;
                }
            }

            if (settings[2] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }

            setVolume(settings[2]);
        }
    }

    public static int itemWidth(int itemType) {
        return 33;
    }

    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int color) {
        int step = (width << 8) / 8;
        for (int j = 0; j < 8; ++j) {
            if (((value * 8) >> 8) > j) {
                g.setColor(-1);
            } else {
                g.setColor(-12303292);
            }

            g.fillRect(x + j * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
        }

    }
  
  public static void wrapText(int fontId, String text, int lineWidth, int availableHeight) {
     int i = 0;
     int curLineLen = -1;
     int lastSpace = -1;
     int curFlag = 17;
     for (int i2 = 0; i2 < 100; i2++) {
        lineTexts[i2] = null;
        lineSubTexts[i2] = null;
     }
     System.gc();
     columnWidth = lineWidth;
     linesPerPage = availableHeight / lineHeight(fontId);
     if (linesPerPage < 1) {
        linesPerPage = 1;
     }
     lineCount = 0;
     boolean pendingBreak = false;
     String pendingLabel = null;
     int labelEnd = -1;
     boolean hasContent = false;
     while (i < text.length()) {
        char c = text.charAt(i);
        boolean lineBroken = false;
        boolean skipCharForward = false;
        int breakNow = i;
        int autoNextFlag = -1;
        // control characters switch the anchor of the following lines:
        // \024 left, \026 centered, \025 right or label/value split
        if (c == '\n') {
           lineBroken = true;
        } else if (c == '\024') {
           lineBroken = true;
           autoNextFlag = 20;
        } else if (c == '\026') {
           lineBroken = true;
           autoNextFlag = 17;
        } else if (c == '\025') {
           if (curFlag == 20) {
              pendingBreak = true;
              pendingLabel = text.substring(curLineLen + 1, i);
              labelEnd = i;
              c = ' ';
           } else {
              lineBroken = true;
              autoNextFlag = 24;
           }
        } else {
           // anything else continues the current line
           hasContent = true;
        }
        if (!hasContent && autoNextFlag != -1) {
           curFlag = autoNextFlag;
           autoNextFlag = -1;
           lineBroken = false;
           curLineLen++;
        } else if (!lineBroken) {
           if (textWidth(fontId, text.substring(curLineLen + 1, i)) >= columnWidth) {
              lineBroken = true;
              if (pendingBreak) {
                 pendingBreak = false;
                 breakNow = labelEnd;
                 autoNextFlag = 24;
              } else {
                 if (lastSpace != -1) {
                    breakNow = lastSpace;
                 } else {
                    breakNow = i - 1;
                    skipCharForward = true;
                 }
              }
           }
        }
        if (c == ' ') {
           lastSpace = i;
        }
        if (!lineBroken && i == text.length() - 1) {
           lineBroken = true;
           breakNow = text.length();
        }
        if (lineBroken) {
           if (pendingBreak) {
              // -65535 marks a two-column line: label left, value right
              lineTexts[lineCount] = pendingLabel;
              lineSubTexts[lineCount] = text.substring(labelEnd + 1, breakNow);
              lineFlags[lineCount] = -65535;
              pendingBreak = false;
           } else {
              lineTexts[lineCount] = text.substring(curLineLen + 1, breakNow);
              lineFlags[lineCount] = curFlag;
           }
           curLineLen = breakNow;
           i = breakNow;
           if (skipCharForward) {
              curLineLen--;
           }
           lineCount++;
           lastSpace = -1;
           hasContent = false;
           if (autoNextFlag != -1) {
              curFlag = autoNextFlag;
           }
        }
        i++;
     }
     pageCount = 0;
     while (pageCount * linesPerPage < lineCount) {
        pageCount++;
     }
     maxCursor = lineCount - linesPerPage;
     System.gc();
  }
  
  public static void drawMenuItems(Graphics g, int fontId, int xStart, int y, int startIndex) {
     int drawFlags = 20;
     for (int i = startIndex; i < startIndex + linesPerPage && i < lineCount; i++) {
        if (i >= 0 && i < lineTexts.length) {
           int flags = lineFlags[i];
           int x = xStart;
           boolean twoCol = false;
           if (flags == -65535) {
              flags = 20;
              twoCol = true;
           }
           if ((flags & 0x1) != 0) {
              x = xStart + (columnWidth >> 1);
           }
           if ((flags & 0x8) != 0) {
              x = xStart + columnWidth;
           }
           drawText(g, fontId, lineTexts[i], x, y, flags);
           if (twoCol) {
              drawText(g, fontId, lineSubTexts[i], x + columnWidth, y, 24);
           }
           y += lineHeight(fontId);
        }
     }
  }
  
  /**
   * Each field goes through write(int), which keeps only the low 8 bits. The counts and both
   * string lengths must stay within 0..255, and the strings must be at most 255 bytes.
   */
  public static byte[] packContinueData() {
     ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
     baos.write(playerCount);
     baos.write(levelCursor);
     baos.write(currentUnit);
     baos.write(attempts);
     for (int i = 0; i < playerCount; i++) {
        Score p = playerRecords[i];
        byte[] nbytes = p.name.getBytes();
        baos.write(nbytes.length);
        baos.write(nbytes, 0, nbytes.length);
        short scoreShort = (short)p.total;
        baos.write(scoreShort >> 8 & 0xFF);
        baos.write(scoreShort & 0xFF);
        // The points are stored as 16 bits and the time as 32 bits, high byte first.
        baos.write(p.best >> 8 & 0xFF);
        baos.write(p.best & 0xFF);
        baos.write(p.bestId >> 24 & 0xFF);
        baos.write(p.bestId >> 16 & 0xFF);
        baos.write(p.bestId >> 8 & 0xFF);
        baos.write(p.bestId & 0xFF);
        byte[] mbytes = p.bestText.getBytes();
        baos.write(mbytes.length);
        baos.write(mbytes, 0, mbytes.length);
     } 
     return baos.toByteArray();
  }
  
  public static void loadContinueGame() {
     continueData = null;
     try {
        continueData = readRecord("ppgcontinue");
     } catch (Exception e) {
        continueData = null;
     } 
     if (continueData == null) {
        return;
     }
     itemTable[1] = 0;
     ByteArrayInputStream bais = new ByteArrayInputStream(continueData);
     playerCount = bais.read();
     levelCursor = (byte)bais.read();
     currentUnit = bais.read();
     attempts = (byte)bais.read();
     playerRecords = new Score[playerCount];
     for (int i = 0; i < playerCount; i++) {
        int k = bais.read();
        byte[] nbytes = new byte[k];
        bais.read(nbytes, 0, nbytes.length);
        String name = new String(nbytes);
        int score = (bais.read() << 8) + bais.read();
        int unit = (bais.read() << 8) + bais.read();
        int time = (bais.read() << 24) + (bais.read() << 16) + (bais.read() << 8) + bais.read();
        k = bais.read();
        byte[] mbytes = new byte[k];
        bais.read(mbytes, 0, mbytes.length);
        String timeLabel = new String(mbytes);
        playerRecords[i] = new Score(name, score, unit, time, timeLabel);
        System.out.println(
           new StringBuffer()
           .append("loadContinueGame(): allPlayers[")
           .append(i)
           .append("]: ")
           .append(playerRecords[i])
           .toString());
     } 
  }
  
  public static void clearContinueData() {
     if (continueData != null) {
        // Only acts when a saved game was loaded. itemTable[1] becomes 2 here, whereas loading
        // sets it to 0.
        itemTable[1] = 2;
        deleteRecord("ppgcontinue");
        continueData = null;
        continueSaved = false;
     } 
  }
  
  public static void drawFramedRect(int x, int y, int w, int h, int fillColor, int borderColor, int borderThickness) {
     graphics.setColor(fillColor);
     graphics.fillRect(x, y, w, h);
     graphics.setColor(borderColor);
     for (int i = 1; i <= borderThickness; i++) {
        graphics.drawRect(x - i, y - i, w + (i << 1) - 1, h + (i << 1) - 1);
     }
  }
  
  public static Score[] sortPlayers(int level) {
     // The sort and the later negation of time in drawScreen work on new Score objects
     // built here. The entries of playerRecords are never reordered.
     Score[] sortedPlayers = new Score[playerCount];
     for (int i = 0; i < playerCount; i++) {
        sortedPlayers[i] = new Score(playerRecords[i]);
     }
     for (int i = 0; i < playerCount; i++) {
        for (int j = 0; j < playerCount - 1; j++) {
           boolean noTimeInfo = (level == 0 || subState == 8 || gameMode == 8);
           int firstTimeInfo = noTimeInfo ? sortedPlayers[j].total : sortedPlayers[j].bestId;
           int secondTimeInfo = noTimeInfo ? sortedPlayers[j + 1].total : sortedPlayers[j + 1].bestId;
           if (!noTimeInfo && (level == 1 || level == 4)) {
              firstTimeInfo = -firstTimeInfo;
              secondTimeInfo = -secondTimeInfo;
           } 
           if (firstTimeInfo < secondTimeInfo) {
              Score tmpPlayer = sortedPlayers[j];
              sortedPlayers[j] = sortedPlayers[j + 1];
              sortedPlayers[j + 1] = tmpPlayer;
           } 
        } 
     } 
     return sortedPlayers;
  }
  
  public static void formatElapsedTime() {
     StringBuffer timeBuilder = new StringBuffer(8);
     elapsedMs2 = currentTime - raceStartTime;
     int seconds = elapsedMs2 / 1000;
     int hundredths = elapsedMs2 % 1000 / 10;
     if (seconds >= 60) {
        timeBuilder.append(seconds / 60);
        timeBuilder.append(":");
        seconds %= 60;
     } else {
        timeBuilder.append("00:");
     } 
     if (seconds < 10) {
        timeBuilder.append("0");
     }
     timeBuilder.append(seconds);
     timeBuilder.append(".");
     if (hundredths < 10) {
        timeBuilder.append("0");
     }
     timeBuilder.append(hundredths);
     timeText = timeBuilder.toString();
  }
  
  public static void drawHeaderBar(int x, int y) {
     if (y <= -13) {
        return;
     } 
     graphics.setColor(3758695);
     graphics.fillRect(0, y, 132, 13);
     graphics.setColor(440573);
     graphics.fillRect(0, y + 3, 132, 4);
     graphics.setColor(11462399);
     graphics.fillRect(0, y + 3 + 1 + 4, 132, 4);
     graphics.setColor(3758695);
     for (int i = x; i < 132; i += 16) {
        if (i > 0) {
           graphics.drawLine(i, y + 3, i, y + 3 + 1 + 8);
        } 
     } 
  }
  
  public static void drawMessageBox(int y, String text) {
     if (text == null) {
        return;
     }
     Vector lines = new Vector();
     int i = 0;
     while (i < text.length()) {
        int j = text.indexOf("\n", i);
        if (j == -1) {
           break;
        } 
        lines.addElement(text.substring(i, j));
        i = j + 1;
     } 
     lines.addElement(text.substring(i));
     int boxHeight = 4 + lines.size() * (lineHeight(256) + 1);
     graphics.setColor(16768768);
     graphics.fillRect(0, y, 132, 16 + boxHeight);
     graphics.setColor(4608172);
     graphics.fillRect(104, y, 10, 16 + boxHeight);
     graphics.setColor(4461056);
     graphics.fillRect(8, y + 8, 116, boxHeight);
     graphics.setColor(5460819);
     graphics.fillRect(0, y + 16 + boxHeight, 132, 1);
     y += 10;
     for (int k = 0; k < lines.size(); k++) {
        drawText(graphics, 256, (String)lines.elementAt(k), 66, y, 17);
        y += lineHeight(256) + 1;
     } 
     lines = null;
  }
  
  public static String formatTime(int time) {
     StringBuffer timeBuilder = new StringBuffer(8);
     int seconds = time / 1000;
     int hundredths = time % 1000 / 10;
     if (seconds >= 60) {
        timeBuilder.append(seconds / 60);
        timeBuilder.append(":");
        seconds %= 60;
     } 
     if (seconds < 10) {
        timeBuilder.append("0");
     }
     timeBuilder.append(seconds);
     timeBuilder.append(".");
     if (hundredths < 10) {
        timeBuilder.append("0");
     }
     timeBuilder.append(hundredths);
     return timeBuilder.toString();
  }
  
  public static String formatScore(int scoreType, int score) {
     if (scoreType == 0) {
        return 
           new StringBuffer()
           .append(score)
           .toString();
     } 
     if (scoreType == 1 || scoreType == 4) {
        return formatTime(-score);
     } 
     if (scoreType == 3) {
        return formatTime(score);
     } 
     int whole = score / 100;
     int decimal = score % 100;
     return 
        new StringBuffer()
        .append(whole)
        .append('.')
        .append((decimal < 10) ? (
           new StringBuffer()
           .append("0")
           .append(decimal)
           .toString()) : (
           new StringBuffer()
           .append(decimal)
           .toString()))
        .append('m')
        .toString();
  }
  
  public static void drawScreen() {
     Score[] sortedPlayers = null;
     graphics.setColor(16768768);
     graphics.fillRect(0, 0, 132, 176);
     graphics.setColor(4608172);
     graphics.fillRect(104, 0, 10, 176);
     if (subState == 6 || subState == 8) {
        menuLevel = levelIndexes[levelCursor];
     } else if (gameMode == 8) {
        menuLevel = 0;
     } 
     if (menuLevel == 0) {
        drawSprite(graphics, 46, 69, 39, 33, 0);
     } else {
        drawSprite(graphics, 42 + menuLevel - 1, 66, 38, 33, 0);
     } 
     int i = 48;
     drawFramedRect(lineHeight(256), 45, 132 - (lineHeight(256) << 1), lineHeight(256) * 13, 5315840, 10521672, 1);
     if (subState == 6 || subState == 8 || gameMode == 8) {
        sortedPlayers = sortPlayers(menuLevel);
        if (playerCount > 10) {
           boolean flag = false;
           if (phase2 > 0) {
              flag = true;
           }
           boolean flag2 = false;
           if (phase2 < 0) {
              flag2 = true;
           }
           drawArrows(flag, flag2);
        } 
     } else if (subState == 7 || lastSelection == menuLevel) {
        boolean flag = false;
        if (phase2 > 0) {
           flag = true;
        }
        boolean flag2 = false;
        if (phase2 < 0) {
           flag2 = true;
        }
        drawArrows(flag, flag2);
     } else {
        loadRecords(menuLevel);
     } 
     hintY = (subState == 7 || subState == 6 || subState == 8 || gameMode == 8 || gameMode == 9) ? 39 : -1;
     menuLastLine = !altInput ? 27 : 42;
     String label;
     if (gameMode == 8) {
        label = 
          texts[68];
     } else {
        if (subState == 8) {
           label = 
             texts[65];
        } else {
           if (subState == 6) {
              label = 
                texts[49 + menuLevel];
           } else {
              label = 
                texts[49 + menuLevel];
           } 
        } 
     } 
     drawText(graphics, 256, label, 66, i, 17);
     for (int j = 15; j < 117; j += textWidth(256, "-") + 1) {
        drawText(graphics, 256, "-", j, i + lineHeight(256) - 1, 20);
     } 
     i += (lineHeight(256) << 1);
     int k = 0;
     for (int l = phase2; k < 10; l++) {
        int scoreVal, isMe;
        String scoreText;
        if (subState == 6 || subState == 8 || gameMode == 8) {
           if (l >= playerCount) {
              return;
           } 
           label = sortedPlayers[l].name;
           scoreVal = l + 1;
           if (subState == 8 || gameMode == 8) {
              int currentScore = sortedPlayers[l].total;
              if (l == 0 && currentScore > animationCounter) {
                 scoreText = 
                   new StringBuffer()
                   .append("* ")
                   .append(currentScore)
                   .toString();
              } else {
                 scoreText = 
                   new StringBuffer()
                   .append(currentScore)
                   .toString();
              } 
           } else {
              if (menuLevel == 1 || menuLevel == 4) {
                 sortedPlayers[l].bestId = -sortedPlayers[l].bestId;
              } 
              if (l == 0 && sortedPlayers[l].bestId > bestScore) {
                 scoreText = 
                   new StringBuffer()
                   .append("* ")
                   .append(sortedPlayers[l].bestText)
                   .toString();
              } else {
                 scoreText = sortedPlayers[l].bestText;
              } 
           } 
        } else {
           isMe = scores[l * 5];
           label = labels[l * 2];
           scoreVal = scores[l * 5 + 1];
           if (blinkState && (
              subState == 7 || gameMode == 9)) {
              if (menuLevel == 1 || menuLevel == 4) {
                 isMe = -isMe;
              } 
              boolean isMe2 = false;
              for (int m = 0; m < playerCount; m++) {
                 if (label.equals(playerRecords[m].name) && (
                    subState == 7 && isMe == playerRecords[m].bestId || gameMode == 9 && isMe == playerRecords[m].total)) {
                    isMe2 = true;
                    break;
                 } 
              } 
              if (isMe2) {
                 graphics.setColor(9371648);
                 graphics.fillRect(lineHeight(256), i, 132 - (lineHeight(256) << 1), lineHeight(256));
              } 
              if (menuLevel == 1 || menuLevel == 4) {
                 isMe = -isMe;
              } 
           } 
           scoreText = formatScore(menuLevel, isMe);
        } 
        drawText(graphics, 256, new StringBuffer()
                 .append((scoreVal < 10) ? " " : "")
                 .append(scoreVal)
                 .append(".  ")
                 .append(label)
                 .toString(), lineHeight(256) + 3, i, 20);
        drawText(graphics, 256, scoreText, lineHeight(256) + 132 - (lineHeight(256) << 1) - 3, i, 24);
        k++;
        i += lineHeight(256);
     } 
     if (subState != 7 && gameMode != 8 && subState != 6 && subState != 8 && gameMode != 9 && 
        blinkState) {
        drawText(graphics, 256, "<", lineHeight(256) + 3, 48, 20);
        drawText(graphics, 256, ">", lineHeight(256) + 132 - (lineHeight(256) << 1) - 3, 48, 24);
     } 
     if (subState == 6 || subState == 8 || gameMode == 8) {
        sortedPlayers = null;
        System.gc();
     } 
  }
  
  public static void handleKey(int key) {
     if (containsKey(key, keyFireCodes)) {
        if (subState == 6) {
           if (bestResult != -1) {
              menuLevel = (byte) (1 + levelIndexes[levelCursor] - 1);
              loadRecords(menuLevel);
              needsRedraw = true;
              subState = 7;
              if (bestResult < 0) {
                 phase2 = bestResult;
              } else {
                 phase2 = 0;
              } 
           } else {
              if (continueMode == 2) {
                 startNextLevel();
              } else {
                 subState = 8;
                 phase2 = 0;
                 needsRedraw = true;
              } 
           } 
        } else if (subState == 7) {
           clearRecords();
           menuLevel = 0;
           if (levelCursor == levelIndexes.length - 1) {
              startNextLevel();
           } else {
              subState = 8;
              phase2 = 0;
              needsRedraw = true;
           } 
        } else if (subState == 8) {
           startNextLevel();
        } else {
           if (gameMode == 8 || gameMode == 9) {
              if (gameMode == 8 && bestOutcome != -1) {
                 gameMode = 9;
                 menuLevel = 0;
                 if (bestOutcome < 0) {
                    phase2 = bestOutcome;
                 } else {
                    phase2 = 0;
                 } 
              } else {
                 stopSound();
                 System.gc();
                 stopGroup(0);
                 gameMode = 3;
                 gameOver = true;
                 System.gc();
              } 
           } 
        } 
     } else {
        if (!altInput) {
           if (containsKey(key, keyPreviousCodes)) {
              menuLevel--;
              if (menuLevel < 0) {
                 menuLevel = 4;
              }
              phase2 = 0;
              blinkState = true;
           }
           if (containsKey(key, keyNextCodes)) {
              menuLevel++;
              if (menuLevel > 4) {
                 menuLevel = 0;
              }
              phase2 = 0;
              blinkState = true;
           }
        }
        if (!altInput || subState == 7 || gameMode == 9 || ((subState == 6 || subState == 8 || gameMode == 8) && playerCount > 10)) {
           if (containsKey(key, keyUpCodes) && phase2 > 0) {
              phase2--;
              needsRedraw = true;
           }
           if (containsKey(key, keyDownCodes) && phase2 < 0) {
              phase2++;
              needsRedraw = true;
           }
        }
     } 
  }
  
  public static int getTargetValue(int level, int recordIndex) {
     if (level == 0) {
        return 940 - recordIndex * 20;
     }
     if (level == 1) {
        return -(33000 + recordIndex * 3137);
     }
     if (level == 2) {
        return 2267 - recordIndex * 43;
     }
     if (level == 3) {
        return 27000 - (recordIndex + 1) * 1000;
     }
     return -(32000 + recordIndex * 1573);
  }
  
  public static int computeRatio(int recordType, int levelIndex) {
     if (recordType == 1) {
        return (-90000 - -(33000 + levelIndex * 3137)) / 228;
     }
     if (recordType == 2) {
        return (2267 - levelIndex * 43) * 250 / 2267;
     }
     if (recordType == 3) {
        return (27000 - (levelIndex + 1) * 1000) * 250 / 27000;
     }
     if (recordType == 4) {
        return (-80000 - -(32000 + levelIndex * 1573)) / 192;
     }
     return -1;
  }
  
  public static String getCredit(int level, int unit) {
     return "Nemo";
  }
  
  public static void resetSession() {
     pendingOps = baseIndex;
     introStart = baseIndex;
     playSoundEffect(10, 128, 1);
  }

    // Intro sequence; introState steps through the phases, positions are 16.16 fixed point.
    public static void drawIntroAnimation() {
        if (introState == 1) {
            introX -= introSpeed;
            if (introSpeed > 33792) {
                introSpeed -= 16896;
            }
            if (introX >> 16 <= 66) {
                introX = 4325376;
                introState = 3;
                introStart = baseIndex;
                introOffset = 0;
                introSpeed = 33792;
            }
        } else if (introState == 3) {
            introOffset = (baseIndex - introStart) * 93 / 750;
            if (baseIndex - introStart >= 750) {
                introState = 4;
                introStart = baseIndex;
            }
        } else if (introState == 4) {
            introX -= introSpeed;
            introSpeed += 16896;
            if (introX >> 16 <= -38) {
                introState = 5;
                introStart = baseIndex;
            }
        }
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 132, 176);
        if (introState <= 4) {
            drawSprite(graphics, 62, introX >> 16, 39, 17, 0);
            if (introState == 3) {
                setClipRect(graphics, 0, introOffset, 132, 16);
                drawSprite(graphics, 63, 66, 50, 17, 0);
                setClipRect(graphics, 0, 0, 132, 176);
            }
        }
        if (introState >= 6 && introState < 10) {
            graphics.setColor(4608172);
            graphics.fillRect(104, 0, 10, 176);
        }
        if (introState == 5) {
            introOffset = (baseIndex - introStart) * 176 / 500;
            graphics.setColor(4608172);
            graphics.fillRect(104, 176 - introOffset, 10, introOffset);
            if (baseIndex - introStart >= 500) {
                introState = 6;
                introStart = baseIndex;
            }
        }
        if (introState == 10) {
            int i1 = (baseIndex - introStart) / 3500;
            if (baseIndex - introStart > 3500) {
                introOffset = 176 - (baseIndex - introStart - i1 * 3500) * 176 / 500;
            } else {
                introOffset = -(baseIndex - introStart - i1 * 3500) * 176 / 500;
            }
            graphics.setColor(4608172);
            graphics.fillRect(104, introOffset, 10, 176);
        }
        if (introState == 6) {
            introX = (baseIndex - introStart) * 96 / 500;
            drawSprite(graphics, 66, -78 + introX, 70, 20, 0);
            introX = (baseIndex - introStart) * 108 / 500;
            drawSprite(graphics, 67, 132 - introX, 91, 20, 0);
            if (baseIndex - introStart >= 500) {
                introState = 7;
                introStart = baseIndex;
            }
        }
        if (introState == 7) {
            introOffset = (baseIndex - introStart) * 22 / 250;
            drawSprite(graphics, 64, 37, 78 - introOffset, 20, 0);
            drawSprite(graphics, 66, 18, 70, 20, 0);
            drawSprite(graphics, 67, 24, 91, 20, 0);
            if (baseIndex - introStart >= 250) {
                introState = 8;
                introStart = baseIndex;
            }
        }
        if (introState == 8) {
            introX = (baseIndex - introStart) * 68 / 500;
            introOffset = (baseIndex - introStart) * 92 / 500;
            drawSprite(graphics, 64, 37, 78, 36, 0);
            drawSprite(graphics, 65, 132 - introX, 28 + introOffset, 36, 0);
            drawSprite(graphics, 66, 18, 70, 20, 0);
            drawSprite(graphics, 67, 24, 91, 20, 0);
            if (baseIndex - introStart >= 500) {
                introState = 9;
                introStart = baseIndex;
            }
        }
        if (introState == 9) {
            if (baseIndex - introStart < 2000) {
                drawSprite(graphics, 64, 37, 78, 36, 0);
                drawSprite(graphics, 65, 64, 120, 36, 0);
                drawSprite(graphics, 66, 18, 70, 20, 0);
                drawSprite(graphics, 67, 24, 91, 20, 0);
            } else {
                introX = (baseIndex - introStart - 2000) * 68 / 500;
                introOffset = (baseIndex - introStart - 2000) * 92 / 500;
                if (introOffset < 22) {
                    drawSprite(graphics, 64, 37, 78 + introOffset, 36, 0);
                }
                drawSprite(graphics, 65, 64 - introX, 120 + introOffset, 36, 0);
                if (introX > 40) {
                    drawSprite(graphics, 66, 18 + (introX - 40), 70, 20, 0);
                    drawSprite(graphics, 67, 24 - (introX - 40), 91, 20, 0);
                } else {
                    drawSprite(graphics, 66, 18, 70, 20, 0);
                    drawSprite(graphics, 67, 24, 91, 20, 0);
                }
                if (baseIndex - introStart >= 3500) {
                    introState = 10;
                    introStart = baseIndex;
                }
            }
        }
        if (introState == 10) {
            // Cycles through the four event pictures, 3500 ms each.
            int i1 = (baseIndex - introStart) / 3500;
            if (i1 < 0) {
                i1 = 0;
            }
            introX = 66;
            introOffset = 88;
            targetX = 66;
            raceTime = 88;
            if (baseIndex - introStart - i1 * 3500 < 800) {
                introX = 66;
                introOffset = (baseIndex - introStart - i1 * 3500) * 88 / 800;
                targetX = 264 - (baseIndex - introStart - i1 * 3500) * 198 / 800;
                raceTime = 88;
            }
            if (baseIndex - introStart - i1 * 3500 > 2300) {
                introX = 66 - (baseIndex - introStart - i1 * 3500 - 800 - 1500) * 66 / 800;
                introOffset = 88;
                targetX = 66;
                raceTime = 88 + (baseIndex - introStart - i1 * 3500 - 800 - 1500) * 88 / 800;
            }
            drawSprite(graphics, 42 + i1 % 4, introX, introOffset - 5, 3, 0);
            graphics.setColor(4608172);
            drawText(graphics, 0, texts[50 + i1 % 4], targetX, raceTime + (imageHeight(42 + i1 % 4) >> 1), 17);
            if (baseIndex - introStart >= 41500) {
                instance.keyPressed(keysFire[0] - 63);
            }
        }
    }

    public static void startNextLevel() {
        bestResult = -1;
        clearBackground = false;
        if (++levelCursor >= levelIndexes.length) {
            endSession();
            return;
        }
        if (!continueSaved) {
            for (byte b1 = 0; b1 < playerCount; b1++) {
                playerRecords[b1].best = 0;
                playerRecords[b1].bestId = 0;
                playerRecords[b1].bestText = "";
            }
        }
        currentUnit = 0;
        boostActive = false;
        lastSecond = -1;
        showIntro();
        System.gc();
        byte b1 = levelIndexes[levelCursor];
        if (b1 == 1) {
            resetRaceState();
        }
        if (b1 == 3) {
            loadGraphics();
        }
        if (b1 == 2) {
            resetScores();
        }
        if (b1 == 4) {
            initLevel();
        }
        System.gc();
        clearKeys();
        if (continueMode == 1) {
            try {
                writeRecord("ppgcontinue", packContinueData());
            } catch (Exception e1) {
            }
        }
    }

    public static void runCurrentStep() {
        if (levelIndexes == null || levelCursor >= levelIndexes.length) {
            return;
        }
        byte b1 = levelIndexes[levelCursor];
        System.gc();
        if (b1 == 1) {
            releaseRaceState();
        }
        if (b1 == 3) {
            unloadGraphics();
        }
        if (b1 == 2) {
            clearTrack();
        }
        if (b1 == 4) {
            releaseLevel();
        }
        System.gc();
    }

    public static void restartLevel() {
        loadImageGroup(3);
        loadSoundGroup(2);
        loadStrings(2);
        loadRecords(0);
        animationCounter = scores[0];
        bestOutcome = -1;
        clearRecords();
        if (continueSaved) {
            boostActive = false;
            if (currentUnit >= playerCount) {
                // The next event starts with its results cleared, as a new one does.
                continueSaved = false;
                // startNextLevel sets the event up itself, or ends the session after the last one.
                startNextLevel();
                return;
            }
            showIntro();
            System.gc();
            byte b1 = levelIndexes[levelCursor];
            if (b1 == 1) {
                resetRaceState();
            }
            if (b1 == 3) {
                loadGraphics();
            }
            if (b1 == 2) {
                resetScores();
            }
            if (b1 == 4) {
                initLevel();
            }
            System.gc();
            clearKeys();
        } else {
            clearContinueData();
            levelCursor = -1;
            startNextLevel();
        }
    }

    public static void endSession() {
        System.gc();
        unloadImageGroup(3);
        stopGroup(2);
        unloadSound(2);
        System.gc();
        deleteRecord("ppgcontinue");
        itemTable[1] = 2;
        if (continueMode == 1) {
            for (int i1 = 0; i1 < playerCount; i1++) {
                byte b1 = (byte) recordScore(0, playerRecords[i1].name, playerRecords[i1].total, 0, 0, null);
                if (b1 != -1 && (b1 < bestOutcome || bestOutcome == -1)) {
                    bestOutcome = b1;
                }
            }
            subState = 0;
            loadSoundGroup(0);
            gameMode = 8;
            playSoundEffect(5, 128, 1);
            phase2 = 0;
        } else {
            gameOver = true;
        }
        needsRedraw = true;
    }

    public static void advanceStep() {
        if (continueMode == 3) {
            subState = 10;
            return;
        }
        byte b1 = levelIndexes[levelCursor];
        if (b1 == 2) {
            if (++attempts > 3) {
                byte b2;
                if ((b2 = (byte) recordScore(2, playerRecords[currentUnit].name, playerRecords[currentUnit].bestId, playerRecords[currentUnit].best, 0, null)) != -1 && (b2 < bestResult || bestResult == -1)) {
                    bestResult = b2;
                }
                playerRecords[currentUnit].accumulate();
                currentUnit++;
                if (currentUnit < playerCount) {
                    resetState(true);
                    subState = 2;
                } else {
                    subState = 6;
                }
            } else {
                resetState(false);
                lastStamp = currentTime;
                animStart = currentTime;
                subState = 2;
            }
        } else if (b1 == 3) {
            if (++attempts > 2) {
                byte b2;
                if ((b2 = (byte) recordScore(3, playerRecords[currentUnit].name, playerRecords[currentUnit].bestId, playerRecords[currentUnit].best, 0, null)) != -1 && (b2 < bestResult || bestResult == -1)) {
                    bestResult = b2;
                }
                playerRecords[currentUnit].accumulate();
                currentUnit++;
                if (currentUnit < playerCount) {
                    resetRace(true);
                    subState = 2;
                } else {
                    subState = 6;
                }
            } else {
                resetRace(false);
                subState = 2;
            }
        } else {
            byte b2;
            // Events 1 and 4 rank by negated time.
            if ((b2 = (byte) recordScore(b1, playerRecords[currentUnit].name, playerRecords[currentUnit].bestId * (b1 != 1 && b1 != 4 ? 1 : -1), playerRecords[currentUnit].best, 0, null)) != -1 && (b2 < bestResult || bestResult == -1)) {
                bestResult = b2;
            }
            playerRecords[currentUnit].accumulate();
            currentUnit++;
            if (currentUnit < playerCount) {
                if (b1 == 1) {
                    resetGameValues();
                } else if (b1 == 4) {
                    resetRace();
                }
                subState = 2;
            } else {
                subState = 6;
            }
        }
        if (subState == 6) {
            runCurrentStep();
            phase2 = 0;
            needsRedraw = true;
            clearKeys();
        }
        if (continueMode == 1) {
            try {
                writeRecord("ppgcontinue", packContinueData());
            } catch (Exception e1) {
            }
        }
        continueSaved = false;
    }

    public static void drawDialogBackground() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(4608172);
        graphics.fillRect(104, 0, 10, 176);
        if (dialogOpen) {
            int b1 = lineHeight(256);
            drawFramedRect(b1, b1, 132 - b1 * 2, 176 - b1 * 3 - 1, 5315840, 13145600, 1);
            return;
        }
        int b1 = lineHeight(256);
        drawFramedRect(b1, b1, 132 - b1 * 2, 176 - b1 * 3 - 1, 5315840, 13145600, 1);
        if (!dialogOpen) {
            if (menuPage == 1 || menuPage == 0) {
                for (int i1 = 15; i1 < 117; i1 += textWidth(256, "-") + 1) {
                    drawText(graphics, 256, "-", i1, 14 + lineHeight(256) - 1, 20);
                }
            }
            if (menuPage == 0) {
                drawCursorLines(measureCurrentItem(256), scrollOffset);
            }
        }
    }

    public static void loadTables() {
        gameMode = 2;
        resetSession();
        loadItems(extraItems);
        parseItem(playMenu, 0);
        parseItem(nameEntryMenu, 0);
        parseItem(eventMenu, 0);
        parseItem(highScoresMenu, 0);
        parseItem(helpMenu, 0);
        parseItem(helpPage, 0);
        parseItem(event1HelpPage, 0);
        parseItem(event2HelpPage, 0);
        parseItem(event3HelpPage, 0);
        parseItem(event4HelpPage, 0);
        addItem(0, 16, 1);
        addItem(0, 22, 3);
        addItem(0, 23, 6);
    }

    public static void handleRaceItem(int i1) {
        if (i1 == 11) {
            closeRequested = true;
            requestGameOver();
        }
        if (i1 == 0) {
            levelIndexes = new byte[]{1, 2, 3, 4};
            continueMode = 1;
            gameMode = 6;
            continueSaved = true;
            closeRequested = true;
            restartLevel();
        }
        if (i1 == 17 || i1 == 18 || i1 == 19) {
            clearContinueData();
            playerCount = 1;
        }
        if (i1 == 17) {
            loadPlayerNames();
            gameMode = 5;
            continueMode = 1;
            pushMenu(7);
        }
        if (i1 == 18) {
            loadPlayerNames();
            gameMode = 5;
            continueMode = 2;
            menuIndex = 0;
            pushMenu(8);
        }
        if (i1 == 19) {
            gameMode = 7;
            continueMode = 3;
            menuIndex = 0;
            pushMenu(8);
        }
    }

    public static void loadSubmenu(int i1) {
        if (i1 == 7) {
            loadPlayerNames();
        }
        if (i1 == 8 || i1 == 9) {
            if (i1 == 9) {
                menuLevel = 0;
                phase2 = 0;
                lastSelection = -1;
            }
            System.gc();
        }
    }

    public static void drawSubmenu(int i1) {
        if (i1 == 7) {
            drawNameEntry();
        }
        if (i1 == 8) {
            drawMainMenu();
        }
        if (i1 == 9) {
            drawScreen();
        }
        drawOptionLabels(hintY, menuLastLine);
    }

    public static void handleSubmenuKey(int i1, int i2) {
        if (i2 == 7) {
            handleNameKey(i1);
        } else if (isEqual(i1, 59)) {
            activateItem(12, 1);
        } else if (i2 == 8) {
            handleMenuKey(i1);
        } else if (i2 == 9) {
            handleKey(i1);
        }
    }

    public static void releaseSubmenuKey(int i1, int i2) {
    }

    // Draws the blinking striped bars on both sides of a highlighted menu line.
    public static void drawCursorLines(int i1, int i2) {
        if (!blinkState) {
            return;
        }
        int i3 = i1 >> 1;
        for (int i4 = i2 + 1; i4 < i2 + lineHeight(256); i4 += 2) {
            graphics.setColor(16748288);
            graphics.drawLine(66 + i3 + 5, i4, 117, i4);
            graphics.drawLine(15, i4, 66 - i3 - 5, i4);
            graphics.setColor(8323072);
            graphics.drawLine(66 + i3 + 5, i4 + 1, 117, i4 + 1);
            graphics.drawLine(15, i4 + 1, 66 - i3 - 5, i4 + 1);
        }
    }

    public static void updateTimedEvent(int i1, int i2) {
        if (baseIndex - lastDrawTime > 200) {
            pauseAndWait();
            lastDrawTime = baseIndex;
        }
    }

    // Loading indicator: five dots rotating on a circle, tables are 16.16 fixed point.
    public static void drawDotRing() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 132, 176);
        if (cosTable == null || sinTable == null) {
            initSineTables();
        }
        if (cosTable.length != 360 || sinTable.length != 360) {
            return;
        }
        int i1 = baseIndex >> 2;
        if (i1 < 0) {
            i1 = -i1;
        }
        int i2 = i1 % 360;
        int i3 = 0;
        while (i3 < 5) {
            if (i2 < 0) {
                i2 += 360;
            }
            graphics.setColor(dotColors[i3]);
            graphics.fillArc(66 + (cosTable[i2] * 20 >> 16), 88 + (sinTable[i2] * 20 >> 16), 5, 5, 0, 360);
            i3++;
            i2 -= 20;
        }
    }

    public static void drawMainMenu() {
        graphics.setColor(16768768);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(4608172);
        graphics.fillRect(104, 0, 10, 176);
        drawSprite(graphics, 42 + menuIndex, 66, 38, 33, 0);
        drawFramedRect(lineHeight(256), 45, 132 - (lineHeight(256) << 1), 109, 5315840, 10521672, 1);
        drawText(graphics, 256, texts[48], 66, 57, 33);
        for (int i1 = 15; i1 < 117; i1 += textWidth(256, "-") + 1) {
            drawText(graphics, 256, "-", i1, 56, 20);
        }
        int i1 = 0;
        int i2 = 73;
        while (i1 < 4) {
            if (menuIndex == i1) {
                drawCursorLines(textWidth(256, texts[50 + i1]), i2 - lineHeight(256));
            }
            drawText(graphics, 256, texts[50 + i1], 66, i2, 33);
            i1++;
            i2 += 11;
        }
        // drawSubmenu passes hintY and menuLastLine to drawOptionLabels after this screen is
        // drawn.
        hintY = 26;
        menuLastLine = 27;
    }

    public static void handleMenuKey(int i1) {
        if (containsKey(i1, keyUpCodes)) {
            if (--menuIndex < 0) {
                menuIndex = 3;
            }
        } else if (containsKey(i1, keyDownCodes)) {
            if (++menuIndex > 3) {
                menuIndex = 0;
            }
        } else if (containsKey(i1, keyConfirmCodes)) {
            if (menuIndex == 0) {
                levelIndexes = new byte[]{1};
            }
            if (menuIndex == 1) {
                levelIndexes = new byte[]{2};
            }
            if (menuIndex == 2) {
                levelIndexes = new byte[]{3};
            }
            if (menuIndex == 3) {
                levelIndexes = new byte[]{4};
            }
            if (continueMode == 3) {
                loadImageGroup(4);
                playerCount = 1;
                playerRecords = new Score[playerCount];
                playerRecords[0] = new Score("playman1", 0, 0, 0, "");
                gameMode = 6;
                restartLevel();
                closeRequested = true;
            } else {
                loadPlayerNames();
                gameMode = 5;
                pushMenu(7);
            }
        }
    }

    public static void resetTables() {
        initSineTables();
    }

    public static void startLevel() {
        System.gc();
        loadStrings(3);
        System.gc();
        gameOver = false;
        bestTime = currentTime;
    }

    public static void requestGameOver() {
        gameOver = true;
    }

    public static void stopAndAdvance() {
        stopSound();
        subState = -1;
        runCurrentStep();
        unloadSound(3);
        if (continueMode == 3) {
            unloadImageGroup(4);
        }
        System.gc();
    }

    public static void handleInput(int i1) {
        boolean a1 = containsKey(i1, keyFireCodes);
        boolean a2 = containsKey(i1, keysBack);
        if (gameMode != 9 && gameMode != 10 && gameMode != 8) {
            byte b1 = levelIndexes[levelCursor];
            if (gameMode == 6) {
                if (subState == 1 && (!a2 || a1)) {
                    stopSound();
                    if (continueMode == 3) {
                        int b2 = lineHeight(256);
                        wrapText(256, texts[44 + b1 - 1], 132 - b2 * 4, 176 - b2 * 4);
                        menuCursor = 0;
                        subState = 9;
                    } else {
                        subState = 2;
                        if (!continueSaved) {
                            currentUnit = 0;
                        }
                    }
                } else if (subState == 9) {
                    if (a1) {
                        subState = 2;
                        currentUnit = 0;
                    } else if (containsKey(i1, keyUpCodes) && menuCursor > 0) {
                        menuCursor--;
                    } else if (containsKey(i1, keyDownCodes) && menuCursor < maxCursor) {
                        menuCursor++;
                    } else if (a2) {
                        pauseGame();
                    }
                } else if (subState == 2) {
                    subState = 3;
                    elapsedTicks = currentTime;
                    actionTimer = 0;
                } else if (subState == 4 && !a2) {
                    if (b1 == 1) {
                        handleEvent1Key(i1);
                    } else if (b1 == 3) {
                        handleEvent3Key(i1);
                    } else if (b1 == 2) {
                        handleEvent2Key(i1);
                    } else if (b1 == 4) {
                        handleEvent4Key(i1);
                    }
                } else if (subState == 11) {
                    advanceStep();
                } else if (subState == 10) {
                    if (containsKey(i1, keyFireCodes)) {
                        if (b1 == 1) {
                            resetGameValues();
                        } else if (b1 == 3) {
                            resetRace(true);
                        } else if (b1 == 2) {
                            resetState(true);
                        } else if (b1 == 4) {
                            resetRace();
                        }
                        subState = 2;
                    } else if (isEqual(i1, 59)) {
                        gameOver = true;
                    }
                } else if ((a1 || !a2) && (subState == 6 || subState == 8 || subState == 7)) {
                    handleKey(i1);
                } else if (a2) {
                    pauseGame();
                }
            }
            return;
        }
        if (!a1 && a2) {
            pauseGame();
        } else {
            handleKey(i1);
        }
    }

    public static void handleInputRelease(int i1) {
        if (gameMode == 6 && subState <= 5 && levelIndexes[levelCursor] == 3) {
            setKey(i1);
        }
    }

    public static boolean tickGame() {
        if (finished) {
            needsRedraw = true;
        }
        if (gameOver) {
            if (continueMode != 3 && playerCount > 1) {
                resetSession();
            }
            lastDrawTime = 0;
            return false;
        }
        if (exitRequested) {
            return true;
        }
        if (gameMode == 8 || gameMode == 10 || gameMode == 9 || subState == 7) {
            needsRedraw = true;
            return true;
        }
        if (gameMode == 6) {
            byte b1 = levelIndexes[levelCursor];
            if (b1 == 1) {
                tickRaceState();
            } else if (b1 == 3) {
                handleRaceTick();
            } else if (b1 == 2) {
                updateStateMachine();
            } else if (b1 == 4) {
                updateRace();
            }
            if (gameMode == 8 || gameMode == 9 || subState == 6 || subState == 8) {
                return true;
            }
            needsRedraw = true;
            return true;
        }
        return false;
    }

	public static void updateScreenState() {
		hintY = -1;
		menuLastLine = -1;
		if (gameMode != 8 && gameMode != 9) {
			byte levelIdx = levelIndexes[levelCursor];
			if (subState >= 2
					&& subState <= 5
					|| subState == 10
					|| subState == 11) {
				if (levelIdx == 1) {
					drawRaceScene();
				} else if (levelIdx == 3) {
					renderFrame();
				} else if (levelIdx == 2) {
					drawDashboard();
				} else if (levelIdx == 4) {
					drawTrack();
				}
				if (continueMode == 3
						&& subState == 10) {
					drawMessageBox(
							0,
							texts[66]);
					hintY = 23;
					menuLastLine = 24;
				}
				if (subState == 11) {
					drawMessageBox(
							0,
							new StringBuffer()
									.append(playerRecords[currentUnit].name)
									.append('\n').append(finalTimeText)
									.append('\n')
									.append(texts[67]).toString());
					drawCursorLines(
							stringWidth(
									256,
									texts[67]),
							10
									+ (lineHeight(256) + 1) * 2);
				}
			}
			if (subState == 2) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(playerRecords[currentUnit].name);
				buffer.append("\n");
				if (attempts != -1) {
					buffer.append(
							texts[59 + attempts - 1]);
				} else {
					buffer.append(texts[58]);
				}
				buffer.append("\n");
				buffer.append(texts[67]);
				drawMessageBox(0, buffer.toString());
				buffer = null;
				drawCursorLines(
						stringWidth(
								256,
								texts[67]),
						10
								+ (lineHeight(256) + 1) * 2);
				needsRedraw = true;
			} else if (subState == 9) {
				// Drawing the menu.
				graphics.setColor(16768768);
				graphics.fillRect(0, 0, 132, 176);
				graphics.setColor(4608172);
				graphics.fillRect(104, 0, 10, 176);
				int margin = lineHeight(256);
				drawFramedRect(
						margin,
						margin,
						132 - margin * 2,
						176
								- margin * 2 - 2,
						5315840,
						13145600,
						1);
				drawMenuItems(
						graphics,
						256,
						margin * 2,
						margin * 2,
						menuCursor);
				boolean canUp = false;
				if (menuCursor > 0) {
					canUp = true;
				}
				boolean canDown = false;
				if (menuCursor < maxCursor) {
					canDown = true;
				}
				drawArrows(canUp, canDown);
				hintY = 39;
				menuLastLine = 42;
			} else if (subState == 1) {
				drawLevelIntro();
				needsRedraw = true;
			} else if (subState == 6) {
				graphics.setColor(16768768);
				graphics.fillRect(0, 0, 132, 176);
				graphics.setColor(4608172);
				graphics.fillRect(104, 0, 10, 176);
				drawScreen();
				needsRedraw = false;
				hintY = 39;
				menuLastLine = -1;
			} else if (subState == 8
					|| subState == 7) {
				drawScreen();
				if (subState == 8) {
					needsRedraw = false;
				}
			}
			drawOptionLabels(hintY, menuLastLine);
			finished = false;
			return;
		}
		drawScreen();
		drawOptionLabels(hintY, menuLastLine);
	}
	
	public static void loadPlayerNames() {
		playerNames = new String[10];
		nameCursor = -2;
		nameEntryMode = 1;
		actionTimer = -1;
		lastKeyTime2 = baseIndex;
		byte[] data = null;
		int count = 0;
		try {
			data = readRecord("ppgdefnames");
			ByteArrayInputStream stream = new ByteArrayInputStream(
					data);
			count = stream.read();
			for (int i = 0; i < count; i++) {
				byte[] nameBytes = new byte[stream.read()];
				stream.read(nameBytes, 0, nameBytes.length);
				playerNames[i] = new String(nameBytes);
			}
		} catch (Exception e) {
		}
		for (int i = count; i < 10; i++) {
			playerNames[i] =
					new StringBuffer("playman").append(i + 1)
							.toString();
		}
		data = null;
		clearKeys();
	}
	
	public static void drawNameEntry() {
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 132, 176);
		graphics.setColor(4608172);
		graphics.fillRect(104, 0, 10, 176);
		int margin = lineHeight(256);
		drawFramedRect(
				margin,
				margin,
				132 - margin * 2,
				lineHeight(256) * 11 + 1,
				5315840,
				13145600,
				1);
		if (nameCursor == -2) {
			if (blinkState) {
				drawCursorLines(
						stringWidth(
								256,
								texts[15]),
						30);
			}
		} else if (nameCursor == -1) {
			if (blinkState) {
				int labelWidth =
						stringWidth(
								256,
								new StringBuffer("< ")
										.append(texts[16])
										.append(": ")
										.append(playerCount)
										.append(" >").toString());
				drawFramedRect(
						66
								- labelWidth
								/ 2
								- lineHeight(256),
						30 + (lineHeight(256) + 2),
						labelWidth + lineHeight(256) * 2,
						lineHeight(256),
						6946816,
						16746496,
						1);
			}
		} else {
			int x =
					((nameCursor & 1) == 0) ? 15
							: 66;
			int y =
					30
							+ (lineHeight(256) + 2)
							+ (lineHeight(256) + 2)
							+ (nameCursor / 2)
							* (lineHeight(256) + 2);
			if (blinkState || nameEntryMode == 2) {
				drawFramedRect(
						x - 1,
						y,
						50,
						lineHeight(256),
						6946816,
						16746496,
						1);
			}
		}
		graphics.setColor(16711680);
		drawText(
				graphics,
				256,
				texts[14],
				66,
				14,
				17);
		for (int dashX = 15; dashX < 117; dashX +=
				stringWidth(256, "-") + 1) {
			drawText(
					graphics,
					256,
					"-",
					dashX,
					14
							+ lineHeight(256)
							- 1,
					20);
		}
		if (nameCursor == -2) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(11184810);
		}
		drawText(
				graphics,
				256,
				texts[15],
				66,
				30,
				17);
		if (nameCursor == -1) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(11184810);
		}
		drawText(
				graphics,
				256,
				new StringBuffer("< ").append(
						texts[16]).append(": ").append(
						playerCount).append(" >")
						.toString(),
				66,
				30 + (lineHeight(256) + 2),
				17);
		int rowY = 30 + (lineHeight(256) + 2)
		+ (lineHeight(256) + 2);
		for (int i = 0; i < 10; i++) {
			String name = (i < playerCount) ? playerNames[i] : null;
			if (nameEntryMode == 2 && i == nameCursor) {
				if (blinkState) {
					name = new StringBuffer()
							.append(name).append('_').toString();
				}
			} else if (name == null) {
				name = "--------";
			}
			int x =
					((i & 1) == 0) ? 15
							: 66;
			if (i == nameCursor) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(11184810);
			}
			drawText(
					graphics,
					256,
					name,
					x,
					rowY,
					20);
			// Two names per row.
			if ((i & 1) == 1) {
				rowY += lineHeight(256) + 2;
			}
		}
		if (nameEntryMode == 1) {
			hintY = 26;
			menuLastLine = 27;
		} else {
			hintY = 17;
			menuLastLine = 18;
		}
	}
	
	public static void handleNameKey(int key) {
		if (nameEntryMode == 1) {
			if (isEqual(key, 59)) {
				gameMode = 3;
				activateItem(12, 1);
				return;
			}
			// Selection mode.
			if (containsKey(key, keyUpCodes)
					|| (nameCursor != -1 && containsKey(
							key,
							keyPreviousCodes))) {
				if (--nameCursor < -2) {
					nameCursor = playerCount - 1;
				}
				blinkState = true;
			} else if (containsKey(key, keyDownCodes)
					|| (nameCursor != -1 && containsKey(
							key,
							keyNextCodes))) {
				if (++nameCursor == playerCount) {
					nameCursor = -2;
				}
				blinkState = true;
			} else if (nameCursor == -1) {
				if (containsKey(key, keyPreviousCodes)) {
					--playerCount;
					if (playerCount == 0) {
						playerCount = 10;
					}
					blinkState = true;
				} else if (containsKey(key, keyNextCodes)
						|| containsKey(
								key,
								keyConfirmCodes)) {
					if (++playerCount > 10) {
						playerCount = 1;
					}
					blinkState = true;
				}
			} else if (containsKey(key, keyConfirmCodes)) {
				if (nameCursor == -2) {
					playerRecords =
							new Score[playerCount];
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					out.write(playerCount);
					for (int i = 0; i < playerCount; i++) {
						String name = playerNames[i];
						if ("".equals(name)) {
							name =
									new StringBuffer(
											"playman").append(
											i + 1).toString();
						}
						playerRecords[i] =
								new Score(name);
						byte[] bytes = name.getBytes();
						out.write(bytes.length);
						out.write(bytes, 0, bytes.length);
					}
					try {
						writeRecord(
								"ppgdefnames",
								out.toByteArray());
					} catch (Exception e) {
					}
					// Clean up.
					playerNames = null;
					gameMode = 6;
					if (continueMode == 1) {
						levelIndexes =
								new byte[] { 1, 2, 3,
										4 };
					}
					clearContinueData();
					restartLevel();
					closeRequested = true;
				} else if (nameCursor >= 0) {
					if (playerNames[nameCursor].startsWith("playman")) {
						playerNames[nameCursor] = "";
					}
					nameEntryMode = 2;
					actionTimer = -1;
					letterIndex = 0;
				}
			}
		} else if (containsKey(key, cancelKeyCodes)) {
			if ("".equals(playerNames[nameCursor])) {
				playerNames[nameCursor] =
						new StringBuffer("playman")
								.append(nameCursor + 1)
								.toString();
			}
			nameEntryMode = 1;
			blinkState = true;
		} else if (isEqual(key, 59)) {
			if (playerNames[nameCursor].length() > 0) {
				playerNames[nameCursor] =
						playerNames[nameCursor].substring(
								0,
								playerNames[nameCursor].length() - 1);
			}
			// The next key starts a new letter instead of changing the one before.
			actionTimer = -1;
			lastKeyTime2 = baseIndex;
		} else {
			int digit;
			if ((digit = keyToDigit(key)) != -1) {
				String name = playerNames[nameCursor];
				if (actionTimer == digit && baseIndex - lastKeyTime2 < 1000) {
					// Iterating current character.
					if (++letterIndex >= letterSets[digit].length) {
						letterIndex = 0;
					}
					if (name.length() > 0) {
						name =
								name.substring(0, name.length() - 1);
					}
					playerNames[nameCursor] =
							new StringBuffer().append(name)
									.append(letterSets[digit][letterIndex])
									.toString();
				} else {
					// First character.
					letterIndex = 0;
					if (name.length() == 8) {
						name =
								name.substring(
										0,
										name.length() - 1);
					}
					playerNames[nameCursor] =
							new StringBuffer()
									.append(name)
									.append(
											letterSets[digit][letterIndex])
									.toString();
				}
				actionTimer = digit;
				lastKeyTime2 = baseIndex;
			}
		}
	}
	
	public static void showIntro() {
		subState = 1;
		playSoundEffect(12, 128, 1);
		StringBuffer buffer = new StringBuffer();
		byte levelIdx = (byte) (levelIndexes[levelCursor] - 1);
		loadRecords(1 + levelIdx);
		bestScore = scores[0];
		buffer.append(texts[50 + levelIdx]);
		buffer.append("\n");
		buffer.append(texts[54 + levelIdx]);
		buffer.append("\n");
		buffer.append("\n");
		buffer.append("* ");
		buffer.append(formatScore(1 + levelIdx, bestScore));
		wrapText(
				256,
				buffer.toString(),
				132 - (lineHeight(256) << 1)
						- lineHeight(256) * 2,
				109 - lineHeight(256) * 2);
		buffer = null;
		clearKeys();
		elapsedTicks = currentTime;
		needsRedraw = true;
	}
	
	public static void drawLevelIntro() {
		byte levelIdx = (byte) (levelIndexes[levelCursor] - 1);
		graphics.setColor(16768768);
		graphics.fillRect(0, 0, 132, 176);
		graphics.setColor(4608172);
		graphics.fillRect(104, 0, 10, 176);
		drawSprite(
				graphics,
				42 + levelIdx,
				66,
				38,
				33,
				0);
		drawFramedRect(
				lineHeight(256),
				45,
				132 - (lineHeight(256) << 1),
				109,
				5315840,
				10521672,
				1);
		drawMenuItems(
				graphics,
				256,
				66
						- ((132 - (lineHeight(256) << 1)) / 2 - lineHeight(256)),
				45 + lineHeight(256),
				0);
		drawText(
				graphics,
				256,
				texts[67],
				66,
				149 - lineHeight(256),
				17);
		drawCursorLines(
				stringWidth(256, texts[67]),
				149 - lineHeight(256));
		hintY = 39;
		menuLastLine = 42;
	}
	
	public static void resetRaceState() {
		attempts = -1;
		offsets = new int[42];
		resetGameValues();
		loadImageGroup(1);
	}
	
	public static void releaseRaceState() {
		offsets = null;
		unloadImageGroup(1);
	}
	
	public static void resetGameValues() {
		timeText = "00:00.00";
		layer3Offset = -10;
		layer2Offset = -10;
		layer1Offset = 0;
		horizonOffset = 0;
		finishPosition = 4096000;
		countdownStep = 0;
		boostCharges = 0;
		finished2 = false;
		carX2 = 15;
		carY = 15;
		raceState = 1;
		carFrame = 0;
		animFrame = 0;
		carIndex = 0;
		boostFlag = 0;
		boostScale = 256;
		carAngle = 46080;
		speedLevel = 15;
		facingUp = false;
		boostActive = false;
		airborne = false;
		jumpPending = false;
		accelerating = true;
		lastCarAngle = -1;
		horizonY = 135;
		maxAngle = 180;
		airborne = false;
		lastSteer = -1;
		blinkOn = true;
		// Road markers spread over the track, then the two finish markers.
		for (int i = 0; i < 40; i++) {
			offsets[i] =
					i * 16000 / 40
							- carX2 << 8;
		}
		for (int i = 0; i < 2; i++) {
			offsets[40 + i] =
					16000 - carX2 * (i + 1) << 8;
		}
		needsRedraw = true;
		lapTimer = currentTime;
		elapsedTicks = currentTime;
		lastStepTime = currentTime;
	}
	
	public static void tickRaceState() {
		if (subState == 3) {
			int secs = currentTime - elapsedTicks;
			if (secs >= 3000) {
				subState = 4;
				elapsedTicks = currentTime;
				raceStartTime = currentTime;
				raceState = 2;
				lapTimer = currentTime;
				clearBackground = true;
			}
			needsRedraw = true;
		}
		if (subState == 4) {
			if (raceState != 4) {
				formatElapsedTime();
			}
			updateTrack();
			if (raceState != 2) {
				updateWheel();
			} else if (currentTime - lapTimer > 500) {
				raceState = 3;
			}
			elapsedTicks = currentTime;
		}
		if (subState == 5) {
			-- speedLevel;
			if (speedLevel < 14) {
				if (boostCharges > 0) {
					--boostCharges;
					speedLevel = 30;
				} else {
					speedLevel = 0;
				}
			}
			if (speedLevel >= 14) {
				updateTrack();
			}
			elapsedTicks = currentTime;
			if (currentTime - countdownStart >= 3000) {
				carIndex = 0;
				subState = 11;
				needsRedraw = true;
			}
		}
	}
	
	public static void drawRaceScene() {
		if (clearBackground) {
			graphics.setColor(7708876);
			graphics.fillRect(
					0,
					88,
					132,
					176);
			clearBackground = false;
		}
		if (finished) {
			graphics.setColor(3758695);
			graphics.fillRect(0, 0, 132, 110);
		}
		int skyBottom;
		skyBottom = 110;
		for (int x = (layer3Offset >> 8) % 128; x < 132; x += 128) {
			drawSprite(
					graphics,
					53,
					x,
					skyBottom,
					36,
					0);
		}
		skyBottom -= 45;
		int spriteA = (continueMode == 3) ? 61 : 49;
		for (int x = (layer2Offset >> 8) % 64; x < 132; x += 64) {
			drawSprite(
					graphics,
					spriteA,
					x,
					skyBottom,
					20,
					0);
		}
		for (int x = (layer1Offset >> 8) % 64; x < 132; x += 64) {
			drawSprite(
					graphics,
					spriteA,
					x,
					skyBottom,
					36,
					0);
		}
		skyBottom -= 26;
		skyBottom -= 13;
		drawHeaderBar(((layer1Offset >> 8) % 64), skyBottom);
		if (skyBottom > 0) {
			graphics.setColor(3758695);
			graphics.fillRect(0, 0, 132, skyBottom);
		}
		graphics.setColor(7708876);
		graphics.fillRect(0, 110, 132, 66);
		graphics.setColor(16768768);
		graphics.fillRect(0, 131, 132, 21);
		graphics.setColor(4608172);
		graphics.fillRect(0, 129, 132,
				2);
		graphics.fillRect(0, 152,
				132, 3);
		graphics.fillRect(0, 137,
				132, 1);
		graphics.fillRect(0, 145,
				132, 1);
		for (int i = 0; i < 42; i++) {
			int x1 = offsets[i] >> 8;
			int x2 = x1 + (x1 - 88 >> 2);
			if ((x1 >= 0 && x1 < 132)
					|| (x2 >= 0 && x2 < 132)) {
				if (i >= 36) {
					graphics.setColor(16711680);
				} else {
					graphics.setColor(4608172);
				}
				graphics.drawLine(x1, 131,
						x2, 152);
				graphics.drawLine(x1 + 1, 131,
						x2 + 1, 152);
				if (i == 1 || i % 10 == 0
						|| i >= 40) {
					drawSprite(
							graphics,
							39,
							x1,
							129,
							33,
							0);
					drawSprite(
							graphics,
							40,
							x2,
							160,
							33,
							0);
				}
			}
		}
		if (finishPosition >> 8 < 132
				&& finishPosition >> 8 >= 0) {
			int finishX =
					(finishPosition >> 8)
							+ ((finishPosition >> 8) - 88 >> 2);
			// Finish line.
			graphics.setColor(16711680);
			graphics.drawLine(finishPosition >> 8,
					131,
					finishX,
					152);
			graphics.drawLine((finishPosition >> 8) + 1,
					131,
					finishX + 1,
					152);
			drawSprite(
					graphics,
					39,
					finishPosition >> 8,
					129,
					33,
					0);
			drawSprite(
					graphics,
					40,
					finishX,
					160,
					33,
					0);
		}
		if (subState == 3) {
			int secs = (currentTime - elapsedTicks) / 1000;
			if (secs != lastSecond) {
				lastSecond = (byte) secs;
			}
			drawMessageBox(
					0,
					texts[62 + secs]);
		} else if (subState >= 4) {
			drawSprite(
					graphics,
					54,
					66,
					176,
					33,
					0);
			drawText(
					graphics,
					256,
					timeText,
					66,
					171,
					33);
			drawSprite(
					graphics,
					50,
					66,
					25,
					3,
					0);
			drawSprite(
					graphics,
					20,
					47,
					5,
					20,
					0);
			drawSprite(
					graphics,
					21,
					46,
					26,
					20,
					0);
			if (((carAngle >> 8) % 360) > 180) {
				drawSprite(
						graphics,
						19,
						91,
						25,
						6,
						0);
			}
			if (((carAngle >> 8) % 360) < 180) {
				drawSprite(
						graphics,
						52,
						22,
						25,
						6,
						0);
			}
			// Three boost cells.
			int cellX = 58;
			for (int cell = 0; cell < 3; cell++) {
				int cellSprite = 37;
				if (cell <= boostCharges) {
					cellSprite = 38;
				} else if (cell == (boostCharges + 1)
						&& boostFlag == 1
						&& blinkOn) {
					cellSprite = 38;
				}
				drawSprite(
						graphics,
						cellSprite,
						cellX,
						31,
						20,
						0);
				cellX += 6;
			}
			// Gauge needle.
			graphics.setColor(16777215);
			graphics.drawLine(66,
					25,
					66
							+ ((cosTable[(carAngle >> 8) % 360] * 22) >> 16),
					25
							+ ((sinTable[(carAngle >> 8) % 360] * 22) >> 16));
			drawSprite(
					graphics,
					51,
					66,
					25,
					3,
					0);
			if (lastCarAngle != -1) {
				int needleX =
						66
								+ ((cosTable[(lastCarAngle >> 8) % 360] * 18) >> 16);
				int needleY =
						25
								+ ((sinTable[(lastCarAngle >> 8) % 360] * 18) >> 16);
				if (boostActive) {
					drawSprite(
							graphics,
							48,
							needleX,
							needleY,
							3,
							0);
				} else {
					drawSprite(
							graphics,
							47,
							needleX,
							needleY,
							3,
							0);
				}
			}
		}
		byte frame;
		int carDrawX, carDrawY;
		if (raceState == 4) {
			frame = carIndex;
			carDrawX = carX2;
			carDrawY = 89;
		} else {
			frame = frameOrder[carIndex];
			carDrawX = carX2 + carFrames[frame][0];
			carDrawY =
					114
							+ carFrames[frame][1];
			if (animFrame == 0) {
				carDrawX++;
			}
		}
		drawSprite(
				graphics,
				27 + frame,
				carDrawX,
				carDrawY,
				20,
				0);
		int bx = carX2;
		if (animFrame == 0) {
			bx++;
		}
		int by = 114;
		drawSprite(
				graphics,
				23,
				bx - 8 + 12,
				by + 29,
				6,
				0);
		drawSprite(
				graphics,
				24 + carFrame,
				bx - 8,
				by + 11,
				20,
				0);
		drawSprite(
				graphics,
				24 + (carFrame + 2) % 3,
				bx + 33 + 8,
				by + 11,
				24,
				0);
		drawSprite(
				graphics,
				22,
				bx,
				by,
				20,
				0);
		if (animFrame == 6) {
			bx++;
			by -= 23;
		} else {
			bx++;
			by -= 9;
		}
		drawSprite(
				graphics,
				30 + animFrame,
				bx,
				by,
				20,
				0);
	}
	
	public static void startBoost() {
		vibrate(200);
		lastCarAngle = carAngle;
		boostActive = true;
		if (boostCharges == 0) {
			speedLevel = 14;
			boostScale = 256;
		} else {
			--boostCharges;
			speedLevel = 22;
			boostScale = speedLevel << 7;
		}
	}
	
	public static void decayBoost() {
		speedLevel -= 8;
		if (speedLevel < 14) {
			if (boostCharges > 0) {
				--boostCharges;
				speedLevel = 22;
				boostScale = speedLevel << 7;
			} else {
				speedLevel = 14;
				boostScale = 256;
			}
		}
	}
	
	public static void handleEvent1Key(int key) {
		if (subState == 5) {
			finalTimeText = timeText;
			subState = 11;
			return;
		}
		if (subState != 4) {
			return;
		}
		if (accelerating) {
			boolean pressedPrevious = containsKey(key, keyPreviousCodes);
			boolean pressedNext = containsKey(key, keyNextCodes);
			if ((pressedPrevious && !facingUp)
					|| (pressedNext && facingUp)) {
				boostActive = false;
				lastCarAngle = carAngle;
				airborne = true;
				jumpPending = false;
				accelerating = false;
			} else if (pressedPrevious || pressedNext) {
				startBoost();
			}
		}
	}

    public static void updateTrack() {
        boostScale = (1 + boostCharges*8 + (speedLevel-14>>1)) * speedFactor << 1;
        lastStepTime+=speedFactor*(1+boostCharges);
        layer1Offset -= boostScale * 256 >> 8;
        layer2Offset -= boostScale * 512 >> 8;
        layer3Offset -= boostScale * 768 >> 8;
        finishPosition -= boostScale * 1024 >> 8;
        carY = 15 + boostCharges*31;
        if (carX2 < carY) {
            carX2++;
        } else if (carX2 > carY) {
            carX2--;
        }
        for (int idx = 0; idx < 42; idx++) {
            offsets[idx] -= boostScale * 1024 >> 8;
        }
        carFrame = (byte) ((lastStepTime >> 7) % 3);
        if (raceState == 4) {
            animFrame = 6;
        } else {
            animFrame = (lastStepTime >> 7) % 6;
        }
        if (raceState == 4) {
            carIndex = 0;
        } else {
            carIndex = (byte) ((lastStepTime >> 9) % 3);
        }
        countdownStep += boostScale * 1024 >> 8;
        if (subState != 5 && carX2 >= finishPosition - 33) {
            stopSound();
            subState = 5;
            int elapsed = currentTime - raceStartTime;
            int remaining = 90000 - elapsed;
            if (remaining <= 0) {
                bonus2 = 0;
            } else {
                bonus2 = remaining / 228;
            }
            finalTimeText = timeText;
            playerRecords[currentUnit].update(
                    elapsed,
                    bonus2,
                    elapsed < 60000 ? timeText.substring(3) : timeText);
            carIndex = 0;
            countdownStart = currentTime;
            raceState = 4;
            return;

        }
    }

    public static void updateWheel() {
        boolean wasFacingUp = facingUp;
        if (airborne && !jumpPending) {
            int horizon = horizonY + 45;
            if (lastCarAngle >> 8 >= horizonY && lastCarAngle >> 8 < maxAngle) {
                int step = (45 - (maxAngle - (lastCarAngle >> 8))) / 12;
                step+=1;
                boostActive = false;
                speedLevel += step;
                if (speedLevel > 30) {
                    speedLevel = 30;
                    if (boostCharges < 2) {
                        boostCharges++;
                        speedLevel = 14;
                    }
                }

            } else {
                startBoost();
            }
            hasPlayerRecord = true;
            jumpPending = true;
            facingUp = !facingUp;
        }
        int newAngle = carAngle + (speedFactor * speedLevel << 1);
        if (newAngle >> 8 >= maxAngle) {
            if (!airborne && !hasPlayerRecord) {
                decayBoost();
            }
            if (!hasPlayerRecord && facingUp == wasFacingUp) {
                facingUp = !facingUp;
            }
            accelerating = true;
            airborne = false;
            jumpPending = false;
            if (!hasPlayerRecord) {
                lastCarAngle = -1;
            }
            hasPlayerRecord = false;
            maxAngle = facingUp ? 360 : 180;
            horizonY = maxAngle - 45;
        }
        carAngle = newAngle;
        // angles are kept in fixed point with 8 fractional bits; 92160 is 360 << 8
        if (carAngle >= 92160) {
            carAngle -= 92160;
        } else if (carAngle >> 8 < 0) {
            carAngle += 92160;
        }
        if (speedLevel >= 26 && boostCharges < 2) {
            boostFlag =1;
            if (lastSteer == -1) {
                lastSteer = currentTime;
            }
            if (currentTime - lastSteer >= 400) {
                blinkOn = !blinkOn;
                lastSteer = currentTime;
            }
        } else {
            boostFlag = 0;
            lastSteer = -1;
        }
    }

    public static void loadGraphics() {
        // frameData must be loaded before handleRaceTick or renderFrame run, since both index it by
        // animFrame.
        frameData = loadByteBlock(0, 0, 767, (byte[]) null);
        frameDelays = loadShortBlock(0, 767, 120, (short[]) null);
        resetRace(true);
        loadImageGroup(0);
    }

    public static void resetRace(boolean resetAttempts) {
        timeText = "00:00.00";
        if (resetAttempts) {
            attempts = 1;
        }
        stageChanged = false;
        stepSize = 8;
        speedRaw = 33792;
        warnActive = false;
        fuelLeft = 2;
        accelStep = 2;
        accel = 2;
        lastKeyTime = currentTime;
        keyCode = 115;
        animFrame = 0;
        offsetAngle = -32;
        flagVisible = false;
        elapsedTicks = currentTime;
        needsRedraw = true;
        bonusShown = false;
    }

    public static void unloadGraphics() {
        unloadImageGroup(0);
        frameData = null;
        frameDelays = null;
    }

    public static void handleRaceTick() {
        int frame = animFrame / 13;
        if (subState == 3) {
            subState = 4;
            elapsedTicks = currentTime;
            raceStartTime = currentTime;
            lastStepTime = currentTime;
            fuelLeft = 2;
            needsRedraw = true;
        }
        if (fuelLeft == 3) {
            cursorX2 = 35 - (sinTable[(currentTime >> 2) % 180] * 70 / 2 >> 16);
            return;
        }
        if (subState == 4) {
            elapsedTicks = currentTime;
            if (fuelLeft == 2 || fuelLeft == 4) {
                if (fuelLeft == 4) {
                    offsetAngle = -32 + (frame - 4 << 3);
                }
                // a delay of 32767 marks the end of a stage
                if (frameDelays[frame] == 32767
                        || currentTime - lastStepTime >= frameDelays[frame]) {
                    animFrame += 13;
                    if (++frame == 16) {
                        bonusShown = true;
                    }
                    if (frame == 25) {
                        fuelLeft = 5;
                        offsetAngle = 0;
                        elapsedTicks = currentTime;
                        lastHitTime2 = currentTime;
                        lastStepTime = currentTime;
                        raceStartTime = currentTime;
                    } else if (frameDelays[frame] == 32767) {
                        fuelLeft++;
                        stageChanged = true;
                    }
                    lastStepTime = currentTime;

                }
            } else if (fuelLeft == 5) {
                if (anyKeyDown(keyPreviousCodes)) {
                    if (accel > 0) {
                        accel = -(nextRandom() % 3);
                    } else {
                        accel -= 2;
                    }
                    accelStep = 0;
                } else if (anyKeyDown(keyNextCodes)) {
                    if (accel < 0) {
                        accel = nextRandom() % 3;
                    } else {
                        accel += 2;
                    }
                    accelStep = 0;
                }
                if (anyKeyDown(keyPreviousCodes) || anyKeyDown(keyNextCodes)) {
                    speedRaw += accel * speedFactor << 2;
                } else {
                    speedRaw += accelStep * speedFactor << 2;
                }
                if (speedRaw >> 9 < 31) {
                    speedRaw = 15872;
                }
                if (speedRaw >> 9 > 101) {
                    speedRaw = 51712;
                }
                if (!anyKeyDown(keyPreviousCodes) && !anyKeyDown(keyNextCodes) && currentTime - lastKeyTime >= 100) {
                    if (anyKeyDown(keyPreviousCodes)) {
                        accelStep += 2;
                    } else if (anyKeyDown(keyNextCodes)) {
                        accelStep -= 2;
                    } else if (containsKey(keyCode, keyPreviousCodes)) {
                        accelStep += 2;
                    } else if (containsKey(keyCode, keyNextCodes)) {
                        accelStep -= 2;
                    }
                    lastKeyTime = currentTime;
                }
                if (warnActive && currentTime - lastHitTime2 >= 300) {
                    cursorX2 -= 3;
                    lastHitTime2 = currentTime;
                } else if (currentTime - lastHitTime2 >= 1000) {
                    if (Math.abs(66 - (speedRaw >> 9)) > 17) {
                        cursorX2 -= 3;
                    } else {
                        cursorX2--;
                    }
                    lastHitTime2 = currentTime;
                }
                if (cursorX2 <= 0) {
                    endRace();
                }
                if (speedRaw >> 9 > 66 + cursorX2 || speedRaw >> 9 < 66 - cursorX2) {
                    if (!warnActive) {
                        warnActive = true;
                        overTime = currentTime;
                        flashOn = true;
                        lives = currentTime;
                    }
                    if (currentTime - overTime >= 1500) {
                        endRace();
                    }
                    if (currentTime - lives >= 300) {
                        flashOn = !flashOn;
                        lives = currentTime;
                    }
                } else {
                    warnActive = false;
                }
                if (currentTime - lastStepTime >= 300) {
                    flagVisible = !flagVisible;
                    lastStepTime = currentTime;
                }
                if (fuelLeft != 7 && fuelLeft != 8) {
                    formatElapsedTime();
                }
            } else if (fuelLeft == 7 || fuelLeft == 8) {
                if (cursorX < 120) {
                    cursorX += 10;
                    if (cursorX == 120) {
                        cursorX++;
                    }
                }
                if (cursorX > 120) {
                    cursorX = 120;
                }
                if (currentTime - lastStepTime >= frameDelays[frame]) {
                    animFrame += 13;
                    frame++;
                    if (fuelLeft == 7 && frame == 42 || fuelLeft == 8
                            && frame == 58) {
                        fuelLeft = 10;
                        subState = 5;
                    }
                    lastStepTime = currentTime;
                }
            }
        }
        // Results appear 1000 ms after subState 5, unless handleEvent3Key skips the wait.
        if (subState == 5 && currentTime - elapsedTicks >= 1000) {
            finalTimeText = timeText;
            subState = 11;
            needsRedraw = true;
        }

    }

    public static void renderFrame() {
        int frame = animFrame / 13;
        if (fuelLeft == 3) {
            setClipRect(graphics, 0, 0, 132, 176);
            drawSprite(graphics, 3, 66, 17, 17, 0);
            drawSprite(graphics, 60 - (cursorX2 > 17 ? 1 : 0), 24, 33, 40, 0);
            drawSprite(graphics, 60 - (cursorX2 > 17 ? 1 : 0), 108, 33, 36, 0);
            setClipRect(graphics, 66 - cursorX2, 17, cursorX2 << 1, 13);
            drawSprite(graphics, 4, 66, 18, 17, 0);
            if (!finished && !stageChanged) {
                return;
            }
            if (stageChanged) {
                stageChanged = false;
            }
            setClipRect(graphics, 0, 0, 132, 176);
        }
        int baseY = interpolate(127, 129);
        if (fuelLeft < 7) {
            cursorX = baseY - frameData[animFrame + 12];
            if (fuelLeft == 10) {
                cursorX = baseY;
            }
        }
        int topY = interpolate(-10, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, topY);
        drawHeaderBar(0, topY);
        topY += 39;
        int sprite = continueMode == 3 ? 61 : 49;
        for (int x = 0; x < 132; x += 64) {
            drawSprite(graphics, sprite, x, topY, 36, 0);
            drawSprite(graphics, sprite, x, topY, 20, 0);
        }
        topY += 26;
        for (int x = -15; x < 132; x += 128) {
            drawSprite(graphics, 53, x, topY, 20, 0);
        }
        topY += 19;
        graphics.setColor(16768768);
        graphics.fillRect(0, topY, 132, 176 - topY);
        drawSprite(graphics, 18, 51, baseY - 7, 20, 0);
        drawSprite(graphics, 11 + frameData[animFrame + 9],
                66 - frameData[animFrame + 10], baseY
                        - frameData[animFrame + 11], 20, 0);
        drawSprite(graphics, 13 + frameData[animFrame + 3],
                66 - frameData[animFrame + 4], baseY
                        - frameData[animFrame + 5], 20, 0);
        int offset;
        if (fuelLeft == 5) {
            offset = ((speedRaw >> 9) - 66) / 7;
        } else {
            offset = 0;
        }
        int leftX = 52 + offset;
        int rightX = 80 + offset;
        graphics.setColor(9134848);
        int width = imageWidth(0);
        graphics.fillRect(leftX - (width >> 1), baseY - 1, rightX - leftX
                + width, 3);
        graphics.setColor(8355711);
        graphics.drawLine(49 + offset, cursorX - offset - 1, 82 + offset,
                cursorX + offset - 1);
        graphics.setColor(13421772);
        graphics.drawLine(49 + offset, cursorX - offset, 82 + offset, cursorX
                + offset);
        graphics.setColor(8355711);
        graphics.drawLine(49 + offset, cursorX - offset + 1, 82 + offset,
                cursorX + offset + 1);
        graphics.setColor(9134848);
        for (int k = 1; k <= 3; k++) {
            leftX -= cellTable[k - 1];
            rightX += cellTable[k - 1];
            int w = imageWidth(k - 1);
            int h = imageHeight(k - 1) >> 1;
            graphics.fillRect(leftX - (w >> 1), baseY - (h >> 1), w, h);
            graphics.fillRect(rightX - (w >> 1), baseY - (h >> 1), w, h);
            drawSprite(graphics, k - 1, leftX, cursorX + (-offset * k / 2), 3, 0);
            drawSprite(graphics, k - 1, rightX, cursorX + (offset * k / 2), 3, 0);
        }

        int sprite2 = 15 + frameData[animFrame];
        if (fuelLeft == 5 && frame == 25) {
            int diff = (speedRaw >> 9) - 66;
            if (diff < -15 || diff > 15) {
                sprite2 = 17;
            }
            if (flagVisible) {
                sprite2 = 16;
            }
        }
        drawSprite(graphics, sprite2, 66 - frameData[animFrame + 1],
                baseY - frameData[animFrame + 2], 20, 0);
        int sx = 66 - frameData[animFrame + 7];
        int sy = baseY - frameData[animFrame + 8];
        int sprite3 = 6 + frameData[animFrame + 6];
        if (fuelLeft == 5 && frame == 25) {
            int delta = (speedRaw >> 9) - 66;
            if (delta < -15) {
                sprite3 = 9;
                sx = 47;
                sy = 82;
            }
            if (delta > 15) {
                sprite3 = 10;
                sx = 52;
                sy = 83;
            }
        }
        drawSprite(graphics, sprite3, sx, sy, 20, 0);
        if (subState == 4) {
            if (warnActive && flashOn) {
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, 132, 4);
                graphics.fillRect(0, 4, 4, 176);
                graphics.fillRect(128, 0, 4, 176);
                graphics.fillRect(0, 172, 132, 4);
            }
            drawSprite(graphics, 3, 66, 17, 17, 0);
            if (fuelLeft >= 3) {
                setClipRect(graphics, 66 - cursorX2, 17, cursorX2 * 2, 13);
                drawSprite(graphics, 4, 66, 18, 17, 0);
                setClipRect(graphics, 0, 0, 132, 176);
                if (bonusShown) {
                    drawSprite(graphics, 55, 24, 33, 40, 0);
                    drawSprite(graphics, 57, 108, 33, 36, 0);
                }
            }
            if (fuelLeft >= 5) {
                int abs = Math.abs(66 - (speedRaw >> 9));
                int needleY = 22;
                if (abs > 0) {
                    if (abs < 4) {
                        needleY += 1;
                    } else if (abs < 20) {
                        needleY += 2;
                    } else if (abs < 30) {
                        needleY += 3;
                    } else {
                        needleY += 4;
                    }
                }
                drawSprite(graphics, 5, speedRaw >> 9, needleY, 17, 0);
            }
            drawSprite(graphics, 54, 66, 176, 33, 0);
            drawFontText(graphics, 256, timeText, 66, 171, 33);
        }
    }

    /**
     * In stage 3 a 4-6 key fixes cursorX2 at 2 or more, recentres speed and moves to stage 4. In
     * subState 5, or in stage 10 on key 116, results are shown at once.
     */
    public static void handleEvent3Key(int key) {
        if (fuelLeft == 3 && containsKey(key, middleRowKeyCodes)) {
            if (cursorX2 < 2) {
                cursorX2 = 2;
            }
            fuelLeft = 4;
            lastStepTime = currentTime;
            speedRaw = 33792;
            animFrame += 13;
            return;
        }
        if (subState == 5) {
            finalTimeText = timeText;
            subState = 11;
            return;
        }
        if (subState != 4) {
            return;
        }
        if (fuelLeft == 10 && key == 116) {
            finalTimeText = timeText;
            subState = 11;
        }
    }

    public static void setKey(int newKey) {
        if (containsKey(newKey, keyPreviousCodes)) {
            accelStep = accel;
            keyCode = newKey;
        } else if (containsKey(newKey, keyNextCodes)) {
            accelStep = accel;
            keyCode = newKey;
        }
    }

    public static void endRace() {
        if (elapsedMs2 <= 0) {
            elapsedMs2 = 10;
            timeText = "00:00.01";
        }
        if (elapsedMs2 <= 3000) {
            bonus2 = 0;
        } else {
            bonus2 = (elapsedMs2 - 3000) / 96;
        }
        playerRecords[currentUnit].update(elapsedMs2, bonus2,
                elapsedMs2 < 60000 ? timeText.substring(3) : timeText);
        if (elapsedMs2 >= 15000) {
            fuelLeft = 7;
            animFrame = 338;
        } else {
            fuelLeft = 8;
            animFrame = 559;
        }
    }

    public static int interpolate(int from, int to) {
        if (fuelLeft >= 7) {
            return to;
        }
        if (fuelLeft >= 4 && fuelLeft < 7 && animFrame / 13 >= 15) {
            return from + animFrame / 13 * (to - from) / 20;
        }
        return from;
    }

    public static void resetScores() {
        loadImageGroup(6);
        loadStrings(5);
        if (!continueSaved) {
            for (int idx = 0; idx < playerRecords.length; idx++) {
                playerRecords[idx].bestText = "0.00m";
            }
        }
        curveTable = new short[27];
        int offset = 0;
        if (continueSaved && attempts != -1) {
            offset = 1;
        }
        resetState(1 - offset != 0);
    }

    public static void resetState(boolean resetAttempts) {
        for (int idx = 0; idx < 27; idx++) {
            curveTable[idx] = (short) (200 + idx * 100);
        }
        if (resetAttempts) {
            attempts = 1;
        }
        distance = 0;
        bestTime2 = 70;
        markerX = 0;
        phase = 2;
        boost = 1;
        speedLevel = 14;
        carAngle = 0;
        cursorY = 0;
        keyIndex = 0;
        lastCarAngle = -1;
        flipUsed = false;
        boostActive = false;
        animFrame = 0;
        timeText = "0.00m";
        animStart = currentTime;
    }

    public static void clearTrack() {
        curveTable = null;
        unloadImageGroup(6);
        unloadSound(5);
    }

    public static void updateStateMachine() {
        if (subState == 3) {
            subState = 4;
            lastStamp = currentTime;
            animStart = currentTime;
            clearBackground = true;
        }
        if (subState != 4) {
            return;
        }
        if ((phase == 6 || phase == 9) && currentTime - animStart >= 1000) {
            finalTimeText = timeText;
            subState = 11;
        }
        if (phase == 2 && currentTime - animStart > 500) {
            phase = 3;
            animStart = currentTime;
        }
        if (phase == 3) {
            if (containsKey(keyIndex, keyPreviousCodes) && !flipUsed) {
                flipUsed = true;
                int angle = 180 - (lastCarAngle >> 8);
                if (angle >= 0 && angle <= 70) {
                    if (angle > 47) {
                        if (boost > 1) {
                            boost--;
                        }
                    } else {
                        int gain = 70 - angle;
                        speedLevel += gain / 7;
                        boost += 1 + gain / 2;
                        if (boost > 145) {
                            boost = 145;
                        }
                    }
                } else {
                    boostActive = true;
                    if (boost > 1) {
                        boost /= 2;
                    }
                    speedLevel /= 2;
                    if (speedLevel < 14) {
                        speedLevel = 14;
                    }
                }
            }
            if (currentTime - animStart >= 500 - boost * 4) {
                if (++animFrame == 7) {
                    animFrame = 0;
                }
                animStart = currentTime;
            }
            cursorY = (currentTime - lastStamp) * 47 / 9000;
            if (cursorY > 47) {
                phase = 6;
                animStart = currentTime;
                clearKeys();
                return;
            }
            int prevAngle = carAngle >> 8;
            carAngle += speedLevel * speedFactor << 1;
            if (keyIndex == 0 && prevAngle < 180 && carAngle >> 8 >= 180) {
                boostActive = true;
                if (boost > 1) {
                    boost /= 2;
                }
                speedLevel /= 2;
                if (speedLevel < 14) {
                    speedLevel = 14;
                }
            }
            if (carAngle >> 8 >= 360) {
                carAngle -= 92160;
                lastCarAngle = -1;
                boostActive = false;
                flipUsed = false;
                keyIndex = 0;
            }
        } else if (phase == 4) {
            if (currentTime - animStart >= 125) {
                if (++animFrame == 8) {
                    phase = 7;
                }
                animStart = currentTime;
            }
        } else if (phase == 5) {
            if (currentTime - animStart >= 1000) {
                phase = 7;
            }
        } else {
            if (phase == 7 && currentTime - animStart >= 66) {
                int one = 1;
                distance += ascendStep;
                bestTime2 += ascendDecay;
                ascendDecay -= 10;
                maxPoints = bestTime2 << 16;
                int whole = distance / 100;
                int frac = distance % 100;
                timeText = new StringBuffer().append(whole).append(',').append(
                        frac < 10 ? new StringBuffer("0").append(frac)
                                .toString() : new StringBuffer().append(frac)
                                .toString()).append('m').toString();

                if (bestTime2 <= -32) {
                    int jitter = 10 - nextRandom() % 20;
                    for (int k = 0; k < 27; k++) {
                        curveTable[k] -= jitter;
                    }
                    distance += jitter;
                    int whole2 = distance / 100;
                    int frac2 = distance % 100;
                    timeText = new StringBuffer().append(whole2).append(',')
                            .append(
                                    frac2 < 10 ? new StringBuffer("0").append(
                                            frac2).toString() : new StringBuffer()
                                            .append(frac2).toString()).append('m')
                            .toString();
                    bonus2 = distance * 250 / 2267;
                    playerRecords[currentUnit]
                            .update(distance, bonus2, timeText);
                    bestTime2 = -32;
                    phase = 8;
                    animFrame = 0;
                    animStart = currentTime;
                }
                for (int idx = 0; idx < 27; idx++) {
                    curveTable[idx] -= distance - markerX;
                }
                markerX = distance;
                animStart = currentTime;
                angleIndex++;
                return;
            }
            if (phase == 8) {
                if (currentTime - animStart >= 66) {
                    if (++animFrame == frameIndices.length) {
                        phase = 9;
                    }
                    animStart = currentTime;
                }
            }
        }
    }

  public static void handleEvent2Key(int keyCode)
  {
    switch (phase)
    {
      case 1:
          phase = 2;
          animStart = currentTime;
          lastStamp = currentTime;
          break;
        case 3:
          if(containsKey(keyCode,keyPreviousCodes) && lastCarAngle==-1) {
              keyIndex = keyCode;
              lastCarAngle = carAngle;
          }
          else if(containsKey(keyCode,keyNextCodes)) {
              if(cursorY>=24) {
                  // carAngle is in 1/256 degree units
                  if(carAngle >> 8 > 180) carAngle = 2 << 8;
                  else if(carAngle >> 8 > 88) carAngle = 88 << 8;
                  else carAngle = carAngle+11520 >> 1;
                  if(boost<108) boost = 108;
                  if(boost>145) boost = 145;
                  ascendStep = cosTable[(carAngle >> 8) % 360] * boost >> 16;
                  ascendDecay = sinTable[(carAngle >> 8) % 360] * boost >> 16;
                  int disc = ascendDecay * ascendDecay - -40 * bestTime2;
                  angleMax = 0;
                  if (disc >= 0) {
                    angleMax = (-ascendDecay - isqrt(disc)) / -10;
                  }
                  angleMax = angleMax * 100/987;
                  phase = 4;
                  animStart = currentTime;
                  angleIndex = 0;
              }
          }
          break;
        case 6:
        case 9:
          finalTimeText = timeText;
          subState = 11;
          break;
      }


    }

  public static void drawDashboard() {
      int h,HPmask=2,magnHeort=88;
      if(phase>=7) {
          int angle = angleIndex * 180 / angleMax;
          h = 123 - (sinTable[angle] * 48 >> 16);
          graphics.setColor(0xFFDF00);
          graphics.fillRect(0, magnHeort - (h>>1), 132, h);
          graphics.setColor(0x4650AC);
          graphics.fillRect(0, magnHeort - (h>>1) - HPmask, 132, HPmask);
          graphics.fillRect(0, magnHeort + (h>>1), 132, HPmask);
          for (int idx = 0; idx < 27; idx++) {
              int magn = 66 + curveTable[idx] * 33 / (123 - (h - 75));
              if(magn>=0 && magn<132) {
                  graphics.setColor(0x4650AC);
                  graphics.drawArc(magn-(16+h/10), magnHeort - (h>>1) - h/10, (16+h/10), h*123/103, 270, 180);
                  drawText(graphics,0,(2+idx)+"m",magn,magnHeort - (h>>1) + 5,Graphics.HCENTER | Graphics.TOP);
                  drawText(graphics,0,(2+idx)+"m",magn,magnHeort + (h>>1) - 5,Graphics.HCENTER | Graphics.BOTTOM);
              }
          }
          graphics.setColor(0x75A0CC);
          graphics.fillRect(0, 0, 132, magnHeort - (h>>1) - HPmask);
          graphics.fillRect(0, magnHeort + (h>>1)+HPmask, 132, magnHeort - (h>>1) - HPmask);
          if(phase>=8) {
              if(phase==8) {
                for(int i=0; i<360; i+=72) {
                  int magX=66 + animFrame*2+(cosTable[(i+animFrame*5) % 360] * animFrame * 4 >> 16);
                  int magY=magnHeort - animFrame*2+(sinTable[(i+animFrame*5) % 360] * animFrame * 4 >> 16);
                  drawSprite(graphics,74+frameIndices[animFrame],magX,magY,Graphics.HCENTER | Graphics.VCENTER,0);
                }
              }
              drawSprite(graphics, 78, 66, 88, Graphics.HCENTER | Graphics.VCENTER, 0);
              int blista = 0;
              if(animFrame>=1 && animFrame<=3) blista = 1;
              int cat = 72+blista;
              graphics.setColor(0x8B6300);
              int magX = 66+animFrame*22;
              int raz = 17;
              graphics.fillArc(magX - raz*3/4, magnHeort + raz / 2 , raz, raz * 4/5,  0, 360);
              drawSprite(graphics, cat, magX, 88, Graphics.HCENTER | Graphics.VCENTER, 0);
          }
          else if(phase>=7){ //Acquiring speed
              int red1=0x8B, green1=0x63, red2=0xFF, green2=0xDF;
              int GreenRap = 123 - h;
              int red=red1 + (red2 - red1) * GreenRap / 48;
              int green=green1 + (green2 - green1) * GreenRap / 48;
              if(red>red2) red=red2;
              if(green>green2) green=green2;
              graphics.setColor((red<<16)|(green<<8));
              int raz = 9 - (123 - h)/4;
              if (raz < 4) raz = 4;
              if (raz > 8) raz = 8;
              int x2=(markerX < 66) ? markerX : 66;
              int magX = x2-(9 - raz)*3-raz / 2;
              int magY = magnHeort+(raz>>1)+(9 - raz)*2-raz / 2;
              graphics.fillArc(magX, magY, raz, raz * 4/5,  0, 360);
              int blista = sinTable[angleIndex * 180 / angleMax]*4>>16;
              if(blista<0) blista=0;
              if(blista>3) blista=3;
              drawSprite(graphics, blista+70, (markerX < 66) ? markerX : 66, 88, Graphics.HCENTER | Graphics.VCENTER, 0);
          }
          drawSprite(graphics, 54, 66, 176, Graphics.HCENTER | Graphics.BOTTOM, 0);
          drawText(graphics, 256, timeText , 66, 171, Graphics.HCENTER | Graphics.BOTTOM);
      }
      else {
          drawBackground();
          if (subState == 4) {
              drawSprite(graphics, 50, 66, 33, Graphics.HCENTER | Graphics.VCENTER, 0);
              drawSprite(graphics, 69, 66, 12, Graphics.HCENTER | Graphics.TOP, 0);
              if(cursorY>=24) drawSprite(graphics, 68, 67, 33, Graphics.LEFT | Graphics.BOTTOM, 0);
              if (phase == 3 || phase == 2) {
                  drawSprite(graphics, 52, 41, 33, Graphics.RIGHT | Graphics.VCENTER, 0);
                  graphics.setColor(0xFFFFFF);
                  int dx = cosTable[(carAngle>>8) % 360]*19>>16;
                  int dy = sinTable[(carAngle>>8) % 360]*19>>16;
                  graphics.drawLine(66, 33, 66+dx, 33-dy);
                  drawSprite(graphics, 51, 66, 33, Graphics.HCENTER | Graphics.VCENTER, 0);
                  if(lastCarAngle!=-1) {
                      int x1 = 66+(cosTable[(lastCarAngle>>8) % 360]*19>>16);
                      int y1 = 33-(sinTable[(lastCarAngle>>8) % 360]*19>>16);
                      if(boostActive) drawSprite(graphics, 48, x1,y1, Graphics.HCENTER | Graphics.VCENTER, 0);
                      else drawSprite(graphics, 47, x1,y1, Graphics.HCENTER | Graphics.VCENTER, 0);
                  }
              }
              if (phase == 4) {
                  int x1 = 66 + (cosTable[(carAngle >> 8) % 360]*25 >> 16);
                  int y1 = 33 - (sinTable[(carAngle >> 8) % 360]*25 >> 16);
                  drawSprite(graphics, 47, x1, y1, Graphics.HCENTER | Graphics.VCENTER, 0);
              }
              if(phase==6) drawMessageBox(0,texts[71]);
          }
          drawSprite(graphics,79+animFrame,66,159,Graphics.HCENTER | Graphics.BOTTOM, 0);
      }
  }

  public static void drawBackground()
  {
      int miu=110;
      int delata = (-10-cursorY)%128;
      for(int x=delata; x<132; x+=128) {
        drawSprite(graphics, 53, x, miu, Graphics.LEFT | Graphics.BOTTOM, 0);
      }
      miu-=45;
      int star = 49;
      if(continueMode==3) star=61;
      delata = (-10- cursorY)%64;
      for(int x=delata; x<132; x+=64)
        drawSprite(graphics, star, x, miu, Graphics.LEFT | Graphics.TOP, 0);
      
      if(clearBackground && miu>0) {
          graphics.setColor(0x395A67);
          graphics.fillRect(0,0, 132, miu);
          clearBackground = false;
      }
      graphics.setColor(0x75A0CC);
      graphics.fillRect(0, 110, 132, 66);
      graphics.setColor(0xFFDF00);
      graphics.fillRect(102-cursorY, 146, 30+cursorY, 22);
      graphics.setColor(0x4650AC);
      graphics.fillRect(102-cursorY, 144, 30+cursorY, 2);
      graphics.fillRect(102-cursorY, 168, 30+cursorY, 2);
      drawSprite(graphics, 77, 86-cursorY, 143, Graphics.HCENTER | Graphics.TOP, 0);
      drawSprite(graphics, 70, 27-cursorY, 159, Graphics.LEFT | Graphics.TOP, 0);
      drawSprite(graphics, 70, 22-cursorY, 162, Graphics.LEFT | Graphics.TOP, 0);
      drawSprite(graphics, 70, 32-cursorY, 162, Graphics.LEFT | Graphics.TOP, 0);
  }

  public static void initLevel()
  {
    segX = new short[48];
    segY = new int[48];
    hasBonus = new boolean[48];
    attempts = -1;
    resetRace();
    loadImageGroup(7);
  }

  public static void releaseLevel()
  {
    segX = null;
    segY = null;
    hasBonus = null;
    unloadImageGroup(7);
  }

  public static void resetRace()
  {
    timeText = "00:00.00";
    scrollX = -512;
    scrollY = -135168;
    damageTaken = 0;
    raceState2 = 1;
    accel2 = 4;
    playerX = 66 << 9;
    menuCount = 0;
    int spare = 1;
    int seg = 0;
    int x = 66;
    int y = 88;
    // segment positions are kept in fixed point with 9 fractional bits
    while (seg < 48) {
      hasBonus[seg] = false;
      segX[seg] = (short)x;
      segY[seg] = y << 9;
      int dx = 51 - nextRandom() % 102;
      if ( (dx < 0) && (x + dx < 20)) {
        x = 20;
        dx = -(dx + (x - 20));
      }
      else if ( (dx > 0) && (x + dx > 112)) {
        x = 112;
        dx = -(dx - (112 - x));
      }
      x += dx;
      seg++;
      y -= 67;
    }
    stepIndex = 0;
    boostActive = false;
    finishedRace = false;
    bonus = currentTime;
    stepStart = currentTime;
    elapsedTicks = currentTime;
  }

  public static void updateRace()
  {
    if (subState == 3 && currentTime - elapsedTicks >= 3000)
    {
      subState = 4;
      elapsedTicks = currentTime;
      raceStartTime = currentTime;
    }

    if (subState == 4) {
      if (raceState2 == 64) {
        if (currentTime - elapsedTicks >= 1000)
        {
          finalTimeText = timeText;
          subState = 11;
        }
        return;
      }

      if (!finishedRace) formatElapsedTime();
      if (raceState2 == 2)
      {
        int limit = 370;
        if (currentTime - stepStart > limit) {
          if (finishedRace) raceState2 = 64;
          else {
            raceState2 = 3;
            stepIndex = 0;
            stepStart = currentTime;
          }
        }
        else {
          carX = segX[damageTaken - 1] + (currentTime - stepStart) * (segX[damageTaken] - segX[damageTaken - 1]) / limit;

          carY2 = (segY[damageTaken - 1] >> 9) - (currentTime - stepStart) * ( (segY[damageTaken - 1] >> 9) - (segY[damageTaken] >> 9)) / limit;
        }
      }
      if (raceState2 == 4)
      {
        int limit = 370;
        if (currentTime - stepStart > limit) {
          if (finishedRace) raceState2 = 64;
          else {
            raceState2 = 5;
            stepIndex = 0;
            stepStart = currentTime;
          }
        }
        else {
          carX = segX[damageTaken - 1] + (currentTime - stepStart) * (segX[damageTaken] - segX[damageTaken - 1]) / limit;

          carY2 = (segY[damageTaken - 1] >> 9) - (currentTime - stepStart) * ( (segY[damageTaken - 1] >> 9) - (segY[damageTaken] >> 9)) / limit;
        }
      }
      if (raceState2 == 6) {
        int limit = 370;
        if (currentTime - stepStart > limit) {
          if (finishedRace) raceState2 = 64;
          else {
            stepIndex = 0;
            raceState2 = 1;
          }
        }
        else {
          carY2 = (segY[damageTaken - 1] >> 9) - (currentTime - stepStart) * ( (segY[damageTaken - 1] >> 9) - (segY[damageTaken] >> 9)) / limit;
        }

      }

      // each animation frame takes five entries, the fifth being its duration
      if ( (raceState2 == 3) && (currentTime - stepStart >= brakeFrames[ (stepIndex + 4)])) {
        stepIndex += 5;
        if (stepIndex == brakeFrames.length) {
          raceState2 = 1;
        }
        stepStart = currentTime;
      }
      else if ( (raceState2 == 5) && (currentTime - stepStart >= crashFrames[ (stepIndex + 4)])) {
        stepIndex += 5;
        if (stepIndex == crashFrames.length) {
          raceState2 = 1;
        }
        stepStart = currentTime;
      }

      if(anyKeyDown(keyPreviousCodes)) {
          if(menuCount>0) menuCount=-2;
          else menuCount-=2;
      }
      if(anyKeyDown(keyNextCodes)) {
          if(menuCount<0) menuCount=+2;
          else menuCount+=2;
      }

      playerX += menuCount * speedFactor << 2;
      if ( (playerX >> 9) < 10) playerX = 5120;
      if ( (playerX >> 9) > 122) playerX = 62464;

      scrollX += (accel2) * speedFactor << 2;
      scrollY += (accel2) * speedFactor << 2;
      if ( (scrollX >> 9) > 0) scrollX -= 33792;
      if ( (scrollY >> 9) >= 242) scrollY -= 135168;
      for (int seg = 0; seg < 48; seg++) {
        segY[seg] += (accel2) * speedFactor << 2;
      }
      if ( (damageTaken < 47) && ( (raceState2 == 1) || (raceState2 == 3) || (raceState2 == 5)))
      {
        hitFlag = false;
        boostActive = false;
        int y = segY[damageTaken + 1] >> 9;
        if (y > 96) {
          if ( (accel2 -= 2) < 1) accel2 = 1;
          hitFlag = true;
          boostActive = true;
        }
        else if ( (absValue(y - 88) < 8) && (absValue( (playerX >> 9) - segX[damageTaken + 1]) < 8)) {
          hasBonus[damageTaken + 1] = true;
          lastHitTime = currentTime;
          if ( (accel2 += 2) > 15) accel2 = 15;
          hitFlag = true;
        }
        if (hitFlag) {
          short s1 = segX[damageTaken], s2 = segX[damageTaken + 1];
          if (s1 == s2) {
            raceState2 = 6;
          }
          else if (s2 < s1) {
            raceState2 = 2;
          }
          else
            raceState2 = 4;
          carX = s1;
          carY2 = segY[damageTaken] >> 9;
          if (!boostActive) {
            vibrate(100);
          }
          damageTaken++;
          if (damageTaken == 47) {
            int remaining = 80000 - elapsedMs2;
            if (remaining <= 0)
              bonus2 = 0;
            else
              bonus2 = remaining / 192;
            playerRecords[currentUnit].update(elapsedMs2, bonus2, elapsedMs2 < 60000 ? timeText.substring(3) : timeText);
            finishedRace = true;
          }
          stepIndex = 0;
          stepStart = currentTime;
        }
      }
      elapsedTicks = currentTime;
    }
  }

  public static void drawTrack()
  {
      //draw bg
      for(int y = scrollX >> 9; y<176; y += 66)
          drawSprite(graphics, 87, 66, y, Graphics.RIGHT | Graphics.TOP, 0);
      for(int y = (scrollX >> 9)-33; y<176; y += 66) {
          drawSprite(graphics, 87, 66, y, Graphics.LEFT | Graphics.TOP, 0);
          int borderY = (scrollY >> 9)-33;
          if(borderY>-66 && borderY<176)
              drawSprite(graphics, 88, 66, borderY, Graphics.LEFT | Graphics.TOP, 0);
      }
      //draw segments
      int y;
      for (int seg = damageTaken; (seg < 48) && (seg >= 0) && ( (y = segY[seg] >> 9) < 176); seg--) {
          drawRoadLine(seg, y);
          drawSprite(graphics, 89, segX[seg], y, Graphics.HCENTER | Graphics.VCENTER, 0);
          if (hasBonus[seg])
              if (currentTime - lastHitTime < 100)
                  drawSprite(graphics, 92, segX[seg], y - 2, Graphics.HCENTER | Graphics.VCENTER, 0);
              else
                  drawSprite(graphics, 91, segX[seg], y - 2, Graphics.HCENTER | Graphics.VCENTER, 0);
      }
      for (int seg = damageTaken + 1; (seg < 48) && ( (y = segY[seg] >> 9) > -11); seg++) {
          drawRoadLine(seg, y);
          drawSprite(graphics, 89, segX[seg], y, Graphics.HCENTER | Graphics.VCENTER, 0);
      }
      //draw car
      if(subState == 3) {
          int secs = (currentTime - elapsedTicks)/1000;
          if(secs!=lastSecond) {
              lastSecond = (byte) secs;
          }
          drawMessageBox(0,texts[62+secs]);
      }
      if((raceState2==1) || (raceState2==64)) drawSprite(graphics, 98, segX[damageTaken], (segY[damageTaken] >> 9)-10, Graphics.HCENTER | Graphics.TOP, 0);
      else if (raceState2 == 2)
          drawSprite(graphics, 93, carX, carY2, Graphics.HCENTER | Graphics.TOP, 0);
      else if (raceState2 == 4)
          drawSprite(graphics, 95, carX, carY2, Graphics.HCENTER | Graphics.TOP, 0);
      else if (raceState2 == 3)
          drawSprite(graphics, brakeFrames[stepIndex], carX + brakeFrames[stepIndex+1], (segY[damageTaken] >> 9) + brakeFrames[stepIndex+2],
          brakeFrames[stepIndex+3], 0);
      else if (raceState2 == 5)
          drawSprite(graphics, crashFrames[stepIndex], carX + crashFrames[stepIndex+1], (segY[damageTaken] >> 9) + crashFrames[stepIndex+2],
          crashFrames[stepIndex+3], 0);
      else if (raceState2 == 6)
          drawSprite(graphics, 97, segX[damageTaken - 1], carY2, Graphics.HCENTER | Graphics.TOP, 0);
      //draw player
      if((subState == 3) || (subState == 4)) {
          drawSprite(graphics, 90, playerX >> 9, 88, Graphics.HCENTER | Graphics.VCENTER, 0);
      }
      if(subState == 4) {
          if(currentTime - raceStartTime < 3000) {
              drawSprite(graphics, 55, 13, 88, Graphics.LEFT | Graphics.VCENTER, 0);
              drawSprite(graphics, 57, 119, 88, Graphics.RIGHT | Graphics.VCENTER, 0);
          }
      }

      drawSprite(graphics, 54, 86, 157, Graphics.LEFT | Graphics.TOP, 0);
      drawText(graphics, 256, timeText , 92, 161, Graphics.LEFT | Graphics.TOP);
  }

  public static void handleEvent4Key(int key)
  {
      // key is not used; only a finished race moves on to the results.
      if(raceState2==64) {
          finalTimeText = timeText;
          subState = 11;
          return;
      }
  }

  public static void drawRoadLine(int seg, int y)
  {
    if (seg % 16 == 0) {
      graphics.setColor(0x4650AC);
      graphics.fillRect(0, y, 132, 4);
    }
    if (seg == 47) {
      graphics.setColor(0xFFDF00);
      graphics.fillRect(0, y, 132, 6);
      graphics.fillRect(0, y+10, 132, 6);
      graphics.setColor(0x4650AC);
      graphics.fillRect(0, y+6, 132, 4);
    }
  }

  public GameDisplay(MIDlet midlet)
  {
    super(false);
    controller = midlet;
    instance = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }
}
