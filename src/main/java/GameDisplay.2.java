import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameDisplay extends GameCanvas implements Runnable {

    //< 各操作对应的按键索引数组（键码 + 63）
    public static int[] leftKeyCodes = new int[]{4, 113};
    /**
     * Each entry is a key code plus 63. For example, 116 is key code 53, the MIDP code for the 5
     * key.
     */
    public static int[] keysNext = new int[]{3, 119};
    public static int[] keysFire = new int[]{62, 52, 37, 116};
    public static int[] keysDown = new int[]{116, 62, 52, 59, 37};
    
    public static int[] keyNextCodes = new int[]{117, 1};
    public static int[] downKeyCodes = new int[]{115, 2};
    public static int[] keyFireCodes = new int[]{62, 116, 37};
    
    public static int[] keyConfirmCodes = new int[]{62, 116, 37};
    public static int[] cancelKeyCodes = new int[]{62, 37};

    //----------------与系统有关的变量及函数----------
    public static long lastTickMillis;
    private static int[] options = new int[4];
    public static DataInputStream dataInput;
    public static byte[] fontData;
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static short[][] palettes;
    private static boolean loaded = false;
    /**
     * Holds one palette index per pixel for the largest image loaded, plus the trailing byte that
     * loadImage reads after the pixels.
     */
    public static byte[] pixelBuffer = new byte[26868]; // 像素索引缓冲，每像素一字节
    public static Image[] images = new Image[99];


    
    //------------绘图参数------------
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 132;
    private static int clipHeight = 176;

    
    
    
    //-----------------
    //----------计时相关变量-----------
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
    private static int[] cursorStates = new int[4];

    //----------游戏记录及数据文件载入部分--------

    //-----------游戏记录--------
    public static int[] scores;
    public static String[] labels;
    public static int lastSelection =  -1;
    public static byte[][] packedData = new byte[1][];
    public static short[][] layouts = new short[6][];
    public static int[][] dataOffsets = new int[4][];

    private static boolean[] flags;
    private static int soundCount;
    private static int playingSound;
    private static byte[][] soundBytes;


    private static PlayerListener emptyListener = new PlayerListener() {
        public final void playerUpdate(Player player, String eventType, Object eventData) {
        }
    };
    private static Player musicPlayer;
    private static VolumeControl volume;
    private static boolean soundReady = false;

    //-----------字符操作部分--------------
    public static String[] texts = new String[72];//按组加载的字符串表

    //---------键盘控制部分--------
    private static byte[] keyQueue = new byte[20];//按键缓存队列
    public static boolean[] keyDown = new boolean[188];//188个键值，当该值数组下标的哪键按下时为true
    public static boolean[] keyEvent = new boolean[20];
    public static int keyCount = 0;//队列中按键事件的个数

    public static boolean inputPending;//有按键事件时设为true
    public static Graphics graphics;//当前绘制用的图形对象
    private static boolean needsPaint = false;

    private static boolean initialized;//上一次绘制已完成
    private static boolean altInput;
    private static boolean pauseRequested;
    public static boolean needsRedraw;
    public static boolean finished;
    public static GameMidlet controller;// 定义midlet实例对象
    public static Thread gameThread;
    public static GameDisplay instance;
    public static int[] sinTable;
    public static int[] curveTable2;
    public static int dialogItem;
    public static String dialogText;
    public static final byte[] entryData;

    public static final int[] brakeFrames;
    
    public static int drawClockFace;
    public static int animationCounter;
    public static int cursorX;
    public static int cursorY;
    public static int damageTaken;
    public static int menuCount;


    /**
     * Reads the "p" resource once: a palette count, then for each palette a length byte and that
     * many RGB565 shorts minus one.
     */
    public static void loadPalettes() {
        //-------------避免重复加载---------
        if (loaded) {
            return;
        }

        try {
            openResource("p", 0L);//打开对应的文件名和偏移量
            // Counts are stored as unsigned bytes, so negative values are shifted back into
            // 0..255.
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
                // Entry 0 is never read and stays 0, because pixel index 0 is drawn transparent
                // and never looks up its colour.
                for (int j = 1; j < paletteLength; ++j) {
                    palettes[i][j] = dataInput.readShort();//对应的各调色板内容
                }
            }
            // Set only after a full read, so a failed load leaves the flag clear and the next call
            // retries.
            loaded = true;
            closeResource();//关闭资源文件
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
        // layouts[1] gives how many frames the group has and layouts[2] gives its first image id;
        // frames take consecutive ids from there.
        short frameCount = layouts[1][groupId];
        int imageId = layouts[2][groupId];

        loadPalettes();        
        // Only the first frame is checked, so a group counts as loaded once its first image
        // exists.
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
            closeResource();
        } catch (Exception localException1) {
            return;
        }
    }

    public static void unloadImageGroup(int groupId) {
        
    }

    //---------------加载单帧图像，用于加载整个资源文件---------
    public static void loadImage(int imageId) {
        // Frame layout: width and height as unsigned shorts, a palette byte, then pixel indices.
        // dataLength includes that 5-byte header.
        try {
            int dataLength = dataOffsets[1][imageId];
            int imageWidth = dataInput.readUnsignedShort();
            int imageHeight = dataInput.readUnsignedShort();                       
            int paletteIndex = dataInput.readUnsignedByte();
            readIntoBuffer(0, dataLength - 5, pixelBuffer);// 读取除5字节头以外的像素数据
            
            boolean hasTransparent = false;
            int[] rgbData = new int[imageWidth * imageHeight];
            int paletteEntry;
            for (int i = 0; i < imageWidth * imageHeight; ++i) {
                byte index = pixelBuffer[i];
                paletteEntry = palettes[paletteIndex][index];
                int argb = 0;
                // Index 0 gives a fully transparent pixel, and the image is then created with
                // alpha processing on.
                if (index != 0) {
                    // RGB565 转换为 ARGB8888
                    int green = paletteEntry >> 5 & 63;
                    int red = paletteEntry >> 0xB & 31;
                    int blue = paletteEntry >> 0 & 31;
                    // The 5/6/5 fields are widened to 8 bits by shifting. For example, 0xF800
                    // gives red 31, which becomes 248, so the result is 0xFFF80000.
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
        // Draws a spriteWidth×spriteHeight window of the sprite, taken from (srcX, srcY) within
        // it, at the anchored position.
        int left = posX - offsetX(anchor, spriteWidth);
        int top = posY - offsetY(anchor, spriteHeight);
        // Skips drawing when the window lies fully outside the 132×176 screen.
        if (left >= 132 || top >= 176 || left + spriteWidth < 0 || top + spriteHeight < 0) {
            return;
        }
        intersectClip(g, left, top, spriteWidth, spriteHeight);
        // The whole image is shifted left and up by the source offset, so only the window falls
        // inside the clip.
        drawSprite(g,spriteId, left - srcX, top - srcY, 0, 0);
        // Restores the clip saved by setClipRect, because intersectClip overwrote the Graphics
        // clip.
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
        // Anchor 0 is TOP|LEFT, since the anchor offset has already been subtracted.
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
        // Narrows the rectangle to its overlap with the saved clip, so a sprite never draws
        // outside the current clip region.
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
        // Width is x1 - x0, so the pixel at x1 itself is not filled. Equal ends draw nothing.
        g.fillRect(x0, y, (x1 - x0), 1);
    }

    public static void fillTriangle(Graphics g,int x0, int y0, int x1, int y1, int x2,
                                    int y2) {
        int swap;

        // These three swaps sort the vertices by y, so y0 <= y1 <= y2, and each x moves with its
        // y.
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
        // Rejects triangles fully above the screen or starting below its bottom edge.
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
            // Slopes are in 8.8 fixed point. For example, dx 10 over dy 4 gives 640 per row, which
            // is 2.5 pixels.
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
            // The lower half starts its short edge at x1, while the long edge keeps stepping from
            // x0 with its accumulated offset.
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

        // Timing uses wall-clock milliseconds since resetTimers, narrowed to int.
        elapsedMs = ( int ) System.currentTimeMillis() - startTime;
        int frameDelta = elapsedMs - prevGameTime;
        // A jump of more than a second either way, such as after a pause, moves the start time, so
        // game time resumes from where it was instead of leaping.
        if( frameDelta < -1000 || frameDelta > 1000 ) {
            startTime += frameDelta;
            elapsedMs = ( int ) System.currentTimeMillis() - startTime;
        }

        for( int i = 0; i < 3; i++ ) {
            cursorStates[i] = cursorStates[i + 1];
        }

        // cursorStates holds the last four elapsed-time samples, with the oldest at index 0.
        cursorStates[3] = elapsedMs;

        if( sampleCount < 4 ) {
            sampleCount++;
        }

        // sampleCount caps at 4, so the divisor grows 1, 2, 3, 4 over the first frames and then
        // stays at 4.
        avgFrameMs = ( elapsedMs - cursorStates[4 - sampleCount] ) / sampleCount;        
        
        baseIndex += avgFrameMs;
        // Eases a quarter of the remaining gap toward real time. For example, baseIndex 1040 with
        // elapsed 1100 becomes 1055.
        baseIndex += ( elapsedMs - baseIndex ) >> 2;
        speedFactor = baseIndex - prevGameTime;

        if( altInput && !exitRequested ) {
            currentTime += speedFactor;
        }

        // Flips the blink state every 600 ms of smoothed time.
        if(  baseIndex - cursorPos > 600 ) {

            blinkState = !blinkState;
            cursorPos = baseIndex;
        }
    }

    //-------------游戏记录--------------
    public static int recordScore( int index, String name, int score, int ratio,
            int id, String message )
    {
        // The table is 10 rows of 5 ints (score, rank, ratio, seconds timestamp, id) plus 2 labels
        // (name, message), kept in descending score order.
        if( lastSelection != index || scores == null ) {
            loadRecords( index );
        }

        int rank = -1;

        for( int i = 0; i < 10; i++ ) {
            // A score must be strictly greater to take a row, so a tie is placed below the
            // existing equal scores.
            if( score > scores[ i * 5 ] ) {
                if( id == 0 ) {               
                    // Shifts rows i..8 down one place, and row 9 drops off the table.
                    for( int j = 8; j >= i; j-- ) {
                        for( int k = 0; k < 5; k++ )
                            scores[( j + 1 ) * 5 + k] = scores[j * 5 + k];
                        for( int k = 0; k < 2; k++ )
                            labels[( j + 1 ) * 2 + k] = labels[j * 2 + k];
                    }
                }
                else {                  
                    int ex = -1;
                   
                    // A nonzero id may hold only one row. The last matching row wins.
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
                        // The old row for this id is overwritten by shifting the rows between i
                        // and it down one, so no other row is lost.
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
                        // The id already holds a better row, so nothing is recorded and -1 is
                        // returned.
                        break;
                    }
                }

                // With no name given, the date is used instead, as day/month/two-digit year.
                // Calendar months are zero-based, hence the +1.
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
        // Equal scores share the rank of the first of them. For example, 900, 800, 800, 700 gets
        // ranks 1, 2, 2, 4.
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
        // The scores array is reused across tables, but labels are always reallocated.
        labels = new String[10 * 2];

        // Index of the records list we're going to open
        lastSelection = index;

        // Read the records
        boolean isSuccessful = false;
        try {
            // The record name is "420" followed by the table index. saveRecords must use the same
            // name.
            byte[] bytes = readResource( new StringBuffer( "420" ).append( lastSelection ).toString() );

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
       
        // Nothing is saved until some table has been loaded.
        if( lastSelection < 0 )
            return false;

        boolean isSuccessful = false;
        try {          
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );

            // The write order (50 ints, then 20 UTF strings) must match the read order in
            // loadRecords.
            for( int i = 0; i < scores.length; i++ )
                out.writeInt( scores[i] );
            for( int i = 0; i < labels.length; i++ )
                out.writeUTF( labels[i] );

            writeResource( new StringBuffer( "420" ).append( lastSelection ).toString(), bytes.toByteArray() );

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
        if( scores == null )
            scores = new int[10 * 5];
   
        labels = new String[10 * 2];

        // Default rows come from getTargetValue, computeRatio and getCredit, with ranks 1..10, id
        // 0 and an empty message.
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
        // Each row adds rank+20, a space, the name, char 21 and the score, all in one string.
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
            
            // The "i" resource holds one byte table, six short tables and four int tables, each
            // preceded by a short count. The read order is fixed by the file.
            for( int i = 0; i < 1; i++ ) {                
                short packsCount = dataInput.readShort();
                packedData[i] = new byte[packsCount];
                readIntoBuffer(0, packsCount, packedData[i]);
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
            closeResource();            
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
            // The level is scaled to 100/256 and then halved. For example, level 255 gives 99,
            // then 49. The clamp keeps the result within VolumeControl's 0..100.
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
        
        // Skips groups already loaded. The flag is set only after every entry is read.
        if (flags[groupId])
            return;
        // layouts[4] gives the group's first entry, layouts[3] its entry count, and dataOffsets[2]
        // the byte offset of that first entry in "s".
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
                    readIntoBuffer(0, dataLength, soundBytes[soundIndex] );
                }
                else{                    
                    // Entries of other types are skipped byte for byte, so the stream stays
                    // aligned with the next entry.
                    skipBytes((long) dataLength);
                }
            }
            // Volume is reapplied from options[2], so a player created later starts at the stored
            // level.
            flags[groupId] = true;            
            setVolume(options[2]);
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
                musicPlayer.addPlayerListener(emptyListener);
                musicPlayer.start();
        } catch (Exception exception) {
        }
    }    
    
    //--------------此处为具体的声音调用时所用的函数--------------
    public static void playSoundEffect(int soundPos,int offset,int loopCount){
        // options[0] == 0 mutes all sound effects.
        if(options[0] == 0){
            return;
        }
        stopSound();
        // Only type-1 entries have bytes in soundBytes. Other types stop the current sound and
        // play nothing.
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
            // Stops the player only when the playing entry falls inside this group's index range.
            if (startIndex <= playingSound && startIndex + frameCount > playingSound) {
                stopSound();
            }
        }
    }

    public static void stopSound() {
        // playingSound is -1 whenever no player is owned, so this guard also keeps musicPlayer
        // from being touched while null.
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
    }
    
    
    //----------字符串载入--------

    //--------数据包的类型为UTF-----------------

    public static void loadStrings(int groupId)
    {
        // A group counts as loaded if its first string is present.
        if (texts[layouts[0][groupId]] != null)
            return;
        
        try {           
            openResource("l", dataOffsets[0][groupId]);
            // Group n spans texts[layouts[0][n]] up to layouts[0][n+1], so layouts[0] needs one
            // more entry than the number of groups.
            for( int i = layouts[0][groupId]; i < layouts[0][groupId+1]; i++ ) {
                texts[i] = dataInput.readUTF();
            }
            closeResource();
        }
        catch( Exception e ) {
          
        }
    }

    //---------将模板中的%n占位符替换为给定文字-----------
    public static String replacePlaceholder(String template, String value,
                                            int index) {
        // Only the first occurrence is replaced.
        int start = template.indexOf(new StringBuffer("%").append(index).
                                     toString());
        if (start == -1) {
            return template;
        }
        // Exactly two characters are dropped after start, so the index is expected to be a single
        // digit.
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

        // The queue holds at most 19 events. When it fills, every pending event and held key is
        // dropped before the new one is queued.
        if (keyCount >= 19) {
            clearKeys();
        }
        //键码加63得到其在keyDown[]数组中的索引
        keyCode += 63;
        // Stored as a byte index into keyDown, so key codes must fall within -63..64 for the index
        // to stay non-negative and below 128.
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
        // Presses are dispatched to the handler for the current mode (altInput). A release is
        // dispatched only if that key is recorded as down, so stray releases are ignored.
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
                    handleGameKey(code);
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
        // For example, key code 55 ('7') gives index 118, which maps to digit 7.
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
        // serviceRepaints blocks until paint has run, so drawing finishes before this returns.
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        // Repaints the system asks for on its own are ignored. Only requestRepaint sets
        // needsPaint.
        if (!needsPaint)
            return;

        needsPaint = false;
        graphics = g;

        if (pauseRequested) {
            drawPaused();
        } else if (!altInput) {
            drawMenuScreen();
        } else {
            updateScreenState();
        }

        initialized = true;
    }

    // 请求一次暂停画面的绘制，并等待其完成
    public static void pauseAndWait() {
        // Does nothing unless the previous paint has finished.
        if (!initialized)
            return;

        needsRedraw = false;
        pauseRequested = true;

        instance.requestRepaint();

        // Yields until paint sets initialized, which means the pause screen has been drawn.
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!initialized);

        pauseRequested = false;
    }
}
