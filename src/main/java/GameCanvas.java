/*
 * Runs a MIDP game on a single Canvas: paint draws the screen selected by screenState, and
 * keyPressed routes keys by the same value. run loops, requesting a repaint about every frameDelay
 * (80) ms, and performs stage loading on its own thread whenever screenState is 1. Loading ends in
 * finishLoad, which sends the player to the title menu, a story page or a stage. A stage first
 * plays the script that enterSubState queued, through processNextCommand and drawCommandWait; most
 * stages then continue as a turn-based battle driven by moveState in updateMoveState and
 * handleBattleKey. Range and route searches share the moveArea, wideArea and cellMarkers fields,
 * so computeMoveRange must run for the acting unit before indexOfCell, findPath or getAttackType
 * read them.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 说明：游戏主控制类，管理整个游戏逻辑
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Top-level screen read by paint and keyPressed. -2 is the one-shot cover, -1 the sound
     * prompt, 0 the logos and 1 loading. 2 is the stage, 3 the title menu, 4 a story page, 5
     * defeat, 6 victory, 7 exit confirmation and 8 help, settings or credits. 9 confirms
     * overwriting a save, 12 shows ending pages and 13 waits for any key. 100 to 103 are the
     * upgrade and shop lists, and 127 is the splash.
     */
    public static byte screenState;
    /**
     * Loading job for loadStartup and finishLoad: 6 is first boot, 2 loads planIndex as a new
     * stage, 4 continues from the saved stage, and 5 returns to the title.
     */
    private static byte startMode;
    /**
     * Sub-state of screen 2 read by drawGameplay and keyPressed. 0 draws only the map, and 1 is
     * free movement through hero.handleKey. 3 is dialogue and 4 is battle or script. 6 grows stats
     * after a level-up, 13 is the stage result and 14 starts the stage.
     */
    public static byte gameState;
    /**
     * While true, drawGameplay shows the pause menu in place of the stage, and screen 4 shows a
     * press-any-key bar. pauseAudio sets it; handleOptionsKey, loadPlan and a key on screen 4
     * clear it.
     */
    public static boolean paused;
    /**
     * True while a stage script runs, from startGame to returnFromCommand. Battle keys, the ticker
     * and the key-1 upgrade shortcut are off during that time.
     */
    public static boolean inGameplay;
    /**
     * Script stage plus one, set by enterSubState; returnFromCommand subtracts one again to decide
     * what follows the script.
     */
    public static byte menuLevel;
    /**
     * Battle step read by updateMoveState and handleBattleKey. The cursor modes are -3 pet target,
     * -2 trap, 6 move and 7 attack. 0 and 1 are the command labels before and after moving, and 4
     * is the attack labels. 2, 8, 10, 12, 14, 15, 19, 20 and 23 wait for walks, attacks, effects
     * or deaths. 9, 21 and 25 choose automatic actions, 13, 24 and 26 show the sleep icon, and 17
     * and 18 are phase banners.
     */
    public byte moveState;
    /**
     * Frame countdown for script commands -104, -98 and -97; drawCommandWait post-decrements it on
     * each frame.
     */
    private byte waitTimer;
    /**
     * Pixel positions for the script camera pan (-105). startX and startY step toward endX and
     * endY, and mapView's scroll moves by the same amount on each frame.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    /**
     * Pan step of 0 or 4 pixels per frame. It is +4 when the start cell's column or row is greater
     * than the end's, and -4 when smaller.
     */
    private byte stepX;
    private byte stepY;
    /**
     * Text shown by script command -106 until FIRE or the back key is pressed.
     */
    private String pendingText;
    public Image rectImage;
    public Sprite sleepSprite;
    public Sprite puzzleSprite;
    public static Image cornerImage1;
    public static Image cornerImage2;
    public Sprite buttonSprite;
    public Image ratTip;
    public Image eatTip;
    public Sprite iconSprite;
    public static Sprite arrowSprite;
    public Sprite trapSprite;
    public Sprite statusIcons;
    public Image choiceImage;
    public Image pointImage;
    /**
     * Top-left corner of the bobbing pointer image. drawCursor sets it, and drawUnitPanel uses it
     * to place the focused unit's name one line above.
     */
    public int spriteX;
    public int spriteY;
    public AnimationPlayer lightEffect;
    public AnimationPlayer magicEffect;
    public AnimationPlayer fireEffect;
    public AnimationPlayer diaoEffect;
    public AnimationPlayer pandaEffect;
    public AnimationPlayer dcrenEffect;
    public Image dcrenImage;
    /**
     * Map cell under the battle cursor. refreshRange resets it to the acting unit, and moveCursor
     * moves it only onto existing, unblocked neighbours.
     */
    public int cursorCol;
    public int cursorRow;
    /**
     * Cells reachable in the last computeMoveRange call, stored as size*size slots row by row.
     * Each slot is {col,row} or null. indexOfCell searches it, and buildRoute turns a slot number
     * into wideArea grid coordinates.
     */
    public byte[][] moveArea;
    /**
     * Same layout as moveArea with side size+2; buildRoute and pickNextStep index it as
     * row*(size+2)+col.
     */
    public byte[][] wideArea;
    /**
     * Four attack lines built by computeRange, one per direction 0 to 3; selectNextTarget searches
     * them in that order.
     */
    public byte[][][] rangeLayers;
    /**
     * Route found by the most recent successful findPath; startPath consumes it when a unit walks.
     */
    public Vector pathVector;
    /**
     * Command state (0 or 1) that DOWN in the attack labels returns to.
     */
    public byte savedMoveState;
    /**
     * Hero facing before a move; restored when moveState 1 undoes the move.
     */
    public byte savedFacing;
    /**
     * moveState to restore when the back key cancels a cursor mode.
     */
    public byte prevState;
    /**
     * Hero cell and pixel position saved by tryStepMove, so that moveState 1 can put the hero
     * back.
     */
    public byte prevCol;
    public byte prevRow;
    public int prevPixelY;
    public int prevPixelX;
    /**
     * When true, drawGameplay skips its own map render, because updateMoveState or drawCommandWait
     * renders the map under an effect that frame.
     */
    public boolean overlayDrawing;
    /**
     * One-shot flag: the damage step of an effect or special attack runs on the first frame that
     * sees it, and that frame clears the flag.
     */
    public boolean pendingRelease;
    public TileMap mapView;
    public BattleUnit hero;
    public BattleUnit enemy;
    /**
     * Unit whose stat panel drawUnitPanel shows; null hides the panel.
     */
    public BattleUnit focusUnit;
    /**
     * Toast state for showMessage and drawMessage. msgTime delays the first draw, and msgTimer
     * limits how long the toast lasts.
     */
    private boolean msgActive;
    private String[] msgLines;
    private byte msgTimer;
    /**
     * Frame count for the sleep-icon states 13, 24 and 26; the turn passes after 15 frames.
     */
    private byte animTimer;
    public MusicPlayer bgm;
    private Image[] logoImages;
    private int[] logoDurations;
    private byte logoIndex;
    private byte logoTimer;
    /**
     * True when the 'rms' store holds "0" under 'record'. It greys out nothing when true, enables
     * continue, and makes new game ask for confirmation first.
     */
    private boolean recordSaved;
    public TextPager textBox;
    public TextPager messageBox;
    /**
     * Story page drawn above the list on screen 103; set when the victory screen is confirmed on
     * stages 2, 4, 5, 6 and 7.
     */
    public TextPager popup = null;
    public Image titleImage;
    public TextPager titleLabel;
    /**
     * Frames of the splash flash so far; from 3 onward the title image is left uncovered.
     */
    public int titleBlinks;
    public boolean dialogShown;
    public static BitmapFont dialogFont;
    /**
     * Lets drawCoverOnce paint the cover on its first call only.
     */
    public boolean coverDrawn = true;
    /**
     * Where screens 7 and 8 go on back: true returns to the stage (screen 2), false to the title
     * menu (screen 3).
     */
    private boolean fromMenu;
    private static final String[] titleMenu;
    private Image coverImage;
    private static final String[] mainMenu;
    private static final String[] altMenu;
    /**
     * Content of screen 8: 1 help text, 2 settings, 3 credits.
     */
    private byte menuMode;
    /**
     * Highlighted entry of the title menu or the pause menu. Both screens share it, and entering
     * the pause menu resets it to 0.
     */
    private byte menuSel;
    /**
     * Control plan. True keeps keypad directions as they are; false makes handleBattleKey rotate
     * them a quarter turn. It is stored as "0" for true and "1" for false under 'ctrl'.
     */
    public static boolean invertControls;
    /**
     * Settings page on screen 8: 0 sound, 1 control plan.
     */
    private byte subMenuSel;
    private byte msgTime;
    /**
     * Next index into heroes or sprites for selectNextUnit and selectNextEnemy; startPhase and
     * resetToMenu reset it to 0.
     */
    private byte unitIndex;
    /**
     * Unit being attacked, hit by a pet effect, or dying in moveState 19 or 20.
     */
    private BattleUnit moveTarget;
    /**
     * Set when performAttack takes the hidden-hero branch; moveState 8 then plays the attack over
     * a hidden map that it renders itself.
     */
    private boolean attacking;
    /**
     * Set when an enemy dies from its own effect in moveState 15. moveState 20 then continues the
     * enemy phase rather than the ally phase.
     */
    private boolean levelCleared;
    /**
     * Height still missing from the letterbox bars in fadeScreen. It drops by 12 per call and
     * settles at 0.
     */
    private byte fadeStep;
    /**
     * Pet effect that playHitEffect plays: 0 and 2 use diaoEffect, 1 uses pandaEffect.
     */
    public byte effectType;
    /**
     * Rule for checkEffectDone, copied from the unit's counterDamage: 2 sets showInfo when the
     * effect ends, 3 sets burning.
     */
    public byte effectMode;
    public int effectX;
    public int effectY;
    public int effectTargetX;
    public int effectTargetY;
    public boolean effectRunning;
    /**
     * Flips every 8 frames on screen 13; the press-any-key text is drawn while it is false.
     */
    private boolean blinkOn;
    private byte blinkTimer;
    /**
     * Cursor graphic chosen in drawCursor: 0 or 3 draws choiceImage, 1 draws the hero's trap
     * frame.
     */
    public byte heroPose;
    /**
     * Vertical pointer offset from 0 to 4, stepping once per drawCursor call.
     */
    private byte bobPhase;
    /**
     * Frame counter for the phase banners and for script commands -102 and -101.
     */
    private byte waitCounter;
    public static int cheatPressCount;
    public long lastZeroKeyTime;
    /**
     * Script queue. Opcodes and ids are Strings parsed with Byte.parseByte; payloads are byte[],
     * byte[][] or String[]. Each opcode's handler removes its own payload along with it.
     */
    private Vector commandQueue;
    /**
     * Target chosen by evaluateAttack or by a script command. After evaluateAttack's loop it holds
     * the last candidate checked.
     */
    private BattleUnit opponent;
    /**
     * Set when evaluateAttack found a cell from which the unit can attack after walking; the walk
     * then ends in startAttack or performAttack against opponent.
     */
    private boolean counterAttack;
    /**
     * Flags for findPath's second attempt; blockedCol and blockedRow hold the grid cell that
     * attempt must avoid.
     */
    private boolean capturePath;
    private boolean retryPath;
    private byte blockedCol;
    private byte blockedRow;
    public ScriptLoader scriptLoader;
    /**
     * Ending page shown and the number of pages, for screen 12.
     */
    private byte menuIndex;
    private byte menuCount;
    /**
     * Draws the letterbox bars on the stage-result state (gameState 13) after a script ends.
     */
    private boolean showBattleResult;
    /**
     * Opcode last taken from the queue; drawCommandWait dispatches on it on every frame until it
     * calls processNextCommand again.
     */
    public byte lastCmd;
    public static Object[] stringRecords;
    /**
     * Guard that stops processNextCommand from running inside itself.
     */
    private boolean processingCmd;
    /**
     * Ids changed by -98 or -97, reset when that command's timer runs out.
     */
    public byte[] targetIds;
    /**
     * Frame counter for deaths and scripted waits; processNextCommand, startPhase and
     * startUnitAction reset it.
     */
    private byte stepCounter;
    /**
     * Offset for banner and victory-image slides; it starts at 20 and falls by 9 per frame.
     */
    private int slideOffset;
    /**
     * Dialogue line index, line count and lines of the current -108 list.
     */
    private byte menuPos;
    private byte itemCount;
    private String[] pageLines;
    /**
     * True while a dialogue list waits for keys; keyPressed ignores dialogue keys otherwise.
     */
    private boolean waitingInput;
    /**
     * True while the message box shows its last page, which lets FIRE move to the next line.
     */
    public boolean textDone;
    /**
     * Text-grid width used for centring. With a 240-wide screen and charWidth 12 it is (20-1)*2 =
     * 38, so textCols becomes 19.
     */
    public byte gridCols;
    /**
     * Entity id of the current speaker, parsed from the 'id:' prefix of a dialogue line; it picks
     * the icon in drawFinish.
     */
    public byte speakerKind;
    public boolean needsSwitch;
    /**
     * Loop flag for run; the loop ends once it is false.
     */
    public static boolean running;
    /**
     * Milliseconds run sleeps after each frame.
     */
    private byte frameDelay;
    /**
     * Debounce pair. clearTouch sets touchHeld false, and the next paint sets it true again
     * through setTouchHeld. Screens 5 and 12 ignore keys while touchHeld is false and tapPending
     * is true.
     */
    private boolean tapPending;
    private static boolean touchHeld;
    /**
     * Current stage, 0 to 8 in the code shown. It indexes mapFileIds, musicIds and mapFlags and
     * picks story texts, SMS pages and camera starts.
     */
    public byte planIndex;
    public static int loadTimer;
    /**
     * Per-stage tables indexed by planIndex: the map and unit file number, the music file number
     * minus one, and the flag passed to loadUnits.
     */
    private static final byte[] mapFileIds;
    private static final byte[] musicIds;
    private static final byte[] mapFlags;
    public static Image shadowImage;
    /**
     * Slide-in offset for the command labels. setPendingState sets 24 and processNextCommand sets
     * 14; drawIconsForUnit lowers it by 10 per frame.
     */
    private static byte textShift;
    /**
     * Ticker position; scrollX starts at the screen width and moves 2 pixels left per frame.
     */
    public int scrollX;
    public int scrollY;
    public String scrollText;
    public int scrollWidth;
    public int selectedIndex;
    /**
     * Character width used for text layout; lineHeight is the font height, and textCols is set in
     * initMetrics.
     */
    public static byte charWidth;
    public static byte lineHeight;
    public static byte textCols;
    public static byte fontMode;
    public static Image numbersImage;
    public static Sprite deadSprite;

    static {
        final String[] helpLines = {
            "A DOG'S ADVENTURE",
            "NOWHERE TO HIDE ...",
            "ULTRA CHALLENGE TO YOUR BRAIN",
            "press CENTER key to visit"
        };
        // These assignments share GameText's arrays rather than copying them, so an edit there
        // changes the menus.
        titleMenu = GameText.mainMenuItems;
        mainMenu = GameText.battleMenuItems;
        altMenu = GameText.pauseMenuItems;
        GameCanvas.invertControls = true;
        GameCanvas.cheatPressCount = 0;
        GameCanvas.running = true;
        // Example for planIndex 4: map and units come from /res/1.mpd and /res/1.bin, music from
        // /res/4.mid (3 + 1), and loadUnits gets flag 1.
        mapFileIds = new byte[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2 };
        musicIds = new byte[] { 0, 1, 1, 2, 3, 2, 4, 4, 1, 4, 4, 2 };
        mapFlags = new byte[] { 0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 2, 2 };
        GameCanvas.charWidth = 12;
        // Display.font must already be set when this class initialises, because getHeight is
        // called on it here.
        GameCanvas.lineHeight = (byte)Display.font.getHeight();
    }

    /**
     * Every exception is swallowed, so a missing or undecodable resource gives null; callers that
     * draw the result must cope with null.
     */
    public static Image loadImage(final String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (Exception ex) {
        }
        return image;
    }

    // 说明：绘制标题界面
    private void drawSplash(final Graphics graphics) {
        // Black screen with a coloured band across the bottom, two lines plus 10 pixels high. The
        // title image is centred in the space above the band.
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        final int n = GameCanvas.lineHeight * 2 + 10;
        graphics.setColor(16004);
        graphics.fillRect(0, Display.screenHeight - n, Display.screenWidth, n);
        if (this.titleImage != null) {
            graphics.drawImage(this.titleImage, Display.screenWidth - this.titleImage.getWidth() >> 1, Display.screenHeight - n - this.titleImage.getHeight() >> 1, 0);
            if (this.titleLabel != null) {
                this.titleLabel.paint(graphics);
            }
            // For the first three frames a black, a white, then a black rectangle covers the
            // image, giving a short flash before it shows.
            if (this.titleBlinks < 3) {
                if ((this.titleBlinks & 0x1) == 0x0) {
                    graphics.setColor(0);
                }
                else {
                    graphics.setColor(16777215);
                }
                graphics.fillRect(Display.screenWidth - this.titleImage.getWidth() >> 1, Display.screenHeight - n - this.titleImage.getHeight() >> 1, this.titleImage.getWidth(), this.titleImage.getHeight());
                ++this.titleBlinks;
            }
        }
        // Arrow frames at the right and left edges, vertically centred in the space above the
        // band.
        GameCanvas.arrowSprite.draw(graphics, 222, Display.screenHeight - n - 18 >> 1, 1, 4);
        GameCanvas.arrowSprite.draw(graphics, 0, Display.screenHeight - n - 18 >> 1, 1, 1);
        this.drawSoftKeys(graphics, null, "");
    }

    /**
     * Sets metrics first because gridCols depends on charWidth. It then loads the two logos for
     * screen 0 and the loading animation. dialogFont is static and loaded only once, however many
     * instances are made.
     */
    public GameCanvas() throws Exception {
        this.levelCleared = false;
        this.fadeStep = 30;
        this.lastZeroKeyTime = 0L;
        this.pageLines = null;
        this.gridCols = 26;
        this.speakerKind = 0;
        this.frameDelay = 80;
        this.planIndex = 0;
        this.scrollX = Display.screenWidth;
        this.scrollY = 0;
        this.scrollText = "按1键提升人物能力";
        this.scrollWidth = Display.font.stringWidth(this.scrollText);
        this.selectedIndex = 0;
        this.setFullScreenMode(true);
        this.logoIndex = 0;
        this.logoTimer = 0;
        this.initMetrics();
        try {
            this.logoImages = new Image[] { loadImage("/res/logo1.png"), loadImage("/res/logo2.png") };
            // Each logo stays for its duration plus one frame: the timer runs from 0 to 30 and
            // advances at 30, so a logo lasts 31 frames.
            this.logoDurations = new int[] { 30, 30 };
            GameCanvas.screenState = 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.dcrenImage = loadImage("/res/dcren.png");
        this.dcrenEffect = new AnimationPlayer("/res/dcren.dat", this.dcrenImage);
        try {
            if (GameCanvas.dialogFont == null) {
                // The font is read as a classpath resource through the String class; a failure
                // only prints and leaves dialogFont null.
                GameCanvas.dialogFont = new BitmapFont(new DataInputStream("".getClass().getResourceAsStream("/res/dialogFont.ssf")));
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    private void initMetrics() {
        // Mode 3 makes isSelectKey accept only key 6, and keeps drawShadowText drawing outlines.
        GameCanvas.fontMode = 3;
        TileMap.prerendered = true;
        TileMap.sliced = false;
        GameCanvas.charWidth = 12;
        GameCanvas.lineHeight = (byte)Display.font.getHeight();
        this.gridCols = (byte)((Display.screenWidth / GameCanvas.charWidth - 1) * 2);
        GameCanvas.textCols = (byte)(this.gridCols / 2);
    }

    // 说明：游戏画面绘制入口
    public final void paint(final Graphics graphics) {
        // When the SMS page is up it replaces every screen.
        if (Main.showSms) {
            Main.main.drawSmsPage(graphics);
            return;
        }
        graphics.setFont(Display.font);
        try {
            // An exception from any screen is printed and ends the frame; the thread keeps running
            // and painting continues next frame.
            switch (GameCanvas.screenState) {
                case -2: {
                    this.drawCoverOnce(graphics);
                    break;
                }
                case -1: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    // The two labels sit above the soft keys: FIRE, which includes key 6, turns
                    // sound on, and key 7 turns it off.
                    this.drawTextAligned(graphics, GameText.confirmSound, 0, 160 - GameCanvas.lineHeight, (byte)2, new int[] { 16777215, 6710886 });
                    drawShadowText(graphics, GameText.onLabel, 3, Display.screenHeight - GameCanvas.lineHeight, 16777215, 6710886);
                    drawShadowText(graphics, GameText.offLabel, 237 - Display.font.stringWidth(GameText.offLabel), Display.screenHeight - GameCanvas.lineHeight, 16777215, 6710886);
                    break;
                }
                case 0: {
                    // After the last logo the images are dropped and the first-boot load starts.
                    if (this.logoIndex >= this.logoImages.length) {
                        this.logoImages = null;
                        this.setStartMode((byte)6);
                        return;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    final int n = (Display.screenWidth - this.logoImages[this.logoIndex].getWidth()) / 2;
                    final int n2 = (Display.screenHeight - this.logoImages[this.logoIndex].getHeight()) / 2;
                    graphics.drawImage(this.logoImages[this.logoIndex], n, n2, 0);
                    if (this.logoTimer >= this.logoDurations[this.logoIndex]) {
                        ++this.logoIndex;
                        this.logoTimer = 0;
                        break;
                    }
                    ++this.logoTimer;
                    break;
                }
                case 1: {
                    this.drawIntro(graphics);
                    break;
                }
                case 2: {
                    this.drawGameplay(graphics);
                    // The ticker shows under the same conditions as the key-1 upgrade shortcut,
                    // apart from keyPressed's extra moveState 0 check.
                    if (!GameCanvas.inGameplay && !GameCanvas.paused && this.planIndex != 2) {
                        this.drawTicker(graphics);
                    }
                    break;
                }
                case 3: {
                    this.drawMainMenu(graphics);
                    break;
                }
                case 4: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    if (this.textBox != null) {
                        this.textBox.paint(graphics);
                    }
                    // Here paused comes from pauseAudio when the canvas is hidden; any key clears
                    // it.
                    if (GameCanvas.paused) {
                        graphics.setColor(16777215);
                        final int n3 = Display.screenHeight - GameCanvas.lineHeight >> 1;
                        graphics.fillRect(0, n3, Display.screenWidth, GameCanvas.lineHeight + 4);
                        this.drawTextAligned(graphics, GameText.pressAnyKeyStart, 0, n3 + 2, (byte)2, new int[] { 16711680, 0 });
                    }
                    // setTouchHeld returns true on every call, so this starts the stage on the
                    // first frame after FIRE sets tapPending.
                    if (setTouchHeld() && this.tapPending) {
                        this.startCounterPhase();
                    }
                    this.drawSoftKeys(graphics, "", null);
                    break;
                }
                case 5: {
                    this.fadeScreen(graphics, 40, true);
                    // setTouchHeld re-arms touchHeld each frame, so the defeat text draws every
                    // frame and the next key after the first repaint is accepted.
                    if (setTouchHeld()) {
                        graphics.drawImage(this.eatTip, 70 + (100 - this.eatTip.getWidth()) / 2, 100 + (20 - this.eatTip.getHeight()) / 2, 0);
                        this.drawTextAligned(graphics, GameText.battleLost, 0, 160 - GameCanvas.lineHeight, (byte)2, new int[] { 16777215, 6710886 });
                        this.drawTextAligned(graphics, GameText.restartBattle, 0, 160, (byte)2, new int[] { 16777215, 6710886 });
                        this.drawSoftKeys(graphics, "", "");
                    }
                    break;
                }
                case 6: {
                    this.mapView.render(graphics);
                    this.fadeScreen(graphics, 40, true);
                    final int width = this.ratTip.getWidth();
                    final int height = this.ratTip.getHeight();
                    final int n4 = (Display.screenWidth - width) / 2;
                    final int n5 = (Display.screenHeight - height) / 2;
                    // The image slides left from slideOffset 20 by 9 per frame: it is drawn at 20,
                    // 11, 2 and -7, and from then on pinned at 0.
                    graphics.drawImage(this.ratTip, n4 + this.slideOffset, n5, 0);
                    this.drawTextAligned(graphics, GameText.congrats, n4, 160 - GameCanvas.lineHeight, (byte)2, new int[] { 16777215, 0 });
                    this.drawTextAligned(graphics, GameText.battleWon, n4, 160, (byte)2, new int[] { 16777215, 0 });
                    if (this.slideOffset > 0) {
                        this.slideOffset -= 9;
                    }
                    else {
                        this.slideOffset = 0;
                    }
                    this.drawSoftKeys(graphics, "", null);
                    break;
                }
                case 7: {
                    // The black fill that follows covers this image, so only the text and soft
                    // keys are visible.
                    if (!this.fromMenu) {
                        graphics.drawImage(this.coverImage, 0, 0, 0);
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    this.drawTextAligned(graphics, GameText.confirmExit, 0, 160 - GameCanvas.lineHeight, (byte)2, new int[] { 16777215, 6710886 });
                    this.drawSoftKeys(graphics, "", "");
                    break;
                }
                case 8: {
                    this.drawStatusMenu(graphics);
                    break;
                }
                case 9: {
                    graphics.drawImage(this.coverImage, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    this.drawTextAligned(graphics, GameText.recordDeleteWarning, 0, 160 - GameCanvas.lineHeight, (byte)2, new int[] { 16777215, 6710886 });
                    this.drawTextAligned(graphics, GameText.confirmPrompt, 0, 160, (byte)2, new int[] { 16777215, 6710886 });
                    this.drawSoftKeys(graphics, "", "");
                    break;
                }
                // Screen 11 only redirects to the title menu.
                case 11: {
                    GameCanvas.screenState = 3;
                    break;
                }
                case 12: {
                    if (setTouchHeld()) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                        if (this.textBox != null) {
                            this.textBox.paint(graphics);
                        }
                        this.drawSoftKeys(graphics, "", null);
                    }
                    break;
                }
                case 13: {
                    graphics.drawImage(this.coverImage, 0, 0, 0);
                    // blinkOn flips every 8 frames, so the text is shown for 8 frames and hidden
                    // for 8.
                    if (!this.blinkOn) {
                        this.drawTextAligned(graphics, GameText.pressAnyKeyStart, 0, Display.screenHeight - Display.font.getHeight() - 3, (byte)2, new int[] { 16777215, 0 });
                    }
                    if (this.blinkTimer >= 8) {
                        this.blinkTimer = 0;
                        this.blinkOn = !this.blinkOn;
                    }
                    ++this.blinkTimer;
                    break;
                }
                case 100: {
                    this.drawCharSelect(graphics);
                    break;
                }
                case 101: {
                    this.drawLevelSelect(graphics);
                    break;
                }
                case 102: {
                    this.drawLevelCap(graphics);
                    break;
                }
                case 103: {
                    this.drawItemShop(graphics);
                    break;
                }
                case 127: {
                    this.drawSplash(graphics);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        collectGarbage();
    }

    /**
     * Only reads the free-memory figure and discards it; no collection is requested.
     */
    private static void collectGarbage() {
        Runtime.getRuntime().freeMemory();
    }

    /**
     * Loading screen shown while run performs loadStartup on the game thread.
     */
    private void drawIntro(final Graphics graphics) {
        graphics.translate(0, 0);
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        drawShadowText(graphics, GameText.loadingLabel, 110, 150, 16764006, 6710886);
        this.dcrenEffect.draw(graphics, 85, 165);
    }

    /**
     * Draws the cover only on the first call; later frames on screen -2 leave the display as it
     * was.
     */
    private void drawCoverOnce(final Graphics graphics) {
        if (!this.coverDrawn) {
            return;
        }
        if (this.coverDrawn) {
            this.coverDrawn = false;
        }
        graphics.drawImage(this.coverImage, 0, 0, 0);
    }

    private void showConfirm(final boolean fromMenu) {
        // fromMenu decides where back leads and whether FIRE returns to the title (true) or closes
        // the application (false).
        this.fromMenu = fromMenu;
        GameCanvas.screenState = 7;
    }

    /**
     * Screen 101: upgradeItems vertically centred, with the selected row red; drawTextAligned
     * centres each row horizontally.
     */
    private void drawLevelSelect(final Graphics graphics) throws Exception {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        final int n = GameCanvas.lineHeight + 2;
        drawFrame(graphics, 5, 5, 230, 310, true, new boolean[] { true, true, true, true });
        int y = (Display.screenHeight - n * GameText.upgradeItems.length) / 2;
        for (int j = 0; j < GameText.upgradeItems.length; ++j) {
            if (j == this.selectedIndex) {
                this.drawTextAligned(graphics, GameText.upgradeItems[j], 0, y, (byte)2, new int[] { 16711680, 6710886 });
            }
            else {
                this.drawTextAligned(graphics, GameText.upgradeItems[j], 0, y, (byte)2, new int[] { 16777215, 6710886 });
            }
            y += n;
        }
        this.drawSoftKeys(graphics, "", "");
    }

    /**
     * Opens screen 8 with its first settings page. Modes 1 and 3 build a centred pager; mode 2 has
     * no text box, and drawStatusMenu draws the settings instead.
     */
    private void enterSubMenu(final boolean fromMenu, final byte menuMode) {
        this.menuMode = menuMode;
        GameCanvas.screenState = 8;
        this.fromMenu = fromMenu;
        this.subMenuSel = 0;
        String[] array = null;
        final int lineH = Display.font.getHeight();
        switch (menuMode) {
            case 1: {
                array = GameText.helpLines;
                break;
            }
            case 3: {
                array = GameText.creditLines;
                break;
            }
        }
        this.textBox = null;
        if (array != null) {
            // Lines per page are the screen height less 30 divided by the font height; for
            // example, a 16-pixel font on a 320-high screen gives 18.
            this.textBox = new TextPager(array, 10, 10, Display.screenWidth - 30, lineH, (Display.screenHeight - 30) / lineH, Display.font);
            this.textBox.centerX();
            this.textBox.centerY();
        }
    }

    /**
     * The frame is sized from the widest entry and the full entry count. Entry 1 is grey when no
     * save exists.
     */
    private void drawMainMenu(final Graphics graphics) {
        final int n = GameCanvas.lineHeight + 2;
        graphics.drawImage(this.coverImage, 0, 0, 0);
        int maxWidth = 0;
        for (int j = 0; j < GameCanvas.titleMenu.length; ++j) {
            if (Display.font.stringWidth(GameCanvas.titleMenu[j]) > maxWidth) {
                maxWidth = Display.font.stringWidth(GameCanvas.titleMenu[j]);
            }
        }
        final int n2 = GameCanvas.titleMenu.length * n;
        final int k = (Display.screenWidth - maxWidth) / 2;
        int l = (Display.screenHeight - n2) / 2;
        drawFrame(graphics, k - 10, l - 10, maxWidth + 20, n2 + 20, false, new boolean[] { true, true, true, true });
        for (int i2 = 0; i2 < GameCanvas.titleMenu.length; ++i2) {
            // When url is "0", entry 4 is skipped without moving y, so the rows below it close up.
            if (!Main.main.url.equals("0") || i2 != 4) {
                if (i2 == this.menuSel) {
                    this.drawTextAligned(graphics, GameCanvas.titleMenu[i2], k, l, (byte)2, new int[] { 16763904, 0 });
                }
                else {
                    this.drawTextAligned(graphics, GameCanvas.titleMenu[i2], k, l, (byte)2, new int[] { (i2 == 1 && !this.recordSaved) ? 13421772 : 16777215, 0 });
                }
                l += n;
            }
        }
        this.drawSoftKeys(graphics, "", null);
    }

    /**
     * Picks the list as handleOptionsKey does. mainMenu, whose first entry opens the upgrade list,
     * is used only outside scripts, at moveState 0 and not on stage 2; altMenu is used otherwise.
     * Both lists share menuSel.
     */
    private void drawOptionsMenu(final Graphics graphics) throws Exception {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        final int n = GameCanvas.lineHeight + 2;
        drawFrame(graphics, 5, 5, 230, 310, true, new boolean[] { true, true, true, true });
        int i = (Display.screenHeight - n * GameCanvas.mainMenu.length) / 2;
        if (!GameCanvas.inGameplay && this.moveState == 0 && this.planIndex != 2) {
            for (int k = 0; k < GameCanvas.mainMenu.length; ++k) {
                if (k == this.menuSel) {
                    this.drawTextAligned(graphics, GameCanvas.mainMenu[k], 0, i, (byte)2, new int[] { 16711680, 6710886 });
                }
                else {
                    this.drawTextAligned(graphics, GameCanvas.mainMenu[k], 0, i, (byte)2, new int[] { 16777215, 0 });
                }
                i += n;
            }
        }
        else {
            for (int j = 0; j < GameCanvas.altMenu.length; ++j) {
                if (j == this.menuSel) {
                    this.drawTextAligned(graphics, GameCanvas.altMenu[j], 0, i, (byte)2, new int[] { 16711680, 6710886 });
                }
                else {
                    this.drawTextAligned(graphics, GameCanvas.altMenu[j], 0, i, (byte)2, new int[] { 16777215, 0 });
                }
                i += n;
            }
        }
        this.drawSoftKeys(graphics, "", "");
    }

    private void drawStatusMenu(final Graphics graphics) throws Exception {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        drawFrame(graphics, 5, 5, 230, 310, true, new boolean[] { true, true, true, true });
        // Modes 1 and 3 show only the pager and the back button; mode 2 shows one settings page.
        switch (this.menuMode) {
            case 1:
            case 3: {
                if (this.textBox != null) {
                    this.textBox.paint(graphics);
                }
                this.drawSoftKeys(graphics, null, "");
                return;
            }
            case 2: {
                switch (this.subMenuSel) {
                    case 0: {
                        // Page 0 shows the sound state; the right arrow hints that RIGHT opens
                        // page 1.
                        this.drawTextAligned(graphics, GameText.soundLabel, 0, 160 - GameCanvas.lineHeight, (byte)2, new int[] { 16711680, 6710886 });
                        this.drawTextAligned(graphics, MusicPlayer.muted ? GameText.offLabel : GameText.onLabel, 0, 160, (byte)2, new int[] { 16777215, 6710886 });
                        GameCanvas.arrowSprite.draw(graphics, 222, 151, 1, 4);
                        break;
                    }
                    case 1: {
                        // Page 1 lists the key for each diagonal under the current plan. These
                        // match handleBattleKey: with invertControls false, key 4 (LEFT) becomes
                        // UP, which moveCursor sends as direction 0, labelled upLeft.
                        final String string = new StringBuffer().append(GameText.directionControl).append(" : ").append(GameCanvas.invertControls ? GameText.planOne : GameText.planTwo).toString();
                        final int n = Display.screenWidth - Display.font.stringWidth(string) >> 1;
                        final int lineH = Display.font.getHeight();
                        final int n2 = Display.screenHeight - lineH * 5 >> 1;
                        drawShadowText(graphics, string, n, n2, 16711680, 6710886);
                        drawShadowText(graphics, new StringBuffer().append(GameText.upLeft).append(":").append(GameCanvas.invertControls ? "2" : "4").toString(), n, n2 + lineH, 16777215, 6710886);
                        drawShadowText(graphics, new StringBuffer().append(GameText.upRight).append(":").append(GameCanvas.invertControls ? "6" : "2").toString(), n, n2 + lineH * 2, 16777215, 6710886);
                        drawShadowText(graphics, new StringBuffer().append(GameText.downLeft).append(":").append(GameCanvas.invertControls ? "4" : "8").toString(), n, n2 + lineH * 3, 16777215, 6710886);
                        drawShadowText(graphics, new StringBuffer().append(GameText.downRight).append(":").append(GameCanvas.invertControls ? "8" : "6").toString(), n, n2 + lineH * 4, 16777215, 6710886);
                        // The left arrow hints that LEFT returns to page 0.
                        GameCanvas.arrowSprite.draw(graphics, 0, 151, 1, 1);
                        break;
                    }
                }
                this.drawSoftKeys(graphics, "", "");
                break;
            }
        }
    }

    /**
     * Keys for screen 8. Key 7 closes it. The text modes pass the game action to the pager, and
     * the settings pages use LEFT and RIGHT to switch page and FIRE to toggle.
     */
    private void handleMenuKey(final int keyCode, final int gameAction) {
        if (keyCode == 7) {
            this.textBox = null;
            GameCanvas.screenState = this.fromMenu ? (byte)2 : (byte)3;
            return;
        }
        switch (this.menuMode) {
            case 1:
            case 3: {
                if (this.textBox != null) {
                    this.textBox.turnPage(gameAction);
                    return;
                }
                break;
            }
            case 2: {
                if (gameAction == Canvas.FIRE) {
                    switch (this.subMenuSel) {
                        case 0: {
                            // toggleSound stores the new state; resumeSound then stops the music
                            // only if sound is now muted.
                            toggleSound();
                            this.resumeSound();
                            return;
                        }
                        case 1: {
                            GameCanvas.invertControls = !GameCanvas.invertControls;
                            // Stored inverted, "0" for true; loadStartup reads anything other than
                            // "1" as true.
                            saveRecord("ctrl", "value", GameCanvas.invertControls ? "0" : "1");
                            break;
                        }
                    }
                    return;
                }
                if (gameAction == Canvas.LEFT) {
                    if (this.subMenuSel > 0) {
                        --this.subMenuSel;
                        return;
                    }
                    break;
                }
                if (gameAction == Canvas.RIGHT && this.subMenuSel < 1) {
                    ++this.subMenuSel;
                }
                break;
            }
        }
    }

    /**
     * Pause-menu keys. Each resume path restarts background music unless the first player reports
     * state 400, the MMAPI Player.STARTED value, and then clears paused.
     */
    private void handleOptionsKey(final int keyCode, final int gameAction) {
        if (keyCode == 7) {
            try {
                if (this.bgm.players[0].getState() != 400) {
                    this.bgm.play(0, -1);
                }
            }
            catch (Exception ex) {}
            GameCanvas.paused = false;
            return;
        }
        if (gameAction == Canvas.FIRE) {
            // The same index means different actions in the two lists. With mainMenu, 0 opens the
            // upgrade list, 1 resumes, 2 help, 3 settings and 4 exit. With altMenu, 0 resumes, 1
            // help, 2 settings and 3 exit.
            switch (this.menuSel) {
                case 0: {
                    if (GameCanvas.inGameplay) {
                        try {
                            if (this.bgm.players[0].getState() != 400) {
                                this.bgm.play(0, -1);
                            }
                        }
                        catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                        GameCanvas.paused = false;
                        return;
                    }
                    if (this.moveState != 0) {
                        try {
                            if (this.bgm.players[0].getState() != 400) {
                                this.bgm.play(0, -1);
                            }
                        }
                        catch (Exception ex3) {
                            ex3.printStackTrace();
                        }
                        GameCanvas.paused = false;
                        return;
                    }
                    if (this.planIndex == 2) {
                        try {
                            if (this.bgm.players[0].getState() != 400) {
                                this.bgm.play(0, -1);
                            }
                        }
                        catch (Exception ex4) {
                            ex4.printStackTrace();
                        }
                        GameCanvas.paused = false;
                        return;
                    }
                    GameCanvas.screenState = 100;
                    return;
                }
                case 1: {
                    if (!GameCanvas.inGameplay && this.moveState == 0 && this.planIndex != 2) {
                        try {
                            if (this.bgm.players[0].getState() != 400) {
                                this.bgm.play(0, -1);
                            }
                        }
                        catch (Exception ex5) {
                            ex5.printStackTrace();
                        }
                        GameCanvas.paused = false;
                        return;
                    }
                    this.enterSubMenu(true, (byte)1);
                    return;
                }
                case 2: {
                    if (!GameCanvas.inGameplay && this.moveState == 0 && this.planIndex != 2) {
                        this.enterSubMenu(true, (byte)1);
                        return;
                    }
                    this.enterSubMenu(true, (byte)2);
                    return;
                }
                case 3: {
                    if (!GameCanvas.inGameplay && this.moveState == 0 && this.planIndex != 2) {
                        this.enterSubMenu(true, (byte)2);
                        return;
                    }
                    this.showConfirm(true);
                    return;
                }
                case 4: {
                    this.showConfirm(true);
                    break;
                }
            }
            return;
        }
        // UP and DOWN wrap within the list in use: UP at 0 jumps to the last entry, and DOWN at
        // the last entry returns to 0.
        switch (gameAction) {
            case Canvas.UP: {
                if (this.menuSel > 0) {
                    --this.menuSel;
                    return;
                }
                if (!GameCanvas.inGameplay && this.moveState == 0 && this.planIndex != 2) {
                    this.menuSel = (byte)(GameCanvas.mainMenu.length - 1);
                    return;
                }
                this.menuSel = (byte)(GameCanvas.altMenu.length - 1);
                return;
            }
            case Canvas.DOWN: {
                if (!GameCanvas.inGameplay && this.moveState == 0 && this.planIndex != 2) {
                    if (this.menuSel < GameCanvas.mainMenu.length - 1) {
                        ++this.menuSel;
                        return;
                    }
                    this.menuSel = 0;
                    return;
                }
                if (this.menuSel < GameCanvas.altMenu.length - 1) {
                    ++this.menuSel;
                    return;
                }
                this.menuSel = 0;
                break;
            }
        }
    }

    /**
     * Screen 103, reached after a win. Back returns to the title. FIRE on entry 0 opens an SMS
     * page chosen by stage (2 to 6, 4 to 7, 5 to 8, 6 to 9, 7 to 10, no other stage), and entry 1
     * opens page 11. The values 8, 1 and 6 are Canvas.FIRE, UP and DOWN.
     */
    private void handlePlanKey(final int n, final int n2) {
        if (n == 7) {
            try {
                this.returnToTitle();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        if (n2 == 8) {
            switch (this.selectedIndex) {
                case 0: {
                    switch (this.planIndex) {
                        case 2: {
                            Main.main.GoSmsPage(6);
                            return;
                        }
                        case 4: {
                            Main.main.GoSmsPage(7);
                            return;
                        }
                        case 5: {
                            Main.main.GoSmsPage(8);
                            return;
                        }
                        case 6: {
                            Main.main.GoSmsPage(9);
                            return;
                        }
                        case 7: {
                            Main.main.GoSmsPage(10);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 1: {
                    Main.main.GoSmsPage(11);
                    break;
                }
            }
            return;
        }
        switch (n2) {
            case 1: {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    return;
                }
                this.selectedIndex = (byte)(GameText.levelClearItems.length - 1);
                return;
            }
            case 6: {
                if (this.selectedIndex < GameText.levelClearItems.length - 1) {
                    ++this.selectedIndex;
                    return;
                }
                this.selectedIndex = 0;
                break;
            }
        }
    }

    /**
     * Screen 100, opened from the pause menu. Back returns to the stage with paused still set, so
     * the pause menu reappears. FIRE on entry 0 shows the level-cap screen at level 9, the cap
     * feedUnit keeps, and otherwise opens SMS page 1. Entries 1 to 4 open pages 2 to 5.
     */
    private void handleModeKey(final int n, final int n2) {
        if (n == 7) {
            GameCanvas.screenState = 2;
            GameCanvas.paused = true;
            return;
        }
        if (n2 == 8) {
            switch (this.selectedIndex) {
                case 0: {
                    if (this.hero.level == 9) {
                        GameCanvas.screenState = 102;
                        return;
                    }
                    Main.main.GoSmsPage(1);
                    return;
                }
                case 1: {
                    Main.main.GoSmsPage(2);
                    return;
                }
                case 2: {
                    Main.main.GoSmsPage(3);
                    return;
                }
                case 3: {
                    Main.main.GoSmsPage(4);
                    return;
                }
                case 4: {
                    Main.main.GoSmsPage(5);
                    break;
                }
            }
            return;
        }
        switch (n2) {
            case 1: {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    return;
                }
                this.selectedIndex = (byte)(GameText.upgradeItems.length - 1);
                return;
            }
            case 6: {
                if (this.selectedIndex < GameText.upgradeItems.length - 1) {
                    ++this.selectedIndex;
                    return;
                }
                this.selectedIndex = 0;
                break;
            }
        }
    }

    /**
     * Same choices as handleModeKey, but back unpauses, because screen 101 is opened with key 1
     * straight from the map. From the level-cap screen, back always returns to 101.
     */
    private void handleLevelKey(final int n, final int n2) {
        if (n == 7) {
            GameCanvas.screenState = 2;
            GameCanvas.paused = false;
            return;
        }
        if (n2 == 8) {
            switch (this.selectedIndex) {
                case 0: {
                    if (this.hero.level == 9) {
                        GameCanvas.screenState = 102;
                        return;
                    }
                    Main.main.GoSmsPage(1);
                    return;
                }
                case 1: {
                    Main.main.GoSmsPage(2);
                    return;
                }
                case 2: {
                    Main.main.GoSmsPage(3);
                    return;
                }
                case 3: {
                    Main.main.GoSmsPage(4);
                    return;
                }
                case 4: {
                    Main.main.GoSmsPage(5);
                    break;
                }
            }
            return;
        }
        switch (n2) {
            case 1: {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    return;
                }
                this.selectedIndex = (byte)(GameText.upgradeItems.length - 1);
                return;
            }
            case 6: {
                if (this.selectedIndex < GameText.upgradeItems.length - 1) {
                    ++this.selectedIndex;
                    return;
                }
                this.selectedIndex = 0;
                break;
            }
        }
    }

    /**
     * Stage frame. The pause menu replaces everything; otherwise gameState chooses the layers, and
     * every state is followed by the green menu label and any toast.
     */
    private void drawGameplay(final Graphics graphics) throws Exception {
        if (GameCanvas.paused) {
            this.drawOptionsMenu(graphics);
            return;
        }
        switch (GameCanvas.gameState) {
            case 0: {
                this.mapView.render(graphics);
                if (setTouchHeld()) {}
                break;
            }
            case 1: {
                this.mapView.render(graphics);
                // Free movement: the map, one map update step, and the focused unit's panel.
                this.mapView.update();
                this.drawUnitPanel(graphics);
                break;
            }
            case 3: {
                this.mapView.render(graphics);
                this.fadeScreen(graphics, 15, true);
                this.drawFinish(graphics);
                this.mapView.update();
                break;
            }
            case 4: {
                // overlayDrawing means updateMoveState renders the map itself this frame under an
                // effect.
                if (!this.overlayDrawing) {
                    this.mapView.render(graphics);
                }
                if (GameCanvas.inGameplay) {
                    this.drawCommandWait(graphics);
                }
                else {
                    this.updateMoveState(graphics, this.hero);
                    this.drawUnitPanel(graphics);
                    // Cursor modes show only the right soft key, which cancels them.
                    switch (this.moveState) {
                        case -3:
                        case -2:
                        case 6:
                        case 7:
                        case 14: {
                            this.drawSoftKeys(graphics, null, "");
                            break;
                        }
                    }
                }
                this.mapView.update();
                break;
            }
            case 6: {
                this.mapView.render(graphics);
                // Level-up: a box centred on the screen. hp and attack then rise by one per frame
                // toward the tables for the new level; for example, hp 40 with a table value of 46
                // takes 6 frames. When both are reached, battle resumes with the next hero, or
                // victory follows if no enemies remain.
                final int boxWidth = Display.font.stringWidth(GameText.levelUp) + 16;
                final int boxHeight = GameCanvas.lineHeight + 12;
                final int boxX = (Display.screenWidth - boxWidth) / 2;
                final int boxY = (Display.screenHeight - boxHeight) / 2;
                drawFrameDefault(graphics, boxX + 3, boxY, boxWidth, boxHeight);
                drawString(graphics, GameText.levelUp, boxX + 11, boxY + 6);
                this.fadeScreen(graphics, 40, true);
                this.focusUnit = this.hero;
                this.drawUnitPanel(graphics);
                boolean hpDone = false;
                boolean attackDone = false;
                if (this.hero.hp < BattleUnit.bossHpTable[this.hero.level]) {
                    ++this.hero.hp;
                }
                else {
                    hpDone = true;
                }
                if (this.hero.attack < BattleUnit.attackTable[this.hero.level]) {
                    ++this.hero.attack;
                }
                else {
                    attackDone = true;
                }
                if (hpDone && attackDone) {
                    GameCanvas.gameState = 4;
                    if (this.mapView.sprites.size() > 0) {
                        this.selectNextUnit();
                        break;
                    }
                    this.showVictory();
                }
                break;
            }
            case 13: {
                // After a script-only stage, advancePlan runs on this state's first frame, because
                // setTouchHeld returns true.
                if (this.showBattleResult) {
                    this.fadeScreen(graphics, 15, true);
                }
                if (setTouchHeld()) {
                    this.advancePlan();
                }
                break;
            }
            case 14: {
                this.mapView.render(graphics);
                this.fadeScreen(graphics, 15, true);
                // The stage script starts on the first frame of gameState 14.
                if (setTouchHeld()) {
                    this.startGame();
                }
                break;
            }
        }
        graphics.setColor(65280);
        // Label for the left soft key, which opens the pause menu through isSelectKey.
        graphics.drawString("菜单", 0, 319, Graphics.BOTTOM | Graphics.LEFT);
        this.drawMessage(graphics);
    }

    /**
     * Panel two lines plus 20 pixels high, 20 pixels above the bottom edge, with the unit icon 58
     * pixels above it. Kinds -20 and -21 get no frame, icon or stats, only the name. During
     * level-up (gameState 6) the frame and the name are left out.
     */
    private void drawUnitPanel(final Graphics graphics) {
        if (this.focusUnit == null) {
            return;
        }
        final int n = GameCanvas.lineHeight * 2 + 20;
        int n2 = Display.screenHeight - n - 20;
        if (this.focusUnit.kind != -20 && this.focusUnit.kind != -21 && GameCanvas.gameState != 6) {
            drawFrame(graphics, 0, n2, Display.screenWidth, n, false, new boolean[] { true, true, true, true });
        }
        this.drawIconFor(graphics, 2, n2 - 58, this.focusUnit.kind);
        if (GameCanvas.gameState != 6) {
            final String unitName = TileMap.unitName((int)this.focusUnit.kind);
            // The name is centred on the pointer drawn by drawCursor, one line above it.
            drawShadowText(graphics, unitName, this.spriteX - (Display.font.stringWidth(unitName) >> 1) + 3, this.spriteY - GameCanvas.lineHeight, 16776960, 0);
        }
        if (this.focusUnit.kind != -20 && this.focusUnit.kind != -21) {
            graphics.setColor(16777215);
            n2 += 10;
            String s;
            // Kinds -5, -14, -6 and -7 show current over maximum from bossHpTable and bossMpTable
            // for their level, the same maximum refillHp restores. Other kinds show plain values.
            // Negative hp shows as 0, and the level is shown counting from 1.
            if (this.focusUnit.kind != -5 && this.focusUnit.kind != -14 && this.focusUnit.kind != -6 && this.focusUnit.kind != -7) {
                s = new StringBuffer().append(GameText.staminaLabel).append(":").append((this.focusUnit.hp < 0) ? 0 : this.focusUnit.hp).append(" ").append(GameText.manaLabel).append(":").append(this.focusUnit.mp).toString();
            }
            else {
                s = new StringBuffer().append(GameText.staminaLabel).append(":").append((this.focusUnit.hp < 0) ? 0 : this.focusUnit.hp).append("/").append(BattleUnit.bossHpTable[this.focusUnit.level]).append(" ").append(GameText.manaLabel).append(":").append(this.focusUnit.mp).append("/").append(BattleUnit.bossMpTable[this.focusUnit.level]).toString();
            }
            drawShadowText(graphics, s, 10, n2, 16777215, 0);
            final int n3 = n2 + GameCanvas.lineHeight;
            drawShadowText(graphics, new StringBuffer().append(GameText.attackLabel).append(":").append(this.focusUnit.attack).append(" ").append(GameText.levelLabel).append(":").append(this.focusUnit.level + 1).toString(), 10, n3, 16777215, 0);
        }
    }

    /**
     * Starts a toast wrapped to 220 pixels. msgTime 10 delays the first draw and msgTimer counts
     * the toast's life.
     */
    private void showMessage(final String text) {
        this.msgActive = true;
        this.msgTimer = 0;
        this.msgTime = 10;
        this.msgLines = Display.wrapText(text, 220, Display.font, true);
    }

    /**
     * Trace from showMessage: msgTime goes 10, 6, 2, -2 over frames 1 to 3, so text first appears
     * on frame 4. It is still drawn on frame 9, where msgTimer starts at 8 and the toast is
     * switched off, giving six frames of text. Lines are drawn at x 10 from y 10, one line height
     * apart.
     */
    private void drawMessage(final Graphics graphics) {
        if (this.msgActive) {
            int stringWidth = Display.font.stringWidth(this.msgLines[0]);
            for (int i = 0; i < this.msgLines.length; ++i) {
                if (Display.font.stringWidth(this.msgLines[i]) > stringWidth) {
                    stringWidth = Display.font.stringWidth(this.msgLines[i]);
                }
            }
            if (this.msgTimer >= 8) {
                this.msgActive = false;
            }
            ++this.msgTimer;
            if (this.msgTime > 0) {
                this.msgTime -= 4;
                return;
            }
            for (int j = 0; j < this.msgLines.length; ++j) {
                drawString(graphics, this.msgLines[j], 10, 2 + GameCanvas.lineHeight * j + 8);
            }
            this.msgTime = 0;
        }
    }

    /**
     * Battle input by moveState. During a script only command -106 takes keys: FIRE or back sets
     * pet 0 on entity -2 and continues the script.
     */
    private void handleBattleKey(final int keyCode, int gameAction) throws Exception {
        if (GameCanvas.inGameplay) {
            if (gameAction == Canvas.FIRE || keyCode == 7) {
                switch (this.lastCmd) {
                    case -106: {
                        this.mapView.findEntity((byte)(-2)).pet = 0;
                        this.processNextCommand();
                        break;
                    }
                }
            }
            return;
        }
        switch (this.moveState) {
            case -3:
            case -2:
            case 6:
            case 7: {
                // Plan two turns each key a quarter turn before moveCursor: RIGHT becomes DOWN, so
                // it moves toward direction 1.
                if (!GameCanvas.invertControls) {
                    switch (gameAction) {
                        case Canvas.UP: {
                            gameAction = Canvas.RIGHT;
                            break;
                        }
                        case Canvas.LEFT: {
                            gameAction = Canvas.UP;
                            break;
                        }
                        case Canvas.RIGHT: {
                            gameAction = Canvas.DOWN;
                            break;
                        }
                        case Canvas.DOWN: {
                            gameAction = Canvas.LEFT;
                            break;
                        }
                    }
                }
                // moveCursor direction per action: UP 0, DOWN 1, LEFT 2, RIGHT 3.
                switch (gameAction) {
                    case Canvas.UP: {
                        this.moveCursor((byte)0);
                        break;
                    }
                    case Canvas.LEFT: {
                        this.moveCursor((byte)2);
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.moveCursor((byte)3);
                        break;
                    }
                    case Canvas.DOWN: {
                        this.moveCursor((byte)1);
                        break;
                    }
                    // FIRE commits the cursor mode: pet attack, trap placement, move, or plain
                    // attack.
                    case Canvas.FIRE: {
                        switch (this.moveState) {
                            case -3: {
                                this.beginSpecialAttack();
                                break;
                            }
                            case -2: {
                                if (this.tryPlaceTrap()) {
                                    System.out.println();
                                }
                                break;
                            }
                            case 6: {
                                if (this.tryStepMove()) {
                                    System.out.println();
                                }
                                break;
                            }
                            case 7: {
                                this.tryAttack();
                                break;
                            }
                        }
                        break;
                    }
                }
                // Key 7 cancels the cursor mode and restores the state it came from.
                if (keyCode == 7) {
                    this.hero.placeOnMap(false);
                    this.setPendingState(this.prevState);
                    return;
                }
                // After a cursor move, the panel follows the unit on the cursor cell; on an empty
                // cell the viewport is reset and the panel is cleared.
                if (gameAction != Canvas.FIRE) {
                    final byte unitSlot;
                    // Cell unit slots of -128 mean an empty cell. Other slots are looked up in
                    // TileMap.unitTable by their decimal string.
                    if ((unitSlot = this.mapView.cellOverlays[this.cursorRow * this.mapView.mapWidth + this.cursorCol]) != -128) {
                        this.focusUnit = (BattleUnit)TileMap.unitTable.get(new StringBuffer().append("").append(unitSlot).toString());
                        break;
                    }
                    this.mapView.setViewport(0, 0, Display.screenWidth, Display.screenHeight);
                    this.focusUnit = null;
                    return;
                }
                break;
            }
            case -1: {
                switch (gameAction) {
                    case Canvas.UP: {
                        break;
                    }
                    case Canvas.DOWN: {
                        this.setPendingState((byte)4);
                        break;
                    }
                }
                return;
            }
            case 0: {
                // Command labels before moving. UP opens the attack labels, LEFT ends this hero's
                // turn, RIGHT ends the whole ally phase, and DOWN enters move mode.
                switch (gameAction) {
                    case Canvas.UP: {
                        this.savedMoveState = this.moveState;
                        this.setPendingState((byte)4);
                        break;
                    }
                    case Canvas.LEFT: {
                        this.selectNextUnit();
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.startPhase((byte)18);
                        break;
                    }
                    case Canvas.DOWN: {
                        this.savedFacing = this.hero.direction;
                        this.setUnitMode(this.hero, (byte)6);
                        this.focusUnit = this.hero;
                        break;
                    }
                }
                return;
            }
            case 1: {
                switch (gameAction) {
                    case Canvas.UP: {
                        this.savedMoveState = this.moveState;
                        this.setPendingState((byte)4);
                        break;
                    }
                    case Canvas.LEFT: {
                        this.selectNextUnit();
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.startPhase((byte)18);
                        break;
                    }
                    // After a walk, DOWN undoes it. The hero returns to the cell and pixel
                    // position saved by tryStepMove, is re-occupied through setCell and
                    // occupyCell, and gets back its old facing.
                    case Canvas.DOWN: {
                        this.hero.setCell(this.hero.occupant);
                        this.hero.col = this.prevCol;
                        this.hero.row = this.prevRow;
                        this.hero.screenX = this.prevPixelX;
                        this.hero.screenY = this.prevPixelY;
                        this.hero.occupyCell(this.hero.tileCode);
                        this.hero.placeOnMap(false);
                        this.hero.direction = this.savedFacing;
                        this.setPendingState((byte)0);
                        break;
                    }
                }
                return;
            }
            case 4: {
                switch (gameAction) {
                    case Canvas.UP: {
                        // Attack labels. UP searches the attack lines for an enemy. LEFT and RIGHT
                        // need a trap or pet index above -1 and at least 10 mp. DOWN returns to
                        // the command state saved in savedMoveState.
                        this.prevState = this.moveState;
                        this.selectNextTarget();
                        break;
                    }
                    case Canvas.LEFT: {
                        if (this.hero.trap > -1) {
                            if (this.hero.mp >= 10) {
                                this.setUnitMode(this.hero, (byte)(-2));
                            }
                            else {
                                this.showMessage(GameText.notEnoughMana);
                            }
                        }
                        break;
                    }
                    case Canvas.RIGHT: {
                        if (this.hero.pet > -1) {
                            if (this.hero.mp >= 10) {
                                this.setUnitMode(this.hero, (byte)(-3));
                            }
                            else {
                                this.showMessage(GameText.notEnoughMana);
                            }
                        }
                        break;
                    }
                    case Canvas.DOWN: {
                        this.moveState = this.savedMoveState;
                        this.setPendingState(this.moveState);
                        break;
                    }
                }
                return;
            }
            case 5: {
                switch (gameAction) {
                    case Canvas.UP: {
                        break;
                    }
                    case Canvas.DOWN: {
                        this.setPendingState((byte)4);
                        break;
                    }
                }
                return;
            }
            case 27: {
                // State 27 ends on FIRE or back, which starts the ally phase.
                if (gameAction != Canvas.FIRE && keyCode != 7) {
                    break;
                }
                this.startPhase((byte)17);
                break;
            }
        }
    }

    /**
     * The cursor moves only onto an existing, unblocked neighbour, and the camera then centres on
     * the new cell; otherwise nothing changes.
     */
    private void moveCursor(final byte dir) {
        final byte[] neighbor;
        if ((neighbor = this.mapView.getNeighbor(this.cursorCol, this.cursorRow, dir, false)) != null && !this.mapView.isPathBlocked(neighbor[0], neighbor[1], false, true)) {
            this.cursorCol = neighbor[0];
            this.cursorRow = neighbor[1];
            this.mapView.centerOn((byte)this.cursorCol, (byte)this.cursorRow, true);
        }
    }

    /**
     * Gives the turn to the next hero in heroes order, and starts the enemy phase (18) once all
     * have acted. Boss heroes are played automatically through moveState 21; the others get the
     * command labels.
     */
    private void selectNextUnit() {
        if (this.hero != null) {
            this.hero.selected = false;
        }
        if (this.unitIndex >= this.mapView.heroes.size()) {
            this.startPhase((byte)18);
            return;
        }
        this.hero = (BattleUnit)this.mapView.heroes.elementAt(this.unitIndex);
        this.hero.placeOnMap(false);
        if (this.hero.isBoss) {
            this.focusUnit = null;
            this.moveState = 21;
        }
        else {
            this.setPendingState((byte)0);
        }
        ++this.unitIndex;
        this.focusUnit = null;
    }

    /**
     * Enemy turns work the same way; after the last enemy the ally phase (17) begins. An enemy
     * with showInfo set loses this turn and shows the sleep-icon variant (moveState 24), and the
     * flag is cleared.
     */
    private void selectNextEnemy() {
        if (this.enemy != null) {
            this.enemy.selected = false;
        }
        if (this.unitIndex >= this.mapView.sprites.size()) {
            this.startPhase((byte)17);
            return;
        }
        this.enemy = (BattleUnit)this.mapView.sprites.elementAt(this.unitIndex);
        this.enemy.placeOnMap(false);
        this.focusUnit = null;
        if (this.enemy.showInfo) {
            this.opponent = null;
            this.moveState = 24;
            this.enemy.showInfo = false;
            this.animTimer = 0;
        }
        else {
            this.moveState = 9;
        }
        ++this.unitIndex;
    }

    /**
     * The cursor cell must hold a target from findUnitAt and be marked 1 in cellMarkers, which
     * computeRange sets along the attack lines.
     */
    private void tryAttack() {
        this.moveTarget = this.findUnitAt((byte)this.cursorCol, (byte)this.cursorRow);
        if (this.moveTarget != null && this.mapView.cellMarkers[this.moveTarget.col][this.moveTarget.row] != 1) {
            this.moveTarget = null;
        }
        if (this.moveTarget != null) {
            this.performAttack();
            return;
        }
        this.showMessage(GameText.cannotAttack);
    }

    private void performAttack() {
        // The attacker turns to face the target before damage is worked out, so attackDamage
        // compares the new facing with the target's facing.
        this.hero.direction = TileMap.relativeDirection((byte)this.hero.col, (byte)this.hero.row, (byte)this.moveTarget.col, (byte)this.moveTarget.row);
        // A new Random is seeded from the clock for each attack; whenever hidden is set, even
        // values start the special attack sequence. The overlay is drawn later in moveState 8.
        if (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2 == 0 && this.hero.hidden) {
            this.attacking = true;
            this.pendingRelease = true;
            this.clearTouch(true);
        }
        else {
            this.hero.startCounter(false, this.moveTarget, (byte)attackDamage(this.hero, this.moveTarget));
        }
        // moveState 8 waits for the attack animation and the target's hurt reaction before
        // anything else happens.
        this.moveState = 8;
    }

    /**
     * Starts a death. The unit dies, and moveState 19 for an ally or 20 for an enemy counts frames
     * until it has faded and can be removed; stepCounter restarts at 0 for that count.
     */
    private void startUnitAction(final BattleUnit battleUnit) throws Exception {
        battleUnit.placeOnMap(false);
        battleUnit.die();
        this.moveState = this.mapView.heroes.contains(battleUnit) ? (byte)19 : (byte)20;
        this.moveTarget = battleUnit;
        this.stepCounter = 0;
    }

    /**
     * Damage by how the attacker's facing relates to the defender's, as TileMap.directionDiff
     * reports: 0 gives full attack, 1 half, 2 a third, anything else none. With attack 30 that is
     * 30, 15, 10 or 0; integer division rounds down, so attack 7 at difference 2 gives 2.
     */
    private static int attackDamage(final BattleUnit battleUnit, final BattleUnit battleUnit2) {
        switch (TileMap.directionDiff(battleUnit.direction, battleUnit2.direction)) {
            case 0: {
                return battleUnit.attack;
            }
            case 1: {
                return battleUnit.attack / 2;
            }
            case 2: {
                return battleUnit.attack / 3;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Enemies are searched first. Allies count only when the hero's pet is 2, and never the hero's
     * own cell. The first match in list order wins; no match gives null.
     */
    private BattleUnit findUnitAt(final byte col, final byte row) {
        for (int i = 0; i < this.mapView.sprites.size(); ++i) {
            final BattleUnit enemyUnit = (BattleUnit)this.mapView.sprites.elementAt(i);
            if (col == enemyUnit.col && row == enemyUnit.row) {
                return enemyUnit;
            }
        }
        if (this.hero.pet == 2) {
            for (int j = 0; j < this.mapView.heroes.size(); ++j) {
                final BattleUnit heroUnit = (BattleUnit)this.mapView.heroes.elementAt(j);
                if (col == heroUnit.col && row == heroUnit.row && (col != this.hero.col || row != this.hero.row)) {
                    return heroUnit;
                }
            }
        }
        return null;
    }

    /**
     * The cursor cell must be in moveArea, unblocked and free of any cell effect such as a placed
     * trap, and findPath must reach it. On success the old cell and pixels are saved for undo, and
     * moveState 2 waits for the walk.
     */
    private boolean tryStepMove() {
        final int indexOfCell;
        if ((indexOfCell = indexOfCell(this.moveArea, (byte)this.cursorCol, (byte)this.cursorRow)) < 0) {
            return false;
        }
        if (!this.mapView.isPathBlocked(this.cursorCol, this.cursorRow, true, false) && this.mapView.cellEffects[this.cursorCol][this.cursorRow] == 0) {
            this.pathVector = this.findPath(indexOfCell, (byte)7);
            if (this.pathVector != null) {
                this.prevCol = (byte)this.hero.col;
                this.prevRow = (byte)this.hero.row;
                this.prevPixelX = this.hero.screenX;
                this.prevPixelY = this.hero.screenY;
                this.hero.placeOnMap(false);
                this.hero.startPath(this.pathVector);
                this.moveState = 2;
                return true;
            }
            this.showMessage(GameText.cannotMove);
            return false;
        }
        this.showMessage(GameText.cannotMove);
        return false;
    }

    // 先按常规方式寻路，失败时避开首步再试一次
    private Vector findPath(final int cellIndex, final byte side) {
        // capturePath makes the first pickNextStep call record the grid cell it chose. If that
        // attempt fails, retryPath makes the second attempt penalise that cell once.
        this.capturePath = true;
        Vector vector;
        if ((vector = this.buildRoute(cellIndex, side)) == null) {
            this.retryPath = true;
            vector = this.buildRoute(cellIndex, side);
        }
        return vector;
    }

    /**
     * Writes the hero's trap index into cellEffects at the cursor, charges 10 mp and ends the
     * hero's turn. A cell outside moveArea returns false without a message; a blocked or already
     * used cell shows cannotPlace.
     */
    private boolean tryPlaceTrap() {
        final int indexOfCell;
        if ((indexOfCell = indexOfCell(this.moveArea, (byte)this.cursorCol, (byte)this.cursorRow)) < 0) {
            return false;
        }
        if (!this.mapView.isPathBlocked(this.cursorCol, this.cursorRow, true, false)) {
            if (this.mapView.cellEffects[this.cursorCol][this.cursorRow] == 0) {
                this.mapView.cellEffects[this.cursorCol][this.cursorRow] = this.hero.trap;
                this.showMessage(GameText.trapPlacedOk);
                this.hero.mp -= 10;
                this.selectNextUnit();
                return true;
            }
            this.showMessage(GameText.cannotPlace);
            return false;
        }
        this.showMessage(GameText.cannotPlace);
        return false;
    }

    /**
     * Per-frame battle step called from drawGameplay. Cursor modes only set the cursor graphic;
     * waiting states poll unit flags (moving, attackAnimating, hurt, fadedOut) and move on once
     * they clear.
     */
    private void updateMoveState(final Graphics graphics, final BattleUnit battleUnit) throws Exception {
        switch (this.moveState) {
            case -4: {
                return;
            }
            case -3: {
                this.lockControls();
                this.heroPose = 3;
                return;
            }
            case -2: {
                this.lockControls();
                this.heroPose = 1;
                return;
            }
            case 0: {
                // The four labels go above, left of, right of and below the unit, matching UP,
                // LEFT, RIGHT and DOWN in handleBattleKey.
                this.drawIconsForUnit(graphics, this.hero, new String[] { GameText.actionMove, GameText.actionRest, GameText.actionStop, GameText.actionShift });
                this.focusUnit = null;
                return;
            }
            case 1: {
                this.drawIconsForUnit(graphics, this.hero, new String[] { GameText.actionMove, GameText.actionRest, GameText.actionStop, GameText.actionReturn });
                this.focusUnit = null;
                return;
            }
            case 2: {
                // When the walk ends the after-move labels (moveState 1) open; while walking the
                // cursor stays visible.
                if (!this.hero.moving) {
                    this.hero.placeOnMap(false);
                    this.savedMoveState = this.moveState;
                    this.setPendingState((byte)1);
                }
                else {
                    this.mapView.cursorVisible = true;
                }
                this.focusUnit = null;
                return;
            }
            case 4: {
                // The trap and pet labels appear only when the unit has a trap or pet index above
                // -1.
                this.drawIconsForUnit(graphics, this.hero, new String[] { GameText.attackCmd, (battleUnit.trap > -1) ? GameText.trapCmd : null, (battleUnit.pet > -1) ? GameText.petCmd : null, GameText.actionReturn });
                this.focusUnit = null;
                return;
            }
            case 6: {
                this.lockControls();
                this.heroPose = 0;
                return;
            }
            case 7: {
                this.mapView.showMarkers = true;
                this.mapView.cursorVisible = true;
                this.heroPose = 0;
                return;
            }
            case 8: {
                // Hidden-hero attack: the map is hidden and rendered here. The damage step starts
                // once through pendingRelease. When the animation ends and the target is no longer
                // hurt, the target dies or the next hero acts.
                if (this.attacking) {
                    this.mapView.hidden = true;
                    this.overlayDrawing = true;
                    if (setTouchHeld()) {
                        if (this.pendingRelease) {
                            this.pendingRelease = false;
                            this.hero.startCounter(true, this.moveTarget, (byte)attackDamage(this.hero, this.moveTarget));
                        }
                        this.overlayDrawing = true;
                        this.mapView.render(graphics);
                        if (!this.hero.attackAnimating && !this.moveTarget.hurt) {
                            if (this.moveTarget.hp <= 0) {
                                this.startUnitAction(this.moveTarget);
                            }
                            else {
                                this.selectNextUnit();
                            }
                            this.attacking = false;
                            this.mapView.hidden = false;
                            this.overlayDrawing = false;
                        }
                    }
                    else {
                        this.mapView.render(graphics);
                        this.mapView.hidden = false;
                    }
                    this.focusUnit = null;
                }
                else if (!this.hero.attackAnimating && !this.moveTarget.hurt) {
                    if (this.moveTarget.hp <= 0) {
                        this.startUnitAction(this.moveTarget);
                    }
                    else {
                        this.selectNextUnit();
                    }
                }
                this.focusUnit = null;
                return;
            }
            case 9: {
                // Enemy choice against the heroes: -1 means no action and shows the sleep icon, 1
                // attacks at once, and 2 or 3 walk pathVector in moveState 12, which attacks at
                // the end if counterAttack was set.
                switch (this.evaluateAttack(this.enemy, this.mapView.heroes)) {
                    case -1: {
                        this.opponent = null;
                        this.moveState = 13;
                        this.animTimer = 0;
                        break;
                    }
                    case 1: {
                        this.startAttack(this.enemy, this.opponent);
                        break;
                    }
                    case 2:
                    case 3: {
                        this.enemy.placeOnMap(false);
                        this.enemy.startPath(this.pathVector);
                        this.moveState = 12;
                        break;
                    }
                }
                return;
            }
            case 10: {
                // After an enemy attack, a dead defender starts its death. With enemy.burning set,
                // the turn ends with the sleep icon over the defender, because enemy is reassigned
                // to opponent. Otherwise the next enemy acts.
                if (!this.enemy.attackAnimating && !this.opponent.hurt) {
                    if (this.opponent.hp <= 0) {
                        this.startUnitAction(this.opponent);
                        this.enemy.burning = false;
                        return;
                    }
                    if (this.enemy.burning) {
                        this.enemy.burning = false;
                        this.moveState = 13;
                        this.animTimer = 0;
                        this.enemy = this.opponent;
                        return;
                    }
                    this.selectNextEnemy();
                    return;
                }
                break;
            }
            case 11: {
                return;
            }
            case 12: {
                // The unit's own counterAttack flag, which is not this.counterAttack, starts the
                // effect handled in moveState 15.
                if (this.enemy.counterAttack) {
                    this.beginEffect(this.enemy);
                    return;
                }
                if (!this.enemy.moving && this.counterAttack) {
                    this.startAttack(this.enemy, this.opponent);
                    return;
                }
                if (!this.enemy.moving) {
                    this.selectNextEnemy();
                    return;
                }
                break;
            }
            case 13:
            case 24: {
                final int n = this.enemy.screenX + this.mapView.scrollX;
                final int n2 = this.enemy.screenY + this.mapView.scrollY;
                // Sleep icon above the unit for 15 frames, variant 2 in state 24 and 1 in state
                // 13, then the next enemy acts.
                this.sleepSprite.draw(graphics, n - 5, n2 - 40, 1, (this.moveState == 24) ? 2 : 1);
                ++this.animTimer;
                if (this.animTimer >= 15) {
                    this.selectNextEnemy();
                    return;
                }
                break;
            }
            case 14: {
                // Pet effect. It waits for the camera to stop scrolling, then plays over a hidden
                // map. When playHitEffect reports done, the hero's state is restored and the
                // target dies or the next hero acts.
                if (this.mapView.scrolling) {
                    return;
                }
                this.mapView.hidden = true;
                this.overlayDrawing = true;
                if (setTouchHeld()) {
                    this.mapView.render(graphics);
                    if (this.playHitEffect(graphics, this.moveTarget)) {
                        this.mapView.hidden = false;
                        this.overlayDrawing = false;
                        this.hero.restoreState();
                        if (this.moveTarget.hp <= 0) {
                            this.startUnitAction(this.moveTarget);
                        }
                        else {
                            this.selectNextUnit();
                        }
                    }
                }
                else {
                    this.mapView.render(graphics);
                    this.mapView.hidden = false;
                }
                this.focusUnit = null;
                return;
            }
            case 15: {
                this.mapView.hidden = true;
                this.overlayDrawing = true;
                if (setTouchHeld()) {
                    if (this.pendingRelease) {
                        this.pendingRelease = false;
                        // The damage step passes 5 times the stage index once, for example 15 on
                        // stage 3.
                        this.enemy.takeHit((byte)(5 * this.planIndex));
                    }
                    this.overlayDrawing = true;
                    this.mapView.render(graphics);
                    // The outcome follows effectMode through checkEffectDone. A death sets
                    // levelCleared, so moveState 20 resumes the enemy phase. counterDamage 3
                    // re-evaluates the enemy against its own side in state 25.
                    if (this.checkEffectDone(this.enemy)) {
                        if (this.enemy.hp <= 0) {
                            this.levelCleared = true;
                            this.startUnitAction(this.enemy);
                        }
                        else if (this.enemy.counterDamage == 3) {
                            this.moveState = 25;
                        }
                        else {
                            this.selectNextEnemy();
                        }
                        this.mapView.hidden = false;
                        this.overlayDrawing = false;
                    }
                }
                else {
                    this.mapView.render(graphics);
                    this.mapView.hidden = false;
                }
                this.focusUnit = null;
                return;
            }
            case 17: {
                // Phase banners. When one finishes, the first unit of that phase is picked;
                // startPhase reset unitIndex beforehand.
                if (this.drawTitleBanner(graphics, (byte)17)) {
                    this.selectNextUnit();
                    return;
                }
                break;
            }
            case 18: {
                if (this.drawTitleBanner(graphics, (byte)18)) {
                    this.selectNextEnemy();
                    return;
                }
                break;
            }
            case 19: {
                // Ally death. At frame 10, with at most one hero left in the list, the defeat
                // screen opens. From frame 18 the unit is removed once faded, and enemy turns
                // continue.
                if (this.stepCounter == 10 && this.mapView.heroes.size() <= 1) {
                    this.showDefeat();
                }
                if (this.stepCounter >= 18) {
                    if (this.moveTarget.fadedOut) {
                        this.moveTarget.remove(true);
                        this.selectNextEnemy();
                        return;
                    }
                    break;
                }
                ++this.stepCounter;
                return;
            }
            case 20: {
                // Enemy death. From frame 18 the unit is removed once faded. With enemies left,
                // levelCleared picks whose phase continues and is then cleared; with none left,
                // victory follows.
                if (this.stepCounter >= 18) {
                    if (this.moveTarget.fadedOut) {
                        this.moveTarget.remove(true);
                        if (this.mapView.sprites.size() > 0) {
                            if (this.levelCleared) {
                                this.selectNextEnemy();
                            }
                            else {
                                this.selectNextUnit();
                            }
                            this.levelCleared = false;
                            return;
                        }
                        this.showVictory();
                        return;
                    }
                    break;
                }
                ++this.stepCounter;
                return;
            }
            case 21: {
                // Automatic hero: the same choices as state 9 but against the enemies; -1 shows
                // the sleep icon through state 26.
                switch (this.evaluateAttack(this.hero, this.mapView.sprites)) {
                    case -1: {
                        this.moveState = 26;
                        this.animTimer = 0;
                        break;
                    }
                    case 1: {
                        this.moveTarget = this.opponent;
                        this.performAttack();
                        break;
                    }
                    case 2:
                    case 3: {
                        this.hero.placeOnMap(false);
                        this.hero.startPath(this.pathVector);
                        this.moveState = 23;
                        break;
                    }
                }
                return;
            }
            case 23: {
                if (!this.hero.moving && this.counterAttack) {
                    this.moveTarget = this.opponent;
                    this.performAttack();
                    return;
                }
                if (!this.hero.moving) {
                    this.selectNextUnit();
                    return;
                }
                break;
            }
            case 25: {
                // Re-evaluation after counterDamage 3 targets mapView.sprites. -1 and 3 both end
                // the turn with the sleep icon and clear burning, so this state never starts an
                // approach walk.
                switch (this.evaluateAttack(this.enemy, this.mapView.sprites)) {
                    case -1:
                    case 3: {
                        this.moveState = 13;
                        this.animTimer = 0;
                        this.enemy.burning = false;
                        break;
                    }
                    case 1: {
                        this.startAttack(this.enemy, this.opponent);
                        break;
                    }
                    case 2: {
                        this.enemy.placeOnMap(false);
                        this.enemy.startPath(this.pathVector);
                        this.moveState = 12;
                        break;
                    }
                }
                return;
            }
            case 26: {
                final int n3 = this.hero.screenX + this.mapView.scrollX;
                final int n4 = this.hero.screenY + this.mapView.scrollY;
                this.sleepSprite.draw(graphics, n3 - 5, n4 - 40, 1, 1);
                ++this.animTimer;
                if (this.animTimer >= 15) {
                    this.selectNextUnit();
                    return;
                }
                break;
            }
            case 27: {
                // State 27 draws a framed box on a letterboxed map with a back button.
                this.fadeScreen(graphics, 40, true);
                drawFrame(graphics, 40, 125, 160, 70, false, new boolean[] { true, true, true, true });
                this.drawSoftKeys(graphics, null, "");
                break;
            }
        }
    }

    /**
     * Raises the unit's level by one, capped at 9, and switches to gameState 6, where drawGameplay
     * grows hp and attack to the new level's table values.
     */
    public final void feedUnit(final BattleUnit battleUnit) {
        GameCanvas.gameState = 6;
        ++battleUnit.level;
        if (battleUnit.level > 9) {
            battleUnit.level = 9;
        }
    }

    private void setFadeDelay() {
        // fadeScreen's instant mode resets this to 0 on the next call, so the 40 only matters to a
        // non-instant call.
        this.fadeStep = 40;
    }

    /**
     * Draws black bars of height barHeight at the top and bottom, shrinking by 12 pixels per call
     * while fadeStep is positive. With instant true, fadeStep is reset to 0, so the bars are drawn
     * at full height and the call returns true at once. It always sets the map's skipEdgeRows.
     */
    private boolean fadeScreen(final Graphics graphics, final int barHeight, final boolean instant) {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        this.mapView.skipEdgeRows = true;
        final int fullHeight = barHeight;
        final int bottomY = Display.screenHeight - fullHeight;
        if (instant) {
            this.fadeStep = 0;
        }
        graphics.setColor(0);
        // With fadeStep 0 and barHeight 40 on a 320-high screen, the bars cover rows 0 to 40 and
        // 280 to 320.
        graphics.fillRect(0, 0, Display.screenWidth, fullHeight - this.fadeStep);
        graphics.fillRect(0, bottomY + this.fadeStep, Display.screenWidth, fullHeight - this.fadeStep);
        if (this.fadeStep > 0) {
            this.fadeStep -= 12;
            return false;
        }
        this.fadeStep = 0;
        return true;
    }

    /**
     * Effect 0 travels in from the right. While running it moves 12 left and 6 down per frame,
     * until x reaches targetX+10, where damage is dealt once. It then drifts 4 left and 2 up until
     * it is off-screen. Effect 1 plays in place, then slides out the same way. It returns true
     * when the effect is done and the target is no longer hurt. Effect 2 runs as effect 0 from
     * the strike point that startEffect gives it.
     */
    private boolean playHitEffect(final Graphics graphics, final BattleUnit battleUnit) {
        switch (this.effectType) {
            case 0:
            case 2: {
                if (this.effectRunning) {
                    // Pet 0 from startEffect: x runs 176, 164, 152 and 140 while moving. At 128,
                    // which is at most 130, it strikes on the fifth frame with y at 97+24 = 121.
                    // The drift out then takes 32 more frames to reach x 0. Damage is the hero's
                    // level times 5.
                    if (this.effectX <= this.effectTargetX + 10) {
                        this.diaoEffect.setAction(1);
                        this.diaoEffect.draw(graphics, this.effectX, this.effectY + 15);
                        battleUnit.takeDamage((byte)(this.hero.level * 5));
                        this.effectRunning = false;
                        if (!GameCanvas.inGameplay) {
                            System.out.println();
                        }
                    }
                    else {
                        this.diaoEffect.setAction(0);
                        this.diaoEffect.draw(graphics, this.effectX, this.effectY + 15);
                        this.effectX -= 12;
                        this.effectY += 6;
                    }
                }
                else {
                    this.diaoEffect.setAction(2);
                    this.diaoEffect.draw(graphics, this.effectX, this.effectY + 15);
                    this.effectX -= 4;
                    this.effectY -= 2;
                }
                // The target must also have finished its hurt reaction before the effect reports
                // done.
                if (this.effectX <= 0 && !battleUnit.hurt) {
                    return true;
                }
                break;
            }
            case 1: {
                if (this.effectRunning) {
                    // pandaEffect.draw returning true ends the play-in, and damage is dealt on
                    // that same frame.
                    this.effectRunning = !this.pandaEffect.draw(graphics, this.effectTargetX, this.effectTargetY);
                    if (!this.effectRunning) {
                        if (!GameCanvas.inGameplay) {
                            System.out.println();
                        }
                        battleUnit.takeDamage((byte)(this.hero.level * 5));
                    }
                    break;
                }
                this.pandaEffect.setAction(1);
                this.pandaEffect.draw(graphics, this.effectTargetX, this.effectTargetY);
                // Slide-out: 120 / 4 = 30 frames from startEffect's x of 120.
                if (this.effectTargetX <= 0) {
                    return true;
                }
                this.effectTargetY += 2;
                this.effectTargetX -= 4;
                break;
            }
        }
        return false;
    }

    /**
     * Pet attack commit. The cursor must be in moveArea and on a target from findUnitAt. The
     * viewport resets to the full screen, the effect is chosen by the hero's pet type, and
     * moveState 14 plays it.
     */
    private void beginSpecialAttack() {
        if (indexOfCell(this.moveArea, (byte)this.cursorCol, (byte)this.cursorRow) >= 0) {
            this.moveTarget = this.findUnitAt((byte)this.cursorCol, (byte)this.cursorRow);
            if (this.moveTarget != null) {
                this.mapView.heroes.contains(this.moveTarget);
                this.moveState = 14;
                this.mapView.setViewport(0, 0, Display.screenWidth, Display.screenHeight);
                this.moveTarget.placeOnMap(false);
                this.startEffect(this.hero.pet);
                this.hero.castSpell();
                return;
            }
            this.showMessage(GameText.cannotAttack);
            return;
        }
        this.showMessage(GameText.cannotAttack);
    }

    /**
     * An effect counts as done once the unit's trapActive flag clears. Mode 2 then sets showInfo,
     * which makes selectNextEnemy skip that unit's next turn, and mode 3 sets burning, which
     * moveState 10 reads. Any other mode returns false.
     */
    private boolean checkEffectDone(final BattleUnit battleUnit) {
        switch (this.effectMode) {
            case 1: {
                if (!battleUnit.trapActive) {
                    return true;
                }
                break;
            }
            case 2: {
                if (!battleUnit.trapActive) {
                    battleUnit.showInfo = true;
                    return true;
                }
                break;
            }
            case 3: {
                if (!battleUnit.trapActive) {
                    battleUnit.burning = true;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Enters moveState 15 for an enemy. effectMode copies its counterDamage, and pendingRelease
     * arms the one-time damage step.
     */
    private void beginEffect(final BattleUnit battleUnit) {
        this.moveState = 15;
        this.effectMode = battleUnit.counterDamage;
        this.pendingRelease = true;
        this.clearTouch(true);
    }

    /**
     * Start points per pet type. 0 starts at (176,97) and strikes near x 120. 1 plays once at
     * (120,165). 2 starts at (120,0) and strikes near x 110, so it hits on its first frame,
     * because 120 is at most 110+10.
     */
    private void startEffect(final byte petType) {
        switch (petType) {
            case 0: {
                this.effectX = 176;
                this.effectY = 97;
                this.effectTargetX = 120;
                break;
            }
            case 1: {
                this.pandaEffect.setAction(0);
                this.pandaEffect.repeatsLeft = 1;
                this.effectTargetX = 120;
                this.effectTargetY = 165;
                break;
            }
            case 2: {
                this.effectX = 120;
                this.effectY = 0;
                this.effectTargetX = 110;
                break;
            }
        }
        this.effectRunning = true;
        this.pendingRelease = true;
        this.effectType = petType;
        this.clearTouch(true);
    }

    /**
     * Shows range markers and the cursor for the cursor modes.
     */
    private void lockControls() {
        this.mapView.showMarkers = true;
        this.mapView.cursorVisible = true;
    }

    /**
     * Staggered grid: x is col*tileWidth, plus half a tile on odd rows, and y is row*tileHeight/2,
     * each plus the scroll. For example, with tileWidth 32 and tileHeight 16, cell (2,3) gives x
     * 64+16 = 80 and y 24, then 3 pixels higher.
     */
    public final void drawCursor(final Graphics graphics) {
        int n = this.cursorCol * this.mapView.tileWidth + this.mapView.scrollX;
        int n2 = this.cursorRow * this.mapView.tileHeight / 2 + this.mapView.scrollY;
        if (this.cursorRow % 2 != 0) {
            n += this.mapView.tileWidth / 2;
        }
        n2 -= 3;
        byte b = 0;
        switch (this.heroPose) {
            case 0:
            case 3: {
                final byte b3;
                // A tile index of 0 or more lifts the graphic by spriteLift for that tile; a
                // negative index draws at the base height.
                if ((b3 = this.mapView.cellTiles[this.cursorRow * this.mapView.mapWidth + this.cursorCol]) >= 0) {
                    graphics.drawImage(this.choiceImage, n, (b3 >= 0) ? (n2 - this.mapView.spriteLift[b3]) : n2, 0);
                }
                else {
                    graphics.drawImage(this.choiceImage, n, n2, 0);
                }
                b = (b3 >= 0) ? this.mapView.spriteLift[b3] : (byte)0;
                break;
            }
            case 1: {
                n += 5;
                n2 += 2;
                final byte b2 = this.mapView.cellTiles[this.cursorRow * this.mapView.mapWidth + this.cursorCol];
                if (!this.mapView.isPathBlocked(this.cursorCol, this.cursorRow, false, false)) {
                    // The trap preview uses the hero's trap frame; the lift applies only when the
                    // cell is not blocked.
                    this.trapSprite.draw(graphics, n, (b2 >= 0) ? (n2 - this.mapView.spriteLift[b2]) : n2, 1, this.hero.trap);
                }
                else {
                    this.trapSprite.draw(graphics, n, n2, 1, this.hero.trap);
                }
                b = (b2 >= 0) ? this.mapView.spriteLift[b2] : (byte)0;
                n -= 5;
                break;
            }
        }
        n2 -= 2;
        // spriteX and spriteY also place the unit name in drawUnitPanel; bobPhase counts 0 to 4
        // and then wraps.
        this.spriteX = n + 12;
        this.spriteY = n2 - 25 - b + this.bobPhase;
        graphics.drawImage(this.pointImage, this.spriteX, this.spriteY, 0);
        ++this.bobPhase;
        if (this.bobPhase >= 5) {
            this.bobPhase = 0;
        }
    }

    /**
     * Starts the battle after a script: stage screen, counters reset, and the ally phase banner
     * (17).
     */
    private void resetToMenu() {
        GameCanvas.screenState = 2;
        this.unitIndex = 0;
        this.waitCounter = 0;
        this.startPhase((byte)17);
    }

    /**
     * Battle or script state, with the panel on the current hero.
     */
    private void selectHero() {
        GameCanvas.gameState = 4;
        this.focusUnit = this.hero;
    }

    /**
     * Nothing resumes when the canvas is shown again; the pause menu stays until a key is pressed.
     */
    public final void showNotify() {
    }

    public final void hideNotify() {
        this.pauseAudio();
    }

    /**
     * Pauses only on the stage (2) or story (4) screens, and stops music channel 0; an exception
     * from stop is ignored.
     */
    private void pauseAudio() {
        if (GameCanvas.screenState == 2 || GameCanvas.screenState == 4) {
            GameCanvas.paused = true;
            try {
                if (this.bgm != null) {
                    this.bgm.stop(0);
                }
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Key that opens the pause menu: 6 in modes 0, 2, 3 and any other, and 7 in mode 1.
     * initMetrics sets mode 3.
     */
    private boolean isSelectKey(final int keyCode) {
        switch (GameCanvas.fontMode) {
            case 0:
            case 3: {
                if (keyCode == 6) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (keyCode != 7 && keyCode != -99) {
                    return false;
                }
                return true;
            }
            case 2: {
                if (keyCode == 6) {
                    return true;
                }
                return false;
            }
            default: {
                if (keyCode == 6) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Touch zones. A top-left box, two character widths plus margins wide and one line plus 2
     * high, sends key 49, the key-1 upgrade shortcut. The 35-pixel bottom corners send soft keys
     * -6 and -7 over the buttons drawSoftKeys draws.
     */
    public final void pointerPressed(final int x, final int y) {
        if (x < (GameCanvas.charWidth + 2) * 2 && y < GameCanvas.lineHeight + 2) {
            this.keyPressed(49);
        }
        if (x < 35 && y > this.getHeight() - 35) {
            this.keyPressed(-6);
        }
        if (x > this.getWidth() - 35 && y > this.getHeight() - 35) {
            this.keyPressed(-7);
        }
    }

    /**
     * Releases reach keyReleased only for the two soft-key corners.
     */
    public final void pointerReleased(final int x, final int y) {
        if (x < 35 && y > this.getHeight() - 35) {
            this.keyReleased(-6);
        }
        if (x > this.getWidth() - 35 && y > this.getHeight() - 35) {
            this.keyReleased(-7);
        }
    }

    /**
     * Handles two global shortcuts before screen dispatch. Key 49 opens the upgrade screen from the
     * map outside scripts. Four presses of '0', each within 1 s of the last, jump past the current
     * stage. After a gap, the count and timer reset, and the next press starts a new count.
     */
    public final void keyPressed(final int keyCode) {
        final long currentTimeMillis = System.currentTimeMillis();
        // These shortcut checks run before the SMS-page check, so they act even while that page is
        // shown.
        if (GameCanvas.screenState == 2 && !GameCanvas.inGameplay && keyCode == Canvas.KEY_NUM1 && this.moveState == 0 && this.planIndex != 2) {
            this.selectedIndex = 0;
            GameCanvas.screenState = 101;
        }
        if (keyCode == Canvas.KEY_NUM0) {
            if (this.lastZeroKeyTime == 0L) {
                this.lastZeroKeyTime = currentTimeMillis;
                ++GameCanvas.cheatPressCount;
            }
            else if (currentTimeMillis - this.lastZeroKeyTime < 1000L) {
                this.lastZeroKeyTime = currentTimeMillis;
                ++GameCanvas.cheatPressCount;
            }
            else {
                this.lastZeroKeyTime = 0L;
                GameCanvas.cheatPressCount = 0;
            }
            if (GameCanvas.cheatPressCount == 4) {
                if (GameCanvas.inGameplay) {
                    this.returnFromCommand();
                }
                else {
                    this.showVictory();
                }
            }
        }
        // Negative soft-key codes such as -6 and -7 become 6 and 7 here, and every later check
        // uses the absolute value.
        final int abs = Math.abs(keyCode);
        final int gameAction = this.getGameAction(abs);
        if (Main.showSms) {
            Main.main.keyPressedSmsPage(abs);
            return;
        }
        if (GameCanvas.screenState == 102 && abs == 7) {
            GameCanvas.screenState = 101;
            return;
        }
        try {
            switch (GameCanvas.screenState) {
                case -2:
                case 127: {
                    return;
                }
                case -1: {
                    // FIRE, including key 6, turns sound on and starts the first track; key 7
                    // mutes. Both lead to screen 13, where any key opens the title menu.
                    if (gameAction == Canvas.FIRE) {
                        MusicPlayer.muted = false;
                        this.bgm.play(0, 1);
                        GameCanvas.screenState = 13;
                        return;
                    }
                    if (abs == 7) {
                        MusicPlayer.muted = true;
                        GameCanvas.screenState = 13;
                    }
                    return;
                }
                case 2: {
                    // On the stage, the select key opens the pause menu with the first entry
                    // highlighted; pauseAudio sets paused.
                    if (!GameCanvas.paused && this.isSelectKey(abs)) {
                        this.menuSel = 0;
                        this.pauseAudio();
                        return;
                    }
                    if (GameCanvas.paused) {
                        this.handleOptionsKey(abs, gameAction);
                        return;
                    }
                    switch (GameCanvas.gameState) {
                        case 0: {
                            return;
                        }
                        case 1: {
                            // Free movement: FIRE ends it by picking the next unit, and other keys
                            // go to the hero.
                            if (gameAction == Canvas.FIRE) {
                                this.selectNextUnit();
                                return;
                            }
                            this.hero.handleKey(abs, gameAction);
                            return;
                        }
                        case 3: {
                            if (this.waitingInput) {
                                this.handleCommandKey(abs, gameAction);
                            }
                            return;
                        }
                        case 4: {
                            this.handleBattleKey(abs, gameAction);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 3: {
                    if (gameAction == Canvas.FIRE) {
                        // Title actions: 0 new game, which asks first when a save exists; 1
                        // continue, only with a save; 2 help; 3 settings; 4 opens the URL and
                        // exits; 5 credits; 6 exit confirmation.
                        switch (this.menuSel) {
                            case 0: {
                                if (this.recordSaved) {
                                    GameCanvas.screenState = 9;
                                    return;
                                }
                                this.startPlanSelect();
                                return;
                            }
                            case 1: {
                                if (this.recordSaved) {
                                    this.setStartMode((byte)4);
                                }
                                return;
                            }
                            case 2: {
                                this.enterSubMenu(false, (byte)1);
                                return;
                            }
                            case 3: {
                                this.enterSubMenu(false, (byte)2);
                                return;
                            }
                            case 4: {
                                Main.main.gotoURL();
                                Main.main.destroyApp(true);
                                return;
                            }
                            case 5: {
                                this.enterSubMenu(false, (byte)3);
                                return;
                            }
                            case 6: {
                                this.showConfirm(false);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    switch (gameAction) {
                        case Canvas.UP: {
                            if (this.menuSel > 0) {
                                // Without a save, UP from entry 2 breaks out of the switch to the
                                // code after it, which selects entry 0 and skips the grey continue
                                // entry.
                                if (!this.recordSaved && this.menuSel == 2) {
                                    break;
                                }
                                // When url is "0", the hidden entry 4 is skipped in both
                                // directions.
                                if (Main.main.url.equals("0") && this.menuSel == 5) {
                                    this.menuSel -= 2;
                                    return;
                                }
                                --this.menuSel;
                                return;
                            }
                            this.menuSel = (byte)(GameCanvas.titleMenu.length - 1);
                            return;
                        }
                        case Canvas.DOWN: {
                            if (this.menuSel < GameCanvas.titleMenu.length - 1) {
                                // Without a save, DOWN from entry 0 jumps to 2. At the last entry
                                // DOWN breaks out and wraps to 0.
                                if (!this.recordSaved && this.menuSel == 0) {
                                    this.menuSel = 2;
                                    return;
                                }
                                if (Main.main.url.equals("0") && this.menuSel == 3) {
                                    this.menuSel = 5;
                                    return;
                                }
                                ++this.menuSel;
                                return;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    this.menuSel = 0;
                    return;
                }
                case 4: {
                    // A key first clears paused. Otherwise the pager gets the raw key, and FIRE
                    // sets tapPending so that the next paint starts the stage.
                    if (GameCanvas.paused) {
                        GameCanvas.paused = false;
                        return;
                    }
                    if (this.textBox != null) {
                        this.textBox.turnPage(abs);
                    }
                    if (gameAction == Canvas.FIRE && GameCanvas.touchHeld && !this.tapPending) {
                        this.tapPending = true;
                        this.clearTouch(true);
                    }
                    return;
                }
                case 5: {
                    // Keys are ignored while touchHeld is false and tapPending is true, that is,
                    // between showDefeat's clearTouch and the next paint. FIRE reloads the saved
                    // stage (startMode 4), and key 7 returns to the title.
                    if (!GameCanvas.touchHeld && this.tapPending) {
                        break;
                    }
                    this.tapPending = true;
                    if (gameAction == Canvas.FIRE) {
                        this.setStartMode((byte)4);
                        return;
                    }
                    if (abs == 7) {
                        this.returnToTitle();
                    }
                    return;
                }
                case 6: {
                    if (gameAction == Canvas.FIRE) {
                        // The first FIRE opens shop screen 103, with a story popup on stages 2, 4,
                        // 5, 6 and 7. On stage 8, or once dialogShown is set, FIRE moves on to the
                        // next stage.
                        if (!this.dialogShown && this.planIndex != 8) {
                            switch (this.planIndex) {
                                case 2: {
                                    this.popup = new TextPager(GameText.storyLines[0], GameCanvas.charWidth + 5, GameCanvas.lineHeight, Display.screenWidth - 30, Display.font.getHeight(), (Display.screenHeight - 30) / Display.font.getHeight(), Display.font);
                                    break;
                                }
                                case 4: {
                                    this.popup = new TextPager(GameText.storyLines[1], GameCanvas.charWidth + 5, GameCanvas.lineHeight, Display.screenWidth - 30, Display.font.getHeight(), (Display.screenHeight - 30) / Display.font.getHeight(), Display.font);
                                    break;
                                }
                                case 5: {
                                    this.popup = new TextPager(GameText.storyLines[2], GameCanvas.charWidth + 5, GameCanvas.lineHeight, Display.screenWidth - 30, Display.font.getHeight(), (Display.screenHeight - 30) / Display.font.getHeight(), Display.font);
                                    break;
                                }
                                case 6: {
                                    this.popup = new TextPager(GameText.storyLines[3], GameCanvas.charWidth + 5, GameCanvas.lineHeight, Display.screenWidth - 30, Display.font.getHeight(), (Display.screenHeight - 30) / Display.font.getHeight(), Display.font);
                                    break;
                                }
                                case 7: {
                                    this.popup = new TextPager(GameText.storyLines[4], GameCanvas.charWidth + 5, GameCanvas.lineHeight, Display.screenWidth - 30, Display.font.getHeight(), (Display.screenHeight - 30) / Display.font.getHeight(), Display.font);
                                    break;
                                }
                            }
                            GameCanvas.screenState = 103;
                            this.selectedIndex = 0;
                            return;
                        }
                        this.advancePlan();
                    }
                    return;
                }
                case 7: {
                    // Key 7 cancels the exit; FIRE either returns to the title or closes the
                    // application, depending on fromMenu.
                    if (abs == 7) {
                        GameCanvas.screenState = this.fromMenu ? (byte)2 : (byte)3;
                        return;
                    }
                    if (gameAction == Canvas.FIRE) {
                        if (this.fromMenu) {
                            this.returnToTitle();
                            return;
                        }
                        Main.main.destroyApp(true);
                    }
                    return;
                }
                case 8: {
                    this.handleMenuKey(abs, gameAction);
                    return;
                }
                case 9: {
                    if (abs == 7) {
                        GameCanvas.screenState = 3;
                        return;
                    }
                    if (gameAction == Canvas.FIRE) {
                        this.startPlanSelect();
                    }
                    return;
                }
                case 11: {
                    GameCanvas.screenState = 3;
                    return;
                }
                case 12: {
                    // Ending pages: FIRE shows the next page or, on the last of menuCount pages,
                    // returns to the title.
                    if (!GameCanvas.touchHeld && this.tapPending) {
                        return;
                    }
                    if (this.textBox != null) {
                        this.textBox.turnPage(abs);
                    }
                    this.tapPending = true;
                    if (gameAction == Canvas.FIRE) {
                        if (this.menuIndex >= this.menuCount - 1) {
                            this.returnToTitle();
                            return;
                        }
                        ++this.menuIndex;
                        this.loadEndingPage();
                        this.textBox.setStyle((byte)3, 16777215, 255, 1);
                        this.clearTouch(true);
                    }
                    return;
                }
                case 13: {
                    GameCanvas.screenState = 3;
                    return;
                }
                case 100: {
                    this.handleModeKey(abs, gameAction);
                    return;
                }
                case 101: {
                    this.handleLevelKey(abs, gameAction);
                    return;
                }
                case 103: {
                    this.handlePlanKey(abs, gameAction);
                    return;
                }
                default: {
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps raw codes to the Canvas game-action numbers used throughout: 1 UP, 6 DOWN, 2 LEFT, 5
     * RIGHT and 8 FIRE. Codes 1 to 7 and keypad 2, 4, 5, 6 and 8 are recognised, and 7 maps to
     * itself as the back key. Anything else gives 10000, which matches no case. Both branches give
     * the same mapping.
     */
    public final int getGameAction(final int keyCode) {
        if (GameCanvas.screenState != 2) {
            switch (keyCode) {
                case 1:
                case Canvas.KEY_NUM2: {
                    return 1;
                }
                case 2:
                case Canvas.KEY_NUM8: {
                    return 6;
                }
                case 3:
                case Canvas.KEY_NUM4: {
                    return 2;
                }
                case 4:
                case Canvas.KEY_NUM6: {
                    return 5;
                }
                case 5:
                case 6:
                case Canvas.KEY_NUM5: {
                    return 8;
                }
                case 7: {
                    return 7;
                }
            }
        }
        else {
            switch (keyCode) {
                case 1:
                case Canvas.KEY_NUM2: {
                    return 1;
                }
                case 2:
                case Canvas.KEY_NUM8: {
                    return 6;
                }
                case 3:
                case Canvas.KEY_NUM4: {
                    return 2;
                }
                case 4:
                case Canvas.KEY_NUM6: {
                    return 5;
                }
                case 5:
                case 6:
                case Canvas.KEY_NUM5: {
                    return 8;
                }
                case 7: {
                    return 7;
                }
            }
        }
        return 10000;
    }

    public final void keyReleased(final int keyCode) {
        this.getGameAction(keyCode);
        // Any key release sets the current hero idle.
        if (this.hero != null) {
            this.hero.setIdle();
        }
    }

    /**
     * Computes moveArea from the unit's moveRange before entering the mode. Pet mode (-3) needs a
     * target inside moveArea: the first enemy found, replaced by an ally match when the pet is 2.
     * With no target a message shows and moveState stays as it was.
     */
    private void setUnitMode(final BattleUnit battleUnit, final byte mode) {
        this.computeMoveRange(battleUnit, battleUnit.moveRange);
        if (mode == -3) {
            boolean found = false;
            for (int i = 0; i < this.mapView.sprites.size(); ++i) {
                final BattleUnit target = (BattleUnit)this.mapView.sprites.elementAt(i);
                if (indexOfCell(this.moveArea, (byte)target.col, (byte)target.row) >= 0) {
                    found = true;
                    this.cursorCol = target.col;
                    this.cursorRow = target.row;
                    this.focusUnit = target;
                    break;
                }
            }
            if (this.hero.pet == 2) {
                for (int j = 0; j < this.mapView.heroes.size(); ++j) {
                    final BattleUnit target2 = (BattleUnit)this.mapView.heroes.elementAt(j);
                    if (target2 != this.hero && indexOfCell(this.moveArea, (byte)target2.col, (byte)target2.row) >= 0) {
                        this.cursorCol = target2.col;
                        this.cursorRow = target2.row;
                        this.focusUnit = target2;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                this.showMessage(GameText.noEnemyInRange);
                return;
            }
        }
        this.prevState = this.moveState;
        this.moveState = mode;
    }

    private void startAttack(final BattleUnit battleUnit, final BattleUnit battleUnit2) {
        // The attacker faces the defender before damage is computed, then moveState 10 waits for
        // the attack to finish.
        battleUnit.direction = TileMap.relativeDirection((byte)battleUnit.col, (byte)battleUnit.row, (byte)battleUnit2.col, (byte)battleUnit2.row);
        battleUnit.startCounter(false, battleUnit2, (byte)attackDamage(battleUnit, battleUnit2));
        this.moveState = 10;
    }

    // 返回 1：可直接攻击；2：需移动后攻击；3：向目标靠近；-1：无可行动作
    private byte evaluateAttack(final BattleUnit battleUnit, final Vector vector) {
        // The camera centres on the unit and its moveArea is recomputed first. Candidates are
        // checked in list order, and opponent is set before each check. counterAttack records
        // whether the walk should end in an attack.
        try {
            this.mapView.centerOn((byte)battleUnit.col, (byte)battleUnit.row, false);
            this.computeMoveRange(battleUnit, battleUnit.moveRange);
            for (int i = 0; i < vector.size(); ++i) {
                final BattleUnit other;
                if ((other = (BattleUnit)vector.elementAt(i)) != battleUnit) {
                    final byte type = this.getAttackType(battleUnit, other);
                    this.opponent = other;
                    switch (type) {
                        case 1: {
                            return 1;
                        }
                        case 2: {
                            this.counterAttack = true;
                            return 2;
                        }
                    }
                }
            }
            this.counterAttack = false;
            if (!this.hasReachableTarget(battleUnit, vector)) {
                return -1;
            }
            return 3;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Looks for any moveArea slot with a route, scanning in an order set by each candidate's
     * direction from the unit. Direction 0 takes slots 0 to half-1, and direction 1 runs from the
     * last slot down to half+1; with 49 slots, half is 25. moveArea must have been built with size
     * equal to moveRange, as evaluateAttack does.
     */
    private boolean hasReachableTarget(final BattleUnit battleUnit, final Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            final BattleUnit battleUnit2 = (BattleUnit)vector.elementAt(i);
            final byte direction = TileMap.relativeDirection((byte)battleUnit.col, (byte)battleUnit.row, (byte)battleUnit2.col, (byte)battleUnit2.row);
            final int half = this.moveArea.length / 2 + 1;
            switch (direction) {
                case 0: {
                    for (int j = 0; j < half; ++j) {
                        if (this.tryAttackFrom(this.moveArea[j])) {
                            return true;
                        }
                    }
                    break;
                }
                case 1: {
                    for (int k = this.moveArea.length - 1; k > half; --k) {
                        if (this.tryAttackFrom(this.moveArea[k])) {
                            return true;
                        }
                    }
                    break;
                }
                // Column scan from the bottom: with moveRange 7 it visits 42, 35, 28, 21, 14 and
                // 7, then starts column 1 at 43, for 25 slots in all.
                case 2: {
                    final byte range = battleUnit.moveRange;
                    int column = 0;
                    int n = range * (range - 1) + 0;
                    for (int l = 0; l < half; ++l) {
                        if (this.tryAttackFrom(this.moveArea[n])) {
                            return true;
                        }
                        if ((n -= range) < range) {
                            ++column;
                            n = range * (range - 1) + column;
                        }
                    }
                    break;
                }
                // Same scan from the right edge: with moveRange 7 it visits 48, 41, 34, 27, 20 and
                // 13, then 47.
                case 3: {
                    final byte range2 = battleUnit.moveRange;
                    int column2 = 0;
                    int n2 = range2 * range2 - 1 - 0;
                    for (int n3 = 0; n3 < half; ++n3) {
                        if (this.tryAttackFrom(this.moveArea[n2])) {
                            return true;
                        }
                        if ((n2 -= range2) < range2) {
                            ++column2;
                            n2 = range2 * range2 - 1 - column2;
                        }
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Succeeds when the slot is unblocked and findPath reaches it; pathVector then holds that
     * route.
     */
    private boolean tryAttackFrom(final byte[] array) {
        if (array != null) {
            if (this.mapView.isPathBlocked(array[0], array[1], true, false)) {
                return false;
            }
            final int indexOfCell;
            if ((indexOfCell = indexOfCell(this.moveArea, array[0], array[1])) > -1) {
                this.pathVector = this.findPath(indexOfCell, (byte)7);
                if (this.pathVector != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used by script command 2. The range is a fixed 7 whatever the unit's moveRange, and the
     * route is built toward the given cell.
     */
    private Vector findPathTo(final BattleUnit unit, final byte col, final byte row) {
        this.computeMoveRange(unit, (byte)7);
        return this.findPath(indexOfCell(this.moveArea, col, row), (byte)7);
    }

    // 检查目标正面、两侧与背后的格子：1 可直接攻击，2 已安排移动后攻击，-1 不可
    private byte getAttackType(final BattleUnit battleUnit, final BattleUnit battleUnit2) {
        // Applies only when the target's own cell is inside moveArea. Cells are tried in this
        // order: front (opposite the target's facing), the two sides from directionPair, then
        // behind. A cell equal to the attacker's returns 1 at once; a free cell with a route
        // returns 2 with pathVector set.
        if (indexOfCell(this.moveArea, (byte)battleUnit2.col, (byte)battleUnit2.row) > -1) {
            final byte facing = TileMap.oppositeDirection(battleUnit2.direction);
            final byte[] neighbor;
            if ((neighbor = this.mapView.getNeighbor(battleUnit2.col, battleUnit2.row, facing, true)) != null && neighbor[0] == battleUnit.col && neighbor[1] == battleUnit.row) {
                return 1;
            }
            if (neighbor != null && !this.mapView.isPathBlocked(neighbor[0], neighbor[1], true, false) && this.tryAttackFrom2(neighbor, battleUnit, battleUnit2)) {
                return 2;
            }
            final byte side1 = directionPair(battleUnit2.direction)[0];
            final byte[] neighbor2;
            if ((neighbor2 = this.mapView.getNeighbor(battleUnit2.col, battleUnit2.row, side1, true)) != null && neighbor2[0] == battleUnit.col && neighbor2[1] == battleUnit.row) {
                return 1;
            }
            if (neighbor2 != null && !this.mapView.isPathBlocked(neighbor2[0], neighbor2[1], true, false) && this.tryAttackFrom2(neighbor2, battleUnit, battleUnit2)) {
                return 2;
            }
            final byte side2 = directionPair(battleUnit2.direction)[1];
            final byte[] neighbor3;
            if ((neighbor3 = this.mapView.getNeighbor(battleUnit2.col, battleUnit2.row, side2, true)) != null && neighbor3[0] == battleUnit.col && neighbor3[1] == battleUnit.row) {
                return 1;
            }
            if (neighbor3 != null && !this.mapView.isPathBlocked(neighbor3[0], neighbor3[1], true, false) && this.tryAttackFrom2(neighbor3, battleUnit, battleUnit2)) {
                return 2;
            }
            final byte back = battleUnit2.direction;
            final byte[] neighbor4;
            if ((neighbor4 = this.mapView.getNeighbor(battleUnit2.col, battleUnit2.row, back, true)) != null && neighbor4[0] == battleUnit.col && neighbor4[1] == battleUnit.row) {
                return 1;
            }
            if (neighbor4 != null && !this.mapView.isPathBlocked(neighbor4[0], neighbor4[1], true, false) && this.tryAttackFrom2(neighbor4, battleUnit, battleUnit2)) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * If the attacker already stands on the cell it attacks at once; otherwise a route to the cell
     * is looked up.
     */
    private boolean tryAttackFrom2(final byte[] array, final BattleUnit battleUnit, final BattleUnit battleUnit2) {
        if (array == null) {
            return false;
        }
        final int indexOfCell;
        if ((indexOfCell = indexOfCell(this.moveArea, array[0], array[1])) > -1 && array[0] == battleUnit.col && array[1] == battleUnit.row) {
            battleUnit.placeOnMap(false);
            this.startAttack(battleUnit, battleUnit2);
            return true;
        }
        if (indexOfCell > -1) {
            this.pathVector = this.findPath(indexOfCell, (byte)7);
            if (this.pathVector != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void selectNextTarget() {
        this.computeRange(this.hero);
        boolean found = false;
        BattleUnit battleUnit = null;
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < this.mapView.sprites.size(); ++j) {
                battleUnit = (BattleUnit)this.mapView.sprites.elementAt(j);
                if (indexOfCell(this.rangeLayers[i], (byte)battleUnit.col, (byte)battleUnit.row) >= 0) {
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (found) {
            this.moveState = 7;
            this.cursorCol = battleUnit.col;
            this.cursorRow = battleUnit.row;
            this.focusUnit = battleUnit;
            return;
        }
        this.showMessage(GameText.noEnemyInRange);
    }

    /**
     * Linear search for a {col,row} slot, skipping null slots. The do-while reads cells[0] before
     * testing the length, so an empty array is not a valid argument.
     */
    private static int indexOfCell(final byte[][] cells, final byte col, final byte row) {
        if (cells == null) {
            return -1;
        }
        int i = 0;
        final int length = cells.length;
        do {
            final byte[] cell;
            if ((cell = cells[i]) != null && cell[0] == col && cell[1] == row) {
                return i;
            }
        } while (++i < length);
        return -1;
    }

    /**
     * Clears every marker, then marks the cells of four straight lines from the unit; tryAttack
     * accepts only marked cells.
     */
    private void computeRange(final BattleUnit battleUnit) {
        final byte col = (byte)battleUnit.col;
        final byte row = (byte)battleUnit.row;
        final byte attackRange = battleUnit.attackRange;
        for (int i = 0; i < this.mapView.mapWidth; ++i) {
            for (int j = 0; j < this.mapView.mapHeight; ++j) {
                this.mapView.cellMarkers[i][j] = 0;
            }
        }
        this.rangeLayers = new byte[4][][];
        this.rangeLayers[0] = this.buildDiamond(col, row, (byte)0, attackRange);
        this.rangeLayers[1] = this.buildDiamond(col, row, (byte)1, attackRange);
        this.rangeLayers[2] = this.buildDiamond(col, row, (byte)2, attackRange);
        this.rangeLayers[3] = this.buildDiamond(col, row, (byte)3, attackRange);
    }

    /**
     * Builds one straight line in the given direction. Range 0 gives one slot holding the adjacent
     * cell. Any other range first moves one step, leaves slot 0 null, and fills slots 1 and 2 with
     * the cells two and three steps away. The line stops at the first missing or blocked cell,
     * leaving later slots null.
     */
    private byte[][] buildDiamond(byte col, byte row, final byte direction, final byte range) {
        final int count;
        final byte[][] line = new byte[count = ((range == 0) ? 1 : 3)][];
        final int first = (range == 0) ? 0 : 1;
        if (range != 0) {
            final byte[] neighbor;
            col = (neighbor = this.mapView.getNeighbor(col, row, direction, true))[0];
            row = neighbor[1];
        }
        for (int k = first; k < count; ++k) {
            byte x;
            byte y;
            if (k == first) {
                x = col;
                y = row;
            }
            else {
                x = line[k - 1][0];
                y = line[k - 1][1];
            }
            final byte[] next;
            if ((next = this.mapView.getNeighbor(x, y, direction, true)) == null || this.mapView.isPathBlocked(next[0], next[1], false, false)) {
                break;
            }
            line[k] = next;
            this.mapView.cellMarkers[next[0]][next[1]] = 1;
        }
        return line;
    }

    /**
     * Rebuilds moveArea for a size*size diamond and marks its unblocked cells in cellMarkers. It then
     * builds wideArea with side size+2, which gives buildRoute a one-cell border to step through.
     * Every marker is cleared first, so no markers from the previous unit remain.
     */
    private void refreshRange(final BattleUnit battleUnit, final byte size) {
        this.moveArea = (byte[][])null;
        this.moveArea = new byte[size * size][];
        for (int i = 0; i < this.mapView.mapWidth; ++i) {
            for (int j = 0; j < this.mapView.mapHeight; ++j) {
                this.mapView.cellMarkers[i][j] = 0;
            }
        }
        // The cursor starts on the unit.
        this.cursorCol = battleUnit.col;
        this.cursorRow = battleUnit.row;
        this.moveArea = (byte[][])null;
        this.moveArea = this.buildRangeMap(battleUnit, size);
        final int cellCount = size * size;
        for (int l = 0; l < cellCount; ++l) {
            final byte[] cell;
            if ((cell = this.moveArea[l]) != null && !this.mapView.isPathBlocked(cell[0], cell[1], true, false)) {
                this.mapView.cellMarkers[cell[0]][cell[1]] = 1;
            }
        }
        // The unit's own cell is marked even when isPathBlocked reports it blocked.
        if (this.mapView.cellMarkers[battleUnit.col][battleUnit.row] != 1) {
            this.mapView.cellMarkers[battleUnit.col][battleUnit.row] = 1;
        }
        this.wideArea = (byte[][])null;
        this.wideArea = this.buildRangeMap(battleUnit, (byte)(size + 2));
    }

    // 以单位为中心生成 size*size 的菱形可达格子表
    private byte[][] buildRangeMap(final BattleUnit battleUnit, final byte size) {
        final byte[][] area = new byte[size * size][];
        final byte[][] line = this.buildPath((byte)battleUnit.col, (byte)battleUnit.row, size, true);
        // The middle row comes from buildPath along the row, centred on the unit.
        for (int i = 0; i < size; ++i) {
            // Slot in the middle row for column i. For size=5 and i=2 this is 2*5+2 = 12, the unit's
            // own cell.
            final int middleSlot = size / 2 * size + i;
            if (line[i] != null) {
                area[middleSlot] = new byte[2];
                area[middleSlot][0] = line[i][0];
                area[middleSlot][1] = line[i][1];
            }
        }
        // Columns 1 to size-2 then get vertical strips centred on the middle row, widening by 2 up
        // to the centre column and narrowing after it. For size 5 the strip heights are 1, 3, 5, 3
        // and 1. Strips stop at blocked cells as buildPath does, and a column whose middle cell is
        // null gets no strip.
        int width = 3;
        for (int j = 1; j < size - 1; ++j) {
            // First row of the vertical strip, chosen so the strip is centred on the middle row.
            // For size=5 and width 3, top is 2-1 = 1.
            final int top = size / 2 - width / 2;
            final int middleSlot = size / 2 * size + j;
            if (area[middleSlot] != null) {
                final byte[][] column = this.buildPath(area[middleSlot][0], area[middleSlot][1], width, false);
                for (int k = top; k < top + width; ++k) {
                    final int slot = k * size + j;
                    if (column[k - top] != null) {
                        area[slot] = new byte[2];
                        area[slot][0] = column[k - top][0];
                        area[slot][1] = column[k - top][1];
                    }
                }
            }
            if (j >= size / 2) {
                width -= 2;
            }
            else {
                width += 2;
            }
        }
        return area;
    }

    /**
     * Walks outward from (col,row) in two opposite directions, using 3/2 when alongRow is true and
     * 1/0 otherwise, for up to length/2 steps each. Results go into an array of that length with
     * the start at the centre. A side stops for good at the first missing or blocked neighbour
     * (neighbor[2] >= 2), so slots past that point stay null.
     */
    private byte[][] buildPath(final byte col, final byte row, final int length, final boolean alongRow) {
        final byte[][] cells = new byte[length][];
        final byte half = (byte)(length / 2);
        byte aheadSlot = (byte)(length / 2);
        byte behindSlot = (byte)(length / 2);
        // ahead and behind are separate arrays, updated in place as each side walks.
        cells[length / 2] = new byte[] { col, row };
        byte[] ahead = { col, row };
        byte[] behind = { col, row };
        for (int step = 0; step < half; ++step) {
            ++aheadSlot;
            --behindSlot;
            if (ahead != null) {
                final byte[] neighbor;
                if ((neighbor = this.mapView.getNeighbor(ahead[0], ahead[1], alongRow ? (byte)3 : (byte)1, false)) != null && neighbor[2] < 2) {
                    cells[aheadSlot] = new byte[2];
                    cells[aheadSlot][0] = neighbor[0];
                    cells[aheadSlot][1] = neighbor[1];
                    ahead[0] = neighbor[0];
                    ahead[1] = neighbor[1];
                }
                else {
                    ahead = null;
                }
            }
            if (behind != null) {
                final byte[] neighbor2;
                if ((neighbor2 = this.mapView.getNeighbor(behind[0], behind[1], alongRow ? (byte)2 : (byte)0, false)) != null && neighbor2[2] < 2) {
                    cells[behindSlot] = new byte[2];
                    cells[behindSlot][0] = neighbor2[0];
                    cells[behindSlot][1] = neighbor2[1];
                    behind[0] = neighbor2[0];
                    behind[1] = neighbor2[1];
                }
                else {
                    behind = null;
                }
            }
        }
        return cells;
    }

    /**
     * Builds moveArea, cellMarkers and wideArea for a size*size diamond; every other
     * range-dependent method reads these fields.
     */
    private void computeMoveRange(final BattleUnit battleUnit, final byte size) {
        this.refreshRange(battleUnit, size);
    }

    // 在扩展范围表上逐步贪心寻路，返回经过的地图格子
    private Vector buildRoute(final int targetIndex, final byte size) {
        final Vector visited = new Vector();
        final Vector route = new Vector();
        final byte width = size;
        final byte startCol = (byte)(size / 2 + 1);
        final byte startRow = (byte)(width / 2 + 1);
        // Converts moveArea index targetIndex to wideArea grid coordinates. For size=7 and
        // targetIndex=10, that gives col 10%7+1 = 4 and row 10/7+1 = 2.
        final byte goalCol = (byte)(targetIndex % width + 1);
        final byte goalRow = (byte)(targetIndex / width + 1);
        final byte wideWidth = (byte)(size + 2);
        // The start is the grid centre: for size=7, (4,4) in a 9-wide grid, which is slot
        // 4*9+4 = 40.
        route.addElement(this.wideArea[startRow * wideWidth + startCol]);
        // Visited keys are the decimal column followed by the row; grid cell (4,4) gives "44".
        visited.addElement(new StringBuffer().append(startCol).append("").append(startRow).toString());
        byte col = startCol;
        byte row = startRow;
        final byte[] goal = this.wideArea[goalRow * wideWidth + goalCol];
        byte[] nextStep;
        // Greedy walk with one pickNextStep per cell and no backtracking; a dead end returns null.
        // It stops when a step's map cell equals the goal's map cell.
        do {
            if ((nextStep = this.pickNextStep(col, row, goalCol, goalRow, wideWidth, visited)) == null) {
                return null;
            }
            route.addElement(new byte[] { nextStep[0], nextStep[1] });
            visited.addElement(new StringBuffer().append(nextStep[2]).append("").append(nextStep[3]).toString());
            col = nextStep[2];
            row = nextStep[3];
        } while (nextStep[0] != goal[0] || nextStep[1] != goal[1]);
        // The start cell is dropped, so the route begins with the first step.
        route.removeElementAt(0);
        return route;
    }

    /**
     * Scores the four grid neighbours of (col,row) toward (goalCol,goalRow). Any out-of-grid,
     * visited, blocked or null neighbour gets the penalty width+width, which is higher than any
     * real cost. It returns the cheapest entry, holding the map col/row followed by the grid
     * col/row. It returns null when the best entry is itself a penalty slot, because steps stays
     * unset for those.
     */
    private byte[] pickNextStep(final byte col, final byte row, final byte goalCol, final byte goalRow, final byte width, final Vector visited) {
        final int[] costs = new int[4];
        final byte[][] gridCells = new byte[4][];
        final byte[][] steps = new byte[4][];
        for (int i = 0; i < 4; ++i) {
            gridCells[i] = stepInDirection(col, row, (byte)i, width);
            if (gridCells[i] != null) {
                final byte nextCol = gridCells[i][0];
                final byte nextRow = gridCells[i][1];
                // On the retry, the cell recorded by the first attempt gets the penalty once;
                // retryPath clears when that cell is met.
                if (this.retryPath && nextCol == this.blockedCol && nextRow == this.blockedRow) {
                    this.retryPath = false;
                    costs[i] = width + width;
                }
                else if (visited.contains(new StringBuffer().append(nextCol).append("").append(nextRow).toString())) {
                    costs[i] = width + width;
                }
                else {
                    byte[] mapCell;
                    try {
                        mapCell = this.wideArea[nextRow * width + nextCol];
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    if (mapCell != null && !this.mapView.isPathBlocked(mapCell[0], mapCell[1], false, false)) {
                        steps[i] = new byte[4];
                        steps[i][0] = mapCell[0];
                        steps[i][1] = mapCell[1];
                        steps[i][2] = nextCol;
                        steps[i][3] = nextRow;
                        costs[i] = manhattanCost(nextCol, nextRow, goalCol, goalRow, col, row);
                    }
                    else {
                        costs[i] = width + width;
                    }
                }
            }
            else {
                costs[i] = width + width;
            }
        }
        int bestCost = costs[0];
        int bestDir = 0;
        // Strict < keeps the lowest direction on ties, so directions 0, 1, 2 and 3 (row-1, row+1,
        // col-1, col+1) win in that order.
        for (int j = 0; j < 4; ++j) {
            if (costs[j] < bestCost) {
                bestDir = j;
                bestCost = costs[j];
            }
        }
        // On the first call of a findPath attempt, the chosen grid cell is remembered in case a
        // retry is needed.
        if (this.capturePath) {
            this.blockedCol = gridCells[bestDir][0];
            this.blockedRow = gridCells[bestDir][1];
            this.capturePath = false;
        }
        return steps[bestDir];
    }

    /**
     * Manhattan distance from (col,row) to the goal (goalCol,goalRow). It adds 1 when the current
     * cell (fromCol,fromRow) shares a row or column with the goal and the candidate moves past it
     * on that line. For goal (3,3), current (3,5) and candidate (3,6), the cost is 3+1 = 4.
     */
    private static int manhattanCost(final byte col, final byte row, final byte goalCol, final byte goalRow, final byte fromCol, final byte fromRow) {
        int cost = Math.abs(goalCol - col) + Math.abs(goalRow - row);
        if (fromCol == goalCol) {
            if (fromRow > goalRow && row > fromRow) {
                ++cost;
            }
            else if (fromRow < goalRow && row < fromRow) {
                ++cost;
            }
        }
        else if (fromRow == goalRow) {
            if (fromCol > goalCol && col > fromCol) {
                ++cost;
            }
            else if (fromCol < goalCol && col < fromCol) {
                ++cost;
            }
        }
        return cost;
    }

    private static byte[] directionPair(final byte dir) {
        final byte[] pair = new byte[2];
        switch (dir) {
            case 0:
            case 1: {
                pair[0] = 2;
                pair[1] = 3;
                break;
            }
            case 2:
            case 3: {
                pair[0] = 0;
                pair[1] = 1;
                break;
            }
        }
        return pair;
    }

    /**
     * Grid step with bounds checks against a width-wide grid. Direction 0 is row-1, 1 is row+1, 2
     * is col-1 and 3 is col+1. It returns null at an edge.
     */
    private static byte[] stepInDirection(final byte col, final byte row, final byte dir, final byte width) {
        switch (dir) {
            case 0: {
                if (row > 0) {
                    return new byte[] { col, (byte)(row - 1) };
                }
                break;
            }
            case 1: {
                if (row < width - 1) {
                    return new byte[] { col, (byte)(row + 1) };
                }
                break;
            }
            case 2: {
                if (col % width > 0) {
                    return new byte[] { (byte)(col - 1), row };
                }
                break;
            }
            case 3: {
                if (col % width < width - 1) {
                    return new byte[] { (byte)(col + 1), row };
                }
                break;
            }
        }
        return null;
    }

    /**
     * Queues a load: run sees screenState 1 and calls loadStartup, which reads startMode. The
     * music stops and the cover image is released first.
     */
    private void setStartMode(final byte mode) throws Exception {
        if (this.bgm != null) {
            this.bgm.stop(0);
        }
        GameCanvas.screenState = 1;
        GameCanvas.startMode = mode;
        this.coverImage = null;
        GameCanvas.loadTimer = 150;
    }

    /**
     * Runs on the game thread while paint shows the loading screen. Modes 0 and 6 read settings
     * and load shared art. Mode 2 loads planIndex fresh and saves progress. Mode 4 reads the saved
     * stage and loads it with restoreState. Mode 5 reloads the cover. A repaint is forced before
     * finishLoad changes the screen.
     */
    private void loadStartup() throws Exception {
        switch (GameCanvas.startMode) {
            case 0:
            case 6: {
                final String record = loadRecord("rms", "record");
                // recordSaved is true when 'record' holds "0", the value savePlanProgress writes.
                this.recordSaved = (record != null && record.equals("0"));
                final String sound;
                // "1" under 'sound'/'close' means muted.
                MusicPlayer.muted = ((sound = loadRecord("sound", "close")) != null && sound.equals("1"));
                final String vibra;
                if ((vibra = loadRecord("vibra", "close")) != null) {
                    vibra.equals("1");
                }
                final String ctrl;
                GameCanvas.invertControls = ((ctrl = loadRecord("ctrl", "value")) == null || !ctrl.equals("1"));
                this.loadAssets();
                this.coverImage = Image.createImage("/res/cover.png");
                break;
            }
            case 2: {
                this.loadPlan(false);
                this.savePlanProgress();
                break;
            }
            case 4: {
                this.loadPlanProgress();
                this.loadPlan(true);
                break;
            }
            case 5: {
                this.coverImage = Image.createImage("/res/cover.png");
                break;
            }
        }
        this.repaint();
        this.serviceRepaints();
        this.finishLoad();
    }

    /**
     * Reached from gameState 14. It shows the stage screen, marks the script as running, loops the
     * music and takes the first command.
     */
    private void startGame() {
        GameCanvas.screenState = 2;
        GameCanvas.gameState = 4;
        this.setFadeDelay();
        GameCanvas.inGameplay = true;
        this.bgm.play(0, -1);
        try {
            this.processNextCommand();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the script for the given stage into commandQueue and appends "-111", which ends the
     * script. menuLevel is stored one above stage, and returnFromCommand subtracts 1 again.
     */
    private void enterSubState(final byte stage) {
        if (this.scriptLoader == null) {
            this.scriptLoader = new ScriptLoader(this);
        }
        if (this.commandQueue == null) {
            this.commandQueue = new Vector();
        }
        else {
            this.commandQueue.removeAllElements();
        }
        this.scriptLoader.loadScript(stage);
        final int length = GameCanvas.stringRecords.length;
        for (int i = 0; i < length; ++i) {
            this.commandQueue.addElement(GameCanvas.stringRecords[i]);
        }
        this.commandQueue.addElement("-111");
        GameCanvas.menuLevel = stage;
        ++GameCanvas.menuLevel;
    }

    /**
     * Unloads the map, then reloads the cover through startMode 5, which ends on the title menu.
     */
    private void returnToTitle() throws Exception {
        this.mapView.unload();
        collectGarbage();
        this.menuSel = 0;
        this.setStartMode((byte)5);
    }

    /**
     * Stage-result state after a script-only stage; drawGameplay moves on to the next stage from
     * it.
     */
    private void showCutscene() {
        GameCanvas.gameState = 13;
        this.clearTouch(true);
    }

    /**
     * Restores hp to the table maximum for the four kinds that drawUnitPanel shows with a maximum,
     * then returns to the stage screen.
     */
    public final void refillHp() {
        new SaveDataManager();
        final int size = this.mapView.heroes.size();
        for (int i = 0; i < size; ++i) {
            final BattleUnit battleUnit = (BattleUnit)this.mapView.heroes.elementAt(i);
            System.out.println(battleUnit.kind);
            if (battleUnit.kind == -14 || battleUnit.kind == -5 || battleUnit.kind == -6 || battleUnit.kind == -7) {
                battleUnit.hp = BattleUnit.bossHpTable[battleUnit.level];
            }
        }
        GameCanvas.screenState = 2;
    }

    public final void showMainMenu() {
        GameCanvas.screenState = 2;
    }

    public static void openGamePage() {
        Main.main.GoSmsPage(0);
    }

    private void showDefeat() {
        GameCanvas.screenState = 5;
        this.clearTouch(true);
    }

    /**
     * loadEndingPage runs before screenState becomes 12, so the first page is built with left 10
     * unless the screen was already 12; centerX positions it either way.
     */
    private void showEnding(final byte menuCount) {
        this.menuIndex = 0;
        this.menuCount = menuCount;
        this.loadEndingPage();
        GameCanvas.screenState = 12;
        this.clearTouch(true);
    }

    /**
     * Page 0 is the ending text and page 1 the thanks; any other index passes a null array to
     * TextPager.
     */
    private void loadEndingPage() {
        String[] array = null;
        switch (this.menuIndex) {
            case 0: {
                array = GameText.endingText;
                break;
            }
            case 1: {
                array = GameText.thanksLines;
                break;
            }
        }
        final int n = Display.font.getHeight();
        if (GameCanvas.screenState == 12) {
            this.textBox = new TextPager(array, 120, 10, Display.screenWidth - 30, n, (Display.screenHeight - 10) / n, Display.font);
        }
        else {
            this.textBox = new TextPager(array, 10, 10, Display.screenWidth - 30, n, (Display.screenHeight - 10) / n, Display.font);
        }
        this.textBox.centerX();
        this.textBox.centerY();
    }

    private void showVictory() {
        GameCanvas.screenState = 6;
        this.slideOffset = 20;
        this.clearTouch(true);
    }

    /**
     * New game from stage 0; the load also overwrites the saved stage.
     */
    private void startPlanSelect() throws Exception {
        collectGarbage();
        this.planIndex = 0;
        this.setStartMode((byte)2);
    }

    /**
     * Ends a stage script. menuLevel minus 1 is the stage: 0, 1 and 3 go to the result state and
     * then the next stage, 10 goes to the two ending pages, and any other goes to the battle. The
     * script's music player is released and the queue is dropped.
     */
    private void returnFromCommand() {
        this.commandQueue.removeAllElements();
        GameCanvas.inGameplay = false;
        switch (GameCanvas.menuLevel - 1) {
            case 0:
            case 1:
            case 3: {
                this.showCutscene();
                break;
            }
            case 10: {
                this.showEnding((byte)2);
                break;
            }
            default: {
                this.resetToMenu();
                break;
            }
        }
        if (this.bgm != null) {
            this.bgm.release();
            this.bgm = null;
        }
        this.bgm = null;
        GameCanvas.stringRecords = null;
        this.commandQueue = null;
        this.showBattleResult = true;
    }

    /**
     * After stage 8 the ending starts; otherwise the next stage loads as a new stage (startMode 2,
     * which also saves progress).
     */
    public final void advancePlan() throws Exception {
        if (this.planIndex >= 8) {
            this.showEnding((byte)2);
        }
        else {
            ++this.planIndex;
            this.setStartMode((byte)2);
        }
        this.showBattleResult = false;
    }

    // 取出剧本队列中的下一条指令并执行
    private void processNextCommand() throws Exception {
        // Waits while the camera scrolls, while the queue is empty, or during a nested call.
        if (this.mapView.scrolling) {
            return;
        }
        if (this.commandQueue.size() <= 0) {
            return;
        }
        if (this.processingCmd) {
            return;
        }
        // Each opcode below removes its own arguments from the front of the queue. drawCommandWait
        // then waits on lastCmd until the opcode's condition is met and calls back here.
        this.processingCmd = true;
        GameCanvas.gameState = 4;
        final byte parseByte = Byte.parseByte((String)this.commandQueue.elementAt(0));
        this.lastCmd = parseByte;
        this.commandQueue.removeElementAt(0);
        switch (parseByte) {
            case -111: {
                this.returnFromCommand();
                this.processingCmd = false;
                return;
            }
            case -110: {
                // -110: ids to blink for 15; the first one becomes the hero.
                final byte[] array = (byte[])this.commandQueue.elementAt(0);
                this.hero.selected = false;
                for (int k = 0; k < array.length; ++k) {
                    final BattleUnit entity = this.mapView.findEntity(array[k]);
                    if (k == 0) {
                        this.hero = entity;
                    }
                    entity.startBlink((byte)15);
                }
                this.commandQueue.removeElementAt(0);
                this.selectHero();
                break;
            }
            case -109: {
                // -109: ids, then directions, then a hero id. Entities of kind -9 also take an
                // action from their direction (1 gives 0, 2 gives 6, 3 gives 7). A hero entry that
                // fails to parse leaves hero null.
                final byte[] ids = (byte[])this.commandQueue.elementAt(0);
                this.commandQueue.removeElementAt(0);
                final byte[] directions = (byte[])this.commandQueue.elementAt(0);
                for (int l = 0; l < ids.length; ++l) {
                    final BattleUnit entity2 = this.mapView.findEntity(ids[l]);
                    entity2.direction = directions[l];
                    if (entity2.kind == -9) {
                        switch (directions[l]) {
                            case 1: {
                                entity2.action = 0;
                                break;
                            }
                            case 2: {
                                entity2.action = 6;
                                break;
                            }
                            case 3: {
                                entity2.action = 7;
                                break;
                            }
                        }
                    }
                }
                this.commandQueue.removeElementAt(0);
                if (this.hero != null) {
                    this.hero.selected = false;
                }
                try {
                    final byte heroId = Byte.parseByte((String)this.commandQueue.elementAt(0));
                    this.hero = this.mapView.findEntity(heroId);
                    this.hero.placeOnMap(false);
                }
                catch (Exception ex) {
                    this.hero = null;
                }
                this.commandQueue.removeElementAt(0);
                this.selectHero();
                break;
            }
            case -108: {
                final String[] lines = (String[])this.commandQueue.elementAt(0);
                this.commandQueue.removeElementAt(0);
                this.startMessageList(lines);
                break;
            }
            case -107:
            case -103: {
                // -107 moves units to target cells with appearAt; -103 makes them vanish. A hero
                // id follows, and drawCommandWait waits on that unit's removed flag.
                final byte[] ids2 = (byte[])this.commandQueue.elementAt(0);
                this.commandQueue.removeElementAt(0);
                byte[][] targets = (byte[][])null;
                if (parseByte == -107) {
                    targets = (byte[][])this.commandQueue.elementAt(0);
                    this.commandQueue.removeElementAt(0);
                }
                for (int n = 0; n < ids2.length; ++n) {
                    final BattleUnit entity3 = this.mapView.findEntity(ids2[n]);
                    if (parseByte == -107) {
                        entity3.appearAt(targets[n][0], targets[n][1]);
                    }
                    else {
                        entity3.startVanish();
                    }
                }
                try {
                    final byte heroId2 = Byte.parseByte((String)this.commandQueue.elementAt(0));
                    this.hero = this.mapView.findEntity(heroId2);
                    this.hero.placeOnMap(true);
                }
                catch (Exception ex2) {
                    this.hero = null;
                }
                this.commandQueue.removeElementAt(0);
                break;
            }
            case -106: {
                this.selectHero();
                // -106: the text stays until FIRE or back in handleBattleKey.
                this.pendingText = (String)this.commandQueue.elementAt(0);
                this.commandQueue.removeElementAt(0);
                break;
            }
            case -105: {
                final byte[] cells = (byte[])this.commandQueue.elementAt(0);
                // -105 pans between two cells in drawCursor's staggered layout. For example, with
                // tileWidth 16, going from column 5 to column 3 on even rows gives startX 80, endX
                // 48 and stepX +4, so the pan takes 8 frames and scrollX grows by 32. It stops
                // only when both coordinates match exactly, which needs each distance to be a
                // multiple of 4.
                this.startX = cells[0] * this.mapView.tileWidth;
                if (cells[1] % 2 != 0) {
                    this.startX += this.mapView.tileWidth / 2;
                }
                this.startY = cells[1] * this.mapView.tileHeight / 2;
                this.endX = cells[2] * this.mapView.tileWidth;
                if (cells[3] % 2 != 0) {
                    this.endX += this.mapView.tileWidth / 2;
                }
                this.endY = cells[3] * this.mapView.tileHeight / 2;
                this.stepX = (byte)((cells[0] == cells[2]) ? 0 : ((cells[0] > cells[2]) ? 4 : -4));
                this.stepY = (byte)((cells[1] == cells[3]) ? 0 : ((cells[1] > cells[3]) ? 4 : -4));
                this.commandQueue.removeElementAt(0);
                break;
            }
            case -104: {
                // -104 waits waitTimer frames. With 5, the post-decrement test sees 0 on the sixth
                // frame, and the next command runs then.
                this.waitTimer = Byte.parseByte((String)this.commandQueue.elementAt(0));
                this.commandQueue.removeElementAt(0);
                break;
            }
            case -102: {
                // -102 and -101 set entity -9's action and hold it for 21 frames before setting 1
                // or 0 and continuing; -100 and -99 set it and continue on the next frame.
                this.mapView.findEntity((byte)(-9)).action = 2;
                this.waitCounter = 0;
                break;
            }
            case -101: {
                this.mapView.findEntity((byte)(-9)).action = 4;
                this.waitCounter = 0;
                break;
            }
            case -100: {
                this.mapView.findEntity((byte)(-9)).action = 1;
                break;
            }
            case -99: {
                this.mapView.findEntity((byte)(-9)).action = 0;
                break;
            }
            case -98: {
                BattleUnit last = null;
                // -98 shows auras for 20 frames, and the last id becomes the hero.
                final byte[] targetIds = (byte[])this.commandQueue.elementAt(0);
                this.targetIds = targetIds;
                this.commandQueue.removeElementAt(0);
                for (int n2 = 0; n2 < targetIds.length; ++n2) {
                    (last = this.mapView.findEntity(targetIds[n2])).showAura();
                }
                if (this.hero != null) {
                    this.hero.selected = false;
                }
                this.hero = last;
                this.hero.placeOnMap(true);
                this.waitTimer = 20;
                break;
            }
            case -97: {
                BattleUnit last2 = null;
                // -97 marks units blessed for 13 frames, then clears the mark.
                final byte[] targetIds2 = (byte[])this.commandQueue.elementAt(0);
                this.targetIds = targetIds2;
                this.commandQueue.removeElementAt(0);
                for (int n3 = 0; n3 < targetIds2.length; ++n3) {
                    (last2 = this.mapView.findEntity(targetIds2[n3])).blessed = true;
                }
                if (this.hero != null) {
                    this.hero.selected = false;
                }
                this.hero = last2;
                this.hero.placeOnMap(true);
                this.waitTimer = 13;
                break;
            }
            case -2:
            case 6:
            case 7: {
                // -2, 6 and 7 place the cursor on a scripted cell inside a size-9 range;
                // drawCommandWait picks the cursor graphic.
                final byte[] cell = (byte[])this.commandQueue.elementAt(0);
                this.computeMoveRange(this.hero, (byte)9);
                this.cursorCol = cell[0];
                this.cursorRow = cell[1];
                this.selectHero();
                this.commandQueue.removeElementAt(0);
                break;
            }
            case 0:
            case 4: {
                // 0 and 4 switch the active unit; textShift 14 slides its labels in.
                final byte heroId3 = Byte.parseByte((String)this.commandQueue.elementAt(0));
                this.hero.selected = false;
                this.hero = this.mapView.findEntity(heroId3);
                this.hero.placeOnMap(false);
                this.selectHero();
                GameCanvas.textShift = 14;
                this.commandQueue.removeElementAt(0);
                break;
            }
            case 2: {
                // 2: a count, then for each unit an id and {col,row,flag}; every unit walks a
                // route from findPathTo. Flag 1 marks the unit to follow as hero; with none
                // flagged, the last unit is used. drawCommandWait waits for the hero to stop.
                final byte count = Byte.parseByte((String)this.commandQueue.elementAt(0));
                this.commandQueue.removeElementAt(0);
                boolean picked = false;
                BattleUnit unit = null;
                for (int i = 0; i < count; ++i) {
                    final byte unitId = Byte.parseByte((String)this.commandQueue.elementAt(0));
                    this.commandQueue.removeElementAt(0);
                    final byte[] info = (byte[])this.commandQueue.elementAt(0);
                    unit = this.mapView.findEntity(unitId);
                    this.selectHero();
                    if (info[2] == 1) {
                        picked = true;
                        this.hero = unit;
                        unit.placeOnMap(false);
                    }
                    else {
                        unit.selected = false;
                    }
                    unit.startPath(this.findPathTo(unit, info[0], info[1]));
                    this.commandQueue.removeElementAt(0);
                }
                if (!picked) {
                    this.hero = unit;
                }
                this.focusUnit = null;
                break;
            }
            case 8: {
                // 8: attacker ids, then defender ids, which may be null. Each attacker starts an
                // attack with damage 20 and faces its defender, and the first pair become hero and
                // opponent.
                final byte[] attackers = (byte[])this.commandQueue.elementAt(0);
                this.commandQueue.removeElementAt(0);
                final byte[] defenders = (byte[])this.commandQueue.elementAt(0);
                for (int j = 0; j < attackers.length; ++j) {
                    final BattleUnit entity4 = this.mapView.findEntity(attackers[j]);
                    BattleUnit target = null;
                    if (defenders != null) {
                        target = this.mapView.findEntity(defenders[j]);
                    }
                    if (j == 0) {
                        if (this.hero != null) {
                            this.hero.selected = false;
                        }
                        this.hero = entity4;
                        this.hero.placeOnMap(false);
                        this.opponent = target;
                    }
                    entity4.startCounter(false, target, (byte)20);
                    if (target != null) {
                        entity4.direction = TileMap.relativeDirection((byte)entity4.col, (byte)entity4.row, (byte)target.col, (byte)target.row);
                    }
                }
                this.selectHero();
                this.commandQueue.removeElementAt(0);
                break;
            }
            case 14: {
                this.setFadeDelay();
                this.clearTouch(true);
                // 14: caster and target ids; the caster's pet effect plays against the target, as
                // in moveState 14.
                final byte heroId4 = Byte.parseByte((String)this.commandQueue.elementAt(0));
                this.commandQueue.removeElementAt(0);
                this.hero.selected = false;
                this.hero = this.mapView.findEntity(heroId4);
                final byte targetId = Byte.parseByte((String)this.commandQueue.elementAt(0));
                this.opponent = this.mapView.findEntity(targetId);
                this.opponent.placeOnMap(false);
                this.hero.castSpell();
                this.startEffect(this.hero.pet);
                this.selectHero();
                this.commandQueue.removeElementAt(0);
                break;
            }
            case 15: {
                this.setFadeDelay();
                this.clearTouch(true);
                // 15: one unit. drawCommandWait passes -50 to its takeHit once and waits for
                // checkEffectDone with mode 1.
                final byte heroId5 = Byte.parseByte((String)this.commandQueue.elementAt(0));
                this.hero.selected = false;
                this.hero = this.mapView.findEntity(heroId5);
                this.hero.placeOnMap(false);
                this.pendingRelease = true;
                this.effectMode = 1;
                this.commandQueue.removeElementAt(0);
                break;
            }
            case 16: {
                // 16: one unit dies and is removed once it has faded.
                final byte heroId6 = Byte.parseByte((String)this.commandQueue.elementAt(0));
                this.hero.selected = false;
                this.hero = this.mapView.findEntity(heroId6);
                this.hero.placeOnMap(false);
                this.hero.die();
                this.commandQueue.removeElementAt(0);
                break;
            }
            case 17:
            case 18: {
                // 17 and 18 start a phase banner, using the opcode as the moveState.
                this.selectHero();
                this.startPhase(this.lastCmd);
                break;
            }
        }
        this.processingCmd = false;
        this.lastCmd = parseByte;
        this.stepCounter = 0;
    }

    /**
     * Resets the turn counters and the viewport for a new phase; moveState 17 or 18 then shows its
     * banner.
     */
    private void startPhase(final byte moveState) {
        this.unitIndex = 0;
        GameCanvas.gameState = 4;
        this.slideOffset = 20;
        this.waitCounter = 0;
        this.moveState = moveState;
        this.stepCounter = 0;
        this.mapView.setViewport(0, 0, Display.screenWidth, Display.screenHeight);
        this.focusUnit = null;
    }

    // 剧本模式下按当前指令绘制并推进
    private void drawCommandWait(final Graphics graphics) throws Exception {
        // Scripts run with 15-pixel letterbox bars.
        this.fadeScreen(graphics, 15, true);
        switch (this.lastCmd) {
            case -110: {
                // -110 waits for scrolling to stop and for the hero's pending action to finish.
                if (!this.mapView.scrolling && !this.hero.actionPending) {
                    this.processNextCommand();
                }
                break;
            }
            case -109: {
                this.focusUnit = null;
                if (!this.mapView.scrolling) {
                    this.processNextCommand();
                }
                break;
            }
            case -107: {
                if (!this.hero.removed) {
                    this.processNextCommand();
                }
                break;
            }
            case -106: {
                this.drawPendingText(graphics, this.pendingText);
                break;
            }
            case -105: {
                if (this.startX != this.endX) {
                    this.mapView.scrollX += this.stepX;
                    this.startX -= this.stepX;
                }
                if (this.startY != this.endY) {
                    this.mapView.scrollY += this.stepY;
                    this.startY -= this.stepY;
                }
                if (this.startX == this.endX && this.startY == this.endY) {
                    this.processNextCommand();
                }
                break;
            }
            case -98: {
                // There is no break after this case, so it falls into case -104 below: the same
                // expired timer also advances to the next command. waitTimer goes below zero
                // first, which is why the resetState loop runs on that final tick only.
                if (this.waitTimer-- <= 0) {
                    for (int i = 0; i < this.targetIds.length; ++i) {
                        this.mapView.findEntity(this.targetIds[i]).resetState();
                    }
                }
            }
            case -104: {
                if (this.waitTimer-- <= 0) {
                    this.processNextCommand();
                }
                break;
            }
            case -103: {
                if (this.hero.removed) {
                    this.processNextCommand();
                }
                break;
            }
            case -102: {
                if (this.waitCounter++ >= 20) {
                    this.mapView.findEntity((byte)(-9)).action = 1;
                    this.waitCounter = 0;
                    this.processNextCommand();
                }
                break;
            }
            case -101: {
                if (this.waitCounter++ >= 20) {
                    this.mapView.findEntity((byte)(-9)).action = 0;
                    this.waitCounter = 0;
                    this.processNextCommand();
                }
                break;
            }
            case -100:
            case -99: {
                this.processNextCommand();
                break;
            }
            case -97: {
                if (this.waitTimer-- <= 0) {
                    for (int j = 0; j < this.targetIds.length; ++j) {
                        this.mapView.findEntity(this.targetIds[j]).blessed = false;
                    }
                    this.processNextCommand();
                }
                break;
            }
            case -2: {
                this.lockControls();
                this.heroPose = 1;
                break;
            }
            case 2: {
                this.focusUnit = null;
                if (!this.hero.moving) {
                    this.processNextCommand();
                }
                break;
            }
            case 6: {
                this.lockControls();
                this.heroPose = 0;
                break;
            }
            case 7: {
                this.lockControls();
                this.heroPose = 0;
                break;
            }
            case 8: {
                // Waits for the first attacker's animation and, when there was a defender, for its
                // hurt reaction to end.
                if (this.opponent != null) {
                    if (!this.hero.attackAnimating && !this.opponent.hurt) {
                        this.processNextCommand();
                    }
                    break;
                }
                if (!this.hero.attackAnimating) {
                    this.processNextCommand();
                }
                break;
            }
            case 14: {
                if (this.mapView.scrolling) {
                    return;
                }
                this.mapView.hidden = true;
                this.overlayDrawing = true;
                if (setTouchHeld()) {
                    this.overlayDrawing = true;
                    this.mapView.render(graphics);
                    if (this.playHitEffect(graphics, this.opponent)) {
                        this.mapView.hidden = false;
                        this.overlayDrawing = false;
                        this.hero.restoreState();
                        this.processNextCommand();
                    }
                    break;
                }
                this.mapView.render(graphics);
                this.mapView.hidden = false;
                break;
            }
            case 15: {
                this.mapView.hidden = true;
                this.overlayDrawing = true;
                if (setTouchHeld()) {
                    if (this.pendingRelease) {
                        this.hero.takeHit((byte)(-50));
                        this.pendingRelease = false;
                    }
                    this.overlayDrawing = true;
                    this.mapView.render(graphics);
                    if (this.checkEffectDone(this.hero)) {
                        this.processNextCommand();
                        this.mapView.hidden = false;
                        this.overlayDrawing = false;
                    }
                    break;
                }
                this.mapView.render(graphics);
                this.mapView.hidden = false;
                break;
            }
            case 16: {
                // stepCounter rises twice per frame here, once in this case and once after the
                // switch. It reaches 16 on the eighth frame, so removal is checked from the ninth.
                if (this.stepCounter >= 15) {
                    if (this.hero.fadedOut) {
                        this.hero.remove(true);
                        this.processNextCommand();
                    }
                    break;
                }
                ++this.stepCounter;
                break;
            }
        }
        ++this.stepCounter;
    }

    /**
     * Slides the phase image and caption into place. slideOffset goes 20, 11, 2, -7, then is
     * pinned at 0 while waitCounter counts to 10, so true comes on the fourteenth frame. Both
     * images are centred using ratTip's size.
     */
    private boolean drawTitleBanner(final Graphics graphics, final byte phase) {
        graphics.drawImage((phase == 17) ? this.ratTip : this.eatTip, 0 + (Display.screenWidth - this.ratTip.getWidth()) / 2, 123 + (30 - this.ratTip.getHeight()) / 2 - this.slideOffset, 0);
        this.drawTextAligned(graphics, (phase == 17) ? GameText.allyAttack : GameText.enemyAttack, 0, 160 - GameCanvas.lineHeight + this.slideOffset, (byte)2, new int[] { 16777215, 0 });
        if (this.slideOffset > 0) {
            this.slideOffset -= 9;
        }
        else {
            if (this.waitCounter >= 10) {
                return true;
            }
            ++this.waitCounter;
            this.slideOffset = 0;
        }
        return false;
    }

    private void drawPendingText(final Graphics graphics, final String text) {
        // With a 240-wide screen, textCols 19 and charWidth 12, x is (240 - 228) / 2 = 6. A
        // 40-character text takes 40 / 19 + 1 = 3 lines of height.
        final int x = (Display.screenWidth - GameCanvas.textCols * GameCanvas.charWidth) / 2;
        final int y = Display.screenHeight - (text.length() / GameCanvas.textCols + 1) * GameCanvas.lineHeight + 10;
        graphics.setColor(16776960);
        this.drawWrappedText(graphics, text, x, y + 5, GameCanvas.textCols, 16776960);
    }

    /**
     * Needs FIRE or back while the last page is shown. It then shows the next line or, after the
     * last line, continues the script, or starts the battle outside a script. The key also goes to
     * the pager afterwards.
     */
    private void handleCommandKey(final int keyCode, final int gameAction) throws Exception {
        if ((gameAction == Canvas.FIRE || keyCode == 7) && this.textDone) {
            if (this.menuPos < this.itemCount - 1) {
                ++this.menuPos;
                this.showCurrentMessage();
            }
            else {
                this.waitingInput = false;
                if (GameCanvas.inGameplay) {
                    this.processNextCommand();
                }
                else {
                    this.resetToMenu();
                }
            }
        }
        if (this.messageBox != null) {
            this.messageBox.turnPage(gameAction);
        }
    }

    /**
     * Dialogue: the speaker icon above the box, then the box; textDone follows the pager's
     * last-page state on each frame.
     */
    private void drawFinish(final Graphics graphics) {
        if (this.mapView.scrolling) {
            return;
        }
        final int boxHeight = GameCanvas.lineHeight * 2 + 15;
        this.drawIconFor(graphics, (Display.screenWidth - this.gridCols / 2 * GameCanvas.charWidth) / 2, Display.screenHeight - boxHeight + 2 - GameCanvas.lineHeight * 3 - 5, this.speakerKind);
        if (this.messageBox != null) {
            this.messageBox.paint(graphics);
            this.textDone = this.messageBox.isLastPage();
        }
    }

    /**
     * Switches to dialogue (gameState 3) and shows the first line.
     */
    private void startMessageList(final String[] pageLines) {
        this.focusUnit = null;
        GameCanvas.gameState = 3;
        this.menuPos = 0;
        this.pageLines = pageLines;
        this.textDone = false;
        this.itemCount = (byte)this.pageLines.length;
        this.waitingInput = true;
        this.needsSwitch = true;
        this.showCurrentMessage();
    }

    // 对白格式为“说话者编号:内容”
    private void showCurrentMessage() {
        try {
            // A line without ':' leaves messageBox, speakerKind and hero as they were.
            if (this.pageLines[this.menuPos].indexOf(":") != -1) {
                this.needsSwitch = true;
            }
            else {
                this.needsSwitch = false;
            }
            if (this.needsSwitch) {
                this.needsSwitch = false;
                final String line = this.pageLines[this.menuPos];
                this.speakerKind = Byte.parseByte(line.substring(0, line.indexOf(":")));
                if (this.hero != null) {
                    this.hero.selected = false;
                }
                this.hero = this.mapView.findEntity(this.speakerKind);
                this.hero.placeOnMap(false);
                // The prefix is cut from the stored line, so the array passed to startMessageList
                // is changed in place.
                this.pageLines[this.menuPos] = this.pageLines[this.menuPos].substring(this.pageLines[this.menuPos].indexOf(":") + 1);
                final String text = this.pageLines[this.menuPos];
                // Two-line box, 220 pixels wide, near the bottom of the screen.
                this.messageBox = new TextPager(text, 10, Display.screenHeight - GameCanvas.lineHeight * 2 - 22, 220, GameCanvas.lineHeight, 2, Display.font);
                this.messageBox.setStyle((byte)0, 16777215, 0, 0);
                if (this.messageBox.pageCount > 1) {
                    this.textDone = false;
                }
            }
        }
        catch (Exception ex) {
            System.out.println(this.pageLines[this.menuPos]);
            ex.printStackTrace();
        }
    }

    /**
     * Maps a unit kind to a cell of iconSprite. Kinds -20 and -21 draw nothing, and unlisted kinds
     * share -9's cell.
     */
    private void drawIconFor(final Graphics graphics, final int x, final int y, final int kind) {
        switch (kind) {
            case -23:
            case -18:
            case -17:
            case -12: {
                this.iconSprite.draw(graphics, x, y, 1, 5);
                return;
            }
            case -22: {
                this.iconSprite.draw(graphics, x, y, 1, 2);
                return;
            }
            case -21:
            case -20: {
                return;
            }
            case -19: {
                this.iconSprite.draw(graphics, x, y, 2, 1);
                return;
            }
            case -16:
            case -15:
            case -13:
            case -11:
            case -10: {
                this.iconSprite.draw(graphics, x, y, 2, 2);
                return;
            }
            case -14: {
                this.iconSprite.draw(graphics, x, y, 2, 5);
                return;
            }
            case -9: {
                this.iconSprite.draw(graphics, x, y, 1, 1);
                return;
            }
            case -8: {
                this.iconSprite.draw(graphics, x, y, 2, 3);
                return;
            }
            case -7: {
                this.iconSprite.draw(graphics, x, y, 2, 4);
                return;
            }
            case -6: {
                this.iconSprite.draw(graphics, x, y, 1, 4);
                return;
            }
            case -5: {
                this.iconSprite.draw(graphics, x, y, 1, 3);
                return;
            }
            default: {
                this.iconSprite.draw(graphics, x, y, 1, 1);
                return;
            }
        }
    }

    /**
     * Game loop. The lock on this is held for the whole frame, sleep included. wobblePhase
     * advances once per frame, the repaint is only requested, and a pending load runs on this
     * thread.
     */
    public final void run() {
        while (GameCanvas.running) {
            synchronized (this) {
                try {
                    Display.wobblePhase++;
                    this.repaint();
                    switch (GameCanvas.screenState) {
                        case 1: {
                            this.loadStartup();
                            break;
                        }
                    }
                    Thread.sleep(this.frameDelay);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Enters gameState 14, whose next paint calls startGame.
     */
    private void startCounterPhase() {
        GameCanvas.screenState = 2;
        GameCanvas.gameState = 14;
        this.clearTouch(false);
    }

    /**
     * After a stage load, clears tapPending, then shows the stage's story page or starts the
     * stage.
     */
    private void clearTouchFlag() {
        this.tapPending = false;
        this.openTapMenu();
        this.clearTouch(false);
    }

    /**
     * Stages 0, 3, 6 and 8 show a text page on screen 4 first; any other stage sets tapPending and
     * goes straight to gameState 14.
     */
    private void openTapMenu() {
        String[] array;
        switch (this.planIndex) {
            case 0: {
                array = GameText.worldLoreText;
                break;
            }
            case 3: {
                array = GameText.skyCityText;
                break;
            }
            case 6: {
                array = GameText.chapterTwoText;
                break;
            }
            case 8: {
                array = GameText.chapterOneText;
                break;
            }
            default: {
                this.tapPending = true;
                this.startCounterPhase();
                return;
            }
        }
        final int height = Display.font.getHeight();
        this.textBox = new TextPager(array, 10, 10, Display.screenWidth - 30, height, (Display.screenHeight - 10) / height, Display.font);
        this.textBox.centerX();
        this.textBox.centerY();
        GameCanvas.screenState = 4;
    }

    /**
     * Loads stage planIndex. processingCmd is cleared so that a command cut short earlier cannot
     * block the new script. The old map is unloaded, then the images, map (.mpd) and units (.bin)
     * load. The music player is replaced and the script is queued. restoreState passes through to
     * loadUnits.
     */
    private void loadPlan(final boolean restoreState) throws Exception {
        this.processingCmd = false;
        if (this.mapView == null) {
            this.mapView = new TileMap(this);
        }
        this.mapView.unload();
        this.mapView.loadStageImages(this.planIndex);
        this.mapView.loadMap(this, new StringBuffer().append("/res/").append(GameCanvas.mapFileIds[this.planIndex]).append(".mpd").toString());
        this.mapView.loadUnits(new StringBuffer().append("/res/").append(GameCanvas.mapFileIds[this.planIndex]).append(".bin").toString(), GameCanvas.mapFlags[this.planIndex], restoreState);
        this.mapView.setViewport(0, 0, Display.screenWidth, Display.screenHeight);
        if (this.bgm != null) {
            this.bgm.release();
            this.bgm = null;
        }
        this.bgm = new MusicPlayer(new String[] { new StringBuffer().append("/res/").append(GameCanvas.musicIds[this.planIndex] + 1).append(".mid").toString() });
        this.overlayDrawing = false;
        this.mapView.hidden = false;
        this.mapView.skipEdgeRows = false;
        GameCanvas.paused = false;
        this.enterSubState(this.planIndex);
        // Camera start cell per stage; stages without a case start at (2,6).
        switch (this.planIndex) {
            case 0: {
                this.mapView.centerOn((byte)6, (byte)34, true);
                break;
            }
            case 1: {
                this.mapView.centerOn((byte)1, (byte)27, true);
                break;
            }
            case 4: {
                this.mapView.centerOn((byte)8, (byte)26, true);
                break;
            }
            case 5: {
                this.mapView.centerOn((byte)7, (byte)25, true);
                break;
            }
            case 6: {
                this.mapView.centerOn((byte)0, (byte)27, true);
                break;
            }
            default: {
                this.mapView.centerOn((byte)2, (byte)6, true);
                break;
            }
        }
        // On stage 2 the first hero starts facing direction 1.
        if (this.planIndex == 2) {
            ((BattleUnit)this.mapView.heroes.elementAt(0)).direction = 1;
        }
    }

    /**
     * Writes 'record' = "0" and the stage index to the 'rms' store, then asks each hero to save
     * itself. A failure prints and is otherwise ignored.
     */
    public final void savePlanProgress() {
        try {
            final SaveDataManager data;
            (data = new SaveDataManager()).open("rms");
            data.setValue("record", "0");
            this.recordSaved = true;
            data.setValue("plan", new StringBuffer().append("").append(this.planIndex).toString());
            data.close();
            if (this.mapView != null) {
                for (int i = 0; i < this.mapView.heroes.size(); ++i) {
                    ((BattleUnit)this.mapView.heroes.elementAt(i)).save();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads 'plan' from 'rms', defaulting to 0.
     */
    private void loadPlanProgress() {
        try {
            final SaveDataManager data;
            (data = new SaveDataManager()).open("rms");
            this.planIndex = (byte)SaveDataManager.getInt("plan", 0);
            data.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared art for battles and menus, loaded at first boot. Image.createImage throws on a
     * missing file and ends the load, whereas loadImage returns null instead.
     */
    private void loadAssets() throws Exception {
        GameCanvas.numbersImage = loadImage("/res/nums.png");
        GameCanvas.deadSprite = new Sprite("/res/dead.png", 15, 34);
        this.buttonSprite = new Sprite("/res/button.png", 17, 14);
        GameCanvas.shadowImage = loadImage("/res/shadow.png");
        this.lightEffect = new AnimationPlayer("/res/light.dat", "/res/light.png");
        this.magicEffect = new AnimationPlayer("/res/magic.dat", "/res/magic.png");
        this.fireEffect = new AnimationPlayer("/res/fire.dat", "/res/fire.png");
        this.diaoEffect = new AnimationPlayer("/res/diao.dat", "/res/diao.png");
        this.diaoEffect.setAction(0);
        this.pandaEffect = new AnimationPlayer("/res/panda.dat", "/res/panda.png");
        this.ratTip = Image.createImage("/res/rat_tip.png");
        this.eatTip = Image.createImage("/res/eat_tip.png");
        GameCanvas.arrowSprite = new Sprite("/res/jiantou.png", 18, 18);
        this.sleepSprite = new Sprite("/res/sleep.png", 17, 20);
        this.puzzleSprite = new Sprite("/res/puzzle.png", 40, 40);
        this.trapSprite = new Sprite("/res/trap.png", 22, 12);
        this.statusIcons = new Sprite("/res/status.png", 20, 20);
        GameCanvas.cornerImage1 = loadImage("/res/corner1.png");
        GameCanvas.cornerImage2 = loadImage("/res/corner2.png");
        this.iconSprite = new Sprite("/res/icon1.png", 67, 58);
        this.rectImage = loadImage("/res/rect.png");
        this.choiceImage = loadImage("/res/choice.png");
        this.pointImage = loadImage("/res/point1.png");
    }

    /**
     * Changes moveState, clears the panel, and restarts the label slide with textShift 24.
     */
    private void setPendingState(final byte moveState) {
        GameCanvas.textShift = 24;
        this.moveState = moveState;
        this.focusUnit = null;
    }

    /**
     * Any non-null label, even an empty one, draws its button; null hides it. The buttons sit at
     * (7,300) and (216,300), inside the touch corners of pointerPressed.
     */
    private void drawSoftKeys(final Graphics graphics, final String leftLabel, final String rightLabel) {
        if (leftLabel != null) {
            this.buttonSprite.draw(graphics, 7, 300, 1, 1);
        }
        if (rightLabel != null) {
            this.buttonSprite.draw(graphics, 216, 300, 1, 2);
        }
    }

    /**
     * Labels around the unit's screen position, raised by drawOffset. textShift pushes each label
     * away from its final spot, and it shrinks 24, 14, 4, then 0 over successive frames.
     */
    private void drawIconsForUnit(final Graphics graphics, final BattleUnit battleUnit, final String[] array) {
        final int n = battleUnit.screenX + this.mapView.scrollX;
        final int n2 = battleUnit.screenY + this.mapView.scrollY - battleUnit.drawOffset;
        if (array[0] != null) {
            this.drawYellowText(graphics, n - (Display.font.stringWidth(array[0]) >> 1), n2 - 25 - GameCanvas.lineHeight + GameCanvas.textShift, array[0]);
        }
        if (array[1] != null) {
            this.drawYellowText(graphics, n - 10 - Display.font.stringWidth(array[1]) + GameCanvas.textShift, n2 - 10 - (GameCanvas.lineHeight >> 1), array[1]);
        }
        if (array[2] != null) {
            this.drawYellowText(graphics, n + 8 - GameCanvas.textShift, n2 - 10 - (GameCanvas.lineHeight >> 1), array[2]);
        }
        if (array[3] != null) {
            this.drawYellowText(graphics, n - (Display.font.stringWidth(array[3]) >> 1), n2 + 1 - GameCanvas.textShift, array[3]);
        }
        if (GameCanvas.textShift > 4) {
            GameCanvas.textShift -= 10;
            return;
        }
        GameCanvas.textShift = 0;
    }

    private void drawYellowText(final Graphics graphics, final int x, final int y, final String text) {
        drawShadowText(graphics, text, x, y, 16776960, 0);
    }

    /**
     * For the boxed style (cornersOnly false), draws a layered border and a fill, then places the
     * corner image at the corners selected by corners. Color 1996488704 carries a non-zero top
     * byte; MIDP's setColor ignores it, so the fill is opaque.
     */
    private static boolean drawFrame(final Graphics graphics, final int left, final int top, final int width, final int height, final boolean cornersOnly, final boolean[] corners) {
        final int x = left;
        final int y = top;
        final int w = width;
        final int h = height;
        // cornersOnly selects cornerImage1 and draws only the corners; otherwise cornerImage2 is
        // used with the layered border and fill.
        final Image corner = cornersOnly ? GameCanvas.cornerImage1 : GameCanvas.cornerImage2;
        final int size = corner.getWidth();
        if (!cornersOnly) {
            graphics.setColor(2920705);
            graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
            graphics.setColor(15728485);
            graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
            graphics.setColor(12244787);
            graphics.drawRect(x + 3, y + 3, w - 7, h - 7);
            graphics.drawRect(x + 4, y + 4, w - 9, h - 9);
            graphics.setColor(1996488704);
            graphics.fillRect(x + 5, y + 5, w - 11, h - 11);
            graphics.setColor(9873722);
            graphics.drawRect(x + 5, y + 5, w - 11, h - 11);
        }
        // corners[] order is top-left, top-right, bottom-left, bottom-right; the corner width is
        // also used as its height in the offsets.
        if (corners[0]) {
            Display.drawAligned(graphics, corner, x, y, 1);
        }
        if (corners[1]) {
            Display.drawAligned(graphics, corner, x + w - size, y, 3);
        }
        if (corners[2]) {
            graphics.drawImage(corner, x, y + h - size, 0);
        }
        if (corners[3]) {
            Display.drawAligned(graphics, corner, x + w - size, y + h - size, 2);
        }
        return true;
    }

    /**
     * Ignores its argument and clears touchHeld; the next paint sets it again through
     * setTouchHeld.
     */
    private void clearTouch(final boolean b) {
        GameCanvas.touchHeld = false;
    }

    /**
     * Always sets touchHeld and returns true, so a condition written as setTouchHeld() holds every
     * time it is reached.
     */
    private static boolean setTouchHeld() {
        GameCanvas.touchHeld = true;
        return true;
    }

    /**
     * The x position is always centred on the 240 px screen; the x argument is not used. Style 0
     * draws with dialogFont, 1 with plain text, and 2 with outlined text.
     */
    private int drawTextAligned(final Graphics graphics, final String text, final int x, final int y, final byte style, final int[] colors) {
        final int textY = y;
        final int textX = Display.screenWidth - Display.font.stringWidth(text) >> 1;
        switch (style) {
            case 0: {
                graphics.setColor(colors[0]);
                GameCanvas.dialogFont.draw(graphics, text, textX, textY, 0);
                break;
            }
            case 1: {
                drawString(graphics, text, textX, textY);
                break;
            }
            case 2: {
                drawShadowText(graphics, text, textX, textY, colors[0], colors[1]);
                break;
            }
        }
        return textX;
    }

    /**
     * Draws an eight-direction outline in outlineColor, then the text in color. fontMode 2 draws plain
     * text only.
     */
    private static void drawShadowText(final Graphics graphics, final String text, final int x, final int y, final int color, final int outlineColor) {
        if (GameCanvas.fontMode == 2) {
            graphics.setColor(color);
            graphics.drawString(text, x, y, 0);
            return;
        }
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x + 1, y - 1, 0);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x - 1, y + 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.drawString(text, x + 1, y + 1, 0);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Screen 103: the popup text above the clear-stage list, with the selected row red. The list's
     * first row is placed at the screen height less upgradeItems.length rows.
     */
    private void drawItemShop(final Graphics graphics) {
        final int n = GameCanvas.lineHeight + 2;
        int n2 = Display.screenHeight - GameText.upgradeItems.length * n;
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        drawFrame(graphics, 5, 5, 230, 310, true, new boolean[] { true, true, true, true });
        this.popup.paint(graphics);
        for (int i = 0; i < GameText.levelClearItems.length; ++i) {
            if (i == this.selectedIndex) {
                this.drawTextAligned(graphics, GameText.levelClearItems[i], 0, n2, (byte)2, new int[] { 16711680, 6710886 });
            }
            else {
                this.drawTextAligned(graphics, GameText.levelClearItems[i], 0, n2, (byte)2, new int[] { 16777215, 6710886 });
            }
            n2 += n;
        }
        this.drawSoftKeys(graphics, "", "");
    }

    /**
     * Fixed message with only the back button; keyPressed returns to screen 101 on key 7.
     */
    private void drawLevelCap(final Graphics graphics) {
        final int n = 160 - GameCanvas.lineHeight;
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        drawFrame(graphics, 5, 5, 230, 310, true, new boolean[] { true, true, true, true });
        this.drawTextAligned(graphics, "等级达到上限", 0, n, (byte)2, new int[] { 16777215, 6710886 });
        this.drawSoftKeys(graphics, null, "");
    }

    /**
     * The clip follows the text so nothing else is drawn over. The text moves 2 pixels left per
     * frame and restarts at the right edge once it has fully passed the left.
     */
    private void drawTicker(final Graphics graphics) {
        graphics.setClip(this.scrollX, 0, this.scrollWidth, GameCanvas.lineHeight * 2);
        drawShadowText(graphics, this.scrollText, this.scrollX, this.scrollY, 16777215, 16711680);
        if (this.scrollX + this.scrollWidth < 0) {
            this.scrollX = Display.screenWidth;
            return;
        }
        this.scrollX -= 2;
    }

    /**
     * Screen 100: the same list and layout as drawLevelSelect.
     */
    private void drawCharSelect(final Graphics graphics) {
        final int n = GameCanvas.lineHeight + 2;
        int n2 = (Display.screenHeight - GameText.upgradeItems.length * n) / 2;
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        drawFrame(graphics, 5, 5, 230, 310, true, new boolean[] { true, true, true, true });
        for (int i = 0; i < GameText.upgradeItems.length; ++i) {
            if (i == this.selectedIndex) {
                this.drawTextAligned(graphics, GameText.upgradeItems[i], 0, n2, (byte)2, new int[] { 16711680, 6710886 });
            }
            else {
                this.drawTextAligned(graphics, GameText.upgradeItems[i], 0, n2, (byte)2, new int[] { 16777215, 6710886 });
            }
            n2 += n;
        }
        this.drawSoftKeys(graphics, "", "");
    }

    /**
     * Draws with a top-left anchor in the current colour.
     */
    public static final void drawString(final Graphics graphics, final String text, final int x, final int y) {
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Breaks by character count, not pixel width; each chunk is outlined in black.
     */
    private void drawWrappedText(final Graphics graphics, final String text, final int left, final int top, final byte lineLength, final int color) {
        final int x = left;
        int y = top;
        graphics.setColor(color);
        String rest;
        for (rest = text; rest.length() > lineLength; rest = rest.substring(lineLength)) {
            drawShadowText(graphics, rest.substring(0, lineLength), x, y, color, 0);
            y += GameCanvas.lineHeight;
        }
        if (rest.length() > 0) {
            drawShadowText(graphics, rest, x, y, color, 0);
        }
    }

    /**
     * Draws digits from a strip of 7x10 glyphs, clipping each glyph out of the strip. Digit d at
     * position x is drawn by shifting the image left 7*d. Negative strings are not drawn. Each
     * digit advances by spacing+6 pixels. The clip is reset to full screen at the end.
     */
    public static final void drawNumber(final Graphics graphics, final String text, final int x, final int y, final int spacing) {
        if (text.startsWith("-")) {
            return;
        }
        final String digits = text;
        int digitX = x;
        int digitEnd = 1;
        final int length = digits.length();
        // A lone "0" draws the first glyph directly.
        if (digits.equals("0")) {
            graphics.setClip(x, y, 7, 10);
            graphics.drawImage(GameCanvas.numbersImage, x, y, 0);
        }
        else {
            // "25" at x 100 with spacing 1: digit 2 draws the strip at 86, clipped to 100 to 107;
            // digit 5 draws it at 107 - 35 = 72, clipped to 107 to 114.
            for (int i = 0; i < length; ++i) {
                final int digit = Integer.parseInt(digits.substring(i, digitEnd));
                final int imageX = digitX - 7 * digit;
                graphics.setClip(imageX + 7 * digit, y, 7, 10);
                graphics.drawImage(GameCanvas.numbersImage, imageX, y, 0);
                ++digitEnd;
                digitX += spacing + 7 - 1;
            }
        }
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * Boxed style with all four corners.
     */
    private static void drawFrameDefault(final Graphics graphics, final int x, final int y, final int width, final int height) {
        drawFrame(graphics, x, y, width, height, false, new boolean[] { true, true, true, true });
    }

    /**
     * Opens the named store, sets one key and closes it; errors are printed.
     */
    private static void saveRecord(final String storeName, final String key, final String value) {
        try {
            final SaveDataManager data;
            (data = new SaveDataManager()).open(storeName);
            data.setValue(key, value);
            data.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the stored value, or null if anything throws.
     */
    private static String loadRecord(final String storeName, final String key) {
        String value = null;
        try {
            final SaveDataManager data;
            (data = new SaveDataManager()).open(storeName);
            value = SaveDataManager.getValue(key);
            data.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Chooses the screen after loading. 0 and 5 go to the title, 2 and 4 to a story page or the
     * stage, and 6 to the sound prompt with levelup.mid ready. Mode 3 leaves screenState at 1, so
     * run keeps calling loadStartup.
     */
    private void finishLoad() {
        switch (GameCanvas.startMode) {
            case 0:
            case 5: {
                GameCanvas.screenState = 3;
                break;
            }
            case 2: {
                this.clearTouchFlag();
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                this.clearTouchFlag();
                return;
            }
            case 6: {
                GameCanvas.screenState = -1;
                this.bgm = new MusicPlayer(new String[] { "/res/levelup.mid" });
                return;
            }
        }
    }

    /**
     * Flips the muted flag and stores "1" for muted or "0" for unmuted under 'sound'/'close'.
     */
    private static void toggleSound() {
        try {
            MusicPlayer.muted = !MusicPlayer.muted;
            saveRecord("sound", "close", MusicPlayer.muted ? "1" : "0");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops channel 0 only when sound is muted; unmuting does not start playback here.
     */
    private void resumeSound() {
        if (MusicPlayer.muted && this.bgm != null) {
            this.bgm.stop(0);
        }
    }
}
