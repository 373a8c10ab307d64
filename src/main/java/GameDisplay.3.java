import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameDisplay extends GameCanvas implements Runnable {

    public static int[] leftKeyCodes = {4, 113};
    public static int[] keysNext = {3, 119};
    public static int[] keysFire = {62, 52, 37, 116};
    public static int[] keysBack = {62, 59};
    public static int[] keysDown = {116, 62, 52, 59, 37};
    public static int[] keyNextCodes = {117, 1};
    public static int[] downKeyCodes = {115, 2};
    public static int[] selectKeyCodes = {113, 4};
    public static int[] keyConfirmCodes = {62, 116, 37};
    public static int[] backKeyCodes = {116, 115, 117};
    public static int[] cancelKeyCodes = {62, 37};

    public static long frameTime;

    /**
     * Index 2 holds the volume (0..256). adjustSetting sets index 0 to 1 when the volume is
     * non-zero. Toggle items flip their entry between 0 and 1.
     */
    private static int[] settings = new int[4];

    public static byte[] dataBuffer;

    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lastKey = -1;
    private static Graphics cachedGraphics = null;
    public static short[][] palettes;
    private static boolean loaded = false;
    public static byte[] pixelBuffer = new byte[26868];
    public static Image[] images = new Image[99];
    public static int frameCount;
    public static int baseIndex;
    public static boolean selectionChanged;
    public static int cursorPos;
    public static boolean menuFlag;
    private static int[] cursorStates = new int[4];

    public static int lastSelection = -1;
    public static byte[][] packedData = new byte[1][];
    public static short[][] layouts = new short[6][];
    public static String[] texts = new String[72];
    public static boolean inputPending;

    public static Graphics graphics;
    private static boolean initialized;
    private static boolean finished3;
    private static boolean altInput;
    private static boolean pauseRequested;
    public static boolean needsRedraw;
    public static boolean finished;
    public static GameMidlet controller;
    public static Thread gameThread;
    public static GameDisplay instance;

    public static Random random;
    public static int[] sinTable;
    public static int[] cosTable;
    public static int[] curveTable2;
    public static int[] scriptTokens;
    private static boolean closeRequested;
    private static boolean inTitle;
    private static boolean dialogOpen;
    private static boolean titleDrawn;
    private static boolean boostPending;
    public static int dialogItem;
    public static String dialogText;
    public static int[] itemData;
    public static int[][] menuTable;
    public static int[] entryKeys;
    public static int[] savedCursors;
    public static int menuDepth;
    public static int cursor;
    public static int itemCount;
    public static int menuPage;
    public static int pageTitle;
    public static int scrollOffset2;
    public static String currentText;
    public static int[] visibleItems;

    public static int pendingMenu;
    public static int queuedMenu;
    public static int menuCursor;
    public static int visibleRows;
    public static int scrollOffset;
    public static int maxCursor;
    public static int[] extraData;
    private static int columnWidth;
    public static final byte[] frameOrder;
    public static final int[] crashFrames;
    public static byte gameMode;
    public static int elapsedTicks;
    public static int elapsedMs2;
    public static int lastDrawTime;
    public static int nameCursor;

    public static int lives;
    public static int bonusCount;
    public static int accelStep;
    public static int cursorY;
    public static int damageTaken;
    public static int menuCount;

    public void run() {
        initialized = true;
        initBuffers();
        loadSounds();
        loadStrings(1);
        loadImageGroup(2);
        loadSoundGroup(1);
        resetState();
        resetAll();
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

            // With altInput set, the loop returns to the menu only when canContinue() fails.
            if (altInput) {
                if (!canContinue()) {
                    resetLevel();
                    resetScreen();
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
                    resetScreen();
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

    public static void onKeyEvent(int keyCode, int delta) {
        updateTimer();
        startTransition(keyCode, delta);
        finished = true;
    }

    /**
     * The game is paused only while altInput is set; menus just get a redraw.
     */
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

    /**
     * Settings are saved before gameThread is cleared, because the run loop ends at its next
     * check.
     */
    public static void stopGame() {
        saveSettings();
        gameThread = null;
    }

    public static void quitApp() {
        controller.exit();
    }

    public static void pauseGame() {
        altInput = false;
        finished = true;
        updateMenu();
    }

    public static int absValue(int n) {
        return n < 0 ? -n : n;
    }

    /**
     * The Random is created lazily on the first call.
     */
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
        // >>14 turns 2.30 into 16.16, so 1073741824 becomes 65536 (1.0).
        cosTable[0] = (int) (previous >> 14);
        cosTable[1] = (int) (current >> 14);

        for (int i = 2; i < 90; ++i) {
            // 2147156574 is 2·cos(1°) in 2.30. The product stays below 2^62, so it fits in a long,
            // and >>30 brings it back to 2.30.
            long next = ((current * 2147156574L) >> 30) - previous;
            cosTable[i] = (int) (next >> 14);
            previous = current;
            current = next;
        }

        cosTable[90] = 0;

        // This uses cos(180°−x) = −cos(x) to fill 91..179.
        for (int i = 89; i > 0; --i) {
            cosTable[90 + i] = -cosTable[90 - i];
        }

        cosTable[180] = -65536;

        // This uses cos(180°+x) = cos(180°−x) to fill 181..359.
        for (int i = 179; i > 0; --i) {
            cosTable[180 + i] = cosTable[180 - i];
        }

        // sin(i) = cos(i−90°), taken as (i+270) mod 360 to keep the index non-negative, e.g.
        // sin(90) = cos(0) = 65536.
        for (int i = 359; i >= 0; --i) {
            sinTable[i] = cosTable[(i + 270) % 360];
        }

    }

    // Квадратный корень в фиксированной точке 8.8 методом Ньютона
    public static int isqrt(int value) {
        int tolerance = 256;
        int estimate = value;

        while (true) {
            // An estimate of 0 is raised to 1 to avoid dividing by zero. For value 0 this gives
            // next = 0 and returns 0.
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
        // The arrows are drawn black, then red one pixel right and up, so the black shows as a
        // shadow.
        int y = 176 - scaled(0) - 1 + (scaled(256) >> 1);
        int height = scaled(256) >> 1;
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
            // The left label sits at x=1 and the right at x=130 on the 132-pixel-wide screen.
            drawOutlinedText(graphics, 0, texts[leftIndex], 0, 16777215, 1, 176 - scaled(0) - 1, 20);
        }

        if (rightIndex != -1) {
            drawOutlinedText(graphics, 0, texts[rightIndex], 0, 16777215, 130, 176 - scaled(0) - 1, 24);
        }

    }

    /**
     * The four one-pixel offsets in outlineColor are drawn first, so the centre pass in textColor
     * covers them.
     */
    public static void drawOutlinedText(Graphics g, int font, String text, int outlineColor, int textColor, int x, int y, int anchor) {
        g.setColor(outlineColor);
        drawText(g, font, text, x + 1, y, anchor);
        drawText(g, font, text, x - 1, y, anchor);
        drawText(g, font, text, x, y + 1, anchor);
        drawText(g, font, text, x, y - 1, anchor);
        g.setColor(textColor);
        drawText(g, font, text, x, y, anchor);
    }

    public static void drawScreen2() {
        setClipRect(graphics, 0, 0, 132, 176);

        if (menuPage == 0) {
            // For page 0 this is the y of the cursor row, since rows are scaled(256)+1 apart from
            // the list top. Other pages and the dialog use -1.
            scrollOffset = 23 + scaled(256) + (cursor - scrollOffset2) * (scaled(256) + 1);
        } else {
            scrollOffset = -1;
        }

        if (dialogOpen) {
            scrollOffset = -1;
            clearScreen();
            graphics.setColor(11184810);
            drawText(graphics, 256, dialogText, 66, 88, 33);
            drawOptionLabels(23, 24);
        } else {
            if (inTitle) {
                drawTitle();
                drawOptionLabels(70, -1);
            } else {
                clearScreen();
                int y = 23 + scaled(256);
                graphics.setColor(16711680);
                drawText(graphics, 256, texts[pageTitle], 66, 14, 17);
                int leftLabel = -1;
                int spareLabel = -1;
                boolean canScrollUp = false;
                boolean canScrollDown = false;
                int rightLabel;
                // The right soft label is 27 inside a submenu, 30 at the root when finished3 is
                // set, and 29 otherwise.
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
                            int itemInfo = itemData[offset];
                            int param = itemInfo >> 16;
                            // Each item is three ints: [param<<16 | type, state, text index].
                            // State 1 draws greyed and cannot be selected.
                            int type = itemInfo & 0xFFFF;
                            int state = itemData[offset + 1];
                            int textIndex = itemData[offset + 2];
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
                                int labelWidth = measureText(256, label);
                                // The label and the 33-pixel bar are centred together on x=66,
                                // with the label centred on textX. With labelWidth 60: barX =
                                // 66−46+60 = 80, textX = 50, so the label spans 20..80 and the bar
                                // 80..113.
                                int barX = 66 - ((labelWidth + itemWidth(param)) >> 1) + labelWidth;
                                textX = barX - (labelWidth >> 1);
                                if (param == 0) {
                                    drawProgressBar(graphics, barX, y, itemWidth(2), scaled(256), settings[2], 2);
                                } else {
                                    drawProgressBar(graphics, barX, y, itemWidth(param), scaled(256), settings[param], param);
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
                            y += scaled(256) + 1;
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
                        drawMenuItems(graphics, 256, 10, 23 + scaled(256), menuCursor);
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
        setLayout(256);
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
            visibleRows = (156 - scaled(256) - (23 + scaled(256))) / scaled(256);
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
                // boostPending makes loadRecords run only once.
                if (!boostPending) {
                    loadRecords();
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

        // These loops keep the cursor inside the visible window [scrollOffset2,
        // scrollOffset2+visibleRows−1].
        while (scrollOffset2 > cursor) {
            --scrollOffset2;
        }

        while (scrollOffset2 + visibleRows <= cursor) {
            ++scrollOffset2;
        }

        needsRedraw = true;
        return true;
    }

    /**
     * This returns false when it has just opened the confirmation dialog, so the caller must not
     * act yet. It returns true when the item needs no confirmation or the dialog is already open.
     */
    public static boolean openDialogIfNeeded(int index) {
        int type = itemData[index * 3] >> 16;
        if (!dialogOpen && type == 1) {
            dialogOpen = true;
            dialogItem = index;
            // The dialog text is texts[25] with its placeholder replaced by the item's own label.
            dialogText = replacePlaceholder(texts[25], texts[itemData[index * 3 + 2]], 1);
            return false;
        }
        return true;
    }

    public static void activateItem(int index, int action) {
        int itemInfo = itemData[index * 3];
        int param = itemInfo >> 16;
        int type = itemInfo & 0xFFFF;
        if (type == 1 && action == 1) {
            pushMenu(param);
        }
        if (type == 4 && action == 1) {
            // The toggle assumes the stored value is 0 or 1.
            settings[param] = 1 - settings[param];
            saveSettings();
            if (param == 0) {
                stopSound();
            }
            if (param == 1 && settings[1] != 0) {
                playFeedback(300);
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

            saveSettings();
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

        // The original item is activated while dialogOpen is still true, so openDialogIfNeeded
        // passes it through instead of reopening the dialog. The flag must be cleared only
        // afterwards.
        if (index == 13) {
            activateItem(dialogItem, 1);
            dialogOpen = false;
        } else if (index == 14) {
            dialogOpen = false;
        }

        if (index == 4) {
            showHelp();
        }

        if (index == 8) {
            // A volume of 0 is raised to 160 first, so switching on is never silent.
            if (settings[2] == 0) {
                settings[2] = 160;
            }

            settings[0] = 1;
            setVolume(settings[2]);
        }

    }

    public static void handleKey3(int keyCode) {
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
            if (containsKey(keyCode, keysDown)) {
                inTitle = false;
                skipFrame(5);
                unloadSound(4);
                updateMenu();
            }
            return;
        }

        switch (menuPage) {
            case 0: {
                int direction = 0;
                if (containsKey(keyCode, leftKeyCodes)) {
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

                    if (itemData[visibleItems[cursor] * 3 + 1] == 0) {
                        direction = 0;
                    }
                }

                int itemIndex = visibleItems[cursor];
                if (!containsKey(keyCode, keysFire) && !isEqual(keyCode, 1) && !isEqual(keyCode, 2)) {
                    break;
                }

                // Fire gives action 1, key code 1 gives action 2 and key code 2 gives action 3.
                // activateItem reads 2 and 3 as +1 and −1 steps for slider items.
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

                if (containsKey(keyCode, leftKeyCodes)) {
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
                handleMenuItem(keyCode, entryKeys[menuDepth]);
                if (containsKey(keyCode, leftKeyCodes) || containsKey(keyCode, keysNext)) {
                    selectionChanged = true;
                    cursorPos = baseIndex;
                }
                // Page 2 returns here, so key 59 is not handled by the back logic below.
                return;
            default:
                break;
        }

        // Key code 59 backs out. At the root it activates item 10 if finished3 is set, otherwise
        // item 15; deeper down it activates item 12, which pops the menu.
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

    public static void handleGameKey(int keyCode) {
        if (menuPage == 2 && !isEqual(keyCode, 59)) {
            handleMenuKey(keyCode, entryKeys[menuDepth]);
        }
    }

    /**
     * Items are loaded before menus. Both arrays are dropped afterwards, so a second call needs
     * them set again.
     */
    public static void releaseResources() {
        loadItems(curveTable2);
        curveTable2 = null;
        parseItems(scriptTokens);
        scriptTokens = null;
    }

    public static void resetMenuStack() {
        menuDepth = -1;
    }

    /**
     * A menuTable row is [page kind, title text, entries...]. Page 0 lists item ids, skipping -1
     * and items with state 2. Page 1 holds one packed entry, text kind in the low 16 bits and
     * parameter in the high 16.
     */
    public static void loadMenu() {
        int menuCategory = entryKeys[menuDepth];
        menuPage = menuTable[menuCategory][0];
        pageTitle = menuTable[menuCategory][1];
        itemCount = 0;
        scrollOffset2 = 0;

        if (menuPage == 0) {
            for (int i = 2; i < menuTable[menuCategory].length; ++i) {
                int item = menuTable[menuCategory][i];
                if (item != -1 && itemData[item * 3 + 1] != 2) {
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
            wrapText(256, currentText, 112, 156 - scaled(256) - (23 + scaled(256)));
            menuCursor = 0;
            // Page 1 always reports one item.
            itemCount++;
        } else if (menuPage == 2) {
            loadMenuItem(menuCategory);
        }

    }

    /**
     * The current cursor is stored per depth so popMenu can restore it.
     */
    public static void pushMenu(int menuCategory) {
        if (menuDepth >= 0) {
            savedCursors[menuDepth] = cursor;
        }

        ++menuDepth;
        entryKeys[menuDepth] = menuCategory;
        cursor = 0;
        loadMenu();
    }

    /**
     * This needs menuDepth ≥ 1. At the root, the index would become -1.
     */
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

    /**
     * This inserts index before the first entry equal to value, shifts later entries right and
     * drops the last entry. value must be present: with -1 the write lands on row[1], the title
     * slot.
     */
    public static void insertItem(int menuCategory, int index, int value) {
        int position = indexOfItem(menuCategory, value);
        int[] row = menuTable[menuCategory];

        for (int i = row.length - 2; i >= position + 2; --i) {
            row[i + 1] = row[i];
        }

        row[position + 2] = index;
    }

    /**
     * The net effect replaces value with index in place. For entries [5,7,9,-1], addItem(c, 8, 7)
     * inserts to get [5,8,7,9], then removes 7 to get [5,8,9,-1].
     */
    public static void addItem(int menuCategory, int index, int value) {
        insertItem(menuCategory, index, value);
        removeItem(menuCategory, value);
    }

    /**
     * This removes only the first matching entry, shifts the rest left and pads the end with -1.
     */
    public static void removeItem(int menuCategory, int index) {
        int position = indexOfItem(menuCategory, index);
        int[] row = menuTable[menuCategory];

        for (int i = 2 + position; i < row.length - 1; ++i) {
            row[i] = row[i + 1];
        }

        row[row.length - 1] = -1;
    }

    public static void setItem(int index, int itemIndex, int value, int mode) {
        itemData[index * 3] = itemIndex;
        itemData[index * 3 + 1] = value;
        itemData[index * 3 + 2] = mode;
    }

    public static void setMenuItems(int menuCategory, int[] itemIds) {
        menuTable[menuCategory] = itemIds;
    }

    /**
     * Record layout is [category, kind, title, ...]. Kind 0 adds a count, a number of spare slots
     * and count item ids, and the row gets its ids plus spare slots filled with -1; the record is
     * count+5 ints long. Kind 1 adds a single entry and is 4 ints long. Any other kind is 3 ints
     * long.
     */
    public static int parseItem(int[] array, int offset) {
        int resTypeLenghtPos = array[offset];
        int resTypeLenght = array[offset + 1];
        int childCount = 2;
        int count = 0;
        if (resTypeLenght == 0) {
            count = array[offset + 3];
            childCount += count + array[offset + 4];
        } else if (resTypeLenght == 1) {
            childCount++;
        }
        int[] menuTable_row = new int[childCount];
        menuTable_row[0] = resTypeLenght;
        menuTable_row[1] = array[offset + 2];
        if (resTypeLenght == 0) {
            for (int i = 2; i < childCount; ++i) {
                if (i - 2 < count) {
                    // Item ids start at offset+5, because i starts at 2.
                    menuTable_row[i] = array[offset + 3 + i];
                } else {
                    menuTable_row[i] = -1;
                }
            }
        } else if (resTypeLenght == 1) {
            menuTable_row[2] = array[offset + 3];
        }

        setMenuItems(resTypeLenghtPos, menuTable_row);
        return resTypeLenght == 0 ? count + 5 : childCount + 1;
    }

    /**
     * The step comes from each record's own length. A malformed length makes every later record
     * misaligned.
     */
    public static void parseItems(int[] itemsArray) {
        for (int i = 0; i < itemsArray.length; i += parseItem(itemsArray, i)) {
        }
    }

    /**
     * The array holds groups of 4: item index, packed info, state, text index. Its length must be
     * a multiple of 4.
     */
    public static void loadItems(int[] items) {
        for (int i = 0; i < items.length; i += 4) {
            setItem(items[i], items[i + 1], items[i + 2], items[i + 3]);
        }

    }

    /**
     * This must append the same " : " suffixes as drawScreen2, so the measured width matches the
     * drawn label.
     */
    public static int measureCurrentItem(int font) {
        int width;
        int offset = visibleItems[cursor] * 3;
        StringBuffer buffer = new StringBuffer(texts[itemData[offset + 2]]);
        if ((itemData[offset] & 0xFFFF) == 4) {
            buffer.append(" : ");
            buffer.append(settings[itemData[offset] >> 16] != 0 ? texts[31] : texts[32]);
            width = measureText(font, buffer.toString());
        } else if ((itemData[offset] & 0xFFFF) == 5) {
            buffer.append(" : ");
            width = measureText(font, buffer.toString()) + itemWidth(itemData[offset] >> 16);
        } else {
            width = measureText(font, buffer.toString());
        }

        return width;
    }

    /**
     * The volume in settings[2] runs 0..256 in steps of 32. A step past 256 wraps to 0 and a step
     * below 0 wraps to 256. Delta 100 switches between 0 and 256. Indexes other than 0 are
     * ignored.
     */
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

            // settings[0] is kept as 1 exactly when the volume is non-zero.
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
        // The segment step is kept in 8.8. With width 33 it is 1056, so each segment is 4 pixels,
        // drawn 3 wide with a 1-pixel gap.
        int step = (width << 8) / 8;
        for (int j = 0; j < 8; ++j) {
            // value·8>>8 is value/32 lit segments, e.g. 160 lights 5 and 256 lights all 8.
            if (((value * 8) >> 8) > j) {
                g.setColor(-1);
            } else {
                g.setColor(-12303292);
            }

            g.fillRect(x + j * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
        }

    }
}
