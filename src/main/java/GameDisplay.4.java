import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameDisplay extends GameCanvas implements Runnable
{
  
  public static int[] keyNextCodes = { 117, 1 };
  
  public static int[] downKeyCodes = { 115, 2 };
  
  public static int[] selectKeyCodes = { 113, 4 };
  
  public static int[] keyBackCodes = { 119, 3 };
  
  public static int[] keyFireCodes = { 62, 116, 37 };
  
  public static int[] keyConfirmCodes = { 62, 116, 37 };
  
  public static long lastTickMillis;
  
  public static DataInputStream dataInput;
  
  /**
   * MIDP constants: proportional face, bold style, small size. The default font below uses medium
   * size.
   */
  private static Font smallFont = Font.getFont(64, 1, 8);
  
  private static Font defaultFont = Font.getFont(64, 1, 0);
  
  private static int idleCounter = 0;
  
  public static int baseIndex;
  
  public static int currentTime;
  
  public static boolean blinkState;
  
  public static int[] scores;
  
  public static String[] labels;
  
  public static int lastSelection = -1;
  
  public static int[][] dataOffsets = new int[4][];
  
  private static boolean[] flags;
  
  // player events are ignored
  private static PlayerListener playerListener = new PlayerListener() {
     public final void playerUpdate(Player player, String event, Object data) {}
  };
  
  private static Player musicPlayer;
  
  private static VolumeControl volume;
  
  public static String[] texts = new String[72];
  
  public static int counter = 0;
  
  public static Graphics graphics;
  
  private static boolean locked;
  
  public static boolean needsRedraw;
  
  public static GameMidlet controller;
  
  public static Thread gameThread;
  
  public static int[] curveTable2;
  
  public static int[] sessionState;
  
  public static int linesPerPage;
  
  public static int lineCount;
  
  public static int pageCount;
  
  public static int maxCursor;
  
  public static int[] lineFlags;
  
  public static String[] lineTexts;
  
  public static String[] lineSubTexts;
  
  private static int columnWidth;
  
  public static final int[] brakeFrames;
  
  public static PlayerRecord[] playerRecords;
  
  public static int playerCount;
  
  public static int currentUnit;
  
  public static byte gameMode;
  
  public static byte subState;
  
  public static int pendingOps;
  
  public static byte continueMode;
  
  public static byte[] levelIndexes;
  
  public static byte levelCursor;
  
  public static byte menuLevel;
  
  public static byte phase2;
  
  public static int introStart;
  
  public static String timeText;
  
  public static byte attempts;
  
  public static int elapsedTicks;
  
  public static int raceStartTime;
  
  public static int elapsedMs2;
  
  public static int bestTime;
  
  public static byte bestResult;
  
  public static int bestScore;
  
  public static byte bestOutcome;
  
  public static int animationCounter;
  
  public static int[] heightBuffer;
  
  public static boolean gameOver;
  
  public static boolean continueSaved;
  
  public static byte[] continueData;
  
  public static int hintY;
  
  public static int footerY;
  
  public static int countdownStep;
  
  public static int cursorX2;
  
  public static int damageTaken;
  
  public static void wrapText(int fontId, String text, int lineWidth, int availableHeight) {
     int i = 0;
     int curLineLen = -1;
     int lastSpace = -1;
     int curFlag = 17;
     // Assumes lineTexts and lineSubTexts hold at least 100 entries. The wrapped text must also
     // fit in that many lines.
     for (int i2 = 0; i2 < 100; i2++) {
        lineTexts[i2] = null;
        lineSubTexts[i2] = null;
     }
     System.gc();
     columnWidth = lineWidth;
     linesPerPage = availableHeight / fontHeight(fontId);
     // A page always holds at least one line, even when the font is taller than availableHeight.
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
           // In a left-anchored block, \025 splits a label from a value instead of breaking the
           // line. The label runs from the line start to here, and the character is treated as a
           // space so it can serve as a break point.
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
        // A control character at the very start of a line only switches the anchor for the lines
        // that follow. No empty line is emitted, and curLineLen steps past the control character
        // so it never shows up in a line.
        if (!hasContent && autoNextFlag != -1) {
           curFlag = autoNextFlag;
           autoNextFlag = -1;
           lineBroken = false;
           curLineLen++;
        } else if (!lineBroken) {
           // The width is measured from the line start up to but not including the current
           // character. Reaching columnWidth exactly already counts as overflow.
           if (textWidth(fontId, text.substring(curLineLen + 1, i)) >= columnWidth) {
              lineBroken = true;
              // If a label/value pair is too wide, only the label is emitted, on its own line. The
              // value then continues on the next lines, right-anchored through flag 24.
              if (pendingBreak) {
                 pendingBreak = false;
                 breakNow = labelEnd;
                 autoNextFlag = 24;
              } else {
                 if (lastSpace != -1) {
                    breakNow = lastSpace;
                 } else {
                    // There is no space to break at, so the line is cut before the previous
                    // character. With curLineLen moved back by one, that character becomes the
                    // first character of the next line.
                    breakNow = i - 1;
                    skipCharForward = true;
                 }
              }
           }
        }
        if (c == ' ') {
           lastSpace = i;
        }
        // The last character always closes the final line. Without this, trailing text after the
        // last break would be lost.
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
           // The loop's i++ then moves past the break character, so a space or newline at a break
           // is dropped.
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
     // Rounds up: for example, 7 lines at 3 per page gives 3 pages.
     while (pageCount * linesPerPage < lineCount) {
        pageCount++;
     }
     // This is negative when all lines fit on one page.
     maxCursor = lineCount - linesPerPage;
     System.gc();
  }
  
  public static void drawMenuItems(Graphics g, int fontId, int xStart, int y, int startIndex) {
     int drawFlags = 20;
     for (int i = startIndex; i < startIndex + linesPerPage && i < lineCount; i++) {
        // A negative start index skips the rows before 0 without advancing y.
        if (i >= 0 && i < lineTexts.length) {
           int flags = lineFlags[i];
           int x = xStart;
           boolean twoCol = false;
           // Flags 20, 17 and 24 are the Graphics anchors TOP|LEFT, TOP|HCENTER and TOP|RIGHT. The
           // two-column marker is drawn as a left-anchored label, followed by a value
           // right-aligned one column further on.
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
           y += fontHeight(fontId);
        }
     }
  }
  
  /**
   * Each field goes through write(int), which keeps only the low 8 bits. The counts, unit, time
   * and both string lengths must stay within 0..255, and the strings must be at most 255 bytes.
   */
  public static byte[] packContinueData() {
     ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
     baos.write(playerCount);
     baos.write(levelCursor);
     baos.write(currentUnit);
     baos.write(attempts);
     for (int i = 0; i < playerCount; i++) {
        PlayerRecord p = playerRecords[i];
        byte[] nbytes = p.name.getBytes();
        baos.write(nbytes.length);
        baos.write(nbytes, 0, nbytes.length);
        // The score is stored as 16 bits, high byte first.
        short scoreShort = (short)p.score;
        baos.write(scoreShort >> 8 & 0xFF);
        baos.write(scoreShort & 0xFF);
        baos.write(p.unit);
        baos.write(p.time);
        byte[] mbytes = p.timeLabel.getBytes();
        baos.write(mbytes.length);
        baos.write(mbytes, 0, mbytes.length);
     } 
     return baos.toByteArray();
  }
  
  /**
   * The read order must match packContinueData field by field. A missing record or a failed read
   * leaves continueData null and nothing is loaded.
   */
  public static void loadContinueGame2() {
     continueData = null;
     try {
        continueData = readStoredData("ppgcontinue");
     } catch (Exception e) {
        continueData = null;
     } 
     if (continueData == null) {
        return;
     }
     sessionState[1] = 0;
     ByteArrayInputStream bais = new ByteArrayInputStream(continueData);
     playerCount = bais.read();
     levelCursor = (byte)bais.read();
     currentUnit = bais.read();
     attempts = (byte)bais.read();
     playerRecords = new PlayerRecord[playerCount];
     for (int i = 0; i < playerCount; i++) {
        int k = bais.read();
        byte[] nbytes = new byte[k];
        bais.read(nbytes, 0, nbytes.length);
        String name = new String(nbytes);
        // Rebuilds the score as an unsigned 16-bit value, 0..65535.
        int score = (bais.read() << 8) + bais.read();
        int unit = bais.read();
        int time = bais.read();
        k = bais.read();
        byte[] mbytes = new byte[k];
        bais.read(mbytes, 0, mbytes.length);
        String timeLabel = new String(mbytes);
        playerRecords[i] = new PlayerRecord(name, score, unit, time, timeLabel);
        System.out.println(
           new StringBuffer()
           .append("loadContinueGame(): allPlayers[")
           .append(i)
           .append("]: ")
           .append(playerRecords[i])
           .toString());
     } 
  }
  
  public static void clearContinueData2() {
     if (continueData != null) {
        // Only acts when a saved game was loaded. sessionState[1] becomes 2 here, whereas loading
        // sets it to 0.
        sessionState[1] = 2;
        deleteStoredData("ppgcontinue");
        continueData = null;
        continueSaved = false;
     } 
  }
  
  /**
   * Each border ring lies one pixel further outside the fill. Ring i spans x-i to x+w-1+i, so the
   * fill area itself is never covered.
   */
  public static void drawFramedRect(int x, int y, int w, int h, int fillColor, int borderColor, int borderThickness) {
     graphics.setColor(fillColor);
     graphics.fillRect(x, y, w, h);
     graphics.setColor(borderColor);
     for (int i = 1; i <= borderThickness; i++) {
        graphics.drawRect(x - i, y - i, w + (i << 1) - 1, h + (i << 1) - 1);
     }
  }
  
  public static PlayerRecord[] sortPlayers(int level) {
     // The sort and the later negation of time in drawScreen work on new PlayerRecord objects
     // built here. The entries of playerRecords are never reordered.
     PlayerRecord[] sortedPlayers = new PlayerRecord[playerCount];
     for (int i = 0; i < playerCount; i++) {
        sortedPlayers[i] = new PlayerRecord(playerRecords[i]);
     }
     // Bubble sort in descending order. Only strictly smaller values move down, so tied players
     // keep their original order.
     for (int i = 0; i < playerCount; i++) {
        for (int j = 0; j < playerCount - 1; j++) {
           // Ranks by score for level 0 and the score screens, and by time otherwise. Times for
           // levels 1 and 4 are negated so that smaller times rank first.
           boolean noTimeInfo = (level == 0 || subState == 8 || gameMode == 8);
           int firstTimeInfo = noTimeInfo ? sortedPlayers[j].score : sortedPlayers[j].time;
           int secondTimeInfo = noTimeInfo ? sortedPlayers[j + 1].score : sortedPlayers[j + 1].time;
           if (!noTimeInfo && (level == 1 || level == 4)) {
              firstTimeInfo = -firstTimeInfo;
              secondTimeInfo = -secondTimeInfo;
           } 
           if (firstTimeInfo < secondTimeInfo) {
              PlayerRecord tmpPlayer = sortedPlayers[j];
              sortedPlayers[j] = sortedPlayers[j + 1];
              sortedPlayers[j + 1] = tmpPlayer;
           } 
        } 
     } 
     return sortedPlayers;
  }
  
  /**
   * For example, 83456 ms gives "1:23.45" and 5070 ms gives "00:05.07". Minutes are not
   * zero-padded.
   */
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
     // The bar is 13 pixels tall, so at y <= -13 it is entirely off screen.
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
     // Dividers repeat every 16 pixels starting at x, so a negative x scrolls them. Lines at or
     // left of the screen edge are skipped.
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
        // Text after the last newline is always added, so "a\n" yields two lines, the second one
        // empty.
        int j = text.indexOf("\n", i);
        if (j == -1) {
           break;
        } 
        lines.addElement(text.substring(i, j));
        i = j + 1;
     } 
     lines.addElement(text.substring(i));
     // The frame is 16 pixels taller than the text area, which is inset 8 pixels on each side.
     int boxHeight = 4 + lines.size() * (fontHeight(256) + 1);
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
        y += fontHeight(256) + 1;
     } 
     lines = null;
  }
  
  /**
   * Unlike formatElapsedTime, there is no "00:" prefix under a minute: 5070 gives "05.07".
   */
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
     // Type 0 is a plain number. Types 1 and 4 are stored as negated times, so 1 and 4 are negated
     // back first. Other types show hundredths as metres: 1234 gives "12.34m" and 1205 gives
     // "12.05m".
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
     PlayerRecord[] sortedPlayers = null;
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
        drawIcon(graphics, 46, 69, 39, 33, 0);
     } else {
        drawIcon(graphics, 42 + menuLevel - 1, 66, 38, 33, 0);
     } 
     int i = 48;
     drawFramedRect(fontHeight(256), 45, 132 - (fontHeight(256) << 1), fontHeight(256) * 13, 5315840, 10521672, 1);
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
     footerY = !locked ? 27 : 42;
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
        drawText(graphics, 256, "-", j, i + fontHeight(256) - 1, 20);
     } 
     i += (fontHeight(256) << 1);
     int k = 0;
     for (int l = phase2; k < 10; l++) {
        int scoreVal, isMe;
        String scoreText;
        if (subState == 6 || subState == 8 || gameMode == 8) {
           // The ranking ends as soon as it runs past the last player. The statements after the
           // loop are not reached in that case.
           if (l >= playerCount) {
              return;
           } 
           label = sortedPlayers[l].name;
           scoreVal = l + 1;
           if (subState == 8 || gameMode == 8) {
              int currentScore = sortedPlayers[l].score;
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
                 // Undoes the negation for levels 1 and 4 on the sorted objects only.
                 sortedPlayers[l].time = -sortedPlayers[l].time;
              } 
              if (l == 0 && sortedPlayers[l].time > bestScore) {
                 scoreText = 
                   new StringBuffer()
                   .append("* ")
                   .append(sortedPlayers[l].timeLabel)
                   .toString();
              } else {
                 scoreText = sortedPlayers[l].timeLabel;
              } 
           } 
        } else {
           // Saved records are flat arrays: 5 ints per record in scores (the value at +0, the
           // shown rank at +1) and 2 strings per record in labels (the name at +0).
           isMe = scores[l * 5];
           label = labels[l * 2];
           scoreVal = scores[l * 5 + 1];
           if (blinkState && (
              subState == 7 || gameMode == 9)) {
              // The stored value is negated here to compare it with a player's raw time or score.
              // It is negated back before formatScore, which negates levels 1 and 4 itself.
              if (menuLevel == 1 || menuLevel == 4) {
                 isMe = -isMe;
              } 
              boolean isMe2 = false;
              for (int m = 0; m < playerCount; m++) {
                 if (label.equals(playerRecords[m].name) && (
                    subState == 7 && isMe == playerRecords[m].time || gameMode == 9 && isMe == playerRecords[m].score)) {
                    isMe2 = true;
                    break;
                 } 
              } 
              if (isMe2) {
                 graphics.setColor(9371648);
                 graphics.fillRect(fontHeight(256), i, 132 - (fontHeight(256) << 1), fontHeight(256));
              } 
              if (menuLevel == 1 || menuLevel == 4) {
                 isMe = -isMe;
              } 
           } 
           scoreText = formatScore(menuLevel, isMe);
        } 
        // Ranks below 10 get a leading space so the names line up.
        drawText(graphics, 256, new StringBuffer()
                 .append((scoreVal < 10) ? " " : "")
                 .append(scoreVal)
                 .append(".  ")
                 .append(label)
                 .toString(), fontHeight(256) + 3, i, 20);
        drawText(graphics, 256, scoreText, fontHeight(256) + 132 - (fontHeight(256) << 1) - 3, i, 24);
        k++;
        i += fontHeight(256);
     } 
     if (subState != 7 && gameMode != 8 && subState != 6 && subState != 8 && gameMode != 9 && 
        blinkState) {
        drawText(graphics, 256, "<", fontHeight(256) + 3, 48, 20);
        drawText(graphics, 256, ">", fontHeight(256) + 132 - (fontHeight(256) << 1) - 3, 48, 24);
     } 
     if (subState == 6 || subState == 8 || gameMode == 8) {
        sortedPlayers = null;
        System.gc();
     } 
  }
  
  /**
   * The fire key walks the result screens from subState 6 to 7 to 8 and then confirms. It ends at
   * 7 on the last level, and skips 7 when bestResult is -1.
   */
  public static void handleKey(int key) {
     if (containsKey(key, keyFireCodes)) {
        if (subState == 6) {
           if (bestResult != -1) {
              // This evaluates to levelIndexes[levelCursor].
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
                 confirmSelection();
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
              confirmSelection();
           } else {
              subState = 8;
              phase2 = 0;
              needsRedraw = true;
           } 
        } else if (subState == 8) {
           confirmSelection();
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
        if (!locked) {
           if (containsKey(key, downKeyCodes)) {
              // Left and right cycle menuLevel through 0..4 with wraparound, and reset the scroll
              // offset.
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
        // Scrolling is allowed only while unlocked, on the record views, or when more than 10
        // players need paging.
        if (!locked || subState == 7 || gameMode == 9 || ((subState == 6 || subState == 8 || gameMode == 8) && playerCount > 10)) {
           if (containsKey(key, selectKeyCodes) && phase2 > 0) {
              phase2--;
              needsRedraw = true;
           }
           if (containsKey(key, keyBackCodes) && phase2 < 0) {
              phase2++;
              needsRedraw = true;
           }
        }
     } 
  }
  
  /**
   * Levels 1 and 4 return negated values, matching how their times are stored. For example, level
   * 3 at index 0 gives 26000.
   */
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
  
  /**
   * Worked values at index 0: type 1 gives -250, type 2 gives 250, type 3 gives 240 (truncated
   * from 240.7), type 4 gives -250, and any other type gives -1.
   */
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
}
