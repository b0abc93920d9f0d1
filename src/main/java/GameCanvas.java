import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    String servicePhone = "000000000";
    /**
     * Field initializers run before the constructor body. All three commands end with the same
     * /sms.txt text after different prefixes.
     */
    String smsCommandA = new StringBuffer().append("SMS_CODE_A").append(readTextResource("/sms.txt")).toString();
    String smsPrefixStat = new StringBuffer().append("SMS_CODE_B").append(readTextResource("/sms.txt")).toString();
    String smsCommand = new StringBuffer().append("SMS_CODE_C").append(readTextResource("/sms.txt")).toString();
    boolean running = true;
    byte gameFlag = 0;
    public static Game game;
    String[] textLines;

    Menu menu;
    Menu statusPanel;
    Menu amountPicker;

    static final String[] RANK_REVIVE_OPTIONS = {"\u6392\u540d", "\u590d\u6d3b"};
    static final String[] ITEM_EQUIP_TABS = {"\u7269\u54c1", "\u88c5\u5907"};
    static final byte STATE_88 = 88;
    static final byte STATE_89 = 89;
    static final byte STATE_39 = 39;
    int menuIndex = 0;
    static byte[] saveData;
    boolean dataReady = false;

    // Confirm box
    public String[] answers;
    public int answerIndex;
    boolean answerConfirmed;

    // Text color, built from its ARGB parts
    public static int fontAlpha = 133;
    public static int fontRed = 0;
    public static int fontGreen = 0;
    public static int fontBlue = 0;
    /**
     * Evaluated once at class load, so later changes to the four parts do not update it. 133 *
     * 16777216 = 2231369728 overflows int and wraps to -2063597568, which is 0x85000000: alpha
     * 0x85 sits in the top byte, as setARGBColor expects.
     */
    public static int fontColor = fontAlpha * 16777216 + fontRed * 65536 + fontGreen * 256 + fontBlue;
    public int currentPanelSelection = 0;
    static int[] markerX = {76, 57, 38, 78, 62};
    static int[] markerY = {2, 22, 49, 36, 68};
    public static byte countLimit = 36;
    static byte[] rowData;
    static byte[] columnData;
    static byte[] cellData;
    static byte layoutRows = 18;
    static byte layoutGap = 2;
    static byte layoutCols = 10;
    static byte layoutMargin = 6;

    static final String[] HELP_TEXTS = {"\n  \u6b27\u6208\u5927\u9646\u4eba\u9b54\u4e4b\u95f4\u6301\u7eed\u4e09\u767e\u5e74\u7684\u6218\u706b\u7ec8\u4e8e\u7184\u706d\u4e86\uff0c\u9b54\u738b\u88ab\u4eba\u7c7b\u7684\u9b54\u6cd5\u5c01\u5370\u5728\u5927\u9ed1\u5c71\u4e0b\uff0c\u5c01\u5370\u9b54\u738b\u7684\u662f\u4e00\u628a\u4e03\u661f\u795e\u5251\uff0c\u5251\u4e0a\u9576\u6709\u4e03\u9897\u5177\u6709\u795e\u529b\u7684\u5b9d\u77f3...\n\n        - \u6309\u952e\u8bf4\u660e -\n \n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 1,3,7,9\n\n\u6e38\u620f\u83dc\u5355\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n\u53d6\u6d88\u53ca\u7cfb\u7edf\u83dc\u5355\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u786e\u5b9a\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n\n\u77ed\u4fe1\u8d2d\u4e70\u7269\u54c1\u88c5\u5907\u83dc\u5355:\n    #\u952e\n\n",
            "\n\u5236\u4f5c\u4eba\uff1aAlden\n\n\u7a0b\u5e8f\uff1aBrook\n\n\u7f8e\u672f\uff1aCorin\n",
            "\n\u7248\u672c\u53f7\uff1a1.0.0\n\nExample Studio\n\n"};
    static final String COIN_TEXT = "\u91d1\u5e01";
    static final String SAVED_TEXT = "\u6e38\u620f\u5df2\u4fdd\u5b58";
    static final String NO_SAVE_TEXT = "\u6ca1\u6709\u5b58\u6863";
    static final String NO_RECORD_TEXT = "\u6ca1\u6709\u8bb0\u5f55";
    static final String[] MAIN_MENU = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
            "\u5236 \u4f5c \u7fa4", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String[] GAME_MENU = {"\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u5377\u8f74", "\u7cfb\u7edf"};
    static final String[] SYSTEM_MENU = {"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final String[] SETTING_LABELS = {"\u97f3\u6548\uff1a", "\u632f\u52a8\uff1a"};
    static final String[] BATTLE_MENU = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final String[] ON_OFF = {"\u5f00", "\u5173"};
    static final String NO_ITEMS = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
    static final String NO_SKILLS = "\u6ca1\u6709\u4efb\u4f55\u6280\u80fd";
    static final String NO_BOMBS_TEXT = "\u8be5\u6b7b\uff01\u70b8\u5f39\u653e\u5149\u4e86\uff01";
    static final String EQUIP_USE_TEXT = "\u88c5\u5907\u4f7f\u7528";
    static final String SUCCESS = "\u6210\u529f";
    static final String FAILED = "\u5931\u8d25";
    static final String LEVEL_REQUIRED = "\u7b49\u7ea7\u8981\u6c42\uff1a";
    static final String NOT_ENOUGH_MP = "\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6b66\u672f\uff01";
    static final String EXP_LABEL = "\u7ecf\u9a8c\uff1a";
    static final String LEVEL_UP_TO = "\u5347\u7ea7\u81f3\uff1a";
    static final String GAINED_COINS = "\u5f97\u5230\u91d1\u5e01\uff1a";
    static final String GAINED = "\u5f97\u5230\uff1a";
    static final String COLON = "\uff1a";
    static final String LEARNED = "\u638c\u63e1\uff1a";
    static final String RETREAT_FAILED = "\u64a4\u9000\u5931\u8d25\uff01";
    static final String BATTLE_LOST = "\u6218\u6597\u5931\u8d25";
    static byte state;
    private Thread gameThread;
    public static int frameDelay;
    private static Sound music;
    String soundName = " ";
    static final String[] MAGIC_NAMES = {"\u6062\u590d\u672f", "\u566c\u9b42\u672f", "\u5de8\u77f3\u9635", "\u5343\u5203\u9635",
            "\u661f\u8fb0\u7834", "\u6708\u5207", "\u98de\u9f99\u672f", "\u5730\u72f1\u4e4b\u706b",
            "\u706b\u7130\u9635", "\u5965\u672f\u5206\u5f39", "\u96f7\u9706\u4e4b\u672f", "\u5965\u4e01\u795e\u7bad",
            "\u5200\u8f6b\u65cb\u98ce"};
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static final int menuSpacing = 20;
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // DirectGraphics transform flags
    static int halfTurn = 180;
    /**
     * 8192 is DirectGraphics.FLIP_HORIZONTAL, 16384 is FLIP_VERTICAL and 180 is ROTATE_180.
     */
    static int TRANS_MIRROR = 8192;
    static int flipVertical = 16384;

    // Key codes
    static final byte key0 = 48;
    static final byte key1 = 49;
    static final byte key2 = 50;
    static final byte key3 = 51;
    static final byte key4 = 52;
    static final byte key5 = 53;
    static final byte key6 = 54;
    static final byte key7 = 55;
    static final byte key8 = 56;
    static final byte key9 = 57;
    static final byte KEY_STAR = 42;
    static final byte KEY_POUND = 35;
    static final byte KEY_UP_ARROW = -1;
    static final byte KEY_DOWN_ARROW = -2;
    static final byte KEY_LEFT_ARROW = -3;
    static final byte KEY_RIGHT_ARROW = -4;
    static final byte KEY_FIRE = -5;
    static final byte KEY_SOFT_LEFT = -6;
    static final byte KEY_SOFT_RIGHT = -7;

    static Image[] frameImages;
    static Image borderImage;
    static Image panelImage;
    static Image cursorImage;
    static Image arrowImage;
    static Image iconImage;
    Image overlayImage;
    Image bufferImage;
    Image[] ditherImages;
    Image messageImage;
    public boolean firstRun = true;
    int saveIndex;
    Image[] windowImages = new Image[4];
    Image[][] headImages = new Image[3][1];
    int headImageCount;
    static ResourceLoader loader;
    static ResourceLoader imageLoader;
    static byte graphicCount;
    static byte graphicSlots = 12;
    static String[] graphicNames = new String[graphicSlots];
    static Image[][] graphicImages = new Image[graphicSlots][1];
    static final byte UP = 3;
    static final byte DOWN = 1;
    static final byte LEFT = 2;
    static final byte RIGHT = 4;
    static final byte FIRE = 5;
    static final byte SELECT = 6;
    static final byte CANCEL = 7;
    static final byte CONFIRM = 8;
    /**
     * Plain RGB values with a zero alpha byte. Passed to setARGBColor, as in fillColorRect, they
     * would draw transparent.
     */
    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorBlue = 255;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    static int colorGreen = 65280;

    // Game states
    static final byte STATE_100 = 100;
    static final byte STATE_101 = 101;
    static final byte STATE_102 = 102;
    static final byte STATE_9 = 9;
    static final byte STATE_11 = 11;
    static final byte STATE_12 = 12;
    static final byte STATE_14 = 14;
    static final byte STATE_15 = 15;
    static final byte STATE_16 = 16;
    static final byte STATE_18 = 18;
    static final byte STATE_19 = 19;
    static final byte STATE_20 = 20;
    static final byte STATE_22 = 22;
    static final byte STATE_23 = 23;
    static final byte STATE_75 = 75;
    static final byte STATE_32 = 32;
    static final byte STATE_37 = 37;
    static final byte STATE_38 = 38;
    byte resumeState;
    static final byte STATE_51 = 51;
    static final byte STATE_52 = 52;
    static final byte STATE_53 = 53;
    static final byte STATE_54 = 54;
    static final byte STATE_55 = 55;
    static final byte STATE_57 = 57;
    static final byte STATE_58 = 58;
    static final byte STATE_60 = 60;
    static int curIndex;
    boolean inFight;
    boolean statusVisible;
    static boolean paused;
    static boolean muted;
    boolean skillsMenuOpen;
    boolean settled;
    int effectCount;
    int effectLimit;
    int fadeAlpha;
    int fadeColor;
    int fadeStep;
    int fadeTimer;
    int fadeLimit;
    Image[] animImages;
    static BattleUnit player;
    static Vector effectQueue = new Vector();
    static Vector activeEntities = new Vector();
    static BattleUnit[] allFighters;
    static BattleUnit[] battleUnits;
    String lastLoadedMap = null;
    byte dialogMode = 2;
    public static int cameraX;
    public static int cameraY;
    String currentMapFile;
    String[] eventNames;
    int[] eventIds;
    byte[] mapData;
    int mapWidth;
    int mapHeight;
    int viewColumns;
    int viewRows;
    int scrollColumn;
    int scrollRow;
    static boolean allyReady;
    static boolean enemyReady;
    static boolean bossDefeated;
    static boolean keyLeftHeld;
    static boolean busy;
    static boolean keyFireHeld;
    static boolean keyRightHeld;
    int animStep;
    // Whether the canvas has to be redrawn
    boolean dirty;
    int currentEntity;
    int cursorTile;
    boolean blocked;
    static Image[] effectImages = new Image[3];
    static Image damageFont;
    int attackAnim;
    int cursorPhase;
    String currentSceneName = null;
    int currentCell;
    String currentText;
    String heroName;
    String loadedScene = new String(" ");
    int moveCount;
    boolean hasRecord;
    boolean recordChanged;
    int lastOffsetX;
    int lastOffsetY;
    int savedX;
    int savedY;
    int savedWidth;
    int savedHeight;
    byte playerFlag;
    public static Random random = new Random();
    int gridX;
    int gridY;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] skillNames;
    public static String[] equipNames;
    public static String[] equipDescriptions;
    public static String[] enemyNames;
    public static String[] attackNames;
    public static String[] shopGoods;
    boolean inBattle;
    public static final byte COUNT = 3;
    int order;
    public int speedLevel = 0;
    static int maxLevel = 31;
    static byte[][] flagTable = new byte[3][5];
    int[][] dataTable = new int[16][3];
    static byte[] trailData;
    static int[] cellCounts;
    byte scrollDir = 1;
    byte difficulty = 2;
    int[] currentHp = new int[3];
    int[] levels = new int[3];
    int[] baseHp = new int[3];
    static int[] attackBonus = new int[3];
    static int[] defenseBonus = new int[3];
    static int[] speedBonus = new int[3];
    static int[] defenseValues = new int[3];
    static int[] growthValues = new int[3];
    static int[] initialCosts = new int[3];
    int[] attackValues = new int[3];
    int[] baseAttackValues = new int[3];
    Menu infoMenu;
    Menu gameMenu;
    Menu listMenu;
    Menu actionMenu;
    Menu dialogMenu;
    Menu settingsMenu;
    Menu confirmMenu;
    Menu actionMenu2;
    Menu detailMenu;
    Menu confirmPanel;
    Menu itemMenu;
    Menu endMenu;
    Menu saveMenu;
    Menu battleMenu;
    static String[] choices;
    String promptText;
    int turnCount;
    int animFrame;
    int timerLimit;
    final int maxTick;
    int menuTimer;
    boolean initialized;
    int actionIndex;
    int actionTimer;
    int actionLimit;
    int activeId;
    static String[] textPages;
    int pageIndex;
    int pageCount;
    int pageScroll;
    String swapDialog;
    public static final byte modeOne = 3;
    public static final byte modeTwo = 4;
    public static final byte modeThree = 5;
    private static int seedCounter;
    private static Vector pendingUnits;
    public static int frameRate = 60;
    public static int counter = 0;
    public static String[] commandNames = {"s", "gs", "del", "say", "say1", "mmsay", "say4", "msay", "ark1", "ark2", "ark3",
            "ark4", "ark5", "ark6", "ark7", "ark8", "ark9", "ark10", "cp1", "cp2", "cp3", "cp4", "cp5", "cp6", "cp7",
            "good", "win", "win1", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "blue",
            "germ1", "germ2", "ss", "bao", "step1", "step2", "ctr", "sound", "smax", "emg1", "sok", "sp", "sp1", "sp2",
            "sp3", "sp4", "ping", "blow", "send", "give", "R1", "R2"};
    // One counter per entry of commandNames
    public static int[] cKeywordHashCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int sceneCount;
    public static String defaultMapFile;
    public int[] activeSlots;
    public int[] playerTargets;
    public int[] enemyQueue;
    public int[] enemyOrder;
    public int activeCount;
    public int reserveCount;
    public int[] slotValues;
    public int selectedUnit;
    public int targetUnit;
    public static int[] gaugeValues;
    public int[] enemyGauges;
    // Whether it is the player's turn
    public byte turnFlag;
    public final int[] cellX;
    public final int[] cellY;
    public int boardX;
    public int boardY;
    public int anchorX;
    public int anchorY;
    public int centerX;
    public int centerY;
    public int deltaX;
    public int deltaY;
    public int targetX;
    public int targetY;
    public int mapCols;
    public int mapRows;
    public int tilesetCols;
    public int pauseTicks;
    public int frameIndex;
    public Vector effects;
    int[] trailX;
    int[] trailY;
    public boolean battleOver;
    public int blinkCount;
    public boolean dialogUseDefault;
    public String[] dialogLines;
    public String[] dialogLinesAlt;
    static final int MAX_LINES = 5;
    public byte[][] rowFlags;
    public byte[] frameCursor;
    public boolean autoPlay;
    public String noticeText;
    public static Image coverImage;
    public static final int PAGE_COUNT = 7;
    public int areaWidth;
    public int areaX;
    public int areaY;
    public int[] arcX;
    public int[] arcY;
    public int[] arcW;
    public int[] arcH;
    public int[] arcStart;
    public int[][] arcTable;
    public int arcIndex;
    public boolean showArc;
    public int arcRange;
    public int[] arcColors;
    public boolean showFinal;
    int finalOffset;
    int finalHeight;
    public int dirTimer;
    public int dirStep;
    public boolean dirActive;
    public String afterMessage;
    public static final int ANIM_COUNT = 7;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyTargets;
    public int[] pathX;
    public int[] pathY;
    public int[] drawOrder;
    public int[] backupCells;
    public boolean[] deadFlags;
    public int chosenOption;
    public int animTotal;
    public int animCount;
    public Image[] animFrames;
    public boolean animating;
    public boolean dialogOpen;
    public int dialogPage;
    public boolean fastScroll;
    public int aimOffsetX;
    public int aimOffsetY;
    public int aimX;
    public int aimY;
    public Image aimImage;
    public int battleMode;
    public int frameTick;
    // Settings record: [0] = sound, [1] = vibration
    public static byte[] recordData = new byte[2];
    public int nextAutoTick;
    public int actionCode;
    public int lastOutcome;
    public Image background;
    public Image[] blinkImages;
    public int blinkTotal;
    public boolean dragReleased;
    public boolean blinkOn;
    public String[] blinkTexts;
    public String[] hintLines;
    public boolean blinkDirty;
    public boolean clearedList;
    public int delayTicks;
    public boolean showPanel;
    public boolean[] moveFlags;
    public int chosenIndex;
    public boolean autoTarget;
    public boolean autoDefault;
    public DataFile mainTrack;
    public DataFile menuTrack;
    public boolean resourcesReady;
    boolean visible;
    byte battleState;
    byte interruptedState;
    public int tickCount;
    public byte pausedState;

    public GameCanvas() {
        maxTick = 2;
        menuTimer = 0;
        activeCount = -1;
        reserveCount = -1;
        selectedUnit = -1;
        targetUnit = -1;
        turnFlag = 0;
        cellX = new int[]{24, 0, -24};
        cellY = new int[]{-12, 0, 12};
        boardX = BattleUnit.originX;
        boardY = BattleUnit.originY;
        anchorX = BattleUnit.anchorX;
        anchorY = BattleUnit.anchorY;
        pauseTicks = 2;
        effects = new Vector();
        trailX = new int[12];
        trailY = new int[12];
        battleOver = false;
        blinkCount = 0;
        dialogUseDefault = true;
        rowFlags = new byte[3][5];
        frameCursor = new byte[3];
        autoPlay = false;
        noticeText = "";
        arcIndex = -1;
        arcColors = new int[]{1, 125, 255};
        finalOffset = 48;
        finalHeight = 64;
        afterMessage = null;
        enemyX = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12};
        enemyY = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18};
        enemyTargets = new int[]{19, 11, 6, 3, 22, 25, 15};
        pathX = new int[]{21, 19, 17, 15, 14, 12, 12};
        pathY = new int[]{19, 19, 18, 17, 15, 16, 18};
        drawOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
        chosenOption = -1;
        animTotal = 7;
        animCount = 0;
        dragReleased = true;
        delayTicks = 0;
        chosenIndex = -1;
        visible = true;
        tickCount = 0;

        ((Canvas) this).setFullScreenMode(true);
        System.out.println(new StringBuffer().append("000000000====================").append(readTextResource("/sms.txt"))
                .toString());
        // Any failure in here keeps recordData as it stands. If the store never opens, both
        // settings stay 0, which means off.
        try {
            RecordStore settings = RecordStore.openRecordStore("ST", true);
            if (settings.getNumRecords() > 0) {
                // Record 1 is the first record added to a new store, the one written in the else
                // branch. The returned array replaces the default one.
                recordData = settings.getRecord(1);
            } else {
                // Sound and vibration start switched on
                recordData[0] = recordData[1] = 1;
                settings.addRecord(recordData, 0, recordData.length);
            }
            settings.closeRecordStore();
        } catch (Exception ignore) {
        }
        // markerX and markerY are static, so every new GameCanvas shifts them again. One instance
        // turns 76 into 100, and a second would make it 124.
        for (int i = 0; i < markerX.length; i++) {
            markerX[i] += 24;
            markerY[i] += 24;
        }
        // game is static and shared across canvases. Only the first canvas creates it.
        if (game == null) {
            game = new Game();
        }
        frameDelay = 100;
        // The thread starts before loadResources() is called, so run() can execute while resources
        // are still loading.
        gameThread = new Thread(this);
        gameThread.start();

        loadResources();
    }

    /**
     * In state 11, that state goes into both pausedState and resumeState, the settings menu opens
     * and the main track stops. With a negative battleState, the current state goes to
     * interruptedState and a one-option box is shown in state 38. The menu track then stops.
     * pausedState 11 or 19 tells showNotify which track to restart.
     */
    protected void hideNotify() {
        this.visible = false;
        if (state == 11) {
            pausedState = resumeState = state;
            showSettingsMenu();
            mainTrack.stop();
        } else if (battleState < 0) {
            interruptedState = state;
            pausedState = 19;
            String[] options = {"\u7ee7\u7eed\u6e38\u620f"};
            confirmMenu = new Menu(null, options, 20, 100, 1, 1, 70);
            confirmMenu.init();
            dirty = false;
            state = 38;
            menuTrack.stop();
        }
    }

    /**
     * Restarts only the track that hideNotify stopped, and only while state is between 11 and 99.
     */
    protected void showNotify() {
        if (state > 10 && state < 100) {
            if (pausedState == 11) {
                mainTrack.play(true);
            } else if (pausedState == 19) {
                menuTrack.play(true);
            }
            ((Canvas) this).repaint();
        }
        this.visible = true;
    }

    /**
     * color is ARGB, and its top byte sets transparency. A value like fontColor therefore draws
     * partly see-through.
     */
    public static void fillColorRect(Graphics g, int color, int x, int y, int w, int h) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.setARGBColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws number one glyph per character, each w + dx pixels after the last. With w = 6, dx = 1
     * and x = 10, the third character lands at 24. The caller's clip is saved first and restored
     * at the end.
     */
    public static void drawNumberString(Graphics g, Image numberImage, String number, int x, int y, int w,
                                        int dx) {
        Object objectRows = null;
        int startX = 0;
        int startY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        for (int i = 0; i < number.length(); i++) {
            // For a one-character string hashCode() equals the character's code, so '0' to '9'
            // give 48 to 57.
            int k = number.substring(i, i + 1).hashCode();
            startX = i * (w + dx) + x;
            startY = y;
            // '/' is drawn with the glyph after '9'
            if (k == 47) {
                k = 58;
            }
            // Glyph index: '0' gives 0, '9' gives 9, '/' gives 10, so numberImage must hold at
            // least 11 glyphs of width w side by side. Any other character gives an index outside
            // that strip.
            k -= 48;
            g.setClip(startX, startY, w, numberImage.getHeight());
            // The clip shows a single glyph cell, and shifting the strip left by k * w brings
            // glyph k into it.
            g.drawImage(numberImage, startX - k * w, startY, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(clipX, clipY, width, height);
    }

    /**
     * Cuts a sheet into width x height frames. Columns and rows round down, so a partial edge
     * strip is dropped. A negative chooseFlag returns every frame. A chooseFlag inside the frame
     * range returns a one-element array holding just that frame. A chooseFlag past the range
     * returns all frames.
     */
    public static Image[] splitFrames(Image image, int width, int height, int chooseFlag) {
        int offset = 0;
        int columns = image.getWidth() / width;
        int rows = image.getHeight() / height;
        Image frames[] = new Image[columns * rows];
        for (int i = 0; i < columns * rows; i++) {
            // A fill of 0 makes each frame fully transparent before the sheet is drawn into it.
            frames[i] = DirectUtils.createImage(width, height, 0);
            // offset only goes down, and Java's % and / keep the sign of the dividend. With a
            // 64-wide sheet and 16-wide frames, offsets 0, -16, -32, -48, -64 give x = 0, -16,
            // -32, -48, 0 and y = 0, 0, 0, 0, -height, so frames are taken left to right, then row
            // by row.
            int x = offset % image.getWidth();
            int y = offset / image.getWidth() * height;
            if (chooseFlag < 0 || chooseFlag != i) {
                Graphics g = frames[i].getGraphics();
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // Only the chosen frame is wanted
                Image[] image2 = new Image[1];
                image2[0] = DirectUtils.createImage(width, height, 0);
                Graphics g = image2[0].getGraphics();
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                g = null;
                return image2;
            }
            offset -= width;
        }
        return frames;
    }

    public static void drawImageArgb(Graphics g, Image mutable, int x, int y, int flags) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(mutable, x, y, Graphics.TOP | Graphics.LEFT, flags);
    }

    /**
     * resName takes priority, and adImage is used only when resName is null. The source is drawn
     * into a new transparent mutable image with TRANS_MIRROR, so the result comes back mirrored
     * left to right.
     */
    public static Image loadCopyImage(ResourceLoader loader2, String resName, Image adImage) {
        Image source = null;
        if (resName != null) {
            source = loader2.loadImage(resName);
        } else {
            source = adImage;
        }

        Image mutable = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0);
        drawImageArgb(mutable.getGraphics(), source, 0, 0, TRANS_MIRROR);
        // Drops the source and requests collection so only the copy stays in memory.
        source = null;
        System.gc();
        return mutable;
    }

    public void setVibrateEnabled(boolean vibrate) {
        if (vibrate) {
            recordData[1] = 1;
        } else {
            recordData[1] = 0;
        }
        saveSettings();
    }

    /**
     * The choice is persisted at once through saveSettings.
     */
    public void setSoundEnabled(boolean sound) {
        if (sound) {
            recordData[0] = 1;
            mainTrack.play(false);
        } else {
            recordData[0] = 0;
            mainTrack.stop();
        }
        saveSettings();
    }

    /**
     * Overwrites record 1, which the constructor creates on first run. Failures are ignored, and
     * the change then lives in memory only for this session.
     */
    private void saveSettings() {
        try {
            RecordStore settings = RecordStore.openRecordStore("ST", true);
            settings.setRecord(1, recordData, 0, recordData.length);
            settings.closeRecordStore();
        } catch (Exception ignore) {
        }
    }

    /**
     * Does nothing while vibration is off. Otherwise it starts the vibrator at frequency 100 for
     * 100 ms, and any exception from the device is ignored.
     */
    private void vibrate() {
        if (recordData[1] == 0) {
            return;
        }

        try {
            DeviceControl.startVibra(100, 100L);
        } catch (Exception e) {
        }
    }
}
