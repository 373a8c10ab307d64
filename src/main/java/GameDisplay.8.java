import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameDisplay
    extends GameCanvas
    implements Runnable
{
  public static int[] keyNextCodes = new int[] {117, 1};
  public static int[] downKeyCodes = new int[] {115, 2};
  public static int[] selectKeyCodes = new int[] {113, 4};
  public static int[] keyConfirmCodes = new int[] {62, 116, 37};
  public static long lastTickMillis;
  public static int maxColorValue = 255;
  private static Font smallFont = Font.getFont(64, 1, 8);
  private static int currentFontId = -1;
  public static int currentTime;
  public static int speedFactor;
  public static int cursorPos;
  private static int fadeLevel;
  private static int[] cursorStates = new int[4];
  private static Player musicPlayer;
  public static String[] texts = new String[72];
  public static Graphics graphics;
  private static boolean finished3;
  public static GameMidlet controller;
  public static Thread gameThread;
  public static GameDisplay instance;
  public static int[] sinTable;
  public static int[] cosTable;
  public static int[][] menuTable;
  public static final byte[] frameIndices;
  public static final int[] brakeFrames;
  public static final int[] crashFrames;
  public static PlayerRecord[] playerRecords;
  public static int currentUnit;
  public static byte subState;
  public static int pendingOps;
  public static byte continueMode;
  public static boolean clearBackground;
  public static String timeText;
  public static byte attempts;
  public static int elapsedTicks;
  public static int raceStartTime;
  public static boolean boostActive;
  public static int bonus2;
  public static int elapsedMs2;
  public static int carAngle;
  public static int lastCarAngle;
  public static int animFrame;
  public static int lastStepTime;
  public static byte lastSecond;
  public static String finalTimeText;
  public static int[] heightBuffer;
  public static int lapTimer;
  public static final int[] cellTable;
  public static int markerX;
  public static byte phase;
  public static short[] curveTable;
  public static int cursorY;
  public static int boost;
  public static int keyIndex;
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
  public static boolean hitFlag;
  public static boolean finishedRace;

  public static void onKeyPress(int keyCode)
  {
    switch (phase)
    {
      case 1:
          phase = 2;
          animStart = currentTime;
          lastStamp = currentTime;
          break;
        case 3:
          // lastCarAngle == -1 means no aim is locked yet. The first down press records the key
          // and freezes the current angle.
          if(containsKey(keyCode,downKeyCodes) && lastCarAngle==-1) {
              keyIndex = keyCode;
              lastCarAngle = carAngle;
          }
          else if(containsKey(keyCode,keyNextCodes)) {
              if(cursorY>=24) {
                  // carAngle is in 1/256 degree units
                  if(carAngle >> 8 > 180) carAngle = 2;
                  else if(carAngle >> 8 > 88) carAngle = 88;
                  else carAngle = carAngle+11520 >> 1;
                  if(boost<108) boost = 108;
                  if(boost>145) boost = 145;
                  // The >> 16 scales the table value times boost back to whole units. boost is
                  // first clamped to 108..145, so both components stay in a known range.
                  ascendStep = cosTable[(carAngle >> 8) % 360] * boost >> 16;
                  ascendDecay = sinTable[(carAngle >> 8) % 360] * boost >> 16;
                  // Subtracting -40 adds 40 * bestTime2. The division by -10 below flips the sign,
                  // so angleMax = (ascendDecay + sqrt(disc)) / 10, the positive root.
                  int disc = ascendDecay * ascendDecay - -40 * bestTime2;
                  // drawDashboard divides by angleMax from phase 7 on, so it has to be non-zero by
                  // the time those phases are reached.
                  angleMax = 0;
                  if (disc >= 0) {
                    angleMax = (-ascendDecay - intSqrt(disc)) / -10;
                  }
                  angleMax = angleMax * 100/987;
                  phase = 4;
                  animStart = currentTime;
                  angleIndex = 0;
              }
          }
          break;
        case 6:
        // In phases 6 and 9 any key ends the round with the current time.
        case 9:
          finalTimeText = timeText;
          subState = 11;
          break;
      }


    }

  public static void drawDashboard() {
      int h,HPmask=2,magnHeort=88;
      if(phase>=7) {
          // As angleIndex runs 0..angleMax the index spans 0..180 degrees. h goes from 123 down to
          // 75 at the midpoint and back to 123.
          int angle = angleIndex * 180 / angleMax;
          h = 123 - (sinTable[angle] * 48 >> 16);
          graphics.setColor(0xFFDF00);
          graphics.fillRect(0, magnHeort - (h>>1), 132, h);
          graphics.setColor(0x4650AC);
          graphics.fillRect(0, magnHeort - (h>>1) - HPmask, 132, HPmask);
          graphics.fillRect(0, magnHeort + (h>>1), 132, HPmask);
          for (int idx = 0; idx < 27; idx++) {
              // The divisor is 198 - h, which runs 75..123, so the distance marks draw closer
              // together as the band narrows.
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
              // GreenRap is 0..48 as h goes 123..75, blending 0x8B6300 toward 0xFFDF00. At h = 99,
              // red is 139 + 116 * 24 / 48 = 197.
              int red=red1 + (red2 - red1) * GreenRap / 48;
              int green=green1 + (green2 - green1) * GreenRap / 48;
              if(red>red2) red=red2;
              if(green>green2) green=green2;
              graphics.setColor((red<<16)|(green<<8));
              // The marker shrinks as the band narrows: h = 123 gives 9, which is clamped to 8,
              // and the floor is 4.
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
      // Java's % keeps the dividend's sign, so for cursorY >= -9 the start lies in -127..-1 and
      // the tiles always cover x = 0.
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
      
      // Fills only once per time the flag is set; miu is 65 here, so the band above the stars is
      // covered.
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
    // resetRace writes into these arrays, so they must exist before it runs. The race methods
    // index them, so they belong only between initLevel and releaseLevel.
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
    skipFrame(7);
  }

  public static void resetRace()
  {
    timeText = "00:00.00";
    scrollX = -512;
    // 135168 is 264 << 9. updateRace wraps scrollY by that same amount once it reaches 242 px, and
    // wraps scrollX by 33792 (66 << 9).
    scrollY = -135168;
    damageTaken = 0;
    raceState2 = 1;
    accel2 = 4;
    // 66 << 9 is the screen centre. updateRace clamps playerX to 10..122 px, which is 5120..62464
    // in fixed point.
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
      // Only Y is shifted; segX holds whole pixels, which is why a short is enough. Each segment
      // sits 67 px above the previous one, so segment 47 starts at 88 - 47 * 67 = -3061.
      segY[seg] = y << 9;
      int dx = 51 - nextRandom() % 102;
      if ( (dx < 0) && (x + dx < 20)) {
        x = 20;
        // x is already 20, so the bracket is zero and the step only changes sign. For example dx =
        // -30 leaves x at 20 + 30 = 50, bouncing off the left margin.
        dx = -(dx + (x - 20));
      }
      else if ( (dx > 0) && (x + dx > 112)) {
        x = 112;
        // x is already 112, so the bracket is zero and the step reverses off the right margin the
        // same way.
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
    // The countdown lasts 3000 ms, matching the three messages texts[62..64] that drawTrack shows
    // one per second.
    if (subState == 3 && currentTime - elapsedTicks >= 3000)
    {
      subState = 4;
      elapsedTicks = currentTime;
      raceStartTime = currentTime;
    }

    if (subState == 4) {
      if (raceState2 == 64) {
        // Once finished, the last frame holds for 1 s before the results.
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
          // Interpolates linearly over limit ms from the previous segment to the current one.
          // damageTaken is at least 1 here because states 2, 4 and 6 are only entered right after
          // damageTaken++.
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
        // stepIndex is a byte, so each frame table's length must be a multiple of 5 and at most
        // 125, or the equality check below never matches.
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

      if(anyKeyDown(downKeyCodes)) {
          // Reversing direction restarts momentum at 2 instead of unwinding the opposite speed.
          // Holding a key adds 2 per update with no upper bound here.
          if(menuCount>0) menuCount=-2;
          else menuCount-=2;
      }
      if(anyKeyDown(keyNextCodes)) {
          if(menuCount<0) menuCount=+2;
          else menuCount+=2;
      }

      // The shift applies to the whole product, so each unit of menuCount moves 4 * speedFactor in
      // 1/512 px.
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
      // Hit checks stop once segment 47, the finish, is current. They never run during the 370 ms
      // moves (states 2, 4, 6).
      if ( (damageTaken < 47) && ( (raceState2 == 1) || (raceState2 == 3) || (raceState2 == 5)))
      {
        hitFlag = false;
        boostActive = false;
        // The next segment's screen row decides the outcome. Below row 96 it has passed the
        // player's row 88 uncaught: that slows scrolling (floor 1) and sets boostActive, so no
        // score is given. Within 8 px of row 88 and of playerX it is caught, and speed rises to at
        // most 15.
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
          // The direction to the new segment picks the move: same column gives state 6 (vertical
          // only), leftward gives 2, rightward gives 4.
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
            addScore(100);
          }
          damageTaken++;
          if (damageTaken == 47) {
            // The bonus counts down from 80 s. A 60000 ms finish gives 20000 / 192 = 104; 80 s or
            // slower gives 0.
            int remaining = 80000 - elapsedMs2;
            if (remaining <= 0)
              bonus2 = 0;
            else
              bonus2 = remaining / 192;
            // Under a minute the "MM:" prefix is dropped, so "00:45.12" is stored as "45.12".
            playerRecords[currentUnit].addRecord(elapsedMs2, bonus2, elapsedMs2 < 60000 ? timeText.substring(3) : timeText);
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
      // Walks backward from the current segment while it is on screen; the next loop walks forward
      // until y passes -11. Only segments at or behind the current one show the bonus mark, which
      // flashes sprite 92 for 100 ms after a catch.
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

  public static void onFinish(int status)
  {
      // status is not used; only a finished race moves on to the results.
      if(raceState2==64) {
          finalTimeText = timeText;
          subState = 11;
          return;
      }
  }

  public static void drawRoadLine(int seg, int y)
  {
    // A blue line marks every 16th segment: 0, 16 and 32.
    if (seg % 16 == 0) {
      graphics.setColor(0x4650AC);
      graphics.fillRect(0, y, 132, 4);
    }
    // Segment 47 is the finish line: two yellow 6 px stripes around a 4 px blue one.
    if (seg == 47) {
      graphics.setColor(0xFFDF00);
      graphics.fillRect(0, y, 132, 6);
      graphics.fillRect(0, y+10, 132, 6);
      graphics.setColor(0x4650AC);
      graphics.fillRect(0, y+6, 132, 4);
    }
  }

  public GameDisplay(GameMidlet midlet)
  {
    // Passing false keeps keyPressed events delivered alongside polling. The thread is created
    // here but not started.
    super(false);
    controller = midlet;
    instance = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }

}
