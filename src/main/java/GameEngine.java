/*
 * Runs a tank game as one loop driven by gameState. Each frame draws the current screen into the
 * static back buffer, asks the canvas to repaint, lets ResourceLoader update, then reads keys and
 * runs the logic for that same state, and finally sleeps to pad the frame to 100 ms. The states
 * are: a timed logo splash (10), the title menu (20), a help submenu and its text pages (2, 6-8,
 * plus 3 and 4 from the title), pre-game setup of text, tank type and level (5), and play (1).
 * Play builds the map and tanks in initLevel, scrolls a camera around the player tank at actors
 * index 0, and decides the round when a tank reaches 10 points. When running turns false the loop
 * ends and a one-time end-of-run sequence shows an ad.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameEngine implements Runnable
{
    /** 后台缓冲图像 */
    public static Image backBuffer;
    /** 画笔 */
    private static Graphics backGraphics;
    /** 画布 */
    private GameCanvas canvas;
    /** 主程序 */
    private GMidlet midlet;
    /** 屏幕宽度 */
    private int screenWidth;
    /** 屏幕高度 */
    private int screenHeight;
    /** 可视区域宽度 */
    public int viewWidth;
    /** 可视区域高度 */
    public int viewHeight;
    /** 游戏运行状态 */
    public boolean running;
    /** 游戏阶段 */
    public int gameState;
    /** 游戏菜单索引 */
    private int menuIndex;
    /** 游戏计数 */
    public int tick;
    /** 设置 */
    private int settingsMode = 0; // 0为说明文字，1为坦克选择，2为关卡选择
    /** 玩家坦克类型 */
    private int tankType = 0;
    /** 游戏关卡 */
    public int level = 1;
    /** 启动画面计时 */
    private int idleTicks = 0;
    /** 关卡地图 */
    public static TileMap tileMap;
    /** 精灵 */
    public Image spriteSheet;
    /** 图标 */
    private Image iconImage;
    /** 菜单 */
    private Image menuImage;
    /** 标志 */
    private Image logoImage;
    /** 文字图片 */
    private Image wordImage;
    /** 菜单 */
    private Image playMenuImage;
    /** 菜单光标 */
    private int menuCursor = 0;
    /** 暂停 */
    public boolean paused = false;
    /** 暂停光标索引 */
    private int pauseCursor = 0;
    /** 是否失败 */
    private boolean playerLost = false;
    /** 是否胜利 */
    private boolean playerWon = false;
    /**
     * Each rect array is {x, y, width, height} of a region in spriteSheet; winRect and loseRect
     * are the banners drawn just below mid-screen once a round is decided.
     */
    private static int[] winRect = {0,44,42,18};
    private static int[] loseRect = {40,59,44,17};
    /**
     * A region is shown by clipping to the destination box and drawing the whole sheet shifted by
     * (-x, -y), so only that region appears. Right and lower variants reuse these rects through
     * drawRegion with a transform instead of separate art.
     */
    private static int[] leftArrowRect = {33,27,10,8};
    private static int[] upArrowRect = {16,25,8,11};
    private static int[] topCornerRect = {23,26,10,10};
    private static int[] bottomCornerRect = {43,27,9,8};
    /**
     * Four {x, y, w, h} quads for drawMenu's frame: indices 0-3 the top/bottom edge piece, 4-7 the
     * left/right edge piece, 8-11 the top-left corner and 12-15 the bottom-left corner.
     */
    private static int[] tileRects = {32,35,11,7, 74,25,7,11, 59,35,7,7, 66,35,7,7};
    /**
     * One pager serves every text screen; it is loaded with a different section number on each
     * entry and reset when leaving.
     */
    private TextPager textPanel;
    /**
     * Read right after each load, it bounds textPos so paging forward stops at the last page.
     */
    private int pageCount;
    /**
     * 1-based page passed to drawPage; set to 1 on every load and kept within 1..pageCount by the
     * up/down handlers.
     */
    private int textPos;
    /** 文字字体 */
    private Font font;
    /**
     * Highest score reached by any enemy tank (actors index 1 onward) this round, shown on the HUD
     * and zeroed by resetGame.
     */
    private int maxScore = 0;
    // === Map data ===
    private String levelPath;
    /**
     * Top-left of the view in map pixels, recomputed each play frame to follow the player tank.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Map size in pixels from layer 0, set in initLevel; used for camera clamping and the spawn
     * grid.
     */
    public int mapWidth;
    public int mapHeight;
    public int tileHeight;
    public int tileWidth;
    // === Entity collections ===
    public Vector actors = new Vector();
    /**
     * frontEffects are drawn after the tanks and groundEffects before them; both hold Tower
     * objects that updateGame removes once done is set. initLevel adds the player tank to actors
     * first, and the play loops rely on that by treating index 0 as the player and starting
     * enemies at 1.
     */
    public Vector frontEffects = new Vector();
    public Vector groundEffects = new Vector();
    /**
     * Seeded from the clock; picks the player's spawn slot and each enemy's type in initLevel.
     */
    public Random random = new Random(System.currentTimeMillis());
    // === Audio ===
    private static Player musicPlayer;
    /**
     * Flipped by title item 4; also checked before Tank's music is started in play.
     */
    public static boolean musicEnabled = true;
    /**
     * Flips between 0 and 1 together with musicEnabled, starting at 0 while music is on; it
     * multiplies a 20-pixel offset that picks the on/off picture in menuImage.
     */
    private int soundToggle = 0;
    /**
     * Only index 0 is used in this class, by playMusic.
     */
    public static String[] musicPaths = {
        "/music.mid", "/boom.mid"
    };
    
    /**
     * Built at the end of run() and passed with the MIDlet to the end-of-run ad manager.
     */
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isEndInstanceRunning;
    
    /**
     * Makes the canvas current, fixes the screen at 128x116, creates the back buffer and starts in
     * state 10 (logo). Tank.game and Tower.game receive this engine before initLevel creates any
     * Tank or Tower. Image load errors are swallowed, and an exception ends that block at the
     * failing image. The menu music player is created here but only started later by resumeMusic
     * in state 20.
     */
    public GameEngine( GMidlet game )
    {
        midlet = game;
        canvas = new GameCanvas( this );
        Display.getDisplay( game ).setCurrent( canvas );
        screenWidth = 128;
        screenHeight = 116;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        backBuffer = Image.createImage( screenWidth, screenHeight );
        backGraphics = backBuffer.getGraphics();
        gameState = 10;
        ResourceLoader.register("/tank.png");
        ResourceLoader.register("/effect.png");
        Tank.game = this;
        Tower.game = this;
        try
        {
            iconImage = Image.createImage("/daoju1.png");
            menuImage = Image.createImage("/menu.png");
            logoImage = Image.createImage("/logo.png");
            spriteSheet = Image.createImage("/daoju.png");
            wordImage = Image.createImage("/word.png");
            playMenuImage = Image.createImage("/playmenu.png");
        }
        catch (Exception e)
        {
        }
        font = Font.getDefaultFont();
        // Text lines are spaced by the default font's height.
        textPanel = new TextPager( font.getHeight(), 1 );
        playMusic();
    }

    /**
     * Drawing comes first and logic second, so a state change made by the logic is first drawn on
     * the next pass. The loop repeats while running is true and then falls through to the exit
     * sequence.
     */
    public final void run()
    {
        long frameStart;
        int pendingKeys;
        while ( running )
        {
            frameStart = System.currentTimeMillis();
            // Drawing switch: it only paints into backBuffer and reads no input.
            switch ( gameState )
            {
                case 10:
                    drawLogo();
                    break;
                case 1:
                    // Entering play: the menu player is stopped and closed, which leaves
                    // musicPlayer null, and Tank's music is started if music is on and none is
                    // loaded yet.
                    if ( musicPlayer != null )
                    {
                        pauseMusic();
                        stopMusic();
                    }
                    if ( musicEnabled && Tank.music == null )
                        Tank.startMusic();
                    // Centres the camera on the player and clamps it to the map. With viewWidth
                    // 128 and a 320-pixel map, x 40 gives 0, x 100 gives 36, and x 300 (past 256)
                    // gives 192, so the view's right edge meets the map edge.
                    Tank tank = (Tank)actors.elementAt( 0 );
                    int tankX = tank.x;
                    int tankY = tank.y;
                    if ( tankX < viewWidth / 2 )
                        cameraX = 0;
                    else if ( tankX > mapWidth - viewWidth / 2 )
                        cameraX = mapWidth - viewWidth;
                    else
                        cameraX = tankX - viewWidth / 2;
                    if ( tankY < viewHeight / 2 )
                        cameraY = 0;
                    else if ( tankY > mapHeight - viewHeight / 2 )
                        cameraY = mapHeight - viewHeight;
                    else
                        cameraY = tankY - viewHeight / 2;
                    // Layers are drawn back to front: map, ground effects, tanks, front effects,
                    // then every health bar last so no sprite covers one.
                    tileMap.drawLayers( backGraphics, 0, 0, 0, cameraX, cameraY, viewWidth, viewHeight );
                    for( int i = 0; i < groundEffects.size(); ++i )
                    {
                        Tower effect = (Tower)groundEffects.elementAt( i );
                        effect.draw( backGraphics );
                    }
                    for( int i = 0; i < actors.size(); ++i )
                    {
                        Tank t = (Tank)actors.elementAt( i );
                        t.drawSprites( backGraphics );
                    }
                    for( int i = 0; i < frontEffects.size(); ++i )
                    {
                        Tower effect = (Tower)frontEffects.elementAt( i );
                        effect.draw( backGraphics );
                    }
                    for( int i = 0; i < actors.size(); ++i )
                    {
                        Tank t = (Tank)actors.elementAt( i );
                        t.drawHealthBar( backGraphics );
                    }
                    // Off-screen indicators read static flags on Tank. Right-side arrows reuse the
                    // left-pointing art with TRANS_MIRROR (2), and the down arrow reuses the up
                    // arrow with TRANS_MIRROR_ROT180 (1), which flips it vertically. Each arrow
                    // sits 2 pixels from its near edge or 12 from the far one.
                    if ( Tank.leftOfView )
                    {
                        backGraphics.setClip( 2, viewHeight / 2, leftArrowRect[2], leftArrowRect[3] );
                        backGraphics.drawImage( spriteSheet, 2 - leftArrowRect[0], viewHeight / 2 - leftArrowRect[1], 20 );
                    }
                    if ( Tank.rightOfView )
                    {
                        backGraphics.setClip( viewWidth - 12, viewHeight / 2, leftArrowRect[2], leftArrowRect[3] );
                        backGraphics.drawRegion( spriteSheet, leftArrowRect[0], leftArrowRect[1], leftArrowRect[2], leftArrowRect[3], 2, viewWidth - 12, viewHeight / 2, 20 );
                    }
                    if ( Tank.aboveView )
                    {
                        backGraphics.setClip( viewWidth / 2, 2, upArrowRect[2], upArrowRect[3] );
                        backGraphics.drawImage( spriteSheet, viewWidth / 2 - upArrowRect[0], 2 - upArrowRect[1], 20 );
                    }
                    if ( Tank.belowView )
                    {
                        backGraphics.setClip( viewWidth / 2, viewHeight - 12, upArrowRect[2], upArrowRect[3] );
                        backGraphics.drawRegion( spriteSheet, upArrowRect[0], upArrowRect[1], upArrowRect[2], upArrowRect[3], 1, viewWidth / 2, viewHeight - 12, 20 );
                    }
                    if ( Tank.upperLeftOfView )
                    {
                        backGraphics.setClip( 2, 2, topCornerRect[2], topCornerRect[3] );
                        backGraphics.drawImage( spriteSheet, 2 - topCornerRect[0], 2 - topCornerRect[1], 20 );
                    }
                    if ( Tank.upperRightOfView )
                    {
                        backGraphics.setClip( viewWidth - 12, 2, topCornerRect[2], topCornerRect[3] );
                        backGraphics.drawRegion( spriteSheet, topCornerRect[0], topCornerRect[1], topCornerRect[2], topCornerRect[3], 2, viewWidth - 12, 2, 20 );
                    }
                    if ( Tank.lowerLeftOfView )
                    {
                        backGraphics.setClip( 2, viewHeight - 12, bottomCornerRect[2], bottomCornerRect[3] );
                        backGraphics.drawImage( spriteSheet, 2 - bottomCornerRect[0], viewHeight - 12 - bottomCornerRect[1], 20 );
                    }
                    if ( Tank.lowerRightOfView )
                    {
                        backGraphics.setClip( viewWidth - 12, viewHeight - 12, bottomCornerRect[2], bottomCornerRect[3] );
                        backGraphics.drawRegion( spriteSheet, bottomCornerRect[0], bottomCornerRect[1], bottomCornerRect[2], bottomCornerRect[3], 2, viewWidth - 12, viewHeight - 12, 20 );
                    }
                    // HUD: the second clip starts at x 64 while the icon image is drawn at 47, so
                    // image columns 17-33 appear there and columns 0-16 appear at the left. The
                    // left number is maxScore (best enemy) and the right is the player's score.
                    int kills = ((Tank)actors.elementAt( 0 )).score;
                    backGraphics.setClip( 5, 5, 17, 16 );
                    backGraphics.drawImage( iconImage, 5, 5, 20 );
                    backGraphics.setClip( screenWidth / 2, 5, 17, 16 );
                    backGraphics.drawImage( iconImage, screenWidth / 2 - 17, 5, 20 );
                    backGraphics.setClip( 0, 0, screenWidth, screenHeight );
                    backGraphics.setColor( 0xff00ff );
                    backGraphics.drawString( " : " + maxScore, 25, 5, 20 );
                    backGraphics.drawString( ": " + kills, screenWidth / 2 + 20, 5, 20 );
                    // Pause box, 100x48 and centred: a border marks the row chosen by pauseCursor,
                    // and playMenuImage is drawn twice through 15-pixel clips, the second shifted
                    // up 15 so its lower row fills the lower slot.
                    if ( paused )
                    {
                        backGraphics.setColor( 0 );
                        backGraphics.fillRect( viewWidth / 2 - 50, viewHeight / 2 - 24, 100, 48 );
                        backGraphics.setColor( 0x2e2a08 );
                        drawBorder( viewWidth / 2 - 50, viewHeight / 2 - 24, 100, 48 );
                        if ( pauseCursor == 0 )
                            drawBorder( viewWidth / 2 - 35, viewHeight / 2 - 18, 70, 18 );
                        else
                            drawBorder( viewWidth / 2 - 35, viewHeight / 2, 70, 18 );
                        backGraphics.setClip( viewWidth / 2 - 25, viewHeight / 2 - 15, 50, 15 );
                        backGraphics.drawImage( playMenuImage, viewWidth / 2 - 25, viewHeight / 2 - 15, 20 );
                        backGraphics.setClip( viewWidth / 2 - 25, viewHeight / 2 + 3, 50, 15 );
                        backGraphics.drawImage( playMenuImage, viewWidth / 2 - 25, viewHeight / 2 + 3 - 15, 20 );
                    }
                    else if ( playerWon )
                    {
                        // Banner centred horizontally: with winRect width 42, x = 64 - 21 = 43.
                        backGraphics.setClip( screenWidth / 2 - winRect[2] / 2, screenHeight / 2, winRect[2], winRect[3] );
                        backGraphics.drawImage( spriteSheet, screenWidth / 2 - winRect[2] / 2 - winRect[0], screenHeight / 2 - winRect[1], 20 );
                    }
                    else if ( playerLost )
                    {
                        backGraphics.setClip( screenWidth / 2 - loseRect[2] / 2, screenHeight / 2, loseRect[2], loseRect[3] );
                        backGraphics.drawImage( spriteSheet, screenWidth / 2 - loseRect[2] / 2 - loseRect[0], screenHeight / 2 - loseRect[1], 20 );
                    }
                    break;
                case 5:
                    drawMenu();
                    break;
                case 2:
                    drawScreen();
                    // Help submenu: the item matching menuCursor is white and the others gray;
                    // anchor 17 is TOP|HCENTER, so each string is centred on x.
                    if ( menuCursor == 0 )
                        backGraphics.setColor( 0xffffff );
                    else
                        backGraphics.setColor( 0x808080 );
                    backGraphics.drawString( "Introduction", screenWidth / 2, screenHeight / 2 - 40, 17 );
                    if ( menuCursor == 1 )
                        backGraphics.setColor( 0xffffff );
                    else
                        backGraphics.setColor( 0x808080 );
                    backGraphics.drawString( "Operation", screenWidth / 2, screenHeight / 2 - 20, 17 );
                    if ( menuCursor == 2 )
                        backGraphics.setColor( 0xffffff );
                    else
                        backGraphics.setColor( 0x808080 );
                    backGraphics.drawString( "Guidance", screenWidth / 2, screenHeight / 2, 17 );
                    if ( menuCursor == 3 )
                        backGraphics.setColor( 0xffffff );
                    else
                        backGraphics.setColor( 0x808080 );
                    backGraphics.drawString( "Back", screenWidth / 2, screenHeight / 2 + 20, 17 );
                    break;
                case 3:
                    // States 3, 4, 6, 7 and 8 share this drawing: the pager shows page textPos of
                    // the section last loaded. They differ only in which state their back keys
                    // lead to.
                    drawScreen();
                    backGraphics.setColor( 0xffffff );
                    textPanel.drawPage( backGraphics, textPos, 5, 5 );
                    break;
                case 4:
                    drawScreen();
                    backGraphics.setColor( 0xffffff );
                    textPanel.drawPage( backGraphics, textPos, 5, 5 );
                    break;
                case 6:
                    drawScreen();
                    backGraphics.setColor( 0xffffff );
                    textPanel.drawPage( backGraphics, textPos, 5, 5 );
                    break;
                case 7:
                    drawScreen();
                    backGraphics.setColor( 0xffffff );
                    textPanel.drawPage( backGraphics, textPos, 5, 5 );
                    break;
                case 8:
                    drawScreen();
                    backGraphics.setColor( 0xffffff );
                    textPanel.drawPage( backGraphics, textPos, 5, 5 );
                    break;
                case 20:
                    // Entering the title: Tank's music is released, the menu player is recreated
                    // if it was closed and music is on, and resumeMusic then starts or stops it
                    // according to musicEnabled. This runs on every title frame.
                    if ( Tank.music != null )
                    {
                        Tank.stopMusic();
                        Tank.releaseMusic();
                    }
                    if ( musicEnabled && musicPlayer == null )
                        playMusic();
                    resumeMusic();
                    backGraphics.setClip( 0, 0, screenWidth, screenHeight );
                    backGraphics.drawImage( logoImage, 0, 0, 20 );
                    backGraphics.setClip( screenWidth / 2 - 25, screenHeight / 4 * 3, 50, 15 );
                    // menuImage is a vertical strip of 15-pixel labels; shifting it up by
                    // menuIndex*15 behind a 50x15 clip shows only the selected label.
                    backGraphics.drawImage( menuImage, screenWidth / 2, screenHeight / 4 * 3 - menuIndex * 15, 17 );
                    if ( menuIndex == 4 )
                    {
                        // For the sound item, a 25-pixel clip to the right of the label shows an
                        // on/off picture taken 90 pixels up the strip and moved 20 pixels per
                        // soundToggle.
                        backGraphics.setClip( screenWidth / 2 - 25 + 38, screenHeight / 4 * 3, 25, 15 );
                        backGraphics.drawImage( menuImage, screenWidth / 2 + 35 - soundToggle * 20, screenHeight / 4 * 3 - 90, 17 );
                    }
                    // tick % 3 makes the marker bob 0-2 pixels each frame; it is the up-arrow art
                    // flipped vertically.
                    backGraphics.setClip( screenWidth / 2 + 30, screenHeight / 4 * 3 + 2 + tick % 3, upArrowRect[2], upArrowRect[3] );
                    backGraphics.drawRegion( spriteSheet, upArrowRect[0], upArrowRect[1], upArrowRect[2], upArrowRect[3], 1, screenWidth / 2 + 30, screenHeight / 4 * 3 + 2 + tick % 3, 20 );
                    break;
            }
            // serviceRepaints blocks until the pending paint of the finished buffer is done, so
            // logic never runs while the frame is still being shown.
            canvas.repaint();
            canvas.serviceRepaints();
            ResourceLoader.updateAll();
            // Logic switch: reads input for the state just drawn and may change gameState.
            switch ( gameState )
            {
                case 10:
                    updateSplash();
                    break;
                case 1:
                    updateGame();
                    break;
                case 2:
                    // Keys are taken once per frame. In the menus any of bits 0x2000, 0x10 or 0x20
                    // confirms, 0x400 or 0x1 moves the cursor back, and 0x10000 or 0x4 moves it
                    // forward.
                    pendingKeys = GameCanvas.takePendingKeys();
                    if ( (( (pendingKeys & 0x2000) != 0 || (pendingKeys & 0x10) != 0 || (pendingKeys & 0x20) != 0 )) )
                    {
                        // Items 0-2 load text sections 0, 1 and 2 into states 6, 7 and 8; item 3
                        // returns to the title and resets the cursor.
                        switch ( menuCursor )
                        {
                            case 0:
                                gameState = 6;
                                textPanel.load( "/a.txt", 0, font, 1, screenWidth - 20, screenHeight - 10 );
                                pageCount = textPanel.getPageCount();
                                textPos = 1;
                                break;
                            case 1:
                                gameState = 7;
                                textPanel.load( "/a.txt", 1, font, 1, screenWidth - 20, screenHeight - 10 );
                                pageCount = textPanel.getPageCount();
                                textPos = 1;
                                break;
                            case 2:
                                gameState = 8;
                                textPanel.load( "/a.txt", 2, font, 1, screenWidth - 20, screenHeight - 10 );
                                pageCount = textPanel.getPageCount();
                                textPos = 1;
                                break;
                            case 3:
                                gameState = 20;
                                menuCursor = 0;
                                break;
                        }
                    }
                    if ( (( (pendingKeys & 0x400) != 0 || (pendingKeys & 0x1) != 0 )) )
                        menuCursor = (menuCursor + 3) % 4;
                    if ( (( (pendingKeys & 0x10000) != 0 || (pendingKeys & 0x4) != 0 )) )
                        menuCursor = (menuCursor + 1) % 4;
                    break;
                case 20:
                    pendingKeys = GameCanvas.takePendingKeys();
                    if ( (( (pendingKeys & 0x400) != 0 || (pendingKeys & 0x1) != 0 )) )
                        menuIndex = (menuIndex + 5) % 6;
                    if ( (( (pendingKeys & 0x10000) != 0 || (pendingKeys & 0x4) != 0 )) )
                        menuIndex = (menuIndex + 1) % 6;
                    if ( ( (pendingKeys & 0x2000) != 0 || (pendingKeys & 0x10) != 0 || (pendingKeys & 0x20) != 0 ) )
                        switch ( menuIndex )
                        {
                            // Start: the title images are dropped and the sprite templates loaded
                            // before setup; resetGame reloads the two images when the round ends.
                            // Setup opens on text section 5 with settingsMode 0.
                            case 0:
                                menuImage = null;
                                logoImage = null;
                                Tank.template = ResourceLoader.load("/tank.sfb");
                                Tower.template = ResourceLoader.load("/effect.sfb");
                                Tower.template.finished = true;
                                ResourceLoader.loadImages();
                                gameState = 5;
                                textPanel.load( "/a.txt", 5, font, 1, screenWidth - 20, screenHeight - 10 );
                                pageCount = textPanel.getPageCount();
                                textPos = 1;
                                settingsMode = 0;
                                break;
                            case 1:
                                gameState = 2;
                                break;
                            case 2:
                                gameState = 3;
                                textPanel.load( "/a.txt", 3, font, 1, screenWidth - 20, screenHeight - 10 );
                                pageCount = textPanel.getPageCount();
                                textPos = 1;
                                break;
                            case 3:
                                gameState = 4;
                                textPanel.load( "/a.txt", 4, font, 1, screenWidth - 20, screenHeight - 10 );
                                pageCount = textPanel.getPageCount();
                                textPos = 1;
                                break;
                            case 4:
                                // soundToggle flips with musicEnabled so the menu picture follows,
                                // and resumeMusic applies the new setting at once.
                                musicEnabled = !musicEnabled;
                                soundToggle = 1 - soundToggle;
                                resumeMusic();
                                break;
                            case 5:
                                // Ends the loop; run() then proceeds to the exit sequence.
                                running = false;
                                break;
                        }
                    break;
                case 5:
                    pendingKeys = GameCanvas.takePendingKeys();
                    // Setup steps through settingsMode: 0 pages the text, 1 chooses tankType, 2
                    // chooses the level and starts play.
                    if ( settingsMode == 1 )
                    {
                        if ( (( (pendingKeys & 0x400) != 0 || (pendingKeys & 0x1) != 0 )) )
                            tankType = (tankType + 1) % 2;
                        if ( (( (pendingKeys & 0x10000) != 0 || (pendingKeys & 0x4) != 0 )) )
                            tankType = (tankType + 1) % 2;
                        if ( ( (pendingKeys & 0x2000) != 0 || (pendingKeys & 0x10) != 0 || (pendingKeys & 0x20) != 0 ) )
                            settingsMode = 2;
                    }
                    else if ( settingsMode == 2 )
                    {
                        if ( (( (pendingKeys & 0x400) != 0 || (pendingKeys & 0x1) != 0 )) )
                        {
                            // Levels wrap within 1..15: going down from 1 gives 0, which is reset
                            // to 15; going up from 15 gives 16, which is reset to 1.
                            --level;
                            if ( level == 0 )
                                level = 15;
                        }
                        if ( (( (pendingKeys & 0x10000) != 0 || (pendingKeys & 0x4) != 0 )) )
                        {
                            ++level;
                            if ( level > 15 )
                                level = 1;
                        }
                        if ( ( (pendingKeys & 0x2000) != 0 || (pendingKeys & 0x10) != 0 || (pendingKeys & 0x20) != 0 ) )
                        {
                            // The map resource is named after the level, e.g. level 3 gives
                            // "/3.m10". initLevel must run after levelPath is set and before
                            // gameState becomes 1, because the play drawing reads actors index 0.
                            levelPath = "/" + level + ".m10";
                            settingsMode = 0;
                            initLevel();
                            gameState = 1;
                        }
                    }
                    else
                    {
                        if ( ( (pendingKeys & 0x2000) != 0 || (pendingKeys & 0x10) != 0 || (pendingKeys & 0x20) != 0 ) )
                        {
                            settingsMode = 1;
                            textPanel.reset();
                        }
                        if ( ( (pendingKeys & 0x400) != 0 || (pendingKeys & 0x1) != 0 ) && textPos > 1 )
                            --textPos;
                        if ( ( (pendingKeys & 0x10000) != 0 || (pendingKeys & 0x4) != 0 ) && textPos < pageCount )
                            ++textPos;
                    }
                    break;
                case 6:
                case 7:
                case 8:
                    pendingKeys = GameCanvas.takePendingKeys();
                    // Text pages opened from the help submenu return to it; here bit 0x40 joins
                    // the back set in place of 0x20.
                    if ( ( (pendingKeys & 0x2000) != 0 || (pendingKeys & 0x10) != 0 || (pendingKeys & 0x40) != 0 ) )
                    {
                        gameState = 2;
                        textPanel.reset();
                    }
                    if ( ( (pendingKeys & 0x400) != 0 || (pendingKeys & 0x1) != 0 ) && textPos > 1 )
                        --textPos;
                    if ( ( (pendingKeys & 0x10000) != 0 || (pendingKeys & 0x4) != 0 ) && textPos < pageCount )
                        ++textPos;
                    break;
                case 3:
                case 4:
                    pendingKeys = GameCanvas.takePendingKeys();
                    // Text pages opened from the title return to the title, state 20.
                    if ( ( (pendingKeys & 0x2000) != 0 || (pendingKeys & 0x10) != 0 || (pendingKeys & 0x40) != 0 ) )
                    {
                        gameState = 20;
                        textPanel.reset();
                    }
                    if ( ( (pendingKeys & 0x400) != 0 || (pendingKeys & 0x1) != 0 ) && textPos > 1 )
                        --textPos;
                    if ( ( (pendingKeys & 0x10000) != 0 || (pendingKeys & 0x4) != 0 ) && textPos < pageCount )
                        ++textPos;
                    break;
                default:
                    break;
            }
            ++tick;
            // Pads each frame to 100 ms: a frame that took 30 ms sleeps 70, and one that took 100
            // ms or more does not sleep.
            if ( System.currentTimeMillis() - frameStart < 100L )
                try
                {
                    Thread.sleep( 100L - System.currentTimeMillis() + frameStart );
                }
                catch ( Exception e )
                {
                }
        }
        // 退出时展示广告
        vservMidlet = midlet;
        // This static flag means the exit sequence runs at most once, even if run() ends again.
        if (isEndInstanceRunning) {
            return;
        }
        isEndInstanceRunning = true;

        // Every setting is passed as a string, booleans included.
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");

        new VservManager(vservMidlet,configHashTable).showAtEnd();
    }

    /**
     * Draws three outlines, each moved one pixel further in and shading from light to dark, to
     * form a 3-pixel bevel. drawRect with w-2 covers w-1 pixels, so the three together span x to
     * x+w. The clip is reset first so a clip left by earlier region drawing cannot cut the frame,
     * and the colour is left at the dark inner shade.
     */
    private void drawBorder( int x, int y, int w, int h )
    {
        backGraphics.setClip( 0, 0, screenWidth, screenHeight );
        backGraphics.setColor( 0xd1dfbe );
        backGraphics.drawRect( x, y, w - 2, h - 2 );
        backGraphics.setColor( 0x8d8c6e );
        backGraphics.drawRect( x + 1, y + 1, w - 2, h - 2 );
        backGraphics.setColor( 0x5a4712 );
        backGraphics.drawRect( x + 2, y + 2, w - 2, h - 2 );
    }

    /**
     * Black full-screen fill with a bevelled frame; drawBorder leaves its own colour set, so
     * callers set the text colour afterwards.
     */
    private void drawScreen()
    {
        fillScreen( 0, 0xffffff );
        drawBorder( 0, 0, screenWidth, screenHeight );
    }

    /**
     * Draws the setup screen for the current settingsMode: a frame tiled from tileRects, then
     * either the tank picker (1), the level text (2) or a text page (0).
     */
    private void drawMenu()
    {
        fillScreen( 0, 0xffffff );
        int xOffset = 0;
        int yOffset = 0;
        int width = screenWidth;
        int height = screenHeight;
        int i;
        // Edge pieces are laid one piece width apart, stopping before a piece would pass the far
        // edge: with width 128 and 11-pixel pieces, x runs from 0 to 110. The corners are drawn
        // over the ends afterwards.
        for ( i = 0; i < width + xOffset - tileRects[2]; i += tileRects[2] )
        {
            backGraphics.setClip( i, yOffset, tileRects[2], tileRects[3] );
            backGraphics.drawImage( spriteSheet, i - tileRects[0], yOffset - tileRects[1], 20 );
            backGraphics.setClip( i, height + yOffset - tileRects[3], tileRects[2], tileRects[3] );
            backGraphics.drawImage( spriteSheet, i - tileRects[0], height + yOffset - tileRects[3] - tileRects[1], 20 );
        }
        for ( i = 0; i < height + yOffset - tileRects[7]; i += tileRects[7] )
        {
            backGraphics.setClip( xOffset, i, tileRects[6], tileRects[7] );
            backGraphics.drawImage( spriteSheet, xOffset - tileRects[4], i - tileRects[5], 20 );
            backGraphics.setClip( width + xOffset - tileRects[6], i, tileRects[6], tileRects[7] );
            backGraphics.drawImage( spriteSheet, width + xOffset - tileRects[6] - tileRects[4], i - tileRects[5], 20 );
        }
        backGraphics.setClip( xOffset, yOffset, tileRects[10], tileRects[11] );
        backGraphics.drawImage( spriteSheet, xOffset - tileRects[8], yOffset - tileRects[9], 20 );
        backGraphics.setClip( xOffset, height + yOffset - tileRects[15], tileRects[14], tileRects[15] );
        backGraphics.drawImage( spriteSheet, xOffset - tileRects[12], height + yOffset - tileRects[15] - tileRects[13], 20 );
        // The right corners reuse the left corner art mirrored with transform 2.
        backGraphics.setClip( width + xOffset - tileRects[10], yOffset, tileRects[10], tileRects[11] );
        backGraphics.drawRegion( spriteSheet, tileRects[8], tileRects[9], tileRects[10], tileRects[11], 2, width + xOffset - tileRects[10], yOffset, 20 );
        backGraphics.setClip( width + xOffset - tileRects[14], height + yOffset - tileRects[15], tileRects[14], tileRects[15] );
        backGraphics.drawRegion( spriteSheet, tileRects[12], tileRects[13], tileRects[14], tileRects[15], 2, width + xOffset - tileRects[14], height + yOffset - tileRects[15], 20 );
        backGraphics.setClip( 0, 0, screenWidth, screenHeight );
        backGraphics.setColor( 0xffffff );
        if ( settingsMode == 1 )
        {
            backGraphics.setClip( 0, 0, screenWidth, screenHeight );
            backGraphics.setColor( 0x211408 );
            backGraphics.fillRect( 7, 7, screenWidth - 14, screenHeight - 14 );
            backGraphics.setColor( 0 );
            // Tank picker layout: a heading box, a name box, and a 90x55 preview box with a grid
            // line every 12 pixels.
            backGraphics.fillRect( screenWidth / 2 - 30, screenHeight / 2 - 50, 60, 20 );
            backGraphics.fillRect( screenWidth / 2 - 40, screenHeight / 2 - 28, 80, 20 );
            backGraphics.fillRect( screenWidth / 2 - 45, screenHeight / 2 - 5, 90, 55 );
            backGraphics.setColor( 0x3821 );
            for ( i = screenWidth / 2 - 45; i < screenWidth / 2 - 45 + 90; i += 12 )
                backGraphics.fillRect( i, screenHeight / 2 - 5, 1, 55 );
            for ( i = screenHeight / 2 - 5; i < screenHeight / 2 - 5 + 55; i += 12 )
                backGraphics.fillRect( screenWidth / 2 - 45, i, 90, 1 );
            drawBorder( screenWidth / 2 - 30, screenHeight / 2 - 50, 60, 20 );
            backGraphics.setClip( screenWidth / 2 - 25, screenHeight / 2 - 47, 49, 12 );
            // The heading is the top row of wordImage, clipped to 49x12.
            backGraphics.drawImage( wordImage, screenWidth / 2 - 25, screenHeight / 2 - 47, 20 );
            drawBorder( screenWidth / 2 - 40, screenHeight / 2 - 28, 80, 20 );
            drawBorder( screenWidth / 2 - 45, screenHeight / 2 - 5, 90, 55 );
            backGraphics.setClip( screenWidth / 2 - 35, screenHeight / 2 - 24, 70, 11 );
            if ( tankType == 0 )
            {
                // Shows the chosen tank type's preview animation; the sequence number and label
                // offset (11 or 22 pixels up) must match tankType.
                Tank.template.setSequence( 11, 1, -1 );
                backGraphics.drawImage( wordImage, screenWidth / 2 - 35, screenHeight / 2 - 24 - 11, 20 );
            }
            else
            {
                Tank.template.setSequence( 27, 1, -1 );
                backGraphics.drawImage( wordImage, screenWidth / 2 - 35, screenHeight / 2 - 24 - 22, 20 );
            }
            // Draws the preview low in the box, after setSequence has picked the animation for the
            // chosen type.
            Tank.template.draw( screenWidth / 2, screenHeight / 2 + 40, backGraphics );
        }
        else if ( settingsMode == 2 )
        {
            // settingsMode 2 shows only text; the level number changes live as the wrap handlers
            // adjust it.
            backGraphics.drawString( "Select difficulty:", screenWidth / 2, screenHeight / 2 - 30, 17 );
            backGraphics.drawString( "Level:" + level, screenWidth / 2, screenHeight / 2 + 10, 17 );
        }
        else
        {
            drawScreen();
            backGraphics.setColor( 0xffffff );
            textPanel.drawPage( backGraphics, textPos, 5, 5 );
        }
    }

    /**
     * Splash frame: a white fill, then logo4.png loaded again and drawn with anchor 3
     * (HCENTER|VCENTER) at the screen centre.
     */
    private void drawLogo()
    {
        Image logoImg = null;
        fillScreen( 0xffffff, 0 );
        try
        {
            logoImg = Image.createImage( "/logo4.png" );
        }
        catch ( Exception e )
        {
        }
        backGraphics.drawImage( logoImg, screenWidth / 2, screenHeight / 2, 3 );
    }

    /**
     * Per-frame play logic. A held 0x40 opens the pause menu and drains queued keys so they cannot
     * act inside it. While paused, confirming with cursor 0 ends the round and goes to the title,
     * confirming with cursor 1 resumes, and 0x40 also resumes. After a decided round, a held
     * confirm key returns to the title; until then the player handles input, and enemies and
     * effects keep updating either way.
     */
    private void updateGame()
    {
        int heldKeys = GameCanvas.getHeldKeys();
        int pendingKeys;
        if ( (( (heldKeys & 0x40) != 0 )) && !paused )
        {
            paused = true;
            GameCanvas.takePendingKeys();
        }
        else
        {
            if ( paused )
            {
                pendingKeys = GameCanvas.takePendingKeys();
                if ( ( (pendingKeys & 0x10) != 0 || (pendingKeys & 0x2000) != 0 || (pendingKeys & 0x20) != 0 ) )
                    if ( pauseCursor == 0 )
                    {
                        // Queued keys are drained before leaving, so the same press cannot select
                        // a title item on the next frame.
                        GameCanvas.takePendingKeys();
                        resetGame();
                        gameState = 20;
                    }
                    else
                        paused = false;
                if ( (pendingKeys & 0x40) != 0 )
                    paused = false;
                if ( ( (pendingKeys & 0x1) != 0 || (pendingKeys & 0x400) != 0 ) )
                    pauseCursor = 0;
                if ( ( (pendingKeys & 0x4) != 0 || (pendingKeys & 0x10000) != 0 ) )
                    pauseCursor = 1;
            }
            else if ( ( playerWon || playerLost ) && ( (heldKeys & 0x10) != 0 || (heldKeys & 0x2000) != 0 || (heldKeys & 0x20) != 0 ) )
            {
                GameCanvas.takePendingKeys();
                resetGame();
                gameState = 20;
                playerWon = false;
                playerLost = false;
            }
            else
            {
                // 胜负已分后敌方坦克与特效仍继续更新
                if ( !playerWon && !playerLost )
                    ((Tank)actors.elementAt( 0 )).handleInput();
                // Enemies start at index 1; the player at index 0 is driven by handleInput rather
                // than update.
                for ( int i = 1; i < actors.size(); ++i )
                {
                    Tank tank = (Tank)actors.elementAt( i );
                    tank.update();
                }
                for ( int i = 0; i < frontEffects.size(); ++i )
                {
                    Tower effect = (Tower)frontEffects.elementAt( i );
                    if ( effect.done )
                    {
                        // Decrementing i after a removal revisits the slot the next element moved
                        // into, so no effect is skipped.
                        frontEffects.removeElementAt( i );
                        --i;
                    }
                    else
                        effect.update();
                }
                for ( int i = 0; i < groundEffects.size(); ++i )
                {
                    Tower effect = (Tower)groundEffects.elementAt( i );
                    if ( effect.done )
                    {
                        groundEffects.removeElementAt( i );
                        --i;
                    }
                    else
                        effect.update();
                }
                // maxScore tracks the best enemy score, and an enemy climbing to 10 before the
                // player has won sets playerLost. Enemies are checked before the player, so if an
                // enemy and the player both reach 10 in the same frame, playerLost is set first
                // and blocks playerWon.
                for ( int i = 1; i < actors.size(); ++i )
                {
                    Tank tank = (Tank)actors.elementAt( i );
                    if ( tank.score > maxScore )
                    {
                        maxScore = tank.score;
                        if ( tank.score >= 10 && !playerWon )
                            playerLost = true;
                    }
                }
                if ( ((Tank)actors.elementAt( 0 )).score >= 10 && !playerLost )
                    playerWon = true;
            }
        }
    }

    /**
     * Counts splash frames and moves to the title on the 11th call. The 200 ms sleep makes every
     * splash frame take more than 100 ms, so run() adds no padding and the splash lasts about 2.2
     * seconds plus drawing time.
     */
    private void updateSplash()
    {
        ++idleTicks;
        if ( idleTicks > 10 )
        {
            gameState = 20;
            // Drains keys pressed during the splash so they do not act on the title menu.
            GameCanvas.takePendingKeys();
        }
        try
        {
            Thread.sleep( 200L );
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Builds a round: loads the level map, places a kind-4 Tower on every cell flagged 2, and then
     * puts the tanks on a 3x3 grid of spawn slots. Slot 4, the centre, is left for the Tower added
     * last at mid-map. The player must be added to an empty actors so that it lands at index 0,
     * and resetGame empties the collections when a round ends.
     */
    private void initLevel()
    {
        tileMap = new TileMap( (byte) 0 );
        tileMap.load( levelPath, 4, 1, 0 );
        mapWidth = tileMap.getWidth( 0 );
        mapHeight = tileMap.getHeight( 0 );
        tileHeight = tileMap.getTileHeight( 0 );
        tileWidth = tileMap.getTileWidth( 0 );
        for ( int col = 0; col < tileMap.getColumns( 0 ); ++col )
            for ( int row = 0; row < tileMap.getRows( 0 ); ++row )
                if ( tileMap.testFlag( col, row, 2 ) )
                {
                    // Centre of the cell in pixels: with 16-pixel tiles, column 3 gives x = 48 + 8
                    // = 56.
                    Tower tower = new Tower( 4, col * tileWidth + tileWidth / 2, row * tileHeight + tileHeight / 2, 0 );
                    groundEffects.addElement( tower );
                }
        // |nextInt| % 8 gives 0-7, and 4 is remapped to 8, so the player always takes one of the
        // eight slots around the centre.
        int spawnCell = random.nextInt();
        if ( spawnCell < 0 )
            spawnCell = -spawnCell;
        spawnCell %= 8;
        if ( spawnCell == 4 )
            spawnCell = 8;
        // Columns sit at tileWidth/2 plus 0, 1 or 2 steps of mapWidth/2 - tileWidth/2: with a
        // 320-pixel map and 16-pixel tiles, x is 8, 160 or 312.
        int spawnX = tileWidth / 2 + (mapWidth / 2 - tileWidth / 2) * (spawnCell % 3);
        // Row (slot / 3) gives y = tileHeight/2, then steps of mapHeight/2 - tileHeight/2; row 2
        // lands half a tile above the bottom edge rather than at it.
        int spawnY = tileHeight / 2 + (mapHeight / 2 - tileHeight / 2) * (spawnCell / 3);
        actors.addElement( new Tank( tankType, spawnX, spawnY ) );
        // Every other slot gets an enemy: 9 slots minus the centre and the player's leaves exactly
        // 7 enemies, each of random type 0 or 1.
        for ( int slot = 0; slot < 9; ++slot )
        {
            if ( slot != 4 && slot != spawnCell )
            {
                spawnX = tileWidth / 2 + (mapWidth / 2 - tileWidth / 2) * (slot % 3);
                spawnY = tileHeight / 2 + (mapHeight / 2 - tileHeight / 2) * (slot / 3);
                int enemyType = random.nextInt();
                if ( enemyType < 0 )
                    enemyType = -enemyType;
                enemyType %= 2;
                actors.addElement( new Tank( enemyType, spawnX, spawnY ) );
            }
        }
        groundEffects.addElement( new Tower( 0, mapWidth / 2, mapHeight / 2 ) );
    }

    /**
     * Clears round state and reloads the title images freed when the game started. tileMap and
     * level are kept; initLevel rebuilds the rest on the next start.
     */
    private void resetGame()
    {
        maxScore = 0;
        paused = false;
        ResourceLoader.unloadAll();
        actors.removeAllElements();
        groundEffects.removeAllElements();
        frontEffects.removeAllElements();
        try
        {
            menuImage = Image.createImage( "/menu.png" );
            logoImage = Image.createImage( "/logo.png" );
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Fills the whole buffer in fg after resetting the clip, then leaves bg as the current colour
     * for the caller's next drawing.
     */
    private void fillScreen( int fg, int bg )
    {
        backGraphics.setColor( fg );
        backGraphics.setClip( 0, 0, screenWidth, screenHeight );
        backGraphics.fillRect( 0, 0, screenWidth, screenHeight );
        backGraphics.setColor( bg );
    }

    /**
     * Box overlap test with inclusive edges: on each axis, one box's start must lie within the
     * other box, and both axes must pass. A box at x 0 with width 10 and one at x 10 with width 5
     * collide on x (0 <= 10 and 0 + 10 >= 10), so boxes that only share an edge count as
     * colliding.
     */
    public static boolean collides( int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh )
    {
        return ( ( (ax <= bx && ax + aw >= bx) || (ax >= bx && ax <= bx + bw) ) ) && ( ( (ay <= by && ay + ah >= by) || (ay >= by && ay <= by + bh) ) );
    }

    /**
     * Creates and realizes the menu MIDI player at volume 80 without starting it; resumeMusic does
     * the starting. Loop count -1 makes it repeat without end. The resource is read through the
     * String class using an absolute path.
     */
    private static void playMusic()
    {
        try
        {
            musicPlayer = Manager.createPlayer( "a".getClass().getResourceAsStream( musicPaths[0] ), "audio/midi" );
            musicPlayer.realize();
            VolumeControl vol = (VolumeControl)musicPlayer.getControl( "VolumeControl" );
            vol.setLevel( 80 );
            musicPlayer.setLoopCount( -1 );
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Stops playback but keeps the player open; on entering play it is followed by stopMusic,
     * which closes the player.
     */
    private static void pauseMusic()
    {
        try
        {
            if ( musicPlayer != null )
                musicPlayer.stop();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Stops, closes and clears the player so that state 20 knows to recreate it. If an exception
     * comes before the null assignment, the field keeps the old player.
     */
    public static void stopMusic()
    {
        if ( musicPlayer != null )
            try
            {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            catch ( Exception e )
            {
            }
    }

    /**
     * Applies musicEnabled to an existing player, starting it when on and stopping it when off; it
     * does nothing while musicPlayer is null.
     */
    private static void resumeMusic()
    {
        if ( musicPlayer != null )
            try
            {
                if ( musicEnabled )
                    musicPlayer.start();
                else
                    musicPlayer.stop();
            }
            catch ( MediaException e )
            {
            }
    }
}
