/*
 * Runs a whole tile-map role-playing game on one MIDP canvas. A game thread started in the
 * constructor loops in run(), while keyPressed and paint arrive on the event thread, and all three
 * branch on the static state field. In play, each frame advances an event-script interpreter by
 * one line (tick and runCommand over scriptLines), and mode decides whether the script, the player
 * or neither is in control. Map walking tests tiles and actors through canPlace, scrolls a tile
 * back buffer in scrollView and replays followers from positionHistory. Battles fill turn gauges
 * in updateTick, then play scenes opened by enterScene and settled by finishPhase, which change
 * per-type stats held in three-element arrays loaded from 16-bit tables and saved to record store
 * S1.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so the constructor can start a thread on this same object. run(), keyPressed
 * and paint then all read and write the fields below, and only visible is declared volatile.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * run() ticks the in-game branch only for states from STATE_PREPARE up to but not including
     * STATE_TITLE. The title, main menu and help screens are 100 and above and use the other
     * branch of the loop, which only animates and repaints.
     */
    public static final int STATE_PREPARE = -1;
    public static final int STATE_LOADING = 9;
    public static final int STATE_MAP = 11;
    public static final int STATE_DIALOG = 12;
    public static final int STATE_MESSAGE = 14;
    public static final int STATE_CAMERA_MOVE = 15;
    public static final int STATE_GAME_MENU = 16;
    public static final int STATE_TITLE = 100;
    public static final int STATE_HELP_TEXT = 102;
    /**
     * Values of mode. tick() runs script lines only while mode is MODE_SCRIPT. MODE_PLAYER hands
     * control to the player, and MODE_WAIT (declared further down) holds the script until a
     * dialog, move or pan sets MODE_SCRIPT again.
     */
    public static final int MODE_SCRIPT = 3;
    public static final int MODE_PLAYER = 5;
    /**
     * Destination number for every message sendSms sends from the purchase grid, the unlock popup
     * and the game-over menu.
     */
    String servicePhone = "000000000";
    /**
     * Each message prefix is a fixed tag plus the first four bytes of /sms.txt, read by
     * readResourceHeader while the field initialisers run, before the constructor body.
     */
    String smsCommandA = new StringBuffer().append("SMS_CODE_A").append(readResourceHeader("/sms.txt")).toString();
    String smsPrefixStat = new StringBuffer().append("SMS_CODE_B").append(readResourceHeader("/sms.txt")).toString();
    String smsCommand = new StringBuffer().append("SMS_CODE_C").append(readResourceHeader("/sms.txt")).toString();
    boolean running = true;
    byte gameFlag = 0;
    /**
     * Static, so it survives new canvases. The constructor creates it only when it is still null,
     * uses it as sceneListener, and loadMap writes game.level from the map path.
     */
    public static Game game;
    /**
     * Wrapped text of the popup opened by showPopup. paint centres each line, 15 px apart, while
     * the state is STATE_POPUP.
     */
    String[] popupLines;

    /**
     * Menus for the game-over choice, the purchase grid and an unused-in-view amount picker field.
     * handleAction tells the menus apart by comparing its sender with these fields, so each must
     * be the live instance while it is shown.
     */
    GridMenu gameOverMenu;
    GridMenu armMenu;
    GridMenu amountPicker;

    /**
     * Copied into the game-over menu. handleAction treats action 0 as the ranking report that ends
     * the game and action 1 as the paid revive.
     */
    static final String[] gameOverOptions = {"\u6392\u540d", "\u590d\u6d3b"};
    static final String[] ITEM_EQUIP_TABS = {"\u7269\u54c1", "\u88c5\u5907"};
    /**
     * These three states sit below STATE_TITLE, so while a popup, game-over menu or purchase grid
     * shows, run() keeps ticking scripts and effects behind it.
     */
    static final byte STATE_GAME_OVER = 88;
    static final byte STATE_POPUP = 89;
    static final byte STATE_ARM_SHOP = 39;
    /**
     * Picks what the next key press in STATE_POPUP does. 1 opens the game-over menu, 4 opens the
     * purchase grid, and 5 sends the unlock message or closes. Other values ignore the key.
     */
    int          popupKind = 0;
    /**
     * Raw bytes of /g1.arm. Only its first two bytes are read, as the big-endian count that sizes
     * armNames and armDescriptions.
     */
    static byte[] nameTable;
    boolean gameOver = false;

    // Member names offered as item targets, then the tick count and flag that time the
    // equipment info box
    public String[] targetNames;
    /**
     * paint closes the info box when this reaches 25, and run() counts it up only while
     * infoBoxShown is set. Each slot change resets it to 0, giving the box about 25 frames.
     */
    public int infoBoxTicks;
    boolean infoBoxShown;

    // Translucent panel fill colour, built from its ARGB parts
    public static int hudAlpha = 133;
    public static int hudRed = 0;
    public static int hudGreen = 0;
    public static int hudBlue = 0;
    /**
     * 16777216 is 2 to the 24th, so hudAlpha lands in the top byte. 133 gives 0x85000000 (negative
     * as an int), and with red, green and blue at 0 that is the whole value.
     */
    public static int hudColor = hudAlpha * 16777216 + hudRed * 65536 + hudGreen * 256 + hudBlue;
    /**
     * Equipment slot, 0 to 4, whose item the info box describes. It follows the equipment menu's
     * cursor when moving up or down.
     */
    public int selectedSlot = 0;
    /**
     * Screen positions of the five equipment slot icons, given to equipmentMenu.setPositions. The
     * constructor shifts every entry by 24 px on both axes first.
     */
    static int[] markerX = {76, 57, 38, 78, 62};
    static int[] markerY = {2, 22, 49, 36, 68};
    public static byte countLimit = 36;
    /**
     * Stat tables read straight from the archive. The first two bytes hold the row count, then
     * rows of 16-bit big-endian entries. spriteColumns, itemColumns and skillColumns give entries
     * per row, and entrySize gives bytes per entry.
     */
    static byte[] spriteTable;
    static byte[] itemTable;
    static byte[] skillTable;
    static byte spriteColumns = 18;
    static byte entrySize = 2;
    static byte itemColumns = 10;
    static byte skillColumns = 6;

    /**
     * Text pages for main-menu entries 2 to 4. keyPressed picks HELP_TEXTS[mainMenuIndex - 2] and
     * wraps it to screenWidth - 10 for the scrolling help menu.
     */
    static final String[] HELP_TEXTS = {"\n  \u6b27\u6208\u5927\u9646\u4eba\u9b54\u4e4b\u95f4\u6301\u7eed\u4e09\u767e\u5e74\u7684\u6218\u706b\u7ec8\u4e8e\u7184\u706d\u4e86\uff0c\u9b54\u738b\u88ab\u4eba\u7c7b\u7684\u9b54\u6cd5\u5c01\u5370\u5728\u5927\u9ed1\u5c71\u4e0b\uff0c\u5c01\u5370\u9b54\u738b\u7684\u662f\u4e00\u628a\u4e03\u661f\u795e\u5251\uff0c\u5251\u4e0a\u9576\u6709\u4e03\u9897\u5177\u6709\u795e\u529b\u7684\u5b9d\u77f3...\n\n        - \u6309\u952e\u8bf4\u660e -\n \n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 1,3,7,9\n\n\u6e38\u620f\u83dc\u5355\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n\u53d6\u6d88\u53ca\u7cfb\u7edf\u83dc\u5355\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u786e\u5b9a\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n\n\u77ed\u4fe1\u8d2d\u4e70\u7269\u54c1\u88c5\u5907\u83dc\u5355:\n    #\u952e\n\n",
            "\n\u5236\u4f5c\u4eba\uff1aAlden\n\n\u7a0b\u5e8f\uff1aBrook\n\n\u7f8e\u672f\uff1aCorin\n",
            "\n\u7248\u672c\u53f7\uff1a1.0.0\n\nExample Studio\n\n"};
    static final String COIN_TEXT = "\u91d1\u5e01";
    static final String SAVED_TEXT = "\u6e38\u620f\u5df2\u4fdd\u5b58";
    static final String NO_SAVE_TEXT = "\u6ca1\u6709\u5b58\u6863";
    static final String NO_RECORD_TEXT = "\u6ca1\u6709\u8bb0\u5f55";
    /**
     * Six entries in the order keyPressed acts on them: 0 starts a new game, 1 loads the save, 2
     * to 4 open a HELP_TEXTS page, and 5 shuts the application down.
     */
    static final String[] MAIN_MENU_LABELS = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
            "\u5236 \u4f5c \u7fa4", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Tooltips of the five game-menu icons. handleAction maps their actions 0 to 4 to the status
     * screen, the item list, the skill list, the notice text and the system menu.
     */
    static final String[] GAME_MENU = {"\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u5377\u8f74", "\u7cfb\u7edf"};
    /**
     * showSystemMenu copies these four labels and replaces entry 1 when no save exists.
     * handleAction maps actions 0 to 3 to save, load, settings and back to the title.
     */
    static final String[] SYSTEM_MENU_LABELS = {"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    /**
     * Prefixes that refreshOptionLabels joins with an entry of onOffLabels. Both entries are reset
     * to these texts each time before joining.
     */
    static final String[] SETTING_LABELS = {"\u97f3\u6548\uff1a", "\u632f\u52a8\uff1a"};
    /**
     * Tooltips of the fight command bar. handleAction maps actions 0 to 4 to attack, skill,
     * defend, item and flee.
     */
    static final String[] BATTLE_MENU = {"\u653b\u51fb", "\u9b54\u6cd5", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    static final String[] onOffLabels = {"\u5f00", "\u5173"};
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
    static final String handLabel = "\u638c\u63e1\uff1a";
    static final String RETREAT_FAILED = "\u64a4\u9000\u5931\u8d25\uff01";
    static final String defeatMessage = "\u6218\u6597\u5931\u8d25";
    /**
     * Current screen. It is static, and both the game thread and the event thread write it, so any
     * handler may find it changed by the other.
     */
    static byte state;
    private Thread gameThread;
    /**
     * Frame length in milliseconds, set to 100 in the constructor. run() waits until this much
     * time has passed per frame, and message timers add it once per frame.
     */
    public static int frameMillis;
    /**
     * The one Sound clip shared by playMusic and stopMusic. playMusic replaces it only when asked
     * for a file other than currentMusic.
     */
    private static Sound music;
    String currentMusic = " ";
    static final String[] MAGIC_NAMES = {"\u6062\u590d\u672f", "\u566c\u9b42\u672f", "\u5de8\u77f3\u9635", "\u5343\u5203\u9635",
            "\u661f\u8fb0\u7834", "\u6708\u5207", "\u98de\u9f99\u672f", "\u5730\u72f1\u4e4b\u706b",
            "\u706b\u7130\u9635", "\u5965\u672f\u5206\u5f39", "\u96f7\u9706\u4e4b\u672f", "\u5965\u4e01\u795e\u7bad",
            "\u5200\u8f6b\u65cb\u98ce"};
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static final int menuSpacing = 20;
    /**
     * wrapText and measureText measure with this font, and paint sets it first, so wrapped lines
     * fit the widths they were measured for.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // DirectGraphics transform flags
    static int rotate180 = DirectGraphics.ROTATE_180;
    static int flipHorizontal = DirectGraphics.FLIP_HORIZONTAL;
    /**
     * Glyph strip for drawNumberString. The status and item screens load it when they open and set
     * it to null when they close.
     */
    static Image numberImage;
    static int flipVertical = DirectGraphics.FLIP_VERTICAL;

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

    /**
     * Frames cut from /r.i at 8x8. drawPanel uses 0, 2, 6 and 8 as corners, 1 and 7 as top and
     * bottom edges, and 3 and 5 as the sides.
     */
    static Image[] panelImages;
    static Image adImage;
    static Image menuBackground;
    /**
     * Holds the visible tiles plus one spare column and row. loadMap creates it, scrollView shifts
     * it and redraws the exposed strips, and paintView draws it at the sub-tile offset.
     */
    static Image backBuffer;
    static Image arrowImage;
    /**
     * One tile row as wide as backBuffer. scrollView copies rows through it when a shift right or
     * down would otherwise read pixels already overwritten.
     */
    static Image mapRowBuffer;
    Image backgroundImage;
    Image alphabetImage;
    Image[] tileImages;
    Image splashImage;
    /**
     * When true, the next scrollView redraws every visible tile instead of shifting the buffer.
     * showLoading and restoreMap set it.
     */
    public boolean needsInit = true;
    int mainMenuIndex;
    /**
     * Whole images drawn by the status screen (gold icon and panels). The equipment screen's
     * SOFT_RIGHT exit sets every entry to null.
     */
    Image[] cachedIcons = new Image[4];
    /**
     * Three frame sets that screens share: [0] portraits or loading-walker frames, [1] one
     * portrait per party member or item icons, and [2] equipment icons. Each screen fills what it
     * needs and clears it on exit.
     */
    Image[][] frameImages = new Image[3][1];
    int animTick;
    /**
     * archive is replaced per scene by script command 'M', while imageLoader stays on /co.pak once
     * the title has loaded. Most loads fall back from one loader to the other when a file is
     * missing.
     */
    static ResourceLoader archive;
    static ResourceLoader imageLoader;
    /**
     * Number of filled entries in cacheKeys and cacheImages. Keys are only removed all at once by
     * clearCaches; evictImage drops images but keeps the key.
     */
    static byte cacheCount;
    static byte cacheSize = 12;
    static String[] cacheKeys = new String[cacheSize];
    static Image[][] cacheImages = new Image[cacheSize][1];
    static final byte UP = 3;
    static final byte DOWN = 1;
    static final byte LEFT = 2;
    static final byte RIGHT = 4;
    static final byte FIRE = 5;
    static final byte SELECT = 6;
    static final byte CANCEL = 7;
    static final byte CONFIRM = 8;
    static int colorRed = 16711680;
    static int highlightColor = 16777215;
    static int colorBlue = 255;
    static int clearColor = 0;
    static int warnColor = 16776960;
    static int colorGreen = 65280;

    // Game states
    static final byte STATE_MAIN_MENU = 101;
    static final byte STATE_SYSTEM_MENU = 18;
    static final byte STATE_BATTLE = 19;
    static final byte STATE_EQUIPMENT = 20;
    static final byte STATE_ITEM_TARGET = 22;
    static final byte STATE_ITEM_LIST = 23;
    static final byte STATE_SETTINGS = 75;
    static final byte STATE_BATTLE_SKILLS = 32;
    static final byte STATE_SKILL_LIST = 37;
    static final byte STATE_PAUSED = 38;
    /**
     * State to return to when a message, popup or submenu closes. showMessage, showPopup and the
     * menus that open over the map or game menu set it.
     */
    byte nextState;
    // Battle scene ids (sceneId)
    static final byte SCENE_CLEAR_BUSY = 51;
    static final byte SCENE_FIGHTER_ATTACK = 52;
    static final byte SCENE_ENEMY_HIT = 53;
    static final byte SCENE_ENEMY_ATTACK = 54;
    static final byte SCENE_FIGHTER_HIT = 55;
    static final byte SCENE_BATTLE_END = 57;
    static final byte SCENE_SKILL = 58;
    static final byte SCENE_BATTLE_RESULT = 60;
    /**
     * Battle scene now playing. updateTick advances animStep each frame and calls finishPhase when
     * the scene's last step is reached; -1 and 0 match no scene.
     */
    static int sceneId;
    /**
     * True while the ready fighter's attack jump is drawn. enterScene sets it for
     * SCENE_FIGHTER_ATTACK and finishPhase clears it.
     */
    boolean battleStarted;
    /**
     * Shows the damage or heal number over the target during SCENE_ENEMY_HIT. finishPhase clears
     * it when that scene ends.
     */
    boolean statusVisible;
    /**
     * Enemy attack jump and the fighter's hit reaction, read by paintBattle. They are static and
     * are set by enterScene and finishPhase.
     */
    static boolean attackPhase;
    static boolean defendPhase;
    /**
     * True while a skill animation plays. finishPhase then leaves animStep running, and calcDamage
     * takes the skill's fixed amount instead of rolling.
     */
    boolean effectPending;
    boolean resultShown;
    /**
     * Last rolls of calcDamage. attackPower and enemyDefense are rolled for fighter attacks,
     * enemyAttack and fighterDefence for enemy attacks. fighterDamage and actionAmount are what
     * finishPhase subtracts or adds.
     */
    int attackPower;
    int fighterDefence;
    int enemyAttack;
    int enemyDefense;
    int fighterDamage;
    int actionAmount;
    int skillId;
    Image[] mapImages;
    /**
     * The controlled unit. It has id 0, and loadMap puts it at index 0 of both actors and party.
     */
    static BattleUnit player;
    /**
     * Every unit on the current map, with the player at index 0 after loadMap. party holds the
     * ones that follow the player and fight; canPlace and paint walk actors.
     */
    static Vector actors = new Vector();
    static Vector party = new Vector();
    /**
     * Arrays for one battle, built by initBattle. allFighters holds the party ordered by type slot
     * and battleUnits holds the enemies; endBattle sets both to null.
     */
    static BattleUnit[] allFighters;
    static BattleUnit[] battleUnits;
    String currentTileset = null;
    /**
     * Bytes per map cell. loadMap skips mapWidth * mapHeight * bytesPerCell tile bytes, and
     * isWalkable tests this many layer bytes per tile.
     */
    byte bytesPerCell = 2;
    /**
     * Camera offset in pixels, 0 or negative. The map is drawn shifted by it, so with 16-px tiles
     * an offsetX of -32 starts the view at the third column.
     */
    public static int offsetX;
    public static int offsetY;
    String currentMapFile;
    /**
     * Parallel arrays from the map's exit table: tile index and the script file run when the
     * player walks onto that tile or presses fire at it. Script command 'S' nulls a name to turn
     * that exit off.
     */
    String[] eventNames;
    int[] exitTiles;
    /**
     * The whole .m file. cellValue and isWalkable read tiles in place after its 4-byte header, and
     * script command '?' patches tiles in it.
     */
    byte[] mapData;
    int mapWidth;
    int mapHeight;
    int cellWidth;
    int cellHeight;
    /**
     * Whole tiles that fit on the screen, computed by loadMap. The buffers hold one more of each
     * so partial tiles can show at both edges.
     */
    int viewCols;
    int viewRows;
    int scrollColumn;
    int scrollRow;
    /**
     * Movement is diagonal, so each key press sets one vertical and one horizontal flag.
     * moveByHeldKeys reads the pairs, and any key release clears all of them.
     */
    static boolean moveUpHeld;
    static boolean moveDownHeld;
    static boolean moveLeftHeld;
    static boolean moveRightHeld;
    /**
     * While set, keyPressed drops every key. Battle code sets it around actions, and finishPhase
     * or scene code clears it.
     */
    static boolean busy;
    static boolean keyFireHeld;
    static boolean keyRightHeld;
    int animStep;
    // Whether the canvas has to be redrawn
    boolean dirty;
    /**
     * Id of the actor the player last bumped into, or -1. The fire key runs its script, initBattle
     * copies its type as the first enemy, and a won battle removes it or runs its victory script.
     */
    int currentEntity;
    /**
     * Tile the last player probe in canPlaceAt landed on. The fire key looks it up in the exit
     * table.
     */
    int cursorTile;
    /**
     * Set when a probe hit an unwalkable tile rather than an actor. The fire key talks to
     * currentEntity only while this is false.
     */
    boolean blocked;
    static Image[] effectImages = new Image[3];
    static Image damageFont;
    /**
     * Read cursor into mapData for readByte. loadMap sets it to 0 before parsing the header and
     * exit table.
     */
    int readPos;
    int cursorPhase;
    String currentSceneName = null;
    /**
     * Tile under the player's hit-box centre after the previous move. An exit script runs only
     * when this differs from the new tile.
     */
    int currentCell;
    String currentText;
    /**
     * Name of the scene archive, copied from currentSceneName by script command '6'. saveGame
     * stores it, and startGame turns it back into an 'M' line on load.
     */
    String heroName;
    String loadedScene = " ";
    /**
     * Last id handed out by addActor. loadMap resets it to 0, which the player keeps, so actor ids
     * on a map start at 1.
     */
    int            idCounter;
    boolean hasRecord;
    /**
     * Set from startGame's argument. While true, addActor moves new actors off the saved player
     * position, and script command 'I' puts the saved position back and clears it.
     */
    boolean restoringSave;
    int lastOffsetX;
    int lastOffsetY;
    int savedPlayerX;
    int savedPlayerY;
    int savedDrawX;
    int savedDrawY;
    byte savedFacing;
    /**
     * Shared generator. nextInt() can be negative, so callers wrap % results in Math.abs when they
     * need 0 or more.
     */
    public static Random random = new Random();
    int lastOriginX;
    int lastOriginY;
    public static String[] itemNames;
    public static String[] descriptions;
    public static String[] spriteNames;
    public static String[] spriteDescriptions;
    public static String[] skillNames;
    public static String[] skillDescriptions;
    public static String[] armNames;
    public static String[] armDescriptions;
    /**
     * Set by startScriptedMove. run() then moves movingUnitId each tick instead of reading held
     * keys, and keyPressed ignores keys on the map.
     */
    boolean scriptedMove;
    public static final byte COUNT = 3;
    int gold;
    /**
     * Party position shown on the status and skill screens. SOFT_LEFT there moves to the next
     * member and wraps to 0.
     */
    public int partyIndex = 0;
    /**
     * Holds each table's row count while loadResources reads the tables, then stays at 31 as the
     * length of itemCounts and equipSlots.
     */
    static int entryCount = 31;
    /**
     * Item id worn by each type (row) in each of five slots, or -1 for empty. applyBonus adds the
     * worn items' stats to the member arrays.
     */
    static byte[][] equipTable = new byte[3][5];
    /**
     * The player's last 16 positions as x, y and facing, newest in row 0. recordHistory shifts it
     * each move, and restoreHistory places followers from older rows.
     */
    int positionHistory[][] = new int[16][3];
    /**
     * Filled by collectItemIcons with item ids in item-panel order. Cell i of itemPanel shows item
     * equipSlots[i], and -1 marks cells past the end.
     */
    static byte[] equipSlots;
    /**
     * How many of each item id the party owns, 31 entries. It is saved, loaded and shown as the
     * item panel's badges.
     */
    static int[] itemCounts;
    /**
     * Columns of itemTable for an item's kind and the member type allowed to wear it. A role of 9
     * lets any type wear it.
     */
    byte kindColumn = 1;
    byte roleColumn = 2;
    /**
     * Per-type stats, indexed by BattleUnit.typeIndex 0 to 2, not by party position. startGame
     * fills them from the sprite table and saveGame writes them all.
     */
    int[] memberExp = new int[3];
    int[] levelExp = new int[3];
    int[] memberLevel = new int[3];
    static int[] memberHp = new int[3];
    static int[] memberMaxHp = new int[3];
    static int[] memberMp = new int[3];
    static int[] memberMaxMp = new int[3];
    /**
     * gaugeSpeed is added to a fighter's turn gauge each battle frame. When the gauge reaches
     * gaugeMax the fighter joins readyFighters.
     */
    static int[] gaugeSpeed = new int[3];
    static int[] gaugeMax = new int[3];
    int[] memberAttack = new int[3];
    int[] memberDefence = new int[3];
    GridMenu infoBox;
    GridMenu settingsMenu;
    GridMenu targetMenu;
    GridMenu gameMenu;
    GridMenu systemMenu;
    GridMenu dialogPanel;
    GridMenu confirmMenu;
    GridMenu fightMenu;
    GridMenu equipmentMenu;
    GridMenu itemPanel;
    GridMenu skillMenu;
    GridMenu helpMenu;
    GridMenu mainMenu;
    GridMenu battleMenu;
    /**
     * Wrapped lines of the open dialog. paint shows two of them starting at dialogStep.
     */
    static String[] speechLines;
    String speakerName;
    int turnCount;
    /**
     * Bob of the dialog's continue arrow. run() cycles it 0 to 4 and paint adds it to the arrow's
     * y.
     */
    int animFrame;
    /**
     * Milliseconds until a message closes by itself. 0 or less keeps it open until a key is
     * pressed.
     */
    int timerLimit;
    final int maxTick;
    int menuTimer;
    /**
     * Index of the first dialog line shown. Each confirm or down key adds 2, and the dialog closes
     * once it passes the last line.
     */
    int dialogStep;
    /**
     * Paints the screen black behind the message. Script command '4' sets it and the message
     * timeout clears it.
     */
    boolean fadeOut;
    /**
     * State of a scripted move: direction, ticks done, the tick count to stop after, and the id of
     * the unit moved (0 is the player).
     */
    int moveDirection;
    int actionTimer;
    int actionLimit;
    int movingUnitId;
    /**
     * Wrapped lines of the message showMessage opened last. paint reads them to decide whether the
     * box shows.
     */
    static String[] messageLines;
    /**
     * Remaining camera pan in pixels and the pixels moved per tick in STATE_CAMERA_MOVE. run()
     * ends the pan only when both remainders are exactly 0.
     */
    int pendingDx;
    int pendingDy;
    int scrollStep;
    String statusText;
    public static final byte MODE_WAIT = 4;
    /**
     * scriptLine is the index of the next line tick() runs. A ';' command moves it past the end,
     * and '6' sets it to -1 so the newly loaded file starts at 0 after tick's increment.
     */
    private static int scriptLine;
    private static Vector scriptLines;
    /**
     * Names of the script variables. Lookups ignore case, and valueOfName returns 0 for an unknown
     * name, so an unknown name and a stored 0 read the same.
     */
    public static int varCount = 60;
    public static int counter = 0;
    public static String[] varNames = {"s", "gs", "del", "say", "say1", "mmsay", "say4", "msay", "ark1", "ark2", "ark3",
            "ark4", "ark5", "ark6", "ark7", "ark8", "ark9", "ark10", "cp1", "cp2", "cp3", "cp4", "cp5", "cp6", "cp7",
            "good", "win", "win1", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "blue",
            "germ1", "germ2", "ss", "bao", "step1", "step2", "ctr", "sound", "smax", "emg1", "sok", "sp", "sp1", "sp2",
            "sp3", "sp4", "ping", "blow", "send", "give", "R1", "R2"};
    // One value per entry of varNames
    public static int[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int mode;
    public static String   scriptName;
    /**
     * Battle queues. readyFighters and readyEnemies list indexes whose gauge filled, head first,
     * and lastReadyFighter and lastReadyEnemy are the index of the last entry. livingFighters and
     * livingEnemies hold the living count at [0] and unit indexes after it.
     */
    public int[] readyFighters;
    public int[] readyEnemies;
    public int[] livingFighters;
    public int[] livingEnemies;
    public int lastReadyFighter;
    public int lastReadyEnemy;
    /**
     * Enemy type pool set by script command 'e'. Random fights pick from all of it, and fights
     * with an actor use entry 0 for the extra enemies.
     */
    public int[] enemyTypes;
    /**
     * Selected target in battle, an enemy index or an ally index for skills that aim at allies. It
     * is -1 while nothing is selected.
     */
    public int targetIndex;
    public int targetFighter;
    /**
     * Fighter gauges by type, created by initBattle. It is static, unlike the enemy gauges in
     * gaugeEnemy.
     */
    public static int[] gaugeArray;
    public int[] gaugeEnemy;
    // Whether it is the player's turn
    public byte turnFlag;
    /**
     * Offsets of the three battle positions. Index i of either side stands at (cellX[i], cellY[i])
     * from its side's origin, stepping 24 px across and 12 px down.
     */
    public final int[] cellX;
    public final int[] cellY;
    /**
     * Battle origins copied from BattleUnit: boardX and boardY for the enemy side, anchorX and
     * anchorY for the party side, as paintBattle uses them.
     */
    public int boardX;
    public int boardY;
    public int anchorX;
    public int anchorY;
    /**
     * Start point and per-step change of the running jump or projectile. deltaX and deltaY are
     * differences between the attacker's and target's cellX and cellY.
     */
    public int centerX;
    public int centerY;
    public int deltaX;
    public int deltaY;
    public int targetX;
    public int targetY;
    public int mapCols;
    public int mapRows;
    public int tilesetCols;
    /**
     * Frames the attack jumps hold at their peak. The jump code counts it down while holding the
     * step back, and resets it to 2 after each jump.
     */
    public int pauseTicks;
    /**
     * ARGB tint for the battle. loadSprites sets it per skill, finishPhase sets it after hits, and
     * endBattle resets it to 0.
     */
    public int overlayColor;
    /**
     * Particle effects. run() updates them and drops finished ones, and paint or paintBattle draws
     * them.
     */
    public Vector effects;
    /**
     * Twelve trail points for skill 6. loadSprites seeds them and paintBattle shifts them every
     * frame.
     */
    int[] trailX;
    int[] trailY;
    /**
     * Set by the result phase. run() then counts dialogTimer down and opens the reward boxes, and
     * endBattle clears it.
     */
    public boolean battleOver;
    public int dialogTimer;
    public boolean battleWon;
    /**
     * Result lines of the last win: rewards first, then level-ups when any member gained a level.
     */
    public String[] rewardLines;
    public String[] levelUpLines;
    static final int MAX_LINES = 5;
    /**
     * Skill ids by member type, five slots each, filled in order by script command 'N'.
     * lastSkillSlot holds the index of the last filled slot, or -1 for none.
     */
    public byte[][] learnedSkills;
    public byte[] lastSkillSlot;
    /**
     * Random battles on this map. Script command 'f' sets it with safeSteps and actionCode, and
     * loadMap turns it off.
     */
    public boolean encountersOn;
    /**
     * Text shown by game-menu entry 3, set by script command 'r'.
     */
    public String noticeText;
    /**
     * Single frame cut by setEffectImage for script command '^'.
     */
    public static Image coverImage;
    public static final int PAGE_COUNT = 7;
    public int areaWidth;
    public int areaX;
    public int areaY;
    public int[] arcX;
    public int[] arcY;
    public int[] arcW;
    public int[] arcH;
    public int[] arcColor;
    public int[][] arcTable;
    public int arcIndex;
    public boolean showArc;
    public int dirTarget;
    public int[] arcColors;
    public boolean showFinal;
    int finalWidth;
    int finalHeight;
    public int dirTimer;
    public int dirStep;
    public boolean dirActive;
    /**
     * Script that runs once the 'm' animation has no pieces left, set by script command 'u'.
     */
    public String afterMessage;
    public static final int ARC_COUNT = 7;
    /**
     * A path of 26 tile coordinates for the 'm' animation. Pieces advance along it, and
     * enemyCounts holds each piece's current index on the path.
     */
    public int[] enemyX;
    public int[] enemyY;
    /**
     * Path index where each of the seven pieces stops. A piece is caught when it rests there and
     * the player presses fire on that tile.
     */
    public int[] enemyTargets;
    /**
     * Seven tiles marked by pathMarker lines and by the coloured ring when the player stands on
     * one.
     */
    public int[] pathX;
    public int[] pathY;
    /**
     * Order in which the pieces enter the path. A caught piece is removed by shifting later
     * entries forward.
     */
    public int[] drawOrder;
    /**
     * Per piece: current path index (-1 when off the path) and whether it is still moving (false
     * once caught).
     */
    public int[] enemyCounts;
    public boolean[] drawnFlags;
    /**
     * animIndex walks the path once per animation step, animTotal is the number of pieces not yet
     * caught, and animCount is how many are on the path.
     */
    public int animIndex;
    public int animTotal;
    public int animCount;
    public Image[] animFrames;
    public boolean animating;
    public boolean dialogOpen;
    public int dialogPage;
    /**
     * Shows the round aim gauge at the top right. Script command 'o' sets it with the aim offsets
     * and image.
     */
    public boolean fastScroll;
    public int aimOffsetX;
    public int aimOffsetY;
    public int aimX;
    public int aimY;
    public Image aimImage;
    /**
     * How many of the player's move directions succeeded on the last move. paint advances the
     * player's tick only when it is 2.
     */
    public int openDirections;
    public int     loadingLines;
    // Settings record: [0] = sound, [1] = vibration
    public static byte[] settingValues = new byte[2];
    public int safeSteps;
    public int actionCode;
    public int stepsSinceBattle;
    public Image pathMarker;
    /**
     * Hint sequence on tile (16, 17). blinkCount steps each time the player enters or leaves it,
     * and paint opens hint boxes or starts the 'm' script at certain counts.
     */
    public Image[] blinkImages;
    public int blinkCount;
    public boolean dragReleased;
    public boolean blinkOn;
    public String[] blinkTexts;
    public String[] hintLines;
    public boolean blinkDirty;
    /**
     * Blocks the game-menu key. loadMap sets it and script command 'y' clears it.
     */
    public boolean menuLocked;
    /**
     * Extra enemies added to the next battle started from an actor, set by script command 'z' and
     * reset by loadMap.
     */
    public int     extraEnemies;
    /**
     * targetsAllies makes the chosen skill heal the party instead of hitting enemies, and
     * targetsAll makes it reach every living unit on that side.
     */
    public boolean targetsAllies;
    /**
     * Per type, true when that fighter should get its command bar the next time it heads
     * readyFighters. updateTick clears it and finishPhase sets it again.
     */
    public boolean[] awaitingCommand;
    public SceneListener sceneListener;
    /**
     * Fighter index that chose defend. calcDamage gives it a quarter more defence on the next
     * enemy hit, then resets this to -1.
     */
    public int defendingFighter;
    public boolean targetsAll;
    public boolean savedEncountersOn;
    /**
     * Map and battle tracks. playMapMusic and playBattleMusic stop one before playing the other.
     */
    public DataFile mapMusic;
    public DataFile battleMusic;
    /**
     * Whether map music has been started once. Later startGame calls do not start it again.
     */
    public boolean initialized;
    // Read by run()'s loop while hideNotify and showNotify set it from the event thread.
    volatile boolean visible;
    /**
     * Negative while a battle runs, which makes hideNotify show the pause box. endBattle resets it
     * to 0.
     */
    byte battleState;
    /**
     * State to return to from the pause box when the canvas comes back.
     */
    byte interruptedState;
    public int tickCount;
    /**
     * State that was showing when the canvas was hidden. showNotify reads it to pick the track,
     * then clears it.
     */
    public byte pausedState;
    public boolean suspended;

    /**
     * Sets up the fields, opens the settings store, starts the game thread, then loads the data
     * tables. Until loadResources sets STATE_TITLE, state still holds its default 0, so the thread
     * only repaints an empty frame.
     */
    public GameCanvas() {
        maxTick = 2;
        menuTimer = 0;
        lastReadyFighter = -1;
        lastReadyEnemy = -1;
        targetIndex = -1;
        targetFighter = -1;
        turnFlag = 0;
        // Slot 0 stands 24 px right and 12 px up from the middle slot, and slot 2 stands 24 px
        // left and 12 px down.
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
        dialogTimer = 0;
        battleWon = true;
        learnedSkills = new byte[3][5];
        lastSkillSlot = new byte[3];
        encountersOn = false;
        noticeText = "";
        arcIndex = -1;
        arcColors = new int[]{1, 125, 255};
        finalWidth = 48;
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
        animIndex = -1;
        animTotal = 7;
        animCount = 0;
        dragReleased = true;
        extraEnemies = 0;
        defendingFighter = -1;
        visible = true;
        tickCount = 0;

        setFullScreenMode(true);
        System.out.println(new StringBuffer().append("000000000====================").append(readResourceHeader("/sms.txt"))
                .toString());
        // Any failure in here keeps settingValues as it stands. If the store never opens, both
        // settings stay 0, which means off.
        try {
            RecordStore settings = RecordStore.openRecordStore("ST", true);
            if (settings.getNumRecords() > 0) {
                settingValues = settings.getRecord(1);
            } else {
                // Sound and vibration start switched on
                settingValues[0] = settingValues[1] = 1;
                settings.addRecord(settingValues, 0, settingValues.length);
            }
            settings.closeRecordStore();
        } catch (Exception ignore) {
        }
        // Shifts the static slot positions 24 px right and down before any equipment menu uses
        // them.
        for (int i = 0; i < markerX.length; i++) {
            markerX[i] += 24;
            markerY[i] += 24;
        }
        // One Game is shared by every canvas and is also the listener that setScene(0) notifies.
        if (game == null) {
            game = new Game();
        }
        sceneListener = game;
        frameMillis = 100;
        gameThread = new Thread(this);
        gameThread.start();

        // Runs on the constructing thread after the game thread has started, so the thread may
        // repaint while the tables are still loading.
        loadResources();
    }

    /**
     * In state 11, that state goes into both pausedState and nextState, the settings menu opens
     * and the main track stops. With a negative battleState, the current state goes to
     * interruptedState and a one-option box is shown in state 38. The menu track then stops.
     * pausedState 11 or 19 tells showNotify which track to restart.
     */
    protected void hideNotify() {
        this.visible = false;
        if (state == STATE_MAP) {
            pausedState = nextState = state;
            showSystemMenu();
            mapMusic.stop();
        } else if (battleState < 0) {
            interruptedState = state;
            pausedState = STATE_BATTLE;
            String[] options = {"\u7ee7\u7eed\u6e38\u620f"};
            confirmMenu = new GridMenu(null, options, 20, 100, 1, 1, 70);
            confirmMenu.centerVertically();
            dirty = false;
            state = STATE_PAUSED;
            battleMusic.stop();
        }
    }

    /**
     * Restarts the track hideNotify stopped, chosen by pausedState, and lets run() tick again.
     * Only in-game states between 10 and STATE_TITLE restart music and repaint.
     */
    protected void showNotify() {
        if (state > 10 && state < STATE_TITLE) {
            if (pausedState == STATE_MAP) {
                mapMusic.play(true);
            } else if (pausedState == STATE_BATTLE) {
                battleMusic.play(true);
            }
            repaint();
        }
        // Cleared so a later hide and show does not restart a track that was not playing.
        pausedState = 0;
        this.visible = true;
    }

    /**
     * color is ARGB, and its top byte sets transparency. A value like hudColor therefore draws
     * partly see-through.
     */
    public static void fillColorRect(Graphics g, int color, int x, int y, int w, int h) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.setARGBColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws each character as a w-wide cell cut from a horizontal strip of glyphs, '0' to '9' then
     * '/', by clipping to the cell and shifting the strip left. dx adds spacing between cells, and
     * the caller's clip is put back at the end.
     */
    public static void drawNumberString(Graphics g, Image numberImage, String number, int x, int y, int w,
                                        int dx) {
        int startX = 0;
        int startY = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < number.length(); i++) {
            // A one-character String hashes to its char code, so k is the character's value; "5"
            // gives 53.
            int k = number.substring(i, i + 1).hashCode();
            startX = i * (w + dx) + x;
            startY = y;
            // '/' is drawn with the glyph after '9'
            if (k == 47) {
                k = 58;
            }
            // Turns the code into a glyph index. With w 6, glyph 3 draws the strip at startX - 18,
            // so under the clip only its fourth cell shows.
            k -= 48;
            g.setClip(startX, startY, w, numberImage.getHeight());
            g.drawImage(numberImage, startX - k * w, startY, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Cuts a sheet into width x height frames. Columns and rows round down, so a partial edge
     * strip is dropped. A negative frameIndex returns every frame. A frameIndex inside the frame
     * range returns a one-element array holding just that frame. A frameIndex past the range
     * returns all frames.
     */
    public static Image[] splitFrames(Image image, int width, int height, int frameIndex) {
        int offset = 0;
        int columns = image.getWidth() / width;
        int rows = image.getHeight() / height;
        Image frames[] = new Image[columns * rows];
        for (int i = 0; i < columns * rows; i++) {
            // Each frame is a new transparent image (DirectUtils with ARGB 0) that the sheet is
            // drawn into at a negative offset.
            frames[i] = DirectUtils.createImage(width, height, 0);
            // offset drops by width per frame, and Java's % keeps the dividend's sign. On a 48-px
            // sheet of 16-px frames, frames 0 to 2 draw the sheet at x 0, -16 and -32, and frame 3
            // at x 0 and y minus one frame height, bringing the second row into view.
            int x = offset % image.getWidth();
            int y = offset / image.getWidth() * height;
            if (frameIndex < 0 || frameIndex != i) {
                Graphics g = frames[i].getGraphics();
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // Only the chosen frame is wanted
                Image[] chosen = new Image[1];
                chosen[0] = DirectUtils.createImage(width, height, 0);
                Graphics g = chosen[0].getGraphics();
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                g = null;
                return chosen;
            }
            offset -= width;
        }
        return frames;
    }

    /**
     * Draws through DirectGraphics so flags such as flipHorizontal or rotate180 apply, which
     * Graphics.drawImage cannot do.
     */
    public static void drawImageArgb(Graphics g, Image mutable, int x, int y, int flags) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(mutable, x, y, Graphics.TOP | Graphics.LEFT, flags);
    }

    /**
     * resName takes priority, and fallback is used only when resName is null. The source is drawn
     * into a new transparent mutable image with FLIP_HORIZONTAL, so the result comes back mirrored
     * left to right.
     */
    public static Image loadCopyImage(ResourceLoader loader, String resName, Image fallback) {
        Image source = null;
        if (resName != null) {
            source = loader.loadImage(resName);
        } else {
            source = fallback;
        }

        Image mutable = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0);
        drawImageArgb(mutable.getGraphics(), source, 0, 0, flipHorizontal);
        source = null;
        // Drops the source before returning so only the flipped copy stays in memory.
        System.gc();
        return mutable;
    }

    /**
     * Stores the choice in settingValues[1] and writes the settings record at once, so it survives
     * a restart.
     */
    public void setVibrateEnabled(boolean vibrate) {
        if (vibrate) {
            settingValues[1] = 1;
        } else {
            settingValues[1] = 0;
        }
        saveSettings();
    }

    /**
     * Also starts or stops map music at once, so mapMusic must already exist when the settings
     * menu calls this.
     */
    public void setSoundEnabled(boolean sound) {
        if (sound) {
            settingValues[0] = 1;
            mapMusic.play(false);
        } else {
            settingValues[0] = 0;
            mapMusic.stop();
        }
        saveSettings();
    }

    /**
     * Overwrites record 1, which the constructor added when the store was empty. Any error leaves
     * the stored record as it was.
     */
    private void saveSettings() {
        try {
            RecordStore settings = RecordStore.openRecordStore("ST", true);
            settings.setRecord(1, settingValues, 0, settingValues.length);
            settings.closeRecordStore();
        } catch (Exception ignore) {
        }
    }

    /**
     * Buzzes for 100 ms at level 100 unless vibration is off. Any error from the device call is
     * ignored.
     */
    private void vibrate() {
        if (settingValues[1] == 0) {
            return;
        }

        try {
            DeviceControl.startVibra(100, 100L);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the file through imageLoader only when its name differs from currentMusic. Calling
     * again with the same name replays the loaded clip.
     */
    public void playMusic(String fileName) {
        // settingValues[0] is 0 while a clip is being swapped or when music is off; no sound is
        // started then.
        if (settingValues[0] == 0) {
            return;
        }
        if (fileName.compareTo(currentMusic) != 0) {

            byte[] data = imageLoader.loadBytes(fileName);
            settingValues[0] = 0;

            if (music != null) {
                music.stop();
            }

            music = null;
            System.gc();

            music = new Sound(data, 1);
            settingValues[0] = 1;
        }
        currentMusic = fileName;
        try {
            // Loop count 1 plays the clip once. Errors from the device are ignored.
            music.play(1);
        } catch (Exception ex) {

        }

    }

    public static void stopMusic() {
        if (music != null) {
            music.stop();
        }
    }

    /**
     * Reads the item, equipment, sprite and skill tables from /ma.pak together with their name and
     * description lists, then switches to STATE_TITLE. Each table's first two bytes are a
     * big-endian row count that sizes the string arrays loadStringPairs fills.
     */
    public void loadResources() {
        archive = new ResourceLoader("/ma.pak");
        splashImage = archive.loadImage("/mo.i");
        itemTable = archive.loadBytes("/g.arm");
        // For example, header bytes 0x00 and 0x1F give 31 rows.
        entryCount = (itemTable[0] << 8) | (itemTable[1] & 255);
        itemNames = new String[entryCount];
        descriptions = new String[entryCount];
        loadStringPairs("/g.ars", entryCount, itemNames, descriptions);
        nameTable = archive.loadBytes("/g1.arm");
        entryCount = (nameTable[0] << 8) | (nameTable[1] & 255);
        armNames = new String[entryCount];
        armDescriptions = new String[entryCount];
        loadStringPairs("/g1.ars", entryCount, armNames, armDescriptions);
        // Each equipment name gets the same fixed suffix, and these names are the purchase grid's
        // tooltips.
        for (int i = 0; i < armNames.length; i++) {
            armNames[i] = new StringBuffer().append(armNames[i]).append("2元")
                    .toString();
        }
        // itemCounts and equipSlots use the fixed count 31, not the table's row count, so addItem
        // rejects ids of 31 and above.
        entryCount = 31;
        itemCounts = new int[entryCount];
        equipSlots = new byte[entryCount];
        spriteTable = archive.loadBytes("/g.spr");
        int count = (spriteTable[0] << 8) | (spriteTable[1] & 255);
        spriteNames = new String[count];
        spriteDescriptions = new String[count];
        loadStringPairs("/g.sps", count, spriteNames, spriteDescriptions);
        skillTable = archive.loadBytes("/g.ski");
        int skillCount = (skillTable[0] << 8) | (skillTable[1] & 255);
        skillNames = new String[skillCount];
        skillDescriptions = new String[skillCount];
        loadStringPairs("/g.sks", skillCount, skillNames, skillDescriptions);
        repaint();
        state = STATE_TITLE;
    }

    /**
     * Called from run() on the fifth title frame. It frees the splash, opens /co.pak, loads the
     * menu art and builds the main menu. With no save, entry 1 is marked noSelection, and paint
     * shows a warning there.
     */
    public void initTitleScreen() {
        splashImage = null;
        System.gc();
        imageLoader = new ResourceLoader("/co.pak");
        // mapMusic is created only once, so returning to the title keeps the same track object.
        if (mapMusic == null) {
            mapMusic = new DataFile("/bg.o");
        }
        archive = new ResourceLoader("/ma.pak");
        backgroundImage = archive.loadImage("/ma.i");
        adImage = archive.loadImage("/ad.i");
        alphabetImage = imageLoader.loadImage("/al.i");
        panelImages = splitFrames(imageLoader.loadImage("/r.i"), 8, 8, -1);
        mainMenu = new GridMenu(null, MAIN_MENU_LABELS, 0, 0, 5, 1, 76);
        mainMenuIndex = 0;
        hasRecord = hasSaveRecord();
        if (!hasRecord) {
            mainMenu.noSelection = 1;
        }
        state = STATE_MAIN_MENU;
    }

    /**
     * Opening with create set makes an empty S1 store if none exists yet. Any error reports false.
     */
    public boolean hasSaveRecord() {
        boolean isSaved = false;
        try {
            RecordStore rms = RecordStore.openRecordStore("S1", true);
            if (rms.getNumRecords() > 0) {
                isSaved = true;
            } else {
                isSaved = false;
            }
            rms.closeRecordStore();
        } catch (Exception ex) {

        }
        return isSaved;
    }

    /**
     * STATE_PREPARE keeps run() in the in-game branch, where no state case matches, while the
     * title images are freed and startGame builds the party.
     */
    public void resetGame(boolean restore) {
        state = STATE_PREPARE;
        backgroundImage = null;
        adImage = null;
        mainMenu = null;
        System.gc();
        startGame(restore);
    }

    /**
     * Game loop. Every frameMillis while visible, in-game states run one script line, movement,
     * timers, effects and battle work, then repaint; title states only animate and repaint.
     */
    public void run() {
        long lastFrameTime = 0L;

        while (true) {
            if (visible) {
                lastFrameTime = System.currentTimeMillis();
                if (state >= STATE_PREPARE && state < STATE_TITLE) {
                    animTick++;
                    // Runs one script line per frame. A command that sets MODE_WAIT or MODE_PLAYER
                    // stops further lines until something sets MODE_SCRIPT again.
                    tick();
                    cursorPhase++;
                    if (infoBoxShown) {
                        infoBoxTicks++;
                    }
                    switch (state) {
                    case STATE_MAP:
                        // A scripted move runs one speed step per tick instead of the held keys.
                        // When it ends, encounters return to savedEncountersOn and the script
                        // resumes.
                        if (scriptedMove) {

                            // With 2 cells of 16 px at speed 4, actionLimit is 7, so the unit
                            // moves 8 times, 32 px, before this test ends the move.
                            if (actionTimer++ > actionLimit) {
                                encountersOn = savedEncountersOn;
                                scriptedMove = false;
                                mode = MODE_SCRIPT;
                                movingUnitId = -1;
                            } else if (movingUnitId == 0) {

                                movePlayer(moveDirection);
                            } else {
                                // A unit other than the player tries each of its move directions
                                // and steps through nudgeUnit on every one canPlace allows. busy
                                // must be set around nudgeUnit, which moves only busy units.
                                BattleUnit unit = findEntry(movingUnitId);
                                unit.setDirection(moveDirection);

                                for (int i = 0; i < unit.moveDirections.length; i++) {
                                    unit.setDirection(unit.moveDirections[i]);
                                    if (canPlace(unit)) {
                                        unit.busy = true;

                                        nudgeUnit(unit, unit.facing);

                                        unit.busy = false;
                                    }
                                }
                                unit.setAnimation(moveDirection);
                            }
                        } else {
                            moveByHeldKeys();
                        }

                        // Every fourth frame the 'm' animation steps. While animIndex is short of
                        // the path end, one more piece enters and every entered piece moves one
                        // index. At the end, pieces leave from the front of drawOrder one per step
                        // while the rest keep moving.
                        if (animating && animTick % 4 == 0) {
                            animIndex++;
                            if (animIndex >= enemyX.length) {
                                animIndex = enemyX.length - 1;
                                animCount--;
                                for (int i = 0; i < animTotal; i++) {
                                    if (i < animTotal - animCount) {
                                        enemyCounts[drawOrder[i]] = -1;
                                    } else {
                                        enemyCounts[drawOrder[i]]++;
                                    }
                                }
                                // With no piece left on the path, animIndex goes back to -1 so the
                                // cycle starts again, and dragReleased allows another catch
                                // attempt.
                                if (animCount <= 0) {
                                    animCount = 0;
                                    animIndex = -1;
                                    dragReleased = true;
                                }
                            } else {
                                animCount++;
                                if (animCount > animTotal) {
                                    animCount = animTotal;
                                }
                                for (int i = 0; i < animCount; i++) {
                                    enemyCounts[drawOrder[i]]++;
                                }
                            }
                            // animTotal drops only when the fire key catches a piece, so the
                            // animation ends after all seven are caught, and afterMessage then
                            // runs.
                            if (animTotal <= 0) {
                                animating = false;
                                animFrames = null;
                                runScript(afterMessage);
                            }
                        }
                        break;
                    case STATE_DIALOG:
                        if (animFrame++ > 3) {
                            animFrame = 0;
                        }
                        break;
                    case STATE_MESSAGE:
                        menuTimer += frameMillis;
                        // A timerLimit of 0 or less keeps the menu open. menuTimer grows by
                        // frameMillis per tick, which is the frame length in milliseconds.
                        if (timerLimit > 0 && menuTimer >= timerLimit) {
                            fadeOut = false;
                            menuTimer = 0;
                            dialogPanel = null;
                            System.gc();
                            mode = MODE_SCRIPT;
                            state = STATE_MAP;
                            // Only STATE_GAME_MENU overrides the return to the map.
                            if (nextState == STATE_GAME_MENU) {
                                state = nextState;
                                gameMenu.activate();
                            }
                        }
                        break;
                    // A positive pendingDx lowers offsetX, moving the view right across the map,
                    // and a negative one raises it. Each axis moves scrollStep per tick.
                    case STATE_CAMERA_MOVE:
                        if (pendingDx > 0) {
                            pendingDx -= scrollStep;
                            offsetX -= scrollStep;
                        }
                        if (pendingDx < 0) {
                            pendingDx += scrollStep;
                            offsetX += scrollStep;
                        }
                        if (pendingDy > 0) {
                            pendingDy -= scrollStep;
                            offsetY -= scrollStep;
                        }
                        if (pendingDy < 0) {
                            pendingDy += scrollStep;
                            offsetY += scrollStep;
                        }
                        if (pendingDx == 0 && pendingDy == 0) {
                            busy = false;
                            mode = MODE_SCRIPT;
                            state = STATE_MAP;
                        }
                        break;
                    default:
                        break;
                    }
                    // Removing an element shifts the next one into index i, so that effect skips
                    // one update this frame.
                    for (int i = 0; i < effects.size(); i++) {
                        if (((Effect) effects.elementAt(i)).finished) {
                            effects.removeElementAt(i);
                        } else {
                            ((Effect) effects.elementAt(i)).update();
                        }
                    }
                    // dirty is set while a battle runs (nextTurn, enterScene), so updateTick
                    // drives gauges and scenes and repaints itself. The fight menu clears dirty
                    // while the player chooses, which pauses the gauges.
                    if (dirty && state != STATE_LOADING) {
                        updateTick();

                    }
                    if (!dirty) {
                        flushFrame();
                    }
                    // After the result phase, dialogTimer counts down from 20 with level-ups or
                    // from 10 without. The reward box opens at 20 and the level-up box at 10, or
                    // the reward or defeat box at 10. At 0 the battle ends.
                    if (battleOver) {

                        clearBattleMenus();

                        if (battleWon) {
                            if (levelUpLines != null) {
                                if (dialogTimer == 20) {
                                    battleMenu = createMenu(rewardLines);
                                } else if (dialogTimer == 10) {
                                    battleMenu = createMenu(levelUpLines);
                                }
                            } else {
                                if (dialogTimer == 10) {
                                    battleMenu = createMenu(rewardLines);
                                }
                            }
                        } else {
                            if (dialogTimer == 10) {
                                String[] text = new String[1];
                                text[0] = defeatMessage;
                                battleMenu = createMenu(text);
                            }
                        }
                        if (dialogTimer == 0) {
                            finishPhase(SCENE_BATTLE_END);

                        }

                        // Keeps counting once finishPhase has cleared battleOver. A key press in
                        // battle sets it to 0, which ends the battle on the next frame.
                        dialogTimer--;
                    }
                } else {
                    switch (state) {
                    // cursorPhase counts title frames. The fifth loads the main menu, so the
                    // splash shows for about half a second at 100-ms frames.
                    case STATE_TITLE:
                        cursorPhase++;
                        if (cursorPhase == 5) {
                            initTitleScreen();
                        }
                        repaint();
                        break;
                    case STATE_MAIN_MENU:
                        animTick++;
                        cursorPhase++;
                        repaint();
                        break;
                    // The help page scrolls one step per frame.
                    case STATE_HELP_TEXT:
                        helpMenu.advanceScroll();
                        repaint();
                        break;
                    default:
                        break;
                    }
                }
                // wait out the rest of the frame
                while (System.currentTimeMillis() - lastFrameTime < frameMillis) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Width in pixels as the sum of charWidth over every character of text.
     */
    public static int measureText(String text, Font font) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            width += font.charWidth(ch);
        }

        return width;
    }

    /**
     * Draws the text four times, one pixel off in each direction, in strokeColor, then once on top
     * in textColor, which gives a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y,
            int strokeColor, int textColor) {
        g.setColor(strokeColor);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);

        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Breaks text into lines for the shared font when the running width reaches maxWidth or at a
     * newline. The character that overflows starts the next line, and newlines are dropped.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int startIndex = 0;
        int lastBreak = 0;
        int lineLength = 0;
        int lineNumber = 0;
        Vector lines = new Vector();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            lineLength += font.charWidth(ch);
            // With maxWidth 100 and 12-px characters, the ninth character brings the width to 108.
            // Eight go on the first line, and the next line starts with the ninth's 12 px.
            if (lineLength >= maxWidth || text.charAt(i) == '\n') {
                lastBreak = i;
                lines.addElement(text.substring(startIndex,
                        lastBreak));
                startIndex = i;
                if (text.charAt(i) == '\n') {
                    startIndex++;
                }

                lineNumber++;
                lineLength = text.charAt(i) == '\n' ? 0 : font.charWidth(ch);
            }
        }

        // Adds the tail after the last break. With no break at all this is the whole text, and an
        // empty text yields no lines.
        if (lastBreak < text.length()) {
            if (text.charAt(lastBreak) == '\n') {
                lastBreak++;
            }
            lines.addElement(text.substring(lastBreak, text.length()));
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Builds a fresh party from the sprite table and runs /var.s to set script variables. Then it
     * either reads the save record into the fields or loads /start.s. Member stats come from
     * sprite columns 2 to 8 of each type's row.
     */
    public void startGame(boolean loadSaveData) {
        if (battleMusic == null) {
            battleMusic = new DataFile("/ft.o");
        }
        restoringSave = loadSaveData;
        // Map music starts only on the first game; later games leave it as it is.
        if (!initialized) {
            mapMusic.play(false);
        }
        initialized = true;

        player = new BattleUnit(0, 0);
        player.controlled = true;

        for (int i = 0; i < 3; i++) {
            memberExp[i] = 0;
            levelExp[i] = 0;
            memberLevel[i] = 1;
            memberHp[i] = spriteStat(i, 2);
            memberMaxHp[i] = memberHp[i];
            memberMp[i] = spriteStat(i, 3);
            memberMaxMp[i] = memberMp[i];
            gaugeSpeed[i] = spriteStat(i, 4);
            gaugeMax[i] = spriteStat(i, 5);
            memberAttack[i] = spriteStat(i, 7);
            memberDefence[i] = spriteStat(i, 8);
        }

        // Starting values that override the table: member type 0 begins at level 2 with 700
        // experience, and type 2 gets 200 MP.
        memberLevel[0] = 2;
        memberExp[0] = 700;
        levelExp[0] = 1333;
        memberMp[2] = 200;
        memberMaxMp[2] = 200;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                learnedSkills[i][j] = -1;
            }
            lastSkillSlot[i] = -1;
        }
        adImage = imageLoader.loadImage("/ad.i");
        arrowImage = imageLoader.loadImage("/al.i");

        offsetY = offsetX = 0;

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                equipTable[i][j] = -1;
            }
        }

        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
            equipSlots[i] = -1;
        }

        // Must come before the save is read. It clears flags and runs /var.s to the end, and the
        // saved flags then overwrite those defaults.
        loadVariables();
        if (loadSaveData) {
            try {
                RecordStore rms = RecordStore.openRecordStore("S1", true);
                if (rms.getNumRecords() > 0) {

                    // MODE_PLAYER keeps tick() from running anything while the record is read on
                    // this thread.
                    mode = MODE_PLAYER;
                    scriptLines.removeAllElements();
                    loadingLines = 0;
                    System.gc();
                    loadedScene = " ";
                    flushFrame();
                    // Fields are read in exactly the order saveGame writes them, so a change to
                    // one must be made to both.
                    byte[] buffer = rms.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                    DataInputStream dis = new DataInputStream(bais);

                    // The flag count comes from the record; saveGame writes varCount there.
                    int flagCount = dis.readShort();
                    for (int i = 0; i < flagCount; i++) {
                        flags[i] = dis.readInt();
                    }
                    offsetX = dis.readShort();
                    offsetY = dis.readShort();
                    player.x = dis.readShort();
                    player.y = dis.readShort();
                    player.drawX = dis.readShort();
                    player.drawY = dis.readShort();
                    player.facing = dis.readByte();

                    lastOffsetX = offsetX;
                    lastOffsetY = offsetY;

                    // Each name is one length byte followed by bytes in the platform's default
                    // encoding, as saveGame writes them.
                    int length = dis.readByte();
                    byte[] bName = new byte[length];
                    dis.read(bName);
                    heroName = new String(bName);

                    length = dis.readByte();
                    byte[] bCurScene = new byte[length];
                    dis.read(bCurScene);
                    String curScene = new String(bCurScene);
                    gold = dis.readInt();
                    for (int i = 0; i < itemCounts.length; i++) {
                        itemCounts[i] = dis.readInt();
                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 5; j++) {
                            equipTable[i][j] = dis.readByte();
                        }
                        for (int j = 0; j < 5; j++) {
                            learnedSkills[i][j] = dis.readByte();
                        }
                        lastSkillSlot[i] = dis.readByte();
                        memberExp[i] = dis.readInt();
                        levelExp[i] = dis.readInt();
                        memberLevel[i] = dis.readByte();
                        memberHp[i] = dis.readInt();
                        memberMaxHp[i] = dis.readInt();
                        memberMp[i] = dis.readInt();
                        memberMaxMp[i] = dis.readInt();
                        gaugeSpeed[i] = dis.readInt();
                        gaugeMax[i] = dis.readInt();
                        memberAttack[i] = dis.readInt();
                        memberDefence[i] = dis.readInt();
                        for (int j = 0; j < 16; j++) {
                            this.positionHistory[j][i] = dis.readShort();
                        }
                    }
                    // Copies of the saved position. The scene's scripts run next and place the
                    // player, and script command 'I' then puts these values back.
                    savedPlayerX = player.x;
                    savedPlayerY = player.y;
                    savedDrawX = player.drawX;
                    savedDrawY = player.drawY;
                    savedFacing = player.facing;
                    scriptLine = 0;

                    // Queues two script lines instead of reading a file: 'M' reopens the saved
                    // scene archive, then '6' loads the saved map script. tick() runs both once
                    // mode is MODE_SCRIPT.
                    scriptLines.addElement(new StringBuffer().append("M")
                            .append(heroName).toString());
                    scriptLines.addElement(new StringBuffer().append("6")
                            .append(curScene).toString());

                    dis.close();
                    buffer = null;
                    bName = null;
                    bCurScene = null;
                    bais = null;
                    dis = null;
                    rms.closeRecordStore();
                    rms = null;
                    System.gc();
                    mode = MODE_SCRIPT;
                    return;
                } else {
                    // With no record, nothing is queued. tick() finds no lines and hands control
                    // to the player.
                    mode = MODE_SCRIPT;
                    rms.closeRecordStore();
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // New game: the start script builds the first scene from the default archives.
            loadScript(imageLoader, "/start.s");
        }
    }

    /**
     * Serialises flags, camera, player position, scene names, gold, items and each type's
     * equipment, skills, stats and history column, in the order startGame reads them. It then
     * replaces S1 and shows a short message for success or failure.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // varCount is written first so the loader knows how many flag values follow.
            dos.writeShort(varCount);
            for (int i = 0; i < varCount; i++) {
                dos.writeInt(flags[i]);
            }

            dos.writeShort(offsetX);
            dos.writeShort(offsetY);
            dos.writeShort(player.x);
            dos.writeShort(player.y);
            dos.writeShort(player.drawX);
            dos.writeShort(player.drawY);
            dos.writeByte(player.facing);
            // the loader reads this many bytes back, so store the byte count
            byte[] nameBytes = heroName.getBytes();
            dos.writeByte(nameBytes.length);
            dos.write(nameBytes);
            // currentMapFile is the script that loaded the current map. The loader runs it again
            // through a '6' line.
            byte[] mapBytes = currentMapFile.getBytes();
            dos.writeByte(mapBytes.length);
            dos.write(mapBytes);
            dos.writeInt(gold);
            for (int i = 0; i < itemCounts.length; i++) {
                dos.writeInt(itemCounts[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    dos.writeByte(equipTable[i][j]);
                }
                for (int j = 0; j < 5; j++) {
                    dos.writeByte(learnedSkills[i][j]);
                }
                dos.writeByte(lastSkillSlot[i]);
                dos.writeInt(memberExp[i]);
                dos.writeInt(levelExp[i]);
                dos.writeByte(memberLevel[i]);
                dos.writeInt(memberHp[i]);
                dos.writeInt(memberMaxHp[i]);
                dos.writeInt(memberMp[i]);
                dos.writeInt(memberMaxMp[i]);
                dos.writeInt(gaugeSpeed[i]);
                dos.writeInt(gaugeMax[i]);
                dos.writeInt(memberAttack[i]);
                dos.writeInt(memberDefence[i]);
                for (int j = 0; j < 16; j++) {
                    dos.writeShort(this.positionHistory[j][i]);
                }
            }
            // The store is recreated so that the only record is always record id 1, which is the
            // id startGame reads. The old one goes only once the new record is built.
            RecordStore.deleteRecordStore("S1");
            RecordStore rms = RecordStore.openRecordStore("S1", true);
            byte[] buf = baos.toByteArray();
            try {
                rms.addRecord(buf, 0, buf.length);
            } finally {
                rms.closeRecordStore();
            }
            rms = null;
            baos.close();
            baos = null;
            dos.close();
            dos = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            showMessage("保存失败", 800);
            return;
        }
        hasRecord = true;
        showMessage("游戏已保存", 800);
    }

    /**
     * Empties actors, party and the image cache. Script command 'M' calls it because cached frames
     * came from the archive it is about to replace.
     */
    public static void clearCaches() {
        actors.removeAllElements();
        party.removeAllElements();
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * Returns the frames of fileName from a cache keyed by file name, splitting the sheet on first
     * use or after evictImage freed it. The frame size matters only when the sheet is split, so a
     * later call with other sizes gets the first cut.
     */
    public static Image[] loadCachedImages(ResourceLoader loader, String fileName,
            int frameWidth, int frameHeight) {
        int index = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (fileName.compareTo(cacheKeys[i]) == 0) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            cacheKeys[cacheCount] = fileName;
            cacheImages[cacheCount] = splitFrames(loader
                    .loadImage(fileName), frameWidth, frameHeight, -1);

            cacheCount++;
            return cacheImages[cacheCount - 1];
        }

        if (cacheImages[index] == null) {
            cacheImages[index] = splitFrames(loader.loadImage(fileName), frameWidth, frameHeight,
                    -1);

        }

        return cacheImages[index];
    }

    /**
     * Frees the frames of one file but keeps its key, so loadCachedImages reloads into the same
     * slot. endBattle uses it for each enemy's sprite sheet.
     */
    public void evictImage(String fileName) {

        int index = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (fileName.compareTo(cacheKeys[i]) == 0) {
                index = i;
                break;
            }
        }

        if (index != -1 && cacheImages[index] != null) {
            cacheImages[index] = null;
            System.gc();
        }
    }

    public int nextLevelExp(int i) {

        // Levels 0, 1 and 2 return fixed values. Higher levels scale levelExp by a factor that
        // shrinks per tier: at level 3 with 1333, the result is 1333 * 200 / 105 = 2539.
        if (memberLevel[i] == 0) {
            return 100;
        } else if (memberLevel[i] == 1) {
            return 400;
        } else if (memberLevel[i] == 2) {
            return 1000;
        } else if (memberLevel[i] > 2 && memberLevel[i] < 7) {
            return levelExp[i] * (200 - (memberLevel[i] - 3) * 10) / 105;
        } else if (memberLevel[i] >= 7 && memberLevel[i] <= 10) {
            return levelExp[i] * (175 - (memberLevel[i] - 6) * 8) / 105;
        } else if (memberLevel[i] >= 11 && memberLevel[i] < 20) {
            return levelExp[i] * (155 - (memberLevel[i] - 10) * 5) / 102;
        } else if (memberLevel[i] >= 20 && memberLevel[i] < 30) {
            return levelExp[i] * (130 - (memberLevel[i] - 19) * 2) / 105;
        } else {
            return levelExp[i] * 102 / 100;
        }
    }

    /**
     * Raises member type i one level. levelExp becomes the next threshold, worn bonuses come off,
     * base stats grow by a percentage per type, bonuses go back on, and HP and MP refill.
     */
    public void levelUp(int i) {
        // The threshold uses the old level. A member at level 2 gets levelExp 1000, then at level
        // 3 the next threshold is 1000 * 200 / 105 = 1904.
        levelExp[i] = nextLevelExp(i);
        memberLevel[i]++;
        int[] attrs = new int[4];
        int divisor = 100;
        switch (i) {
        case 0:
            attrs[0] = 105;
            attrs[1] = 102;
            attrs[2] = 105;
            attrs[3] = 104;
            break;
        case 1:
            attrs[0] = 104;
            attrs[1] = 102;
            attrs[2] = 104;
            attrs[3] = 103;
            break;
        case 2:
            attrs[0] = 103;
            attrs[1] = 104;
            attrs[2] = 103;
            attrs[3] = 102;
            break;
        default:
            break;
        }
        // Bonuses come off first so the percentage applies to base stats only. Only slots 0 to 3
        // are taken off and put back.
        for (int j = 0; j < 4; j++) {
            applyBonus(i, equipTable[i][j], j, -1);
        }
        // High levels replace the per-type factors. At level 95 every stat scales by 121/120, so
        // 240 HP becomes 242.
        if (memberLevel[i] > 40 && memberLevel[i] <= 50) {
            attrs[0] = 101;
            attrs[1] = 101;
            attrs[2] = 101;
            attrs[3] = 101;
        } else if (memberLevel[i] >= 50 && memberLevel[i] < 60) {
            int base = 108;
            attrs[0] = base;
            attrs[1] = base;
            divisor += 5;
            attrs[2] = base;
            attrs[3] = base;
        } else if (memberLevel[i] >= 70 && memberLevel[i] < 90) {
            int base = 108;
            attrs[0] = base;
            attrs[1] = base;
            divisor += 6;
            attrs[2] = base;
            attrs[3] = base;
        } else if (memberLevel[i] >= 90 && memberLevel[i] < 120) {
            int base = 121;
            attrs[0] = base;
            attrs[1] = base;
            divisor = 120;
            attrs[2] = base;
            attrs[3] = base;
        } else if (memberLevel[i] >= 120) {
            int base = 201;
            attrs[0] = base;
            attrs[1] = base;
            divisor = 200;
            attrs[2] = base;
            attrs[3] = base;
        }
        // Factors are percentages over divisor. With attrs 105 and divisor 100, an attack of 200 becomes
        // 210. Integer division floors, so an attack of 19 stays 19.
        memberMaxHp[i] = memberMaxHp[i] * attrs[0] / divisor;
        memberMaxMp[i] = memberMaxMp[i] * attrs[1] / divisor;
        memberAttack[i] = memberAttack[i] * attrs[2] / divisor;
        memberDefence[i] = memberDefence[i] * attrs[3] / divisor;
        for (int j = 0; j < 4; j++) {
            applyBonus(i, equipTable[i][j], j, 1);
        }
        memberHp[i] = memberMaxHp[i];
        memberMp[i] = memberMaxMp[i];

    }

    /**
     * Leftmost tile column in view, from the camera offset. It is 0 before a map sets cellWidth;
     * with offsetX -40 and 16-px tiles it is 2.
     */
    public final int getScrollColumn()
  {
    if (cellWidth <= 0) {
      return 0;
    }
    return Math.abs(offsetX) / cellWidth;
  }

    public final int getScrollRow()
  {
    if (cellHeight <= 0) {
      return 0;
    }
    return Math.abs(offsetY) / cellHeight;
  }

    /**
     * One extra column is drawn unless the view ends exactly at the map's right edge, since a
     * partial scroll shows parts of viewCols + 1 tiles.
     */
    public final int getViewColumns()
  {
    if (mapWidth * cellWidth + offsetX == screenWidth) {
      return viewCols;
    }
    return viewCols + 1;
  }

    public final int getViewRows()
  {
    // Same rule as getViewColumns, for the bottom edge.
    if (mapHeight * cellHeight + offsetY == screenHeight) {
      return viewRows;
    }
    return viewRows + 1;
  }

    public final byte cellValue(int col, int row, int layer)
  {
    // Each cell holds two bytes, one per layer, after a 4-byte header. With mapWidth 20, cell (3,
    // 2) on layer 1 is at (20*2 + 3)*2 + 1 + 4 = 91. Math.abs folds negative bytes to positive,
    // except -128, which comes back as -128 after the cast.
    return (byte)Math.abs(mapData[((mapWidth * row + col) * 2 + layer + 4)]);
  }

    public final byte[] tileBytes(int col, int row)
  {
    byte[] result = new byte[2];
    // Assumes two layers per cell, the same stride cellValue uses and the value bytesPerCell starts
    // with.
    int index = (this.mapWidth * row + col) * 2 + 4;
    result[0] = ((byte)Math.abs(mapData[index]));
    result[1] = ((byte)Math.abs(mapData[(index + 1)]));
    return result;
  }

    /**
     * Next byte of mapData at readPos, moving readPos on. Bytes are signed, so values above 127
     * come back negative.
     */
    public byte readByte()
  {
    byte value = mapData[readPos];
    readPos += 1;
    return value;
  }


    /**
    * Resets scene, input and party state before reading the file. readPos must be 0 before the
    * header is read. Paths other than /0.m to /10.m leave game.level unchanged.
    */
    public boolean loadMap(String path, String tileset)
  {
    if (path.compareTo("/0.m") == 0) {
      game.level = 1;
    } else if (path.compareTo("/1.m") == 0) {
      game.level = 2;
    } else if (path.compareTo("/2.m") == 0) {
      game.level = 3;
    } else if (path.compareTo("/3.m") == 0) {
      game.level = 4;
    } else if (path.compareTo("/4.m") == 0) {
      game.level = 5;
    } else if (path.compareTo("/5.m") == 0) {
      game.level = 6;
    } else if (path.compareTo("/6.m") == 0) {
      game.level = 7;
    } else if (path.compareTo("/7.m") == 0) {
      game.level = 8;
    } else if (path.compareTo("/8.m") == 0) {
      game.level = 9;
    } else if (path.compareTo("/9.m") == 0) {
      game.level = 10;
    } else if (path.compareTo("/10.m") == 0) {
      game.level = 11;
    }
    // MODE_WAIT holds the script while the map loads. MODE_SCRIPT is set again at the end so the
    // next line runs.
    mode = MODE_WAIT;
    backBuffer = null;
    mapRowBuffer = null;
    System.gc();
    menuLocked = true;
    effects.removeAllElements();
    moveRightHeld = false;
    moveLeftHeld = false;
    moveDownHeld = false;
    moveUpHeld = false;
    keyFireHeld = false;
    scriptedMove = false;
    encountersOn = false;
    offsetY = 0;
    offsetX = 0;
    extraEnemies = 0;
    coverImage = null;
    aimImage = null;
    System.gc();
    // currentMapFile becomes the script that issued this load, which saveGame stores for
    // reloading.
    currentMapFile = scriptName;
    eventNames = null;
    resetScene();
    System.gc();
    idCounter = 0;
    // The party is rebuilt from the player alone. Members who had joined are re-added at the end
    // of this method from their flags.
    resetParty();
    actors.addElement(player);
    party.addElement(player);
    player.init();
    readPos = 0;
    // The map file comes from the current scene archive, so a scene's 'M' command must come before
    // its '3'.
    mapData = archive.loadBytes(path);
    // header: columns, rows, tile width, tile height; the tile layers follow
    mapWidth = readByte();
    mapHeight = readByte();
    cellWidth = readByte();
    cellHeight = readByte();
    // Skips the tile layers, which are read later in place through cellValue. This must match the
    // stride used there: with bytesPerCell 2, a 20x15 map skips 600 bytes.
    readPos += mapWidth * mapHeight * bytesPerCell;
    // exit table: two-byte tile index, name length, name bytes
    byte exitCount = readByte();
    eventNames = new String[exitCount];
    exitTiles = new int[exitCount];
    int index = 0;
    for (int k = 0; k < exitCount; k++)
    {
      // Big-endian tile index: bytes 0x01 and 0x05 give 261, which is tile (1, 13) on a 20-wide
      // map.
      int tile = readByte() << 8 | readByte() & 0xFF;
      byte nameLength = readByte();
      exitTiles[index] = tile;
      // Names are decoded with the platform's default encoding.
      String name = new String(mapData, readPos, nameLength);
      readPos += nameLength;
      eventNames[index] = name;
      index++;
    }
    this.currentText = tileset;
    if (currentTileset == null) {
      loadTileset(tileset);
    } else if (currentTileset.compareTo(tileset) != 0) {
      loadTileset(tileset);
    }
    // With a 128-px screen and 16-px tiles, 8 columns fit, and the buffers hold 9 so partial tiles
    // show at both edges.
    viewCols = (screenWidth / cellWidth);
    viewRows = (screenHeight / cellHeight);
    backBuffer = Image.createImage((viewCols + 1) * cellWidth, (viewRows + 1) * cellHeight);
    mapRowBuffer = Image.createImage((viewCols + 1) * cellWidth, cellHeight);
    lastOriginY = 0;
    lastOriginX = 0;
    mode = MODE_SCRIPT;
    // Members of type 1 or 2 whose flag is 2 (fully joined) are recreated on the player's tile,
    // since resetParty dropped them.
    if (valueOfName("R1") == 2) {
      addActor(1, 7, player.x / cellWidth, player.y / cellHeight, true, true, null, null);
    }
    if (valueOfName("R2") == 2) {
      addActor(2, 7, player.x / cellWidth, player.y / cellHeight, true, true, null, null);
    }
    return true;
  }


    /**
    * Uses cellWidth and cellHeight, so it only splits correctly after a map header has been read.
    * Falls back to imageLoader when archive has no such image.
    */
    public void loadTileset(String path)
  {
    mapImages = null;
    System.gc();
    Image image = archive.loadImage(path);
    if (image == null) {
      image = imageLoader.loadImage(path);
    }
    mapImages = splitFrames(image, cellWidth, cellHeight, -1);
    image = null;
    System.gc();
  }


    /**
     * Index of the exit entry for this tile, skipping names that script command 'S' has cleared,
     * or -1 if none.
     */
    public int findExit(int tile)
  {
    for (int k = 0; k < exitTiles.length; k++) {
      if ((tile == exitTiles[k]) && (eventNames[k] != null)) {
        return k;
      }
    }
    return -1;
  }


    // left soft key, fire key or the '5' key
    public static boolean isConfirmKey(int key)
  {
    if ((key != KEY_SOFT_LEFT) && (key != key5) && (key != KEY_FIRE)) {
      return false;
    }
    return true;
  }

    /**
     * Runs on the event thread and dispatches by state. Most states forward the key to their open
     * GridMenu and treat SOFT_RIGHT as back. Battle handling sets busy while it works so further
     * keys are dropped.
     */
    public void keyPressed(int key)
  {
    if (busy) {
      return;
    }
    switch (state)
    {
    case STATE_MAP: 
      // Keys are ignored on the map until a scripted move ends.
      if (scriptedMove) {
        return;
      }
      switch (key)
      {
      case KEY_SOFT_RIGHT: 
        showSystemMenu();
        nextState = STATE_MAP;
        break;
      // Builds the icon bar along the bottom from /i.i. menuLocked keeps it closed until the
      // script allows it.
      case KEY_SOFT_LEFT: 
        {
          if (menuLocked) {
            break;
          }
          menuBackground = imageLoader.loadImage("/la.i");
          Image[] images = splitFrames(imageLoader.loadImage("/i.i"), 12, 15, -1);
          gameMenu = new GridMenu(images, 0, screenHeight - 25, 1, 5);
          gameMenu.cellWidth = 20;
          gameMenu.tooltips = GAME_MENU;
          gameMenu.centerHorizontally();
          gameMenu.showFrame = false;
          gameMenu.cursorImages = splitFrames(imageLoader.loadImage("/ib.i"), 18, 21, -1);
          gameMenu.icons = images;
          state = STATE_GAME_MENU;
          break;
        }
      case KEY_FIRE: 
      case key5: 
        // Fire works only while the player has control. It talks to the actor bumped last, turning
        // it to face the player if turnable, then checks the probed tile for an exit script.
        if (mode == MODE_PLAYER)
        {
          if ((!blocked) && (findEntry(currentEntity) != null) && (fightMenu == null) && (findEntry(currentEntity).hp > 0))
          {
            if (findEntry(currentEntity).turnable) {
              findEntry(currentEntity).setDirection(player.facing);
            }
            if (findEntry(currentEntity).script != null) {
              loadScript(archive, findEntry(currentEntity).script);
            }
            mode = MODE_SCRIPT;
          }
          if ((cursorTile >= 0) && (cursorTile < mapWidth * mapHeight))
          {
            int exit = findExit(cursorTile);
            if (exit > -1)
            {
              nextState = state;
              // No case matches STATE_PREPARE, so keys are ignored while the exit script runs.
              // The previous state is restored afterwards.
              state = STATE_PREPARE;
              loadScript(archive, new StringBuffer().append("/").append(eventNames[exit]).toString());
              state = nextState;
              mode = MODE_SCRIPT;
            }
          }
        }
        // During the 'm' animation, fire catches a piece resting on its stop tile under the
        // player's feet. The piece is marked caught and drawOrder closes the gap, lowering
        // animTotal and animCount. dragReleased allows one attempt per cycle.
        if ((animating) && (dragReleased))
        {
          dragReleased = false;
          // The player's tile is taken from the middle of the sprite's bottom edge.
          int playerCellX = (player.x + player.width / 2) / cellWidth;
          int playerCellY = (player.y + player.height) / cellHeight;
          // At the end of the path the pieces on it are the last animCount entries of drawOrder;
          // before that they are the first animCount.
          if ((animIndex == enemyX.length - 1) && (animCount < animTotal))
          {
            for (int slot = animTotal - animCount; slot < animTotal; slot++) {
              if ((enemyCounts[drawOrder[slot]] == enemyTargets[drawOrder[slot]]) && (playerCellX == enemyX[enemyTargets[drawOrder[slot]]]) && (playerCellY == enemyY[enemyTargets[drawOrder[slot]]]))
              {
                drawnFlags[drawOrder[slot]] = false;
                for (int shift = slot; shift < animTotal - 1; shift++)
                {
                  drawOrder[shift] = drawOrder[(shift + 1)];
                  enemyCounts[drawOrder[shift]] += 1;
                }
                animTotal -= 1;
                animCount -= 1;
              }
            }
          }
          else
          {
            for (int slot = 0; slot < animCount; slot++) {
              if ((enemyCounts[drawOrder[slot]] == enemyTargets[drawOrder[slot]]) && (playerCellX == enemyX[enemyTargets[drawOrder[slot]]]) && (playerCellY == enemyY[enemyTargets[drawOrder[slot]]]))
              {
                drawnFlags[drawOrder[slot]] = false;
                for (int shift = slot; shift < animCount - 1; shift++)
                {
                  drawOrder[shift] = drawOrder[(shift + 1)];
                  enemyCounts[drawOrder[shift]] += 1;
                }
                animTotal -= 1;
                animCount -= 1;
              }
            }
          }
        }
        break;
      // The pad is turned 45 degrees: right means down-right, left means up-left, down means
      // down-left and up means up-right, matching the 9, 1, 7 and 3 keys.
      case KEY_RIGHT_ARROW: 
      case key9: 
        moveDownHeld = true;
        moveRightHeld = true;
        break;
      case KEY_LEFT_ARROW: 
      case key1: 
        moveUpHeld = true;
        moveLeftHeld = true;
        break;
      case KEY_DOWN_ARROW: 
      case key7: 
        moveDownHeld = true;
        moveLeftHeld = true;
        break;
      case KEY_UP_ARROW: 
      case key3: 
        moveUpHeld = true;
        moveRightHeld = true;
        break;
      // Shows popup kind 4, whose next key press opens the purchase grid.
      case KEY_POUND: 
        showPopup("\u6309\uff03\u952e\u53ef\u4ee5\u5feb\u901f\u6253\u5f00\u8d2d\u4e70\u7269\u54c1\u548c\u88c5\u5907\u83dc\u5355\uff0c\u6309\u786e\u5b9a\u952e\u8d2d\u4e70\u3002\u8bf7\u6309\u4efb\u610f\u952e\uff01", 4);
        break;
      }
      break;
    // Confirm, down or 8 pages forward two lines. Past the last line the dialog closes and the
    // script resumes on the map.
    case STATE_DIALOG: 
      if ((!isConfirmKey(key)) && (key != KEY_DOWN_ARROW) && (key != key8)) {
        break;
      }
      dialogStep += 2;
      if (dialogStep >= speechLines.length)
      {
        nextState = STATE_DIALOG;
        mode = MODE_SCRIPT;
        state = STATE_MAP;
      }
      break;
    // Any key closes the message and gives focus back to the skill or game menu it covered. With
    // no system menu and no game menu open, it returns to the map instead of nextState.
    case STATE_MESSAGE: 
      if (skillMenu != null) {
        skillMenu.activate();
      }
      if ((nextState == STATE_GAME_MENU) && (gameMenu != null)) {
        gameMenu.activate();
      }
      dialogPanel = null;
      menuTimer = 0;
      mode = MODE_SCRIPT;
      System.gc();
      state = nextState;
      if ((systemMenu == null) && (gameMenu == null)) {
        state = STATE_MAP;
      }
      break;
    case STATE_GAME_MENU: 
      gameMenu.handleKey(key);
      if (key == KEY_SOFT_RIGHT)
      {
        menuBackground = null;
        gameMenu = null;
        state = STATE_MAP;
      }
      break;
    case STATE_SYSTEM_MENU: 
      systemMenu.handleKey(key);
      if (key == KEY_SOFT_RIGHT)
      {
        systemMenu = null;
        System.gc();
        if (gameMenu != null) {
          gameMenu.activate();
        }
        state = nextState;
      }
      break;
    // Once a target is selected, up and down move it through moveSelection, SOFT_RIGHT cancels
    // back to the command bar, and confirm starts the attack scene. Otherwise keys go to the fight
    // menu.
    case STATE_BATTLE: 
      {
        if (battleOver)
        {
          dialogTimer = 0;
          break;
        }
        boolean handled = false;
        busy = true;
        moveSelection(battleUnits, key);
        if ((targetIndex != -1) && (fightMenu != null))
        {
          switch (key)
          {
          case KEY_SOFT_RIGHT: 
            releaseSelection(targetsAllies);
            fightMenu.enabled = true;
            fightMenu.active = true;
            dirty = true;
            break;
          case KEY_SOFT_LEFT: 
          case KEY_FIRE: 
          case key5: 
            busy = true;
            handled = true;
            battleUnits[targetIndex].selected = false;
            fightMenu = null;
            System.gc();
            dirty = true;
            enterScene(SCENE_FIGHTER_ATTACK);
            break;
          }
        }
        if (handled) {
          break;
        }
        if ((fightMenu != null) && (fightMenu.active)) {
          fightMenu.handleKey(key);
        }
        busy = false;
        break;
      }
    // Up and down pick a slot, left and right change the worn item through shiftEquipSlot, and
    // each change rebuilds the info box with the item's level check. SOFT_LEFT shows the next
    // member and SOFT_RIGHT frees the screen's images.
    case STATE_EQUIPMENT: 
      equipmentMenu.handleKey(key);
      if ((key == KEY_UP_ARROW) || (key == key2) || (key == KEY_DOWN_ARROW) || (key == key8) || (key == KEY_LEFT_ARROW) || (key == key4) || (key == KEY_RIGHT_ARROW) || (key == key6))
      {
        infoBoxTicks = 0;
        if ((key != KEY_LEFT_ARROW) && (key != key4))
        {
          if ((key != KEY_RIGHT_ARROW) && (key != key6)) {
            selectedSlot = equipmentMenu.getSelectedIndex();
          } else {
            shiftEquipSlot(1);
          }
        }
        else {
          shiftEquipSlot(-1);
        }
        // Equipment is stored by member type, so the member shown is turned into its type first.
        byte role = getPlayer(partyIndex).typeIndex;
        byte item = equipTable[role][selectedSlot];
        if ((item >= 0) && (item < itemCounts.length))
        {
          if (infoBox != null) {
            infoBox = null;
          }
          // Column 4 of an item row is its required level. The box's state is -1 when the member's
          // level meets it and 1 otherwise, and the text reports success or failure to match.
          int requiredLevel = itemStat(item, 4);
          String header = new StringBuffer().append(itemNames[item]).append("\uff1a").append(descriptions[item]).append("\n").append("\u7b49\u7ea7\u8981\u6c42\uff1a").append(requiredLevel).append("\n").toString();
          int tone = 1;
          String text;
          if (memberLevel[role] >= requiredLevel)
          {
            tone = -1;
            text = new StringBuffer().append(header).append("\u88c5\u5907\u4f7f\u7528\u6210\u529f").toString();
          }
          else
          {
            text = new StringBuffer().append(header).append("\u88c5\u5907\u4f7f\u7528\u5931\u8d25").toString();
          }
          // Wrapped to 100 px so it fits the 115-px box built next.
          String[] lines = wrapText(text, 100);
          infoBox = new GridMenu(null, lines, 0, 0, lines.length, 1, 115);
          infoBox.active = false;
          infoBox.state = ((byte)tone);
          equipmentMenu.activate();
          infoBoxShown = true;
        }
        else
        {
          infoBox = null;
        }
        updateEquipSlots(partyIndex);
      }
      if (key == KEY_SOFT_LEFT)
      {
        infoBox = null;
        partyIndex += 1;
        if (partyIndex >= party.size()) {
          partyIndex = 0;
        }
        updateEquipSlots(partyIndex);
        break;
      }
      if (key == KEY_SOFT_RIGHT)
      {
        for (int k = 0; k < frameImages.length; k++) {
          frameImages[k] = null;
        }
        for (int k = 0; k < cachedIcons.length; k++) {
          cachedIcons[k] = null;
        }
        numberImage = null;
        infoBox = null;
        partyIndex = 0;
        System.gc();
        state = STATE_GAME_MENU;
        gameMenu.activate();
      }
      break;
    // The target list for an item. SOFT_RIGHT goes back to the item list without using the item.
    case STATE_ITEM_TARGET: 
      targetMenu.handleKey(key);
      if (key == KEY_SOFT_RIGHT)
      {
        itemPanel.activate();
        if (targetMenu != null) {
          targetMenu = null;
        }
        state = STATE_ITEM_LIST;
      }
      repaint();
      break;
    // SOFT_RIGHT returns to whatever screen opened the list, battle or game menu, giving its menu
    // focus again.
    case STATE_ITEM_LIST: 
      itemPanel.handleKey(key);
      if (key == KEY_SOFT_RIGHT)
      {
        if (itemPanel != null) {
          itemPanel = null;
        }
        frameImages[1] = null;
        numberImage = null;
        System.gc();
        state = nextState;
        if (state == STATE_BATTLE)
        {
          fightMenu.activate();
          dirty = true;
        }
        if (state == STATE_GAME_MENU) {
          gameMenu.activate();
        }
        return;
      }
      // Rebuilding the icons also repacks equipSlots from the current counts.
      if (key == KEY_POUND) {
        itemPanel.icons = collectItemIcons();
      }
      break;
    // The first confirm picks a skill. Without enough MP a message shows; otherwise the first
    // living unit is selected, or every unit for area skills, among the party for skills 0 and 1.
    // The second confirm spends the MP and starts SCENE_SKILL.
    case STATE_BATTLE_SKILLS: 
      {
        skillMenu.handleKey(key);
        BattleUnit[] targets = battleUnits;
        if (key == KEY_SOFT_RIGHT)
        {
          if (targetIndex != -1)
          {
            releaseSelection(targetsAllies);
            skillMenu.active = true;
            skillMenu.enabled = true;
            targetsAll = false;
            targetsAllies = false;
            state = STATE_BATTLE_SKILLS;
          }
          else
          {
            skillMenu = null;
            fightMenu.activate();
            dirty = true;
            state = STATE_BATTLE;
          }
          System.gc();
        }
        else if ((isConfirmKey(key)) && (skillMenu.getSelectedIndex() >= 0) && (learnedSkills[allFighters[readyFighters[0]].typeIndex][skillMenu.getSelectedIndex()] >= 0))
        {
          // Entries of -1 are empty slots; skillStat column 2 of the skill row is its MP cost.
          skillId = learnedSkills[allFighters[readyFighters[0]].typeIndex][skillMenu.getSelectedIndex()];
          if (memberMp[allFighters[readyFighters[0]].typeIndex] < skillStat(skillId, 2))
          {
            showMessage("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6b66\u672f\uff01", 1000);
            skillMenu.activate();
            state = STATE_BATTLE_SKILLS;
          }
          else
          {
            busy = true;
            if (targetIndex == -1)
            {
              boolean searching = true;
              int index = 0;
              // pick the first living target; the first two skills aim at the party
              while (searching)
              {
                if (skillId <= 1)
                {
                  targets = allFighters;
                  targetsAllies = true;
                  allFighters[readyFighters[0]].selected = false;
                }
                if (!targets[index].dead)
                {
                  switch (skillId)
                  {
                  case 1: 
                  case 3: 
                  case 6: 
                  case 7: 
                  case 10: 
                    targetsAll = true;
                    break;
                  default: 
                    targetsAll = false;
                  }
                  if (targetsAll) {
                    for (int k = 0; k < targets.length; k++) {
                      targets[k].selected = true;
                    }
                  } else {
                    targets[index].selected = true;
                  }
                  targetIndex = index;
                  searching = false;
                  continue;
                }
                index++;
                if (index > targets.length - 1) {
                  index = 0;
                }
              }
              // The skill list stops taking keys while a target is chosen.
              skillMenu.active = false;
              skillMenu.enabled = false;
              flushFrame();
              busy = false;
              return;
            }
          }
        }
        // Up and down move the highlight only for single-target skills.
        if (targetsAllies) {
          targets = allFighters;
        }
        if (!targetsAll) {
          moveSelection(targets, key);
        }
        // Second confirm: clears the highlights, starts the skill scene, loads its images and
        // takes the MP from the caster's type.
        if ((targetIndex != -1) && (isConfirmKey(key)))
        {
          busy = true;
          for (int k = 0; k < targets.length; k++) {
            targets[k].selected = false;
          }
          dirty = true;
          state = STATE_BATTLE;
          enterScene(SCENE_SKILL);
          loadSprites(skillId, targetsAllies);
          memberMp[allFighters[readyFighters[0]].typeIndex] -= skillStat(skillId, 2);
          skillMenu = null;
          fightMenu = null;
          System.gc();
          busy = false;
        }
        break;
      }
    // The skill list from the game menu. SOFT_LEFT shows the next member's skills, SOFT_RIGHT goes
    // back, and confirm shows the selected skill's description.
    case STATE_SKILL_LIST: 
      skillMenu.handleKey(key);
      if (key == KEY_SOFT_LEFT)
      {
        partyIndex += 1;
        if (partyIndex >= party.size()) {
          partyIndex = 0;
        }
        showSkillMenu(partyIndex, 0);
        break;
      }
      if (key == KEY_SOFT_RIGHT)
      {
        skillMenu = null;
        frameImages[0] = null;
        frameImages[1] = null;
        System.gc();
        gameMenu.activate();
        state = STATE_GAME_MENU;
        break;
      }
      // A member without skills has an empty list (index -1), which would end the event thread.
      if ((skillMenu.active) && (skillMenu.getSelectedIndex() >= 0) && ((key == KEY_FIRE) || (key == key5))) {
        showMessage(skillDescriptions[learnedSkills[((BattleUnit)party.elementAt(partyIndex)).typeIndex][skillMenu.getSelectedIndex()]], 0);
      }
      break;
    // The pause box takes the key, and its action arrives in handleAction.
    case STATE_PAUSED: 
      confirmMenu.handleKey(key);
      break;
    // The purchase grid. SOFT_RIGHT closes it back to the map, and every key repaints at once.
    case STATE_ARM_SHOP: 
      armMenu.handleKey(key);
      if (key == KEY_SOFT_RIGHT)
      {
        menuBackground = null;
        armMenu = null;
        state = STATE_MAP;
      }
      flushFrame();
      break;
    // The settings list. SOFT_RIGHT returns to the system menu.
    case STATE_SETTINGS: 
      settingsMenu.handleKey(key);
      if (key == KEY_SOFT_RIGHT)
      {
        settingsMenu = null;
        System.gc();
        systemMenu.activate();
        state = STATE_SYSTEM_MENU;
      }
      break;
    case STATE_GAME_OVER: 
      gameOverMenu.handleKey(key);
      break;
    // Any key acts on the popup according to popupKind.
    case STATE_POPUP: 
      switch (popupKind)
      {
      // Builds the game-over menu from a copy of the two options and gives it focus.
      case 1: 
        {
          int length = gameOverOptions.length;
          String[] options = new String[length];
          for (int k = 0; k < length; k++) {
            options[k] = gameOverOptions[k];
          }
          gameOverMenu = new GridMenu(null, options, 22, 12, length, 1, 76);
          gameOverMenu.resetSelection();
          gameOverMenu.centerHorizontally();
          gameOverMenu.activate();
          state = STATE_GAME_OVER;
          break;
        }
      case 4: 
        {
          menuBackground = imageLoader.loadImage("/la.i");
          Image[] images = splitFrames(imageLoader.loadImage("/arm.i"), 16, 16, -1);
          armMenu = new GridMenu(images, 0, 23, 6, 5);
          armMenu.cellWidth = 16;
          armMenu.cellHeight = 16;
          armMenu.tooltips = armNames;
          armMenu.showFrame = false;
          armMenu.icons = images;
          armMenu.activate();
          armMenu.centerHorizontally();
          state = STATE_ARM_SHOP;
          break;
        }
      // Confirm sends the unlock message; on success play resumes on the map. Any other key except
      // SOFT_RIGHT is ignored, and SOFT_RIGHT or a failed send closes the popup back to nextState.
      case 5: 
        if ((key != -6) && (key != -5) && (key != 53))
        {
          if (key == -7) {
            closeDialog(0);
          }
          break;
        }
        if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("\u77ed\u4fe1\u4e70\u5173 <<\u4e03\u661f\u4f20\u5947II-\u738b\u8005\u5f52\u6765>>\u5173\u8d2d\u4e70\u6210\u529f\uff01\u8bf7\u7ee7\u7eed\u6e38\u620f\uff01").toString()))
        {
          // 11 is STATE_MAP, and the main screen is made current again.
          state = 11;
          AppMain.display.setCurrent(AppMain.mainScreen);
          flushFrame();
          break;
        }
        closeDialog(0);
        break;
      }
      break;
    // Left and right act like up and down in the vertical main menu.
    case STATE_MAIN_MENU: 
      if (key == KEY_LEFT_ARROW) {
        key = KEY_UP_ARROW;
      }
      if (key == KEY_RIGHT_ARROW) {
        key = KEY_DOWN_ARROW;
      }
      mainMenu.handleKey(key);
      mainMenuIndex = mainMenu.getSelectedIndex();
      switch (key)
      {
      case KEY_SOFT_RIGHT: 
        state = STATE_MAIN_MENU;
        break;
      case KEY_SOFT_LEFT: 
      case KEY_FIRE: 
      case key5: 
        switch (mainMenuIndex)
        {
        case 0: 
          resetGame(false);
          break;
        // Load does nothing while no save exists.
        case 1: 
          if (!hasRecord) {
            break;
          }
          resetGame(true);
          break;
        // Entries 2 to 4 open a scrolling text page chosen by the entry minus 2.
        case 2: 
        case 3: 
        case 4: 
          {
            String[] lines = wrapText(HELP_TEXTS[(mainMenuIndex - 2)], screenWidth - 10);
            helpMenu = new GridMenu(null, lines, 12, 8, 7, 1, screenWidth);
            helpMenu.active = false;
            helpMenu.showFrame = false;
            helpMenu.scrollText = true;
            state = STATE_HELP_TEXT;
            break;
          }
        case 5: 
          AppMain.shutdown();
          break;
        }
        repaint();
        serviceRepaints();
        break;
      }
      break;
    case STATE_HELP_TEXT: 
      helpMenu.handleKey(key);
      if (key == KEY_SOFT_RIGHT)
      {
        // The title state goes first so the game thread stops reaching helpMenu before it is null.
        state = STATE_MAIN_MENU;
        helpMenu = null;
        System.gc();
      }
      repaint();
      break;
    }
  }

    /**
     * Any release clears every movement flag, so letting go of one key stops movement even if
     * another is still held.
     */
    public void keyReleased(int key)
  {
    moveRightHeld = false;
    moveLeftHeld = false;
    moveDownHeld = false;
    moveUpHeld = false;
    keyFireHeld = false;
  }

    /**
     * Party member by position in party, not by type.
     */
    public BattleUnit getPlayer(int index)
  {
    return (BattleUnit)party.elementAt(index);
  }

    /**
     * Shows the icons of the five items worn by this member's type, taken from frameImages[2] (the
     * /arm.i sheet) by item id. Empty or out-of-range slots show no icon.
     */
    private void updateEquipSlots(int index)
  {
    byte type = getPlayer(index).typeIndex;
    for (int k = 0; k < 5; k++) {
      if ((equipTable[type][k] >= 0) && (equipTable[type][k] < itemCounts.length)) {
        equipmentMenu.icons[k] = frameImages[2][equipTable[type][k]];
      } else {
        equipmentMenu.icons[k] = null;
      }
    }
  }

    /**
    * Tries items one after another until tryPlace succeeds. The start is clamped to -1 and the
    * end to itemCounts.length. If from is greater than to, the scan runs downward and stops
    * before reaching to. If from equals to, nothing is tried.
    */
    private boolean scanSlots(int slot, int role, int from, int to, int step) {
        if (from < -1) from = -1;
        if (to > itemCounts.length) to = itemCounts.length;
        int dir = 1;
        if (from > to) dir = -1;
        if (dir > 0) {
            for (int idx = from; idx < to; idx += step)
                if (tryPlace(slot, role, idx)) return true;
        } else if (dir < 0) {
            for (int idx = from; idx > to; idx -= step)
                if (tryPlace(slot, role, idx)) return true;
        }
        return false;
    }

    /**
    * An item fits only if at least one is owned, its kindColumn column equals the slot type, and
    * its roleColumn column equals the role or is 9. It is placed only if the rows already wearing it
    * in this slot type number fewer than the owned count. For example, with 2 owned and 2 rows
    * already using it, a third row is refused.
    */
    public boolean tryPlace(int slot, int role, int item) {
        if (itemCounts[item] > 0 && itemStat(item, kindColumn) == slot &&
                (itemStat(item, roleColumn) == role ||
                        itemStat(item, roleColumn) == 9)) {
            int count = 0;
            for (int k = 0; k < 3; ++k)
                if (equipTable[k][slot] == item) ++count;
            if (count < itemCounts[item]) {
                equipTable[role][slot] = (byte) item;
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the item in the selected slot to the next (dir > 0) or previous item that fits. The
     * old item's bonus comes off first and the new one's goes on after.
     */
    private void shiftEquipSlot(int dir) {
        int col = equipmentMenu.getSelectedIndex();
        byte row = getPlayer(partyIndex).typeIndex;
        byte prev = equipTable[row][col];
        applyBonus(row, prev, col, -1);
        if (dir > 0) {
            // A slot left at itemCounts.length by a backward pass restarts from -1, so the forward
            // scan begins at item 0.
            if (equipTable[row][col] == itemCounts.length) equipTable[row][col] = -1;
            scanSlots(col, row, equipTable[row][col] + 1, itemCounts.length, 1);
        } else {
            if (equipTable[row][col] == -1) equipTable[row][col] = (byte) itemCounts.length;
            scanSlots(col, row, equipTable[row][col] - 1, -1, 1);
        }
        // The scan found no other item, so the slot goes to -1 (forward) or itemCounts.length
        // (backward). Either value is where the next press's scan starts, so repeated presses wrap
        // around.
        if (prev == equipTable[row][col]) {
            if (dir > 0) equipTable[row][col] = -1;
            else equipTable[row][col] = (byte) itemCounts.length;
        }
        applyBonus(row, equipTable[row][col], col, 1);
    }

    /**
     * A 2x4 grid of 25-px cells for the usable items, with itemCounts attached as badge values.
     */
    public GridMenu createItemPanel() {
        Image[] images = collectItemIcons();
        GridMenu panel = new GridMenu(images, 0, 0, 2, 4);
        panel.cellWidth = 25;
        panel.cellHeight = 25;
        panel.badgeValues = itemCounts;
        panel.wrap = false;
        return panel;
    }

    /**
     * Menu callback. The sender selects the menu, and action (for the purchase grid, its cursor)
     * selects the entry.
     */
    public void handleAction(Object sender, int eventCode, int action) {
        if ((GridMenu) sender == armMenu) {
            switch (armMenu.getSelectedIndex()) {
                // Each of the 30 purchase entries sends its own confirmation text. When sendSms
                // reports success, one of the item whose id equals the grid index is added, so the
                // /arm.i icons and the item table must share order.
                case 0:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个皮盔，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 1:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个金铜盔，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 2:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个龙王盔，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 3:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个翡翠铠，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 4:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个白金铠，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 5:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个凤凰铠，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 6:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个清风剑，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 7:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个乌龙剑，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 8:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个神护剑，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 9:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个重藤弓，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 10:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个龙文弓，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 11:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个胜神弓，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 12:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个骷髅杖，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 13:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个精灵杖，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 14:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个玛雅杖，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 15:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个皮盾，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 16:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个翡翠盾，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 17:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个黄金盾，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 18:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个皮靴，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 19:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个疾风靴，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 20:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个闪电靴，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 21:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个火腿，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 22:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个小红瓶，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 23:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个大红瓶，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 24:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个青果，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 25:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个小蓝瓶，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 26:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个大蓝瓶，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 27:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个地灵之水，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 28:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个天王之水，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
                case 29:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个炸弹，继续游戏！").toString()))
                        addItem(armMenu.getSelectedIndex(), true);
                    break;
            }
        } else if ((GridMenu) sender == gameOverMenu) {
            // Option 0 sends member type 0's level report and then runs /end.s, or returns to the
            // title if the send fails. Option 1 revives the party on success and otherwise runs
            // /end.s.
            switch (action) {
                case 0: {
                    if (sendSms(servicePhone,
                            new StringBuffer().append(smsPrefixStat).append(memberLevel[0]).append("i0i0").toString())) {
                        loadScript(imageLoader, "/end.s");
                    } else {
                        setScene(0);
                    }
                    break;
                }
                case 1: {
                    // 复活：补满生命后回到游戏画面
                    if (sendSms(servicePhone,
                            new StringBuffer().append(smsCommand).append("复活 已经复活，补满生命，继续游戏！").toString())) {
                        // Every party member revives with at least 1 HP, and the main screen is
                        // made current again.
                        resetUnits();
                        state = 11;
                        AppMain.display.setCurrent(AppMain.mainScreen);
                    } else {
                        loadScript(imageLoader, "/end.s");
                    }
                    break;
                }
            }
        } else if (sender == confirmMenu) {
            // Resume from the pause box: back to the interrupted state, giving focus to whichever
            // menu had it there.
            if (action == 0) {
                state = interruptedState;
                dirty = true;
                confirmMenu = null;
                System.gc();
                if (battleOver) {
                    if (battleMenu != null) battleMenu.activate();
                } else if (state == STATE_BATTLE_SKILLS && targetIndex < 0) {
                    skillMenu.activate();
                } else if (state == STATE_ITEM_TARGET) {
                    targetMenu.activate();
                } else if (state == STATE_ITEM_LIST) {
                    itemPanel.activate();
                } else if (state == STATE_BATTLE && fightMenu != null && targetIndex < 0) {
                    fightMenu.activate();
                }
            }
        } else if (sender == gameMenu) {
            // 主行动菜单
            switch (action) {
                // Status screen: loads portraits, equipment icons, panels and number glyphs, then
                // shows party member 0.
                case 0: {
                    cachedIcons[0] = imageLoader.loadImage("/role.i");
                    frameImages[0] = splitFrames(cachedIcons[0],
                            16, 15, -1);
                    frameImages[1] = new Image[party.size()];
                    // idx2 = arm.i equip icons
                    frameImages[2] = splitFrames(imageLoader.loadImage("/arm.i"),
                            16, 16, -1);
                    // Each member's portrait is the frame at its type index.
                    for (int i = 0; i < frameImages[1].length; ++i)
                        frameImages[1][i] = frameImages[0][getPlayer(i).typeIndex];
                    cachedIcons[1] = imageLoader.loadImage("/mo.i");
                    cachedIcons[2] = imageLoader.loadImage("/st.i");
                    cachedIcons[3] = imageLoader.loadImage("/p.i");
                    numberImage = imageLoader.loadImage("/num.i");
                    equipmentMenu = new GridMenu(new Image[5], 0, 0, 5, 1);
                    equipmentMenu.setPositions(markerX, markerY);
                    equipmentMenu.wrap = false;
                    equipmentMenu.highlighted = true;
                    updateEquipSlots(0);
                    state = STATE_EQUIPMENT;
                    break;
                }
                // Item list, or a short message when no usable item is owned.
                case 1: {
                    if (!hasListedItems()) {
                        showMessage("没有任何物品", 1500);
                        break;
                    }
                    if (frameImages[1] != null) {
                        frameImages[1] = null;
                        System.gc();
                    }
                    initStatusScreen();
                    break;
                }
                // Skill list for party member 0, with one portrait per member for the header row.
                case 2: {
                    frameImages[0] = splitFrames(
                            imageLoader.loadImage("/role.i"), 16, 15, -1);
                    frameImages[1] = new Image[party.size()];
                    for (int i = 0; i < frameImages[1].length; ++i)
                        frameImages[1][i] = frameImages[0][getPlayer(i).typeIndex];
                    showSkillMenu(0, 0);
                    break;
                }
                case 3: {
                    // Notice text set by script command 'r'. Timer 0 keeps it open until a key is
                    // pressed.
                    showMessage(noticeText, 0);
                    break;
                }
                case 4: {
                    // The system menu returns to the game menu when it closes.
                    nextState = STATE_GAME_MENU;
                    showSystemMenu();
                    break;
                }
            }
        } else if (sender == systemMenu) {
            switch (action) {
                case 0: {
                    saveGame();
                    systemMenu = null;
                    if (gameMenu != null) gameMenu = null;
                    break;
                }
                // Tears the scene down with setScene(1), then loads the save, or starts a new game
                // when no record exists.
                case 1: {
                    state = STATE_PREPARE;
                    setScene(1);
                    startGame(hasRecord);
                    break;
                }
                case 2: {
                    // 音效/振动选项
                    settingsMenu = new GridMenu(null, SETTING_LABELS, 0, 0, 2, 1,
                            70);
                    refreshOptionLabels();
                    settingsMenu.centerVertically();
                    state = STATE_SETTINGS;
                    break;
                }
                // Back to the title: setScene(0) frees the scene and resets to STATE_TITLE.
                case 3: {
                    gameMenu = null;
                    System.gc();
                    setScene(0);
                    break;
                }
            }
        } else if (sender == settingsMenu) {
            // 音效/振动选项
            switch (action) {
                // Toggles sound or vibration, saves it, and rewrites both labels.
                case 0: {
                    if (settingValues[0] == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
                    }
                    refreshOptionLabels();
                    break;
                }
                case 1: {
                    if (settingValues[1] == 1) {
                        setVibrateEnabled(false);
                    } else {
                        setVibrateEnabled(true);
                    }
                    refreshOptionLabels();
                    break;
                }
            }
        } else if (sender == fightMenu) {
            switch (action) {
                // Attack: selects the first living enemy and waits for confirm in keyPressed.
                case 0: {
                    dirty = false;
                    selectNextFree();
                    break;
                }
                case 1: {
                    dirty = false;
                    // Skill list for the fighter at the head of readyFighters.
                    showSkillMenu(readyFighters[0], 1);
                    break;
                }
                case 2: {
                    // Defend ends this fighter's turn now, and calcDamage raises its defence on
                    // the next enemy hit.
                    defendingFighter = readyFighters[0];
                    removeFirstUnit();
                    clearBattleMenus();
                    break;
                }
                case 3: {
                    if (!hasListedItems()) {
                        showMessage("没有任何物品", 1500);
                        state = STATE_BATTLE;
                        break;
                    }
                    dirty = false;
                    frameImages[1] = null;
                    System.gc();
                    initStatusScreen();
                    break;
                }
                case 4: {
                    // 撤退，50% 几率失败
                    if (random.nextInt() % 2 != 0) {
                        showMessage("撤退失败！", 1000);
                        removeFirstUnit();
                        clearBattleMenus();
                        state = STATE_BATTLE;
                    } else {
                        dirty = false;
                        endBattle();
                        resetUnits();
                        effects.removeAllElements();
                        System.gc();
                        state = STATE_MAP;
                    }
                    break;
                }
            }
        } else if (sender == itemPanel) {
            // Kind 8 items, empty cells and items with no count left do nothing. Any other item
            // opens the list of party members to use it on.
            if ((equipSlots[itemPanel.getSelectedIndex()] < 0)
                    || (itemCounts[equipSlots[itemPanel.getSelectedIndex()]] <= 0)
                    || (itemStat(equipSlots[itemPanel.getSelectedIndex()], 1) == 8)) {
                return;
            } else {
                targetNames = new String[party.size()];
                for (int i = 0; i < party.size(); ++i) {
                    targetNames[i] = ((BattleUnit) party.elementAt(i)).name;
                }
                targetMenu = new GridMenu(null, targetNames, 54, 54, party.size(), 1,
                        63);
                targetMenu.cellHeight = 20;
                targetMenu.centerVertically();
                state = STATE_ITEM_TARGET;
            }
        } else if (sender == targetMenu) {
            // Kinds 5, 6 and 7 restore HP, MP or both to the chosen member. One is used up, and at
            // zero its cell empties.
            byte slot = equipSlots[itemPanel.getSelectedIndex()];
            int choice = targetMenu.getSelectedIndex();
            if ((slot >= 0) && (itemStat(slot, 1) >= 5) && (itemStat(slot, 1) <= 7)) {
                if (itemStat(slot, 1) == 5) {
                    addStat(choice, slot, 0);
                } else if (itemStat(slot, 1) == 6) {
                    addStat(choice, slot, 1);
                } else if (itemStat(slot, 1) == 7) {
                    addStat(choice, slot, 0);
                    addStat(choice, slot, 1);
                }
                // 消耗物品
                if (--itemCounts[slot] <= 0) {
                    itemCounts[slot] = 0;
                    equipSlots[itemPanel.getSelectedIndex()] = -1;
                    itemPanel.icons[itemPanel.getSelectedIndex()] = null;
                    itemPanel.badgeValues = itemCounts;
                }
            }
            if (targetMenu != null) {
                targetMenu = null;
                System.gc();
            }
            itemPanel.activate();
            state = STATE_ITEM_LIST;
        }
    }

    /**
    * index is a position in party, mapped to that unit's slot. Kind 0 adds column 5 to
    * memberHp, capped at memberMaxHp. Any other kind adds column 6 to memberMp, capped at
    * memberMaxMp. For example, memberHp 80 plus 30 with memberMaxHp 100 gives 100.
    */
    public void addStat(int index, int item, int kind) {
        byte slot = ((BattleUnit) party.elementAt(index)).typeIndex;
        if (kind == 0) {
            memberHp[slot] += itemStat(item, 5);
            if (memberHp[slot] > memberMaxHp[slot]) memberHp[slot] = memberMaxHp[slot];
        } else {
            memberMp[slot] += itemStat(item, 6);
            if (memberMp[slot] > memberMaxMp[slot]) memberMp[slot] = memberMaxMp[slot];
        }
    }

    /**
     * attackerSide 1 rolls an enemy hit on targetFighter. Otherwise a skill in progress takes its
     * fixed amount from skill column 3, and a plain attack rolls the ready fighter against
     * targetIndex. A result of 0 or less becomes 10 to 19.
     */
    public void calcDamage(int attackerSide) {
        if (attackerSide == 1) {
            // Roll for an enemy hit: the fighter's defence is scaled to 95–100%, e.g. 40 gives 38
            // to 40.
            fighterDefence = memberDefence[allFighters[targetFighter].typeIndex] * (95 + Math.abs(random.nextInt()) % 6) / 100;
            // The fighter picked as defendingFighter defends a quarter better, e.g. 40 becomes 50.
            if (targetFighter == defendingFighter)
                fighterDefence += fighterDefence / 4;
            // The enemy's attack, its baseValue, is scaled to 100–101%, and the defence is taken off it.
            enemyAttack = battleUnits[readyEnemies[0]].baseValue * (100 + Math.abs(random.nextInt()) % 2) / 100;
            fighterDamage = enemyAttack - fighterDefence;
            if (fighterDamage <= 0) {
                fighterDamage = Math.abs(random.nextInt() % 10) + 10;
            }
            defendingFighter = -1;
        } else if (this.effectPending)
            actionAmount = skillStat(skillId, 3);
        else {
            // Attack 50 rolls 50 to 52 and defence 20 rolls 19 to 20, leaving 30 to 33 damage.
            attackPower = memberAttack[allFighters[readyFighters[0]].typeIndex] * (100 + Math.abs(random.nextInt()) % 6) / 100;
            enemyDefense = battleUnits[targetIndex].defenseValue * (95 + Math.abs(random.nextInt()) % 6) / 100;
            actionAmount = attackPower - enemyDefense;
            if (actionAmount <= 0) {
                actionAmount = Math.abs(random.nextInt() % 10) + 10;
            }
        }
    }

    /**
     * Works out the amount, then loads the images of effect spriteId into effectImages and sets
     * the battle tint.
     */
    public void loadSprites(int spriteId, boolean loadDamage) {
        // Effects take their amount from skillStat with a key of 3; plain attacks use the stat
        // roll in calcDamage(0).
        if (loadDamage)
            actionAmount = skillStat(spriteId, 3);
        else
            calcDamage(0);
        // The default label sits mid-switch. Unknown ids fall to it and leave effectImages and
        // overlayColor as they were. Case 1 also keeps the previous overlayColor.
        switch (spriteId) {
        case 0: {
            effectImages = new Image[2];
            effectImages[0] = imageLoader.loadImage("/mg01.i");
            effectImages[1] = imageLoader.loadImage("/mg02.i");
            overlayColor = -2013200640;
            break;
        }
        default: {
            break;
        }
        case 1: {
            effectImages = new Image[3];
            effectImages[0] = imageLoader.loadImage("/mg00.i");
            effectImages[1] = imageLoader.loadImage("/mg01.i");
            effectImages[2] = imageLoader.loadImage("/mg02.i");
            break;
        }
        case 2: {
            effectImages = new Image[1];
            effectImages[0] = imageLoader.loadImage("/mg3.i");
            overlayColor = -1996488960;
            break;
        }
        case 3: {
            effectImages = GameCanvas.splitFrames(imageLoader.loadImage("/mg4.i"), 16, 16, -1);
            overlayColor = -1996553985;
            break;
        }
        case 4: {
            effectImages = new Image[3];
            effectImages[0] = imageLoader.loadImage("/mg01.i");
            // Index 1 is a mirrored copy of the sheet at index 2, so the effect can show both
            // facings.
            effectImages[1] = GameCanvas.loadCopyImage(imageLoader, "/mgh2.i", null);
            effectImages[2] = imageLoader.loadImage("/mgh2.i");
            overlayColor = -2013265665;
            break;
        }
        case 5: {
            effectImages = new Image[1];
            effectImages[0] = imageLoader.loadImage("/mg6.i");
            overlayColor = -1275068416;
            break;
        }
        case 6: {
            effectImages = new Image[2];
            effectImages[0] = imageLoader.loadImage("/mg7.i");
            effectImages[1] = imageLoader.loadImage("/mg71.i");
            int idx = 0;
            // trailX must already be allocated; entries become 0, 6, 12 and so on.
            while (idx < this.trailX.length) {
                this.trailX[idx] = 6 * idx;
                ++idx;
            }
            // A wave of twelve heights that the trail cycles through as it moves.
            this.trailY = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
            overlayColor = -2013200640;
            break;
        }
        case 7: {
            effectImages = new Image[2];
            effectImages[0] = GameCanvas.loadCopyImage(imageLoader, "/mgh2.i", null);
            effectImages[1] = imageLoader.loadImage("/mgh2.i");
            overlayColor = -2013265665;
            break;
        }
        case 8: {
            effectImages = new Image[2];
            effectImages[0] = GameCanvas.loadCopyImage(imageLoader, "/mgh2.i", null);
            effectImages[1] = imageLoader.loadImage("/mgh2.i");
            overlayColor = -2013265665;
            break;
        }
        case 9: {
            effectImages = new Image[1];
            effectImages[0] = imageLoader.loadImage("/mg9.i");
            overlayColor = -2013265665;
            break;
        }
        case 10: {
            effectImages = GameCanvas.splitFrames(imageLoader.loadImage("/mg8.i"), 10, 18, -1);
            overlayColor = -2013265665;
            break;
        }
        case 11: {
            effectImages = new Image[1];
            effectImages[0] = imageLoader.loadImage("/mg11.i");
            overlayColor = -2013265665;
            break;
        }
        case 12: {
            effectImages = new Image[1];
            effectImages[0] = imageLoader.loadImage("/mg12.i");
            overlayColor = -2013265665;
            break;
        }
        }
    }

    /**
     * Starts a battle scene: repaints, resets animStep and sets up the damage roll and jump path.
     * updateTick then advances animStep and ends the scene through finishPhase.
     */
    public void enterScene(int scene) {
        this.flushFrame();
        sceneId = scene;
        this.animStep = 0;
        this.dirty = true;
        switch (scene) {
        case SCENE_FIGHTER_ATTACK: {
            this.targetsAll = false;
            this.battleStarted = true;
            this.calcDamage(0);
            // The jump starts at the fighter's slot and moves toward the target's by the slot
            // difference.
            this.centerX = this.cellX[this.readyFighters[0]];
            this.centerY = this.cellY[this.readyFighters[0]];
            this.deltaX = this.cellX[this.readyFighters[0]] - this.cellX[this.targetIndex];
            this.deltaY = this.cellY[this.readyFighters[0]] - this.cellY[this.targetIndex];
            break;
        }
        case SCENE_ENEMY_HIT: {
            this.statusVisible = true;
            this.vibrate();
            break;
        }
        case SCENE_SKILL: {
            this.effectPending = true;
            // Skill effects start from the caster on the party side, 5 px higher.
            this.targetX = this.centerX = this.anchorX + this.cellX[this.readyFighters[0]];
            this.targetY = this.centerY = this.anchorY - 5 + this.cellY[this.readyFighters[0]];
            this.deltaX = this.cellX[this.readyFighters[0]] - this.cellX[this.targetIndex];
            this.deltaY = this.cellY[this.readyFighters[0]] - this.cellY[this.targetIndex];
            break;
        }
        case SCENE_ENEMY_ATTACK: {
            this.statusVisible = false;
            this.battleStarted = false;
            this.clearBattleMenus();
            for (int idx = 0; idx < allFighters.length; ++idx) {
                allFighters[idx].acted = false;
            }
            state = STATE_BATTLE;
            attackPhase = true;
            // livingFighters[0] holds the count, and entries 1..count hold fighter indices. A count of
            // 0 makes the modulo throw ArithmeticException.
            targetFighter = this.livingFighters[Math.abs(GameCanvas.random.nextInt() % this.livingFighters[0]) + 1];
            this.calcDamage(1);
            this.centerX = this.cellX[this.readyEnemies[0]];
            this.centerY = this.cellY[this.readyEnemies[0]];
            this.deltaX = this.cellX[this.targetFighter] - this.cellX[this.readyEnemies[0]];
            this.deltaY = this.cellY[this.targetFighter] - this.cellY[this.readyEnemies[0]];
            break;
        }
        case SCENE_FIGHTER_HIT: {
            defendPhase = true;
            this.vibrate();
            break;
        }
        }
    }

    /**
     * Paints now: serviceRepaints blocks until the pending paint has run.
     */
    public void flushFrame() {
        this.repaint();
        this.serviceRepaints();
    }

    // True while no attack, defence or effect animation is running.
    public boolean isSceneIdle() {
        if (sceneId != SCENE_ENEMY_HIT && sceneId != SCENE_FIGHTER_ATTACK && sceneId != SCENE_SKILL && sceneId != SCENE_ENEMY_ATTACK && sceneId != SCENE_FIGHTER_HIT) {
            return true;
        }
        return false;
    }

    /**
     * One battle frame. It fills gauges and queues ready units, opens the command bar for the head
     * fighter, starts an enemy attack when one is queued and no scene runs, then steps the current
     * scene and any skill effect and repaints.
     */
    public void updateTick() {
        int idx;
        // When a gauge reaches its cost it is clamped and the unit is appended. lastReadyFighter is the
        // index of the last entry, so -1 means empty and the first ready unit goes to slot 0.
        for (idx = 0; idx < allFighters.length; ++idx) {
            BattleUnit unit = allFighters[idx];
            byte type = unit.typeIndex;
            if (!unit.dead) {
                if (gaugeArray[type] >= gaugeMax[type]) {
                    continue;
                }
                gaugeArray[type] += gaugeSpeed[type];
                if (gaugeArray[type] >= gaugeMax[type]) {
                    gaugeArray[type] = gaugeMax[type];
                    this.readyFighters[++this.lastReadyFighter] = idx;
                }
            }
        }
        // The head fighter gets its command bar once per fill. awaitingCommand stays false until a
        // hit scene ends and sets it again.
        if (this.readyFighters[0] >= 0 && this.awaitingCommand[allFighters[this.readyFighters[0]].typeIndex] && this.isSceneIdle()) {
            this.awaitingCommand[allFighters[this.readyFighters[0]].typeIndex] = false;
            allFighters[this.readyFighters[0]].acted = true;
            this.initFightMenu();
        }
        for (idx = 0; idx < battleUnits.length; ++idx) {
            BattleUnit unit = battleUnits[idx];
            if (unit.dead || this.gaugeEnemy[idx] >= unit.maxGauge) {
                continue;
            }
            this.gaugeEnemy[idx] += unit.gaugeRate;
            if (this.gaugeEnemy[idx] >= unit.maxGauge) {
                this.gaugeEnemy[idx] = unit.maxGauge;
                this.readyEnemies[++this.lastReadyEnemy] = idx;
            }
        }
        // An enemy acts as soon as it is ready and no scene runs, even while the player is picking
        // a target; that selection is dropped first.
        if (this.lastReadyEnemy >= 0 && this.isSceneIdle()) {
            if (this.targetIndex != -1) {
                this.releaseSelection(this.targetsAllies);
            }
            this.enterScene(SCENE_ENEMY_ATTACK);
        }
        ++this.animStep;
        int code;
        // Scenes end after fixed step counts: enemy hit and fighter hit at step 3, fighter attack
        // after step 8, enemy attack after step 11.
        switch (sceneId) {
        case SCENE_ENEMY_HIT: {
            if (this.animStep == 3) {
                this.finishPhase(SCENE_ENEMY_HIT);
                break;
            }
            break;
        }
        case SCENE_CLEAR_BUSY: {
            this.finishPhase(SCENE_CLEAR_BUSY);
            break;
        }
        case SCENE_FIGHTER_ATTACK: {
            if (this.animStep == 5) {
                allFighters[this.readyFighters[0]].playAction(0, 600);
            }
            if (this.animStep > 8) {
                this.finishPhase(SCENE_FIGHTER_ATTACK);
                break;
            }
            break;
        }
        case SCENE_FIGHTER_HIT: {
            if (this.animStep == 3) {
                this.finishPhase(SCENE_FIGHTER_HIT);
                break;
            }
            break;
        }
        case SCENE_ENEMY_ATTACK: {
            if (this.animStep > 11) {
                this.finishPhase(SCENE_ENEMY_ATTACK);
                break;
            }
            break;
        }
        case SCENE_BATTLE_END: {
            this.finishPhase(SCENE_BATTLE_END);
            break;
        }
        }
        // Skills 10 to 12 spawn their particles here. The other skills are drawn and ended in
        // paintBattle.
        if (this.effectPending) {
            code = SCENE_SKILL;
            switch (this.skillId) {
            case 12: {
                if (this.animStep == 1) {
                    // Skill 12 throws 20 particles left from the caster on its first step.
                    int count = 20;
                    Effect effect = new Effect(effectImages[0], count);
                    int ax = this.anchorX;
                    int ay = this.anchorY;
                    int unitIdx = this.readyFighters[0];
                    int dir = -1;
                    for (int i = 0; i < count; ++i) {
                        effect.setParticle(i, ax + this.cellX[unitIdx], ay + this.cellY[unitIdx], dir * Math.abs(GameCanvas.random.nextInt() % 10), GameCanvas.random.nextInt() % 10, 20);
                    }
                    this.effects.addElement(effect);
                }
                if (this.animStep > 10) {
                    this.finishPhase(code);
                    break;
                }
                break;
            }
            case 11: {
                if (this.animStep > 15) {
                    this.finishPhase(code);
                    break;
                }
                // Skill 11 adds five rising particles over the target every step.
                int count = 5;
                int bx = this.boardX;
                int by = this.boardY;
                int unitIdx = this.targetIndex;
                Effect effect = new Effect(effectImages[0], count);
                for (int i = 0; i < count; ++i) {
                    effect.setParticle(i, bx + this.cellX[unitIdx] + Math.abs(GameCanvas.random.nextInt() % 25), by + this.cellY[unitIdx] + Math.abs(GameCanvas.random.nextInt() % 20), 0, -10, 10);
                }
                this.effects.addElement(effect);
                break;
            }
            case 10: {
                if (this.animStep > 15) {
                    this.finishPhase(code);
                    break;
                }
                // Skill 10 drops ten particles from above the screen every step, falling down and
                // to the left.
                int count = 10;
                int dir = -1;
                Effect effect = new Effect(effectImages, count);
                for (int i = 0; i < count; ++i) {
                    effect.setParticle(i, Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth), -20, dir * 15, 15, 15);
                }
                this.effects.addElement(effect);
                break;
            }
            }
        }
        this.flushFrame();
    }

    /**
     * Ends a battle scene and applies its result, often starting the next one. Fighter attack
     * leads to enemy hit, enemy attack to fighter hit, and a skill to enemy hit. The hit scenes
     * apply the damage and take the acting unit off its ready queue.
     */
    public void finishPhase(int scene) {
        // With sceneId at -1, isSceneIdle reports true, so gauges can start new turns.
        sceneId = -1;
        if (!this.effectPending) {
            this.animStep = 0;
        }
        switch (scene) {
        // After the jump, the hit number shows next unless a skill is running, whose own scene
        // shows it.
        case SCENE_FIGHTER_ATTACK: {
            this.battleStarted = false;
            allFighters[this.readyFighters[0]].portrait = null;
            allFighters[this.readyFighters[0]].animating = false;
            if (!this.effectPending) {
                this.enterScene(SCENE_ENEMY_HIT);
            }
            break;
        }
        case SCENE_CLEAR_BUSY: {
            busy = false;
            break;
        }
        // Battle over. On a win, the bumped actor's victory script runs, or the actor is removed
        // if it has none; on a loss, the game-over popup opens.
        case SCENE_BATTLE_END: {
            this.gameOver = false;
            this.battleWon = true;
            this.effects.removeAllElements();
            // livingFighters[0] counts living fighters. Zero here means the party was wiped out.
            if (this.livingFighters[0] > 0) {
                if (this.currentEntity >= 0 && this.findEntry(this.currentEntity).victoryScript != null) {
                    this.loadScript(GameCanvas.archive, this.findEntry(this.currentEntity).victoryScript);
                } else {
                    this.removeEntry(this.currentEntity);
                }
                state = STATE_MAP;
            } else {
                this.gameOver = true;
            }
            this.endBattle();
            this.stepsSinceBattle = 0;
            state = STATE_MAP;
            busy = false;
            if (this.gameOver) {
                this.showPopup("游戏结束！点击排名将获得系统战绩评估并退出;点击复活人物在原地满血复活，资费2元。", 1);
                this.flushFrame();
                break;
            }
            break;
        }
        case SCENE_ENEMY_ATTACK: {
            System.gc();
            attackPhase = false;
            this.enterScene(SCENE_FIGHTER_HIT);
            break;
        }
        case SCENE_SKILL: {
            this.effectPending = false;
            this.resultShown = true;
            int k = 0;
            while (k < effectImages.length) {
                effectImages[k] = null;
                ++k;
            }
            System.gc();
            this.enterScene(SCENE_ENEMY_HIT);
            break;
        }
        // Applies the enemy's roll to the target fighter. Below 0 HP the fighter dies and leaves
        // both fighter queues, and the last death ends the battle as a loss.
        case SCENE_FIGHTER_HIT: {
            overlayColor = -2013265920;
            if (battleUnits[this.readyEnemies[0]].stamina < 0) {
                battleUnits[this.readyEnemies[0]].stamina = 0;
            }
            defendPhase = false;
            byte type = allFighters[this.targetFighter].typeIndex;
            memberHp[type] -= this.fighterDamage;
            boolean gone = false;
            if (memberHp[type] < 0) {
                memberHp[type] = 0;
                allFighters[this.targetFighter].dead = true;
                --this.livingFighters[0];
                GameCanvas.busy = true;
                this.clearBattleMenus();
                GameCanvas.busy = false;
                if (this.livingFighters[0] <= 0) {
                    this.livingFighters[0] = 0;
                    this.finishPhase(SCENE_BATTLE_RESULT);
                    return;
                }
                // Removes the dead fighter from readyFighters by shifting later entries left.
                int activePos = -1;
                int i = 0;
                while (i <= this.lastReadyFighter) {
                    if (this.readyFighters[i] == this.targetFighter) {
                        activePos = i;
                        break;
                    }
                    ++i;
                }
                if (activePos >= 0) {
                    int k = activePos;
                    while (k < this.lastReadyFighter) {
                        this.readyFighters[k] = this.readyFighters[k + 1];
                        ++k;
                    }
                    this.readyFighters[this.lastReadyFighter] = -1;
                    --this.lastReadyFighter;
                }
                // livingFighters keeps its count at [0]. The dead index is removed by shifting
                // later entries left, then the slot after the new last entry is set to -1.
                int queuePos = -1;
                i = 1;
                while (i <= this.livingFighters[0] + 1) {
                    if (this.livingFighters[i] == this.targetFighter) {
                        queuePos = i;
                        break;
                    }
                    ++i;
                }
                if (queuePos >= 0) {
                    int k = queuePos;
                    while (k < this.livingFighters[0] + 1) {
                        this.livingFighters[k] = this.livingFighters[k + 1];
                        ++k;
                    }
                }
                this.livingFighters[this.livingFighters[0] + 1] = -1;
                gone = true;
            }
            if (memberHp[type] >= 0 || gone) {
                battleUnits[this.readyEnemies[0]].acted = false;
                this.gaugeEnemy[this.readyEnemies[0]] = 0;
                int k = 0;
                // Pop the enemy that just attacked from the head of readyEnemies.
                while (k < this.lastReadyEnemy) {
                    this.readyEnemies[k] = this.readyEnemies[k + 1];
                    ++k;
                }
                this.readyEnemies[this.lastReadyEnemy] = -1;
                --this.lastReadyEnemy;
            }
            // Mark every living fighter's type in awaitingCommand, which updateTick checks against the
            // head of the ready list.
            int k = 0;
            while (k < allFighters.length) {
                if (!allFighters[k].dead) {
                    this.awaitingCommand[allFighters[k].typeIndex] = true;
                }
                ++k;
            }
            this.targetFighter = -1;
            busy = false;
            break;
        }
        case SCENE_ENEMY_HIT: {
            overlayColor = -2013265920;
            this.statusVisible = false;
            this.resultShown = false;
            if (this.effectPending) {
                this.effectPending = false;
            }
            // dead records a kill so the attacker's turn ends even though the target's HP is no
            // longer above 0.
            boolean dead = false;
            BattleUnit[] list = battleUnits;
            int savedUnit = this.targetIndex;
            // targetsAllies means the action targets allies. actionAmount is added to memberHp and
            // capped at memberMaxHp[type]; skillId 0 affects only targetIndex.
            if (this.targetsAllies) {
                list = allFighters;
                for (int j = 0; j < allFighters.length; ++j) {
                    if (allFighters[j].dead) continue;
                    if (this.skillId == 0) {
                        j = this.targetIndex;
                    }
                    byte type = allFighters[j].typeIndex;
                    memberHp[type] += this.actionAmount;
                    if (memberHp[type] > memberMaxHp[type]) {
                        memberHp[type] = memberMaxHp[type];
                    }
                    if (this.skillId == 0) break;
                }
            } else {
                for (int j = 0; j < battleUnits.length; ++j) {
                    if (battleUnits[j].dead) continue;
                    // targetsAll hits every living enemy. Otherwise only targetIndex is hit and
                    // the loop stops after one pass.
                    if (this.targetsAll) {
                        this.targetIndex = j;
                    }
                    battleUnits[this.targetIndex].hp -= this.actionAmount;
                    if (battleUnits[this.targetIndex].hp <= 0) {
                        battleUnits[this.targetIndex].dead = true;
                        // livingEnemies[0] counts living enemies. When it reaches 0, case 60 runs the
                        // victory path.
                        --this.livingEnemies[0];
                        if (this.livingEnemies[0] <= 0) {
                            this.spawnParticles(this.boardX + this.cellX[this.targetIndex] + battleUnits[this.targetIndex].width / 2, this.boardY + this.cellY[this.targetIndex] + battleUnits[this.targetIndex].height / 2, 40, 20, true);
                            this.finishPhase(SCENE_BATTLE_RESULT);
                            return;
                        }
                        int slot = -1;
                        int i = 0;
                        while (i <= this.lastReadyEnemy) {
                            if (this.readyEnemies[i] == this.targetIndex) {
                                slot = i;
                                break;
                            }
                            ++i;
                        }
                        if (slot >= 0) {
                            for (i = slot; i < this.lastReadyEnemy; ++i) {
                                this.readyEnemies[i] = this.readyEnemies[i + 1];
                            }
                            this.readyEnemies[this.lastReadyEnemy] = -1;
                            --this.lastReadyEnemy;
                        }
                        this.spawnParticles(this.boardX + this.cellX[this.targetIndex] + battleUnits[this.targetIndex].width / 2, this.boardY + this.cellY[this.targetIndex] + battleUnits[this.targetIndex].height / 2, 40, 20, true);
                        int queuePos = -1;
                        for (i = 1; i <= this.livingEnemies[0] + 1; ++i) {
                            if (this.livingEnemies[i] != this.targetIndex) continue;
                            queuePos = i;
                            break;
                        }
                        if (queuePos >= 0) {
                            for (i = queuePos; i < this.livingEnemies[0] + 1; ++i) {
                                this.livingEnemies[i] = this.livingEnemies[i + 1];
                            }
                        }
                        this.livingEnemies[this.livingEnemies[0] + 1] = -1;
                        dead = true;
                    }
                    if (!this.targetsAll) break;
                }
            }
            // savedUnit is read because targetsAll may have moved targetIndex during the loop.
            if (list[savedUnit].hp > 0 || dead) {
                allFighters[this.readyFighters[0]].acted = false;
                gaugeArray[allFighters[this.readyFighters[0]].typeIndex] = 0;
                int i = 0;
                while (i < this.lastReadyFighter) {
                    this.readyFighters[i] = this.readyFighters[i + 1];
                    ++i;
                }
                this.readyFighters[this.lastReadyFighter] = -1;
            }
            --this.lastReadyFighter;
            this.targetIndex = -1;
            int k = 0;
            while (k < allFighters.length) {
                if (!allFighters[k].dead) {
                    this.awaitingCommand[allFighters[k].typeIndex] = true;
                }
                ++k;
            }
            this.targetsAllies = false;
            busy = false;
            break;
        }
        default: {
            break;
        }
        // Builds the result text. Experience is the enemies' baseValue total, rolled to 95 to 100
        // percent and split three ways, and every fighter gains it. One time in three the party
        // gets gold based on the strongest fighter's baseValue, otherwise an item.
        case SCENE_BATTLE_RESULT: {
            busy = true;
            this.dirty = false;
            this.battleOver = true;
            if (this.livingFighters[0] > 0) {
                int k;
                int total = 0;
                for (k = 0; k < battleUnits.length; ++k) {
                    total += battleUnits[k].baseValue;
                }
                // Enemies with baseValue 30, 30 and 60 total 120; a roll of 97 gives 120 * 97 /
                // 100 / 3 = 38 each.
                int expGain = total * (95 + Math.abs(GameCanvas.random.nextInt()) % 6) / 100 / 3;
                this.rewardLines = new String[party.size() + 1];
                int coins = 0;
                // Math.abs(...) % 3 == 1 gives gold about one time in three.
                if (Math.abs(random.nextInt()) % 3 == 1) {
                    int maxBase = 0;
                    for (k = 0; k < allFighters.length; ++k) {
                        maxBase = Math.max(maxBase, allFighters[k].baseValue / 2);
                    }
                    if (maxBase / 6 <= 0) {
                        maxBase = 6;
                    }
                    // A largest half-baseValue of 60 gives 20 plus 0 to 9 coins.
                    coins = maxBase / 3 + Math.abs(GameCanvas.random.nextInt() % (maxBase / 6));
                    this.addGold(coins, false);
                    this.rewardLines[0] = new StringBuffer().append("得到金币：").append(coins).toString();
                } else {
                    // Two rolls in three give one of item ids 21 to 26; otherwise any id below
                    // itemCounts.length - 2.
                    int item = Math.abs(GameCanvas.random.nextInt() % (itemCounts.length - 2));
                    if (Math.abs(GameCanvas.random.nextInt() % 3) != 1) {
                        item = 21 + Math.abs(GameCanvas.random.nextInt() % 6);
                    }
                    itemCounts[item]++;
                    this.rewardLines[0] = new StringBuffer().append("得到：").append(itemNames[item]).toString();
                }
                if (allFighters.length == 1) {
                    this.rewardLines[1] = new StringBuffer().append("经验：+").append(expGain).toString();
                } else {
                    for (k = 0; k < allFighters.length; ++k) {
                        this.rewardLines[k + 1] = new StringBuffer().append(allFighters[k].name).append(" ").append("经验：").append("+").append(expGain).toString();
                    }
                }
                // At most one level per member per battle, since levelUp is called once.
                Vector messages = new Vector();
                for (int j = 0; j < allFighters.length; ++j) {
                    byte type = allFighters[j].typeIndex;
                    this.memberExp[type] = this.memberExp[type] + expGain;
                    int before = this.memberLevel[type];
                    // The fighter levels up once experience reaches nextLevelExp. A level-up is
                    // detected by comparing memberLevel before and after.
                    if (this.memberExp[type] >= this.nextLevelExp(type)) {
                        this.levelUp(type);
                    }
                    String prefix = "";
                    if (before < this.memberLevel[type]) {
                        if (allFighters.length > 1) {
                            prefix = new StringBuffer().append(allFighters[j].name).append(" ").toString();
                        }
                        messages.addElement(new StringBuffer().append(prefix).append("升级至：").append(this.memberLevel[type]).toString());
                    }
                }
                this.dialogTimer = 10;
                if (messages.size() > 0) {
                    this.levelUpLines = new String[messages.size()];
                    for (k = 0; k < messages.size(); ++k) {
                        this.levelUpLines[k] = (String)messages.elementAt(k);
                    }
                    this.dialogTimer = 20;
                }
            } else {
                this.battleWon = false;
                this.dialogTimer = 10;
            }
            busy = false;
            break;
        }
        }
        System.gc();
    }

    /**
    * Revives every active entity, leaving it with at least 1 in memberHp.
    */
    public void resetUnits() {
        int k = 0;
        while (k < party.size()) {
            ((BattleUnit)party.elementAt(k)).dead = false;
            byte type = ((BattleUnit)party.elementAt(k)).typeIndex;
            if (memberHp[type] <= 0) {
                memberHp[type] = 1;
            }
            ++k;
        }
    }

    public void playMapMusic() {
        // Stops battleMusic and restarts mapMusic from the beginning. mapMusic must not
        // be null here.
        if (this.battleMusic != null) {
            this.battleMusic.stop();
        }
        this.mapMusic.play(false);
    }

    public void playBattleMusic() {
        // The mirror of playMapMusic, and battleMusic must not be null here.
        if (this.mapMusic != null) {
            this.mapMusic.stop();
        }
        this.battleMusic.play(false);
    }

    /**
     * Drops every command menu. Battle code calls it whenever a turn ends so no stale menu takes
     * keys.
     */
    public void clearBattleMenus() {
        this.skillMenu = null;
        this.itemPanel = null;
        this.targetMenu = null;
        this.fightMenu = null;
        System.gc();
    }

    /**
     * Tears the battle down: frees enemy sprites, queues and menus, resets turn state and restarts
     * map music.
     */
    public void endBattle() {
        int k = 0;
        while (k < battleUnits.length) {
            this.evictImage(battleUnits[k].imageName);
            ++k;
        }
        this.battleOver = false;
        this.battleState = 0;
        this.overlayColor = 0;
        this.battleMenu = null;
        this.fightMenu = null;
        this.skillMenu = null;
        damageFont = null;
        this.readyFighters = null;
        this.readyEnemies = null;
        this.livingFighters = null;
        this.livingEnemies = null;
        this.awaitingCommand = null;
        this.levelUpLines = null;
        this.defendingFighter = -1;
        this.lastReadyEnemy = -1;
        this.lastReadyFighter = -1;
        this.targetIndex = -1;
        this.targetFighter = -1;
        this.turnFlag = 0;
        battleUnits = null;
        GameCanvas.allFighters = null;
        System.gc();
        this.playMapMusic();
    }

    public void moveByHeldKeys() {
        // Checked in a fixed order, so with two diagonals held only the first one listed moves.
        if (moveUpHeld && moveLeftHeld) {
            this.movePlayer(5);
        } else if (moveUpHeld && moveRightHeld) {
            this.movePlayer(6);
        } else if (moveDownHeld && moveLeftHeld) {
            this.movePlayer(7);
        } else if (moveDownHeld && moveRightHeld) {
            this.movePlayer(8);
        }
    }

    /**
     * Draws backBuffer so its tile grid lines up with the scrolled map: x is offsetX's remainder
     * within one tile. With offsetX -40 and 16-px tiles, x is -40 + 32 = -8.
     */
    public void paintView(Graphics g) {
        int x = offsetX + Math.abs(offsetX / this.cellWidth * this.cellWidth);
        int y = offsetY + Math.abs(offsetY / this.cellHeight * this.cellHeight);
        drawImageAt(g, backBuffer, x, y);
    }

    // Redraws the visible tiles into the back buffer.
    public void paintBackground() {
        Graphics g = backBuffer.getGraphics();
        g.setColor(clearColor);
        g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        int col = this.getScrollColumn();
        int row = this.getScrollRow();
        int cols = this.getViewColumns();
        int rows = this.getViewRows();
        for (int r = row; r < row + rows; ++r) {
            for (int c = col; c < col + cols; ++c) {
                this.drawCell(g, c, r, col, row);
            }
        }
        // Remembers the top-left tile so scrollView can tell how far the view has moved.
        this.lastOriginX = col;
        this.lastOriginY = row;
    }



    /**
     * Keeps backBuffer in step with the camera by shifting its pixels one tile and drawing only
     * the newly exposed strips. It shifts by at most one tile per axis, so the camera may move at
     * most one tile between calls.
     */
    public void scrollView() {

        	// if it is the first draw operation
        	if (needsInit) {
            	// draw the map for the first time
            	paintBackground();
            	needsInit = false;

            	// and exit the method
            	return;
        	}
        
        	// get the top-left cell of the view
        	int scrollColumn = getScrollColumn();
        	int scrollRow = getScrollRow();
        	// get the width and the height of the view area in cells
        	int columns = getViewColumns();
        	int rows = getViewRows();

        	int rowIndex;
       	 	int columnsIndex;
        Graphics g2;
        Graphics tg;

        	// if the top-left cell of the view has changed
        	if ((lastOriginX != scrollColumn)||(lastOriginY != scrollRow)) {
            	// get the right-bottom cell of the view
            	int maxRows = scrollRow + rows - 1;
            	int maxColumns = scrollColumn + columns - 1;
            
            	g2 = backBuffer.getGraphics();
            	tg = mapRowBuffer.getGraphics();

            	tg.setColor(clearColor);

            	// if both coordinates of the top-left cell have changed
            	if ((lastOriginX != scrollColumn)&&(lastOriginY != scrollRow)) {
                	// west/north
                	if ((lastOriginX > scrollColumn)&&(lastOriginY > scrollRow)) {
                    		// A shift right and down done in place would read pixels already
                    		// overwritten, so each row is copied out to mapRowBuffer first, bottom
                    		// row first.
                    		for (int i = viewRows-1; i >= 0; i--) {
                        		tg.fillRect(0,0,mapRowBuffer.getWidth(), mapRowBuffer.getHeight());
            				drawImageAt(tg, backBuffer, 0, -i * cellHeight);
                       		drawImageAt(g2, mapRowBuffer, cellWidth, (i+1)*cellHeight);
                    		}        	

                    		// add new strip at its left
                    		for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                        		drawCell(g2,scrollColumn, rowIndex, scrollColumn, scrollRow);
                	
                    		// add new strip at its top
                    		for (columnsIndex = scrollColumn + 1; columnsIndex < scrollColumn + columns; columnsIndex++) 
                        		drawCell(g2,columnsIndex, scrollRow, scrollColumn, scrollRow);
                	
                	}
                	
                	// east/north
                	else if ((lastOriginX < scrollColumn)&&(lastOriginY > scrollRow)) {
                    		for (int i = viewRows-1; i >= 0; i--) {
                    tg.fillRect(0,0,mapRowBuffer.getWidth(), mapRowBuffer.getHeight());
                       		drawImageAt(tg, backBuffer, -cellWidth, -i * cellHeight);
                       		drawImageAt(g2, mapRowBuffer, 0, (i+1)*cellHeight);
                    		}
                    		
                    		// add new strip at its right
                    		for (rowIndex = scrollRow + 1; rowIndex < scrollRow + rows; rowIndex++)
                        		drawCell(g2,maxColumns, rowIndex, scrollColumn, scrollRow);

                    		// add new strip at its top
                    		for (columnsIndex = scrollColumn; columnsIndex < scrollColumn + columns; columnsIndex++) 
                        		drawCell(g2,columnsIndex, scrollRow, scrollColumn, scrollRow);

                 	}
                    // west/south
                    else if ((lastOriginX > scrollColumn)&&(lastOriginY < scrollRow)) {
                		// shift the view right and up, strip by strip through mapRowBuffer as on
                		// the west/north move. Going from the top strip downward means strip i-1
                		// is already copied before strip i lands on it.
                		for (int i = 1; i <= viewRows; i++) {
                    		tg.fillRect(0,0,mapRowBuffer.getWidth(), mapRowBuffer.getHeight());
            				drawImageAt(tg, backBuffer, 0, -i * cellHeight);
                       		drawImageAt(g2, mapRowBuffer, cellWidth, (i-1)*cellHeight);
                		}
                	
                		// add new strip at its left
                		for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                    			drawCell(g2,scrollColumn, rowIndex, scrollColumn, scrollRow);
                	
                		// add new strip at its bottom
                		for (columnsIndex = scrollColumn + 1; columnsIndex < scrollColumn + columns; columnsIndex++) 
                    			drawCell(g2,columnsIndex, maxRows, scrollColumn, scrollRow);
                	}
                    // east/south
                    else if ((lastOriginX < scrollColumn)&&(lastOriginY < scrollRow)) {
                		// shift the view left and up
                		drawImageAt(g2, backBuffer, -cellWidth, -cellHeight);
                	
                        // add new strip at its right
                		for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                    			drawCell(g2,maxColumns, rowIndex, scrollColumn, scrollRow);
                	
                		// add new strip at its bottom
                		for (columnsIndex = scrollColumn; columnsIndex < scrollColumn + columns - 1; columnsIndex++) 
                    			drawCell(g2,columnsIndex, maxRows, scrollColumn, scrollRow);
                	}
                // reflect the change in the origins for use in the next map scroll operation
                lastOriginX = scrollColumn;
                lastOriginY = scrollRow;
            
            }
            
            // only one coordinate of the top-left cell has changed
            else {
                // store indexes of the right-most and the bottom-most cells
                int bottomRow = scrollRow + rows - 1;
                int rightColumn = scrollColumn + columns - 1;
                
                // if the view has moved to the east
                if (lastOriginX < scrollColumn) {
                    // shift the view to the left
                	drawImageAt(g2, backBuffer, -cellWidth, 0);
                	
                    // add new column to the right
                    for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                        drawCell(g2,rightColumn, rowIndex, scrollColumn, scrollRow);
                    
                    // make a record for use in next comparison
                    lastOriginX = scrollColumn;
                }
                // if the view has moved to the west
                else if (lastOriginX > scrollColumn) {
                    // This loop runs one pass more than the diagonal loops, starting at
                    // viewRows instead of viewRows-1. Each row is copied into the same row
                    // shifted right, so the order of passes is free here.
                    for (int i = viewRows; i >= 0; i--) {
                        tg.fillRect(0,0,mapRowBuffer.getWidth(), mapRowBuffer.getHeight());
             	    drawImageAt(tg, backBuffer, 0, -i * cellHeight);
                    	drawImageAt(g2, mapRowBuffer, cellWidth, i*cellHeight);
                    }
                    
                    // add new column to the left
                    for (rowIndex = scrollRow; rowIndex < scrollRow + rows; rowIndex++)
                        drawCell(g2,scrollColumn, rowIndex, scrollColumn, scrollRow);
                    
                    // make a record for use in next comparison
                    lastOriginX = scrollColumn;
                    
                }
                
                // if the view has moved to the south
                else if (lastOriginY < scrollRow) {
             	drawImageAt(g2, backBuffer, 0, -cellHeight);
                    
                    // add new row to the bottom
                    for (columnsIndex = scrollColumn; columnsIndex < scrollColumn + columns; columnsIndex++) 
                    {
                        drawCell(g2,columnsIndex, bottomRow, scrollColumn, scrollRow);
                    }

                    // reflect the change in the top value of the view
                    lastOriginY = scrollRow;
                }
                
                // if the view has moved to the north
                else if (lastOriginY > scrollRow) {
                    for (int i = viewRows; i >= 0; i--) {
                        tg.fillRect(0,0,mapRowBuffer.getWidth(), mapRowBuffer.getHeight());
             	    drawImageAt(tg, backBuffer, 0, -i * cellHeight);
                    	drawImageAt(g2, mapRowBuffer, 0, (i+1)*cellHeight);
                    }
                    
                    // add new row to its top
                    for (columnsIndex = scrollColumn; columnsIndex < scrollColumn + columns; columnsIndex++) 
                    {
                        drawCell(g2,columnsIndex, scrollRow, scrollColumn, scrollRow);
                    }
                    
                    // make a record for use in next comparison
                    lastOriginY = scrollRow;
                }
            }
        }
    }

    // draws one map cell (background and both layers) relative to the view origin
    public void drawCell(Graphics g, int cellX, int cellY, int scrollColumn, int scrollRow) 
        { 
        if ((cellX < mapWidth) && (cellY < mapHeight) && (cellX >= 0) && (cellY >= 0))
        {
            g.setColor(clearColor);
            g.fillRect((cellX-scrollColumn)*cellWidth, (cellY-scrollRow)*cellHeight, cellWidth, cellHeight);
            	// Layer 0 draws when nonzero and layer 1 when positive, and tile value n uses
            	// mapImages[n - 1].
            	if (cellValue(cellX, cellY, 0) != 0) {
        			drawImageAt(g, mapImages[cellValue(cellX, cellY, 0)-1], (cellX-scrollColumn)*cellWidth, (cellY-scrollRow)*cellHeight);
            	}
            	if (cellValue(cellX, cellY, 1) > 0) {
        			drawImageAt(g, mapImages[cellValue(cellX, cellY, 1)-1], (cellX-scrollColumn)*cellWidth, (cellY-scrollRow)*cellHeight);
            	}
        }
        }

    public static void drawImageAt(Graphics g, Image image, int x, int y) 
        { 
        // With the TOP|LEFT anchor, x and y give the top-left corner. A null image draws nothing.
        if (image != null) { g.drawImage(image,x,y,Graphics.TOP | Graphics.LEFT); } 
    }

    /**
     * Draws in four passes by state: the map layer (tiles, markers, actors by depth, effects,
     * overlays), the item target menu, the dialog, message, battle or status layer, and finally
     * the title screens. A state can appear in several passes, so pass order decides what covers
     * what.
     */
    public void paint(Graphics g) {
        
        g.setFont(font);
        switch(state){
        case STATE_MAP:
        case STATE_DIALOG:
        case STATE_MESSAGE:
        case STATE_CAMERA_MOVE:
        case STATE_GAME_MENU:
        case STATE_SYSTEM_MENU:
        case STATE_EQUIPMENT:
        case STATE_ITEM_TARGET:
        case STATE_ITEM_LIST:
        case STATE_SKILL_LIST:
        case STATE_SETTINGS:
            // Item screens opened from battle skip the map layer; only those opened from the game
            // menu draw over the map.
            if(state!=STATE_ITEM_LIST&&state!=STATE_ITEM_TARGET||nextState==STATE_GAME_MENU){
            // Any exception in the map layer is swallowed so the overlays below still draw.
            try{if ( cellWidth!=0 && cellHeight!=0 && state!=STATE_LOADING){ scrollView(); paintView(g); // 显示战棋 地图
                if(showArc){
                    for(int i=arcX.length-1;i>=0;i--){
                        g.setColor(arcColor[i]);
                        g.fillArc(arcX[i]+offsetX, arcY[i]+offsetY, arcW[i], arcH[i], 0, 180);
                    }
                    if(showFinal){
                        g.setColor(0x000000);
                        g.fillArc(areaX+offsetX, areaY+offsetY, finalWidth, finalHeight, 0, 180);
                    }
                }
                // A ring cycling through four colours marks the path tile the player stands on.
                if(animating){
                    for(int i=0;i<pathX.length;i++){
                        if((player.x+player.width/2)/cellWidth == pathX[i]
                           &&(player.y+player.height)/cellHeight == pathY[i]){
                            int color = 0;
                            switch(this.animTick%4 ){
                            case 0 : color = 15856652; break;
                            case 1 : color = 15060001; break;
                            case 2 : color = 15046945; break;
                            case 3 : color = 3540740; break;
                            }
                            g.setColor(color);
                            g.fillArc(pathX[i]*cellWidth-5+offsetX, pathY[i]*cellHeight-5+offsetY, cellWidth+10,
                                cellHeight+10, 0, 360);
                            break;
                        }
                    }
                }
                // Lines join the marked path tiles, with a marker image on each.
                if (pathMarker!=null){
                    for (int i=0;i<pathX.length-1;i++){
                        g.setColor(highlightColor);
                        g.drawLine(pathX[i]*cellWidth+offsetX+cellWidth/2, pathY[i]*cellHeight+offsetY+cellHeight/2,
                                pathX[i+1]*cellWidth+offsetX+cellWidth/2, pathY[i+1]*cellHeight+offsetY+cellHeight/2);
                        g.drawImage(pathMarker, pathX[i]*cellWidth+offsetX, pathY[i]*cellHeight+offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawImage(pathMarker, pathX[pathX.length-1]*cellWidth+offsetX, pathY[pathX.length-1]*cellHeight+offsetY, Graphics.TOP | Graphics.LEFT);
                }
                // Caught pieces (drawnFlags false) stay drawn on their stop tile, and pieces still
                // moving are drawn at their current path index.
                if (animating){
                    for (int i=0;i<drawOrder.length;i++){
                        if (!drawnFlags[i]){
                            g.drawImage(animFrames[i], enemyX[enemyTargets[i]]*cellWidth+offsetX, enemyY[enemyTargets[i]]*cellHeight+offsetY, Graphics.TOP | Graphics.LEFT);}
                    }
                    if (animIndex==enemyX.length-1 && animCount<animTotal){
                        for (int i=animTotal-animCount;i<animTotal;i++){
                            if (drawnFlags[drawOrder[i]]){
                                g.drawImage(animFrames[drawOrder[i]], enemyX[enemyCounts[drawOrder[i]]]*cellWidth+offsetX, enemyY[enemyCounts[drawOrder[i]]]*cellHeight+offsetY, Graphics.TOP | Graphics.LEFT);}
                        }
                    }
                    else
                    {
                        for (int i=0;i<animCount;i++){
                            if (drawnFlags[drawOrder[i]]){
                                g.drawImage(animFrames[drawOrder[i]], enemyX[enemyCounts[drawOrder[i]]]*cellWidth+offsetX, enemyY[enemyCounts[drawOrder[i]]]*cellHeight+offsetY, Graphics.TOP | Graphics.LEFT);}
                        }
                    }
                }
                if (blinkImages!=null){
                    // Entering or leaving tile (16, 17), measured 10 px below the player's feet,
                    // flips blinkOn and counts a step in blinkCount.
                    if (!blinkOn&&(player.x+player.width/2)/cellWidth==16&&(player.y+player.height+10)/cellHeight==17){
                        blinkOn=true;
                        blinkCount++;
                        blinkDirty=true;
                    }
                    if (blinkOn&&((player.x+player.width/2)/cellWidth!=16||(player.y+player.height+10)/cellHeight!=17)){
                        blinkOn=false;
                        blinkCount++;
                        blinkDirty=true;
                    }
                    // At counts 1 and 3 (mod 6) a hint box opens for 12 s of menuTimer. Count 3
                    // shows blinkTexts with animFrames as icons and scrolls up.
                    if ((blinkCount%6==1||blinkCount%6==3)&&blinkDirty) {
                        blinkDirty=false;
                        nextState=state;
                        timerLimit=12000;
                        String[] lines=this.hintLines;
                        int panelWidth=screenWidth-18;
                        if (blinkCount%6==3){
                            lines=blinkTexts;
                            panelWidth=80;
                        }
                        dialogPanel=new GridMenu(null, lines,  2, (screenHeight-lines.length*20)/2,  lines.length,  1, panelWidth);
                        if (blinkCount%6==3) dialogPanel.icons = animFrames;
                        dialogPanel.centerVertically();
                        dialogPanel.selectedIndex=-1;
                        dialogPanel.wrap=false;
                        state=STATE_MESSAGE;
                    }
                    // At count 5 the path marker loads and a one-line 'm' script starts the
                    // animation.
                    if (blinkCount==5&&blinkDirty){
                        blinkDirty=false;
                        pathMarker=archive.loadImage("/ball.i");
                        scriptLines.removeAllElements();
                        scriptLines.addElement("m");
                        scriptLine=0;
                        mode=MODE_SCRIPT;
                    }
                    // The key image alternates with blinkCount's parity.
                    g.drawImage(blinkImages[(blinkCount+1)%2], 16*cellWidth+offsetX, 17*cellHeight+offsetY, Graphics.TOP | Graphics.LEFT);
                    
                }
                // Element 0 is read before the loop, so an empty actors ends the map layer
                // through the catch.
                int size=actors.size();
                // Draw order is sorted by each actor's bottom edge; bottom and id are filled on
                // the first inner pass.
                int[] bottom=new int[size];
                int[] id=new int[size];
                boolean firstPass=true;
                BattleUnit ent=(BattleUnit) actors.elementAt(0);
                bottom[0]=ent.y+ent.height;
                id[0]=0;
                // selection sort by bottom edge, so units lower on screen are drawn last
                for(int i=0;i<=size-1;i++){
                    if (i<size-1){
                        int minBottom=bottom[i];
                        int minId=id[i];
                        int minIndex=i;
                        for (int j=i+1;j<size;j++){
                            if (firstPass) {
                                ent=(BattleUnit) actors.elementAt(j);
                                bottom[j]=ent.y+ent.height;
                                id[j]=j;
                            }
                            if (bottom[j]<minBottom){
                                minBottom=bottom[j];
                                minId=id[j];
                                minIndex=j;
                            }
                        }
                        firstPass=false;
                        bottom[minIndex]=bottom[i];
                        bottom[i]=minBottom;
                        id[minIndex]=id[i];
                        id[i]=minId;
                    }
                    BattleUnit e=(BattleUnit) actors.elementAt(id[i]);
                    if (!e.visible) continue;
                    if (isVisible(e)){ e.draw(g,offsetX,offsetY);
                        // Tick advances only for visible units of type 1 or 2, or of type 0 when
                        // openDirections is 2.
                        if ((e.typeIndex==0&&openDirections==2)||e.typeIndex==1||e.typeIndex==2) e.tick++;
                    }
                }
                // The outline on the current arc blinks every other frame, with the neighbouring
                // arc (or the final area for index 0) drawn too.
                if (showArc&&arcIndex>=0&&arcIndex<ARC_COUNT&&this.animTick%2==0 && !showFinal){
                    g.setColor(highlightColor);
                    g.drawArc(arcX[arcIndex]+offsetX, arcY[arcIndex]+offsetY, arcW[arcIndex], arcH[arcIndex], 0, 180);
                    if (arcIndex==0) g.drawArc(areaX+offsetX, areaY+offsetY, finalWidth, finalHeight, 0, 180);
                    else g.drawArc(arcX[arcIndex-1]+offsetX, arcY[arcIndex-1]+offsetY, arcW[arcIndex-1], arcH[arcIndex-1], 0, 180);
                }
            }
            for (int i=0;i<effects.size();i++)
                ((Effect) effects.elementAt(i)).draw(g);
        }
        catch(Exception e){}
        
            // Game menu: a translucent band with red rules, the icons, and an arrow on each side,
            // the right one mirrored.
            if (gameMenu!=null&&state==STATE_GAME_MENU){ 
                fillColorRect(g, hudColor, 0, gameMenu.originY-5, screenWidth, 30);
                g.setColor(colorRed);
                g.drawLine(0, gameMenu.originY-5, screenWidth, gameMenu.originY-5);
                g.drawLine(0, gameMenu.originY+24, screenWidth, gameMenu.originY+24);
                gameMenu.paint(g);
                g.drawImage(arrowImage, gameMenu.originX-5, gameMenu.originY+7, Graphics.TOP | Graphics.LEFT);
                drawImageArgb(g, arrowImage, gameMenu.originX+gameMenu.computeWidth()-1, gameMenu.originY+7, flipHorizontal);
            }
            // Round aim gauge: a red line from the centre toward a dot placed by aimOffsetX and
            // aimOffsetY less the player's tile, clipped to the circle.
            if (fastScroll){
                int diameter=30;
                aimX=screenWidth-10-diameter/2;
                aimY=10+diameter/2;
                int x=screenWidth-10-diameter;
                int y=10;
                g.setColor(0x00ff00);
                g.fillArc(x-2, y-2, diameter+4, diameter+4, 0, 360);
                int dotX=x+aimOffsetX;
                int dotY=y+aimOffsetY;
                dotX+=aimX-x-player.x/cellWidth;
                dotY+=aimY-y-player.y/cellHeight;
                g.setClip(x+2, y+2, diameter-4, diameter-4);
                g.setColor(colorRed);
                g.drawLine(dotX, dotY, aimX, aimY);
                g.drawArc(dotX, dotY, 1, 1, 0, 360);
                g.drawArc(dotX-1, dotY-1, 2, 2, 0, 360);
                g.setClip(0,0,screenWidth,screenHeight);
                g.drawImage(aimImage, aimX-aimImage.getWidth()/2, aimY-aimImage.getHeight()/2, Graphics.TOP | Graphics.LEFT);
            }
            if (statusText!=null){
                g.setColor(warnColor);
                g.drawString(statusText, 2, 2, Graphics.TOP | Graphics.LEFT);
            }
            if (itemPanel!=null) paintInfo(g);
            
        // The purchase hint is drawn in every map-layer state.
        drawOutlinedText(g,"#键购买物品装备", 2, screenHeight-font.getHeight()-3, 0,  0xffff00);
            }
            break;
        // The purchase grid is drawn over the map view.
        case STATE_ARM_SHOP:
            scrollView();
            paintView(g);
            if (armMenu!=null) armMenu.paint(g);
       		break;
        case STATE_GAME_OVER:
            scrollView();
            paintView(g);
            if (gameOverMenu!=null) gameOverMenu.paint(g);
            break;
        // Full-screen panel with the popup lines centred, 15 px apart.
        case STATE_POPUP:
            drawPanel(g,0,0,screenWidth,screenHeight,true);
            g.setFont(smallFont);
            for (int i=0;i<popupLines.length;i++) 
            drawOutlinedText(g,popupLines[i],(screenWidth-smallFont.stringWidth(popupLines[i]))/2,5+i*15,0xffff00,0);
            break;
        }
        switch(state){
        case STATE_ITEM_TARGET:targetMenu.paint(g);break;
        }
        switch(state){
        case STATE_LOADING:// 加载
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (loadingLines<=0) return;
            g.setColor(0xffdc00);
            // Progress is scriptLine over loadingLines, capped at 75 px for the bar and 80 px for
            // the walking figure.
            int progressBarWidth = scriptLine*75/loadingLines;for(;progressBarWidth>75;progressBarWidth=75);
            if (scriptLines!=null) g.fillRect(24, 24+screenHeight/2, progressBarWidth, 10);// 进度条
            drawPanel(g, 22, 24+screenHeight/2, 80, 11, false);// 主角移动条
            int cursorFrame = cursorPhase%3;
            int humanX = scriptLine*80/loadingLines;
            for(;humanX>80;humanX=80);
            if (scriptLines!=null) drawImageArgb(g, frameImages[0][cursorFrame], 18+humanX, 24+screenHeight/2-30, flipHorizontal); // 主角走动
            break;
        // Speaker box above the text box, with the speaker's frame 0 when the name matches an
        // actor, then two lines from dialogStep and the bobbing arrow.
        case STATE_DIALOG:
            int w=0;
            BattleUnit e=null;
            int id=idOfName(speakerName);
            if (id>=0){
                e=findEntry(id);
                w=e.width;
            }
            drawPanel(g, 2, screenHeight-42, screenWidth-4, 41, true);
            drawPanel(g, 2, screenHeight-42-24, measureText(speakerName,font)+w+14, 25, true);
            if (id>=0){
                g.setClip(6, screenHeight-42-20, e.width, 18);
                int f=0*e.frame;
                if (f>=e.frames.length) f=e.frames.length-1;
                g.drawImage(e.frames[f], 6,screenHeight-42-20, Graphics.TOP | Graphics.LEFT);
                g.setClip(0,0,screenWidth,screenHeight);
                
            }
            drawOutlinedText(g,speakerName,8+w+3,screenHeight-42-19,highlightColor,0);
            int shown=0;
            for (int i=this.dialogStep;i<speechLines.length;i++){
                drawOutlinedText(g,speechLines[i], 9, screenHeight-36+(i-this.dialogStep)*16,0,highlightColor);
                if (++shown>=2) break;
            }
            g.drawImage(adImage, screenWidth/2, screenHeight-12+animFrame, Graphics.TOP | Graphics.LEFT);
            break;
        case STATE_MESSAGE:
        case STATE_SKILL_LIST:
            if (skillMenu!=null) {
                skillMenu.paint(g);
                int menuX=skillMenu.originX;
                int menuY=skillMenu.originY;
                // selectedIndex indexes both party and frameImages[1], so it must be
                // valid for both.
                String name=((BattleUnit) party.elementAt(partyIndex)).name;
                drawPanel(g, menuX, menuY-25, font.stringWidth(name)+4, 24, true);
                drawOutlinedText(g, name, menuX+2, menuY-22, colorRed, highlightColor);
                // Portraits of all members, the current one framed.
                for (int i=0;i<frameImages[1].length;i++){
                    if (i==partyIndex){
                        drawPanel(g, skillMenu.originX+i*(frameImages[1][i].getWidth()+2)+3, skillMenu.originY+3, frameImages[1][i].getWidth()+4,
                                frameImages[1][i].getHeight()+4, false);
                    }
                    g.drawImage(frameImages[1][i], skillMenu.originX+i*(frameImages[1][i].getWidth()+2)+5, skillMenu.originY+5, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (dialogPanel!=null) {
            	if (fadeOut){// 遮罩
            		g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
            	}
            	// A message shows when it has lines; once the hint sequence has started
            	// (blinkCount above 0) it always shows.
            	if (blinkCount==0&&messageLines.length>0||blinkCount>0){
            		if (blinkCount%6==3){
            			// The hint box with icons rises from the bottom, 2 px per 100 ms of
            			// menuTimer.
            			dialogPanel.originY=128-menuTimer*2/100;
            		}
            		dialogPanel.paint(g);
                    // Untimed messages show the continue arrow at the box's corner.
                    if (timerLimit<=0) g.drawImage(adImage, dialogPanel.originX+dialogPanel.computeWidth()-10, dialogPanel.originY+dialogPanel.computeHeight()-18+cursorPhase%3, Graphics.TOP | Graphics.LEFT);
            	}
            }
            break;
        case STATE_SYSTEM_MENU:
            if (systemMenu!=null) systemMenu.paint(g);
            break;
        case STATE_BATTLE:
        case STATE_ITEM_LIST:
        case STATE_BATTLE_SKILLS:
        case STATE_PAUSED:
            // ITEM_LIST draws here only when opened from battle; the other three states always do.
            if (state!=STATE_BATTLE&&state!=STATE_BATTLE_SKILLS&&state!=STATE_PAUSED&&(nextState!=STATE_BATTLE||state!=STATE_ITEM_LIST&&state!=STATE_ITEM_TARGET)) break;
            paintView(g);
            g.setColor(colorRed);
            paintBattle(g);
            if (battleOver&&battleMenu!=null) battleMenu.paint(g);
            if (fightMenu!=null) fightMenu.paint(g);
            if(state==STATE_BATTLE_SKILLS) skillMenu.paint(g);
            if (itemPanel!=null) paintInfo(g);
            if(dialogPanel!=null) {
                dialogPanel.paint(g);
                // Battle messages time out here in paint rather than in run(), counting one
                // frameMillis per paint, then give focus back to the fight or skill menu.
                menuTimer+=frameMillis;
                if (menuTimer>=timerLimit){
                    menuTimer=0;
                    dialogPanel=null;
                    System.gc();
                    if (nextState==STATE_BATTLE&&fightMenu!=null) fightMenu.activate();
                    if (nextState==STATE_BATTLE_SKILLS&&skillMenu!=null) skillMenu.activate();
                }
            } 
            if (confirmMenu!=null) confirmMenu.paint(g);
            break;
        // Status screen on a 128-px panel: portraits, gold, stats and the five equipment slots.
        case STATE_EQUIPMENT:  // 详细信息界面 
            drawPanel(g, 0, 0, 128, 128, true);		
            for (int i = 0;i<frameImages[1].length;i++){ 
                if (i==partyIndex){
                    drawPanel(g, 7+i*18-2, 5, frameImages[1][i].getWidth()+4, frameImages[1][i].getHeight()+4, false);
                }
                g.drawImage(frameImages[1][i], 7+i*18, 7, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(cachedIcons[2], 7, 40, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, ((BattleUnit) party.elementAt(partyIndex)).name, 70, 5,colorRed, highlightColor);
            g.drawImage(cachedIcons[3], 60, 23, Graphics.TOP | Graphics.LEFT);
            equipmentMenu.paint(g);
            g.drawImage(cachedIcons[1], 7, 28, Graphics.TOP | Graphics.LEFT);
            drawNumberString(g, numberImage,  gold+"", 26, 28, 6, 0);
            byte playerType = ((BattleUnit) party.elementAt(partyIndex)).typeIndex; 
            // type indexes three-element arrays, so it must be 0 to 2. Rows 5 and 6 show the pairs
            // memberHp/memberMaxHp and memberMp/memberMaxMp.
            int values[] = {memberLevel[playerType], memberExp[playerType], memberAttack[playerType], memberDefence[playerType], gaugeSpeed[playerType], memberHp[playerType],memberMp[playerType], memberMaxHp[playerType], memberMaxMp[playerType]};
            // Rows 0 to 4 show one value each; rows 5 and 6 pair values[i] with values[i + 2].
            for (int i=0;i<values.length-2;i++) {
                if (i<5) {drawNumberString(g, numberImage, values[i]+"", 29, 42+12*i, 6, 0);}
                else {drawNumberString(g, numberImage, values[i]+"/"+values[i+2], 29, 42+12*i, 6, 0);}
            }
            if (infoBox!=null) {
                infoBox.paint(g);
            }
            // The info box closes after 25 frames.
            if (infoBoxTicks==25) {
                 if (infoBox!=null){
                     infoBox=null;
                    System.gc();
                 }
                this.infoBoxShown=false;
            }
            break;
        case STATE_SETTINGS:
            settingsMenu.paint(g);		
            break;
        }
        switch(state){
        // Background with the selected label centred at y 88 between two bobbing arrows, the right
        // one mirrored. The no-save entry shows a warning instead of its label.
        case STATE_MAIN_MENU:
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            String label=mainMenu.labels[mainMenu.getSelectedIndex()];
            int labelWidth=measureText(label, font);
            int labelX=(screenWidth-labelWidth)/2;
            g.drawImage(alphabetImage, labelX-12+this.animTick%3, 90, Graphics.TOP | Graphics.LEFT);
            drawImageArgb(g, alphabetImage, labelX+5-this.animTick%3+labelWidth, 90, flipHorizontal);
            if(mainMenu.getSelectedIndex()==mainMenu.noSelection){
                drawOutlinedText(g,"没有存档",labelX,88,0,warnColor);
                break;
            }
            drawOutlinedText(g,label,labelX,88,0,highlightColor);
            break;
        case STATE_HELP_TEXT:
            g.setColor(clearColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            helpMenu.paint(g);
            break;
        }
    }

    /**
     * Draws the party: the ready fighter jumps along its path during an attack, a hit fighter
     * shows the damage number, and otherwise each living fighter stands at its slot.
     */
    public void paintFighters(Graphics g) {
        if (battleStarted){
            for (int i=0;i<allFighters.length;i++){
                // The fighter in readyFighters[0] is drawn on the jump path even when its dead flag
                // is set. Every other fighter is drawn only while alive.
                if (i!=readyFighters[0]){
                    if (!allFighters[i].dead) allFighters[i].draw(g, cellX[i], cellY[i]);
                } else {
                    if (this.animStep==4&&pauseTicks>0){
                        this.animStep--;
                        pauseTicks--;
                    }
                    int savedStep=this.animStep;
                    if (this.animStep>=5) this.animStep=5;
                    // height of the jump arc for the current step
                    int offset=Math.abs((this.animStep-3)*(this.animStep-3)*(this.animStep-3)*(this.animStep-3)*(this.animStep-3))-32;
                    allFighters[readyFighters[0]].jumpOffset=offset;
                    // Each step moves 9 px up and left plus a fifth of the slot difference.
                    allFighters[readyFighters[0]].draw(g, centerX-this.animStep*9-this.animStep*deltaX/5, centerY-this.animStep*9-this.animStep*deltaY/5+offset);
                    this.animStep=savedStep;
                    if (this.animStep==8) pauseTicks=2;
                }
            }
        } else if (defendPhase){
            if (this.animStep==1) allFighters[targetFighter].playAction(3);
            drawOutlinedText(g, "-"+fighterDamage, anchorX+cellX[targetFighter],
                    anchorY+cellY[targetFighter]-damageFont.getHeight()-10-this.animStep*2, 0, highlightColor);
            for (int i=0;i<allFighters.length;i++){
                if (!allFighters[i].dead) allFighters[i].draw(g, cellX[i], cellY[i]);
            }
        } else {
            for (int i=0;i<allFighters.length;i++){
                if (!allFighters[i].dead) allFighters[i].draw(g, cellX[i], cellY[i]);
            }
        }
    }

    /**
     * Draws the enemy side (the target with its number, or the attacking enemy on its jump), then
     * the party as paintFighters does, then the running skill's effect. Each skill case ends its
     * scene through finishPhase once its last step passes.
     */
    public void paintBattle(Graphics g) {
        if (this.statusVisible) {
            // By default the scene shows a loss on battleUnits at the board origin. targetsAllies
            // switches it to a gain on allFighters, raised above the damage font height plus 10
            // px.
            String damageText = "-" + this.actionAmount;
            BattleUnit[] targets = battleUnits;
            int baseX = this.boardX;
            int baseY = this.boardY;
            if (this.targetsAllies) {
                damageText = "+" + this.actionAmount;
                targets = allFighters;
                baseX = this.anchorX;
                baseY = (this.anchorY - damageFont.getHeight()) - 10;
            } else {
                // The active unit is drawn here first, and the loop below skips it unless
                // targetsAllies is set, so it is never drawn twice.
                battleUnits[this.targetIndex].draw(g, this.cellX[this.targetIndex], this.cellY[this.targetIndex]);
            }
            if (this.resultShown) {
                switch (this.skillId) {
                    case 1:
                    case 3:
                    case 6:
                    case 7:
                    case 10:
                        // In modes 1, 3, 6, 7 and 10 the number appears over every unit that has
                        // not been removed. Other modes show it only over targetIndex. Both unit
                        // arrays are placed using the same cellX and cellY.
                        for (int i = 0; i < targets.length; i++) {
                            if (!targets[i].dead) {
                                if (this.animStep == 1 && !this.targetsAllies) {
                                    targets[i].playAction(3);
                                }
                                drawOutlinedText(g, damageText, baseX + this.cellX[i] + 5, baseY + this.cellY[i] - 5 - this.animStep * 2, 0, highlightColor);
                            }
                        }
                        break;
                    default:
                        if (this.animStep == 1 && !this.targetsAllies) {
                            targets[this.targetIndex].playAction(3);
                        }
                        drawOutlinedText(g, damageText, baseX + this.cellX[this.targetIndex] + 5, baseY + this.cellY[this.targetIndex] - 5 - this.animStep * 2, 0, highlightColor);
                        break;
                }
            } else {
                if (this.animStep == 1) {
                    battleUnits[this.targetIndex].playAction(3);
                }
                drawOutlinedText(g, "-" + this.actionAmount, this.boardX + this.cellX[this.targetIndex] + 5, this.boardY + this.cellY[this.targetIndex] - 5 - this.animStep * 2, 0, highlightColor);
            }
            for (int i = 0; i < battleUnits.length; i++) {
                if ((this.targetsAllies || i != this.targetIndex) && battleUnits[i].hp > 0) {
                    battleUnits[i].draw(g, this.cellX[i], this.cellY[i]);
                }
            }
        } else if (attackPhase && this.animStep >= 6) {
            for (int i = 0; i < battleUnits.length; i++) {
                if (i != this.readyEnemies[0] && battleUnits[i].hp > 0) {
                    battleUnits[i].draw(g, this.cellX[i], this.cellY[i]);
                } else {
                    if (this.animStep == 8) {
                        battleUnits[this.readyEnemies[0]].poseFlag = 1;
                    }
                    if (this.animStep == 6 && this.pauseTicks > 0) {
                        this.animStep--;
                        this.pauseTicks--;
                    }
                    int savedStep = this.animStep;
                    // The clamp affects only this draw, since animStep is restored from savedStep
                    // right after. Steps 8 and 9 reuse the step-7 position.
                    if (this.animStep >= 7) {
                        this.animStep = 7;
                    }
                    // Cubic arc for the jump of the attacking unit
                    int offY = (((this.animStep - 4) * (this.animStep - 4)) * (this.animStep - 4)) - 27;
                    // Step 4 gives -27, step 5 -26, step 6 -19, and step 7 gives 0, where the unit
                    // lands.
                    battleUnits[this.readyEnemies[0]].jumpOffset = offY;
                    // Past step 5 the attacker moves 18 px per step plus a third of the slot
                    // difference.
                    battleUnits[this.readyEnemies[0]].draw(g, this.centerX + ((this.animStep - 5) * 18) + (((this.animStep - 5) * this.deltaX) / 3), this.centerY + ((this.animStep - 5) * 18) + (((this.animStep - 5) * this.deltaY) / 3) + offY);
                    this.animStep = savedStep;
                    if (this.animStep == 9) {
                        battleUnits[this.readyEnemies[0]].poseFlag = 0;
                        this.pauseTicks = 2;
                    }
                }
            }
        } else {
            for (int i = 0; i < battleUnits.length; i++) {
                if (battleUnits[i].hp > 0) {
                    battleUnits[i].draw(g, this.cellX[i], this.cellY[i]);
                }
            }
        }
        if (this.battleStarted) {
            for (int i = 0; i < allFighters.length; i++) {
                if (i == this.readyFighters[0]) {
                    if (this.animStep == 4 && this.pauseTicks > 0) {
                        this.animStep--;
                        this.pauseTicks--;
                    }
                    int savedStep = this.animStep;
                    if (this.animStep >= 5) {
                        this.animStep = 5;
                    }
                    // offY = |(s-3)^5| - 32 lifts the unit highest at step 3 (offset -32), and it
                    // is -31 at steps 2 and 4. At step 5 it is |32| - 32 = 0, so with the clamp
                    // below 5 the unit lands on its line.
                    int offY = Math.abs(((((this.animStep - 3) * (this.animStep - 3)) * (this.animStep - 3)) * (this.animStep - 3)) * (this.animStep - 3)) - 32;
                    allFighters[this.readyFighters[0]].jumpOffset = offY;
                    allFighters[this.readyFighters[0]].draw(g, (this.centerX - (this.animStep * 9)) - ((this.animStep * this.deltaX) / 5), ((this.centerY - (this.animStep * 9)) - ((this.animStep * this.deltaY) / 5)) + offY);
                    this.animStep = savedStep;
                    if (this.animStep == 8) {
                        this.pauseTicks = 2;
                    }
                } else if (!allFighters[i].dead) {
                    allFighters[i].draw(g, this.cellX[i], this.cellY[i]);
                }
            }
        } else if (defendPhase) {
            if (this.animStep == 1) {
                allFighters[this.targetFighter].playAction(3);
            }
            drawOutlinedText(g, "-" + this.fighterDamage, this.anchorX + this.cellX[this.targetFighter], this.anchorY + this.cellY[this.targetFighter] - damageFont.getHeight() - 10 - this.animStep * 2, 0, highlightColor);
            for (int i = 0; i < allFighters.length; i++) {
                if (!allFighters[i].dead) {
                    allFighters[i].draw(g, this.cellX[i], this.cellY[i]);
                }
            }
        } else {
            for (int i = 0; i < allFighters.length; i++) {
                if (!allFighters[i].dead) {
                    allFighters[i].draw(g, this.cellX[i], this.cellY[i]);
                }
            }
        }
        if (this.effectPending) {
            // skillNames and the switch read this.skillId, and every case passes 58 to
            // finishPhase.
            int effectPhase = 58;
            drawOutlinedText(g, skillNames[this.skillId], 5, 5, clearColor, colorRed);
            switch (this.skillId) {
                case 0:
                    // Skill 0 gathers 30 particles from random screen points toward the target,
                    // each moving a tenth of the distance per step.
                    if (this.animStep == 1) {
                        int particleCount = 30;
                        Effect effect = new Effect(effectImages, particleCount);
                        for (int i = 0; i < particleCount; i++) {
                            int x = Math.abs(random.nextInt() % screenWidth);
                            int y = Math.abs(random.nextInt() % screenHeight);
                            effect.setParticle(i, x, y, (((this.anchorX + this.cellX[this.targetIndex]) - x) / 10), (((this.anchorY + this.cellY[this.targetIndex]) - y) / 10), 15);
                        }
                        this.effects.addElement(effect);
                    }
                    if (this.animStep > 16) {
                        finishPhase(effectPhase);
                        break;
                    }
                    break;
                case 1:
                    // Skill 1 draws sparks rising 8 px per step over every living fighter,
                    // repeating every 4 steps.
                    int riseStep = (this.animStep - 1) % 4;
                    for (int i = 0; i < 6; i++) {
                        int effectType = Math.abs(random.nextInt() % 3);
                        for (int j = 0; j < allFighters.length; j++) {
                            if (!allFighters[j].dead) {
                                // The fighter must be wider than the spark image, since the width
                                // difference is the modulo divisor.
                                int xOff = Math.abs(random.nextInt() % (allFighters[j].width - effectImages[effectType].getWidth()));
                                g.drawImage(effectImages[effectType], this.anchorX + this.cellX[j] + xOff, this.anchorY + this.cellY[j] + allFighters[j].height - effectImages[effectType].getHeight() - (riseStep * 8), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    if (this.animStep > 20) {
                        finishPhase(SCENE_SKILL);
                        break;
                    }
                    break;
                // Skill 2 adds four falling particles over the target's column every frame.
                case 2:
                    int px = BattleUnit.originX;
                    int target = this.targetIndex;
                    int particleCount2 = 4;
                    Effect effect2 = new Effect(effectImages[0], particleCount2);
                    for (int i = 0; i < particleCount2; i++) {
                        effect2.setParticle(i, px + this.cellX[target] + (random.nextInt() % 30), 0, 0, random.nextInt() % 20, 10);
                    }
                    this.effects.addElement(effect2);
                    if (this.animStep > 9) {
                        finishPhase(SCENE_SKILL);
                        break;
                    }
                    break;
                // Skill 3 shows an image over the caster that jumps 55 px up at step 2, then at
                // step 4 bursts 15 particles leftward from 85 px above.
                case 3:
                    int px2 = this.anchorX;
                    int py = this.anchorY;
                    int target2 = this.readyFighters[0];
                    int dir = -1;
                    int offY = 0;
                    if (this.animStep < 4) {
                        if (this.animStep >= 2) {
                            offY = -55;
                        }
                        g.drawImage(effectImages[0], px2 + this.cellX[target2], (py + offY) + this.cellY[target2] - 30, Graphics.TOP | Graphics.LEFT);
                        break;
                    } else if (this.animStep == 4) {
                        Effect effect = new Effect(effectImages[1], 15);
                        for (int i = 0; i < 15; i++) {
                            effect.setParticle(i, px2 + this.cellX[target2], (py + this.cellY[target2]) - 85, (dir * (Math.abs(random.nextInt() % 10) + 10)), Math.abs(random.nextInt() % 10) + 5, 10);
                        }
                        this.effects.addElement(effect);
                    }
                    if (this.animStep > 13) {
                        finishPhase(SCENE_SKILL);
                        break;
                    }
                    break;
                // Skill 4 scatters 20 copies at random each frame, then at steps 7 and 8 draws a
                // 2x2 block on the target.
                case 4:
                    int baseX = this.boardX;
                    int baseY = this.boardY;
                    int target3 = this.targetIndex;
                    for (int i = 0; i < 20; i++) {
                        int x = Math.abs(random.nextInt() % (screenWidth - effectImages[0].getWidth()));
                        int y = Math.abs(random.nextInt() % (screenHeight - effectImages[0].getHeight()));
                        g.drawImage(effectImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.animStep == 7 || this.animStep == 8) {
                        int[] xs = {0, 16, 0, 16};
                        int[] ys = {0, 0, -8, -8};
                        int type = 1;
                        if (this.animStep == 8) {
                            type = 2;
                        }
                        for (int i = 0; i < xs.length; i++) {
                            g.drawImage(effectImages[type], baseX + this.cellX[target3] + xs[i], baseY + this.cellY[target3] + ys[i], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (this.animStep > 8) {
                        finishPhase(SCENE_SKILL);
                        break;
                    }
                    break;
                // Skill 5 flashes white on every third animTick and, after step 4, moves a
                // flipping projectile from the caster toward the target.
                case 5:
                    // For animTick 0 or more this holds when animTick % 3 is 1.
                    if (((this.animTick / 3) * 3) + 1 == this.animTick) {
                        g.setColor(highlightColor);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    int px3 = this.anchorX;
                    int py3 = this.anchorY;
                    int target4 = this.readyFighters[0];
                    int dir2 = 1;
                    int flip = flipHorizontal;
                    if (this.animStep % 2 == 0) {
                        flip = 0;
                    }
                    if (this.animStep <= 4) {
                        drawImageArgb(g, effectImages[0], px3 + this.cellX[target4], py3 + this.cellY[target4] - 10, flip);
                        break;
                    } else {
                        drawImageArgb(g, effectImages[0], (this.centerX - (dir2 * (this.animStep - 4) * 11)) - (((this.animStep - 4) * this.deltaX) / 5), ((this.centerY - 10) - (dir2 * (this.animStep - 4) * 11)) - (((this.animStep - 4) * this.deltaY) / 5), flip);
                    }
                    if (this.animStep > 9) {
                        finishPhase(SCENE_SKILL);
                        break;
                    }
                    break;
                case 6:
                    if (this.effectPending) {
                        // Shift the trail one step and move its head
                        int point = this.trailY[this.trailY.length - 1];
                        for (int i = this.trailX.length - 1; i > 0; i--) {
                            this.trailX[i] = this.trailX[i - 1];
                            this.trailY[i] = this.trailY[i - 1];
                        }
                        // The head moves 6 px left per call and takes the old tail's y, so the y
                        // pattern rotates through the trail. trailY must be at least as long as
                        // trailX.
                        this.trailX[0] = this.trailX[0] - 6;
                        this.trailY[0] = point;
                        for (int i = 0; i < this.trailX.length; i++) {
                            int imageIndex = 1;
                            int xOff = 0;
                            int yOff = 0;
                            if (i == 0) {
                                imageIndex = 0;
                                xOff = -25;
                            }
                            g.drawImage(effectImages[imageIndex], this.centerX + this.trailX[i] + xOff, this.centerY + this.trailY[i] + yOff, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (this.animStep > 20) {
                        finishPhase(SCENE_SKILL);
                        break;
                    }
                    break;
                // Skill 7 draws four copies along each enemy slot, using the first image every
                // third step.
                case 7:
                    for (int i = battleUnits.length - 1; i >= 0; i--) {
                        int type = 1;
                        int[] xs = {-16, 0, 16, 32};
                        int[] ys = {-8, 0, 8, 16};
                        if ((this.animStep - 1) % 3 == 0) {
                            type = 0;
                        }
                        for (int j = 0; j < xs.length; j++) {
                            g.drawImage(effectImages[type], this.boardX + this.cellX[i] + xs[j], this.boardY + this.cellY[i] + ys[j], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (this.animStep > 12) {
                        finishPhase(SCENE_SKILL);
                        break;
                    }
                    break;
                // Skill 8 flies three copies toward the enemy side up to step 5, covers each enemy
                // at steps 6 and 7, then spreads four copies outward from the board origin.
                case 8:
                    int px4 = this.boardX;
                    int py4 = this.boardY;
                    int dir3 = 1;
                    if (this.animStep <= 5) {
                        int[] xs = {0, 16, -16};
                        int[] ys = {0, -8, 8};
                        int type = this.animStep % 2;
                        for (int i = 0; i < xs.length; i++) {
                            g.drawImage(effectImages[type], (this.centerX - ((dir3 * this.animStep) * 16)) - ((dir3 * (this.animStep * this.deltaX)) / 5) + xs[i], ((this.centerY - 5) - ((dir3 * this.animStep) * 4)) - ((dir3 * (this.animStep * this.deltaY)) / 5) + ys[i], Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (this.animStep <= 7) {
                        for (int i = battleUnits.length - 1; i >= 0; i--) {
                            int type = 1;
                            int[] xs = {0, 16};
                            int[] ys = {0, 8};
                            if (this.animStep % 2 == 0) {
                                type = 0;
                            }
                            for (int j = 0; j < xs.length; j++) {
                                g.drawImage(effectImages[type], px4 + this.cellX[i] + xs[j], py4 + this.cellY[i] + ys[j], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        int type = 1;
                        if (this.animStep % 2 == 0) {
                            type = 0;
                        }
                        int[] xs = {32, 32, -32, -32};
                        int[] ys = {16, -16, 16, -16};
                        for (int i = 0; i < xs.length; i++) {
                            if (i / 2 == 0) {
                                xs[i] = xs[i] + (this.animStep - 7) * 16;
                            } else {
                                xs[i] = xs[i] - ((this.animStep - 7) * 16);
                            }
                            if (i % 2 == 0) {
                                ys[i] = ys[i] + ((this.animStep - 7) * 8);
                            } else {
                                ys[i] = ys[i] - ((this.animStep - 7) * 8);
                            }
                            g.drawImage(effectImages[type], px4 + xs[i], py4 + ys[i], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (this.animStep > 16) {
                        finishPhase(SCENE_SKILL);
                        break;
                    }
                    break;
                // Skill 9 drops an image onto the target 5 px per step and bursts 40 particles at
                // step 4.
                case 9:
                    int px5 = this.boardX;
                    int py5 = this.boardY;
                    int target5 = this.targetIndex;
                    g.drawImage(effectImages[0], px5 + this.cellX[target5], (this.animStep * 5) + this.cellY[target5], Graphics.TOP | Graphics.LEFT);
                    if (this.animStep == 4) {
                        Image[] particleImages = new Image[2];
                        particleImages[0] = imageLoader.loadImage("/mg01.i");
                        particleImages[1] = imageLoader.loadImage("/mg02.i");
                        int particleCount = 40;
                        Effect effect = new Effect(particleImages, particleCount);
                        for (int i = 0; i < particleCount; i++) {
                            effect.setParticle(i, px5 + this.cellX[target5], py5 + this.cellY[target5], (random.nextInt() % 10), (random.nextInt() % 10), 20);
                        }
                        this.effects.addElement(effect);
                    }
                    if (this.animStep > 4) {
                        finishPhase(SCENE_SKILL);
                        break;
                    }
                    break;
            }
        }
        for (int i = 0; i < this.effects.size(); i++) {
            ((Effect) this.effects.elementAt(i)).draw(g);
        }
    }

    /**
    * partType 0 searches party, and any other value searches actors. Returns the
    * first index whose typeId matches, or -1.
    */
    public int indexOfType(int id, int partType) {
        int index = -1;
        Vector parts = actors;
        if (partType == 0) {
            parts = party;
        }
        for (int i = 0; i < parts.size(); i++) {
            if (id == ((BattleUnit) parts.elementAt(i)).typeIndex) {
                return i;
            }
        }
        return index;
    }

    /**
    * Returns the id of the first actors entry whose name matches, or -1 if none does. name
    * must not be null, since compareTo is called on it.
    */
    public int idOfName(String name) {
        int id = -1;
        for (int i = 0; i < actors.size(); i++) {
            if (name.compareTo(((BattleUnit) actors.elementAt(i)).name) == 0) {
                return ((BattleUnit) actors.elementAt(i)).id;
            }
        }
        return id;
    }

    /**
     * One move step. It checks for an exit under the hit-box centre, steps along each entry of
     * moveDirections that canPlace allows, updates the followers and may start a random battle.
     */
    public void movePlayer(int direction) {
        player.setDirection(direction);
        int cell = cellIndexAt(player.x + player.boxX + (player.boxWidth / 2), player.y + player.boxY + (player.boxHeight / 2));
        int exitIndex = findExit(cell);
        // An exit runs once on entering its tile, and only while the player has control.
        if ((exitIndex != -1) && this.currentCell != cell && mode == MODE_PLAYER) {
            loadScript(archive, "/" + this.eventNames[exitIndex]);
            mode = MODE_SCRIPT;
        }
        this.currentCell = cell;
        player.heading = direction;
        int entityId = -1;
        this.openDirections = 0;
        // openDirections counts the directions that could be placed. canPlace may change
        // currentEntity, so the value read here is the one left by the previous probe.
        for (int i = 0; i < player.moveDirections.length; i++) {
            player.setDirection(player.moveDirections[i]);
            if (canPlace(player)) {
                stepPlayer(player.moveDirections[i]);
                this.openDirections++;
            } else if (this.currentEntity != 0) {
                entityId = this.currentEntity;
            }
        }
        this.currentEntity = entityId;
        player.setAnimation(player.heading);
        // Followers then copy older history rows.
        recordHistory();
        restoreHistory();
        this.stepsSinceBattle++;
        // After safeSteps moves with actionCode > 0, each move starts a battle with roughly
        // 1-in-60 odds.
        if (this.encountersOn && this.stepsSinceBattle > this.safeSteps && this.actionCode > 0 && Math.abs(random.nextInt() % 60) == 0) {
            initBattle();
        }
    }

    /**
    * Direction 1 is -y, 2 is +x, 3 is +y and 4 is -x. Any other direction tests the current spot.
    * Side effects: it resets cursorTile and may set currentEntity, load a script and switch mode
    * to 3.
    */
    public boolean canPlace(BattleUnit entity) {
        if (entity.id == 0) {
            this.cursorTile = -1;
        }
        this.blocked = false;
        int boxX = entity.x + entity.boxX;
        int nextBoxX = boxX;
        int boxY = entity.y + entity.boxY;
        int nextBoxY = boxY;
        int nextX = entity.x;
        int nextY = entity.y;
        switch (entity.facing) {
            case 3:
                nextBoxY = entity.speed + boxY;
                nextY = entity.speed + nextY;
                break;
            case 4:
                nextBoxX = boxX - entity.speed;
                nextX = nextX - entity.speed;
                break;
            case 1:
                nextBoxY = boxY - entity.speed;
                nextY = nextY - entity.speed;
                break;
            case 2:
                nextBoxX = boxX + entity.speed;
                nextX = nextX + entity.speed;
                break;
        }
        // The unit's whole sprite must stay inside the map.
        if (nextX < 0 || nextY < 0 || entity.width + nextX >= this.mapWidth * this.cellWidth || entity.height + nextY >= this.mapHeight * this.cellHeight) {
            if (entity.id == 0) {
                this.currentEntity = -1;
            }
            return false;
        }
        // Probe edges, corners and center of the hit box against the tile map
        if (!canPlaceAt(entity, nextBoxX + (entity.boxWidth / 2), nextBoxY) || !canPlaceAt(entity, nextBoxX + (entity.boxWidth / 2), nextBoxY + entity.boxHeight) || !canPlaceAt(entity, nextBoxX, nextBoxY + (entity.boxHeight / 2)) || !canPlaceAt(entity, nextBoxX + entity.boxWidth, nextBoxY + (entity.boxHeight / 2)) || !canPlaceAt(entity, nextBoxX, nextBoxY) || !canPlaceAt(entity, nextBoxX + entity.boxWidth, nextBoxY) || !canPlaceAt(entity, nextBoxX + entity.boxWidth, nextBoxY + entity.boxHeight) || !canPlaceAt(entity, nextBoxX, nextBoxY + entity.boxHeight) || !canPlaceAt(entity, nextBoxX + (entity.boxWidth / 2), nextBoxY + (entity.boxHeight / 2))) {
            return false;
        }
        int free = 1;
        for (int i = 0; i < actors.size(); i++) {
            BattleUnit other = (BattleUnit) actors.elementAt(i);
            // Party members are skipped except at index 0, and only units on screen take part.
            if ((!other.partyMember || i <= 0) && !other.equals(entity) && isVisible((BattleUnit) actors.elementAt(i))) {
                if (other.contains(nextBoxX, nextBoxY)) {
                    free = 0;
                } else if (other.contains(nextBoxX + entity.boxWidth, nextBoxY)) {
                    free = 0;
                } else if (other.contains(nextBoxX, nextBoxY + entity.boxHeight)) {
                    free = 0;
                } else if (other.contains(nextBoxX + entity.boxWidth, nextBoxY + entity.boxHeight)) {
                    free = 0;
                } else if (other.contains(nextBoxX + (entity.boxWidth / 2), nextBoxY + (entity.boxHeight / 2))) {
                    free = 0;
                }
                if (free == 0) {
                    // A locked, living unit other than the player that walks into the player
                    // (actor 0) starts its own script.
                    if (!entity.equals(player) && i == 0 && entity.locked && entity.hp > 0 && mode == MODE_PLAYER && this.fightMenu == null) {
                        this.currentEntity = entity.id;
                        if (player.hp > 0) {
                            loadScript(archive, entity.script);
                        }
                        mode = MODE_SCRIPT;
                    }
                    // The player bumping into a turnable actor turns that actor toward the player
                    // and starts its script.
                    if (entity.equals(player)) {
                        this.currentEntity = other.id;
                        BattleUnit target = findEntry(this.currentEntity);
                        if (target != null && mode == MODE_PLAYER && this.fightMenu == null && target.turnable) {
                            target.setDirection(player.facing);
                            if (player.hp > 0) {
                                loadScript(archive, target.script);
                            }
                            mode = MODE_SCRIPT;
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Probes one point. The player's last probe is kept in cursorTile, and an unwalkable tile sets
     * blocked.
     */
    public boolean canPlaceAt(BattleUnit entity, int x, int y) {
        int tile = cellIndexAt(x, y);
        if (entity.id == 0) {
            this.cursorTile = tile;
        }
        if (!isWalkable(tile)) {
            this.blocked = true;
            return false;
        }
        return true;
    }

    /**
    * A settingValues value of 0 selects onOffLabels[1], and any other value selects onOffLabels[0].
    * The menu must have at least two items.
    */
    public void refreshOptionLabels() {
        String soundState = onOffLabels[0];
        if (settingValues[0] == 0) {
            soundState = onOffLabels[1];
        }
        SETTING_LABELS[0] = "\u97f3\u6548\uff1a";
        this.settingsMenu.labels[0] = SETTING_LABELS[0] + soundState;
        String vibrationState = onOffLabels[0];
        if (settingValues[1] == 0) {
            vibrationState = onOffLabels[1];
        }
        SETTING_LABELS[1] = "\u632f\u52a8\uff1a";
        this.settingsMenu.labels[1] = SETTING_LABELS[1] + vibrationState;
    }

    /**
     * Roughly one call in chance turns the unit to a random diagonal, direction 5 to 8; otherwise
     * its animation is left as it is.
     */
    public void randomTurn(BattleUnit entity, int chance) {
        int dir = 0;
        if (random.nextInt() % chance == 0) {
            dir = Math.abs(random.nextInt() % 4) + 5;
        }
        switch (dir) {
            case 5:
                entity.setAnimation(5);
                return;
            case 6:
                entity.setAnimation(6);
                return;
            case 7:
                entity.setAnimation(7);
                return;
            case 8:
                entity.setAnimation(8);
                return;
            default:
                return;
        }
    }

    /**
     * Moves a scripted unit one step: horizontal steps use its full speed and vertical steps half.
     * Only turnable units with busy set move, and each move is counted in stepCount.
     */
    public void nudgeUnit(BattleUnit entity, byte direction) {
        if (entity.turnable && entity.busy) {
            switch (direction) {
                case 3:
                    entity.y += entity.speed / 2;
                    break;
                case 4:
                    entity.x -= entity.speed;
                    break;
                case 1:
                    entity.y -= entity.speed / 2;
                    break;
                case 2:
                    entity.x += entity.speed;
                    break;
            }
            entity.stepCount++;
        }
    }

    public boolean isWalkable(int tile) {
        // Tile records start after a 4-byte header; out-of-range tiles count as walkable
        try {
            // A layer-0 value of 0 blocks the tile, and so does any negative layer byte.
            if (this.mapData[(tile * 2) + 4] == 0) {
                return false;
            }
            for (int i = 0; i < this.bytesPerCell; i++) {
                if (this.mapData[(tile * 2) + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Tile index row * mapWidth + column: point (40, 20) with 16-px tiles on a 20-wide map is 1 *
     * 20 + 2 = 22.
     */
    public int cellIndexAt(int x, int y) {
        return ((y / this.cellHeight) * this.mapWidth) + (x / this.cellWidth);
    }

    /**
     * True when the sprite overlaps the screen rectangle at the camera, whose left edge on the map
     * is -offsetX.
     */
    public boolean isVisible(BattleUnit entity) {
        return entity.x + entity.width > Math.abs(offsetX) && entity.y + entity.height > Math.abs(offsetY) && entity.x < Math.abs(offsetX) + screenWidth && entity.y < Math.abs(offsetY) + screenHeight;
    }

    /**
     * Tells whether the player's centre on screen is at or past the middle toward the given side,
     * so the camera scrolls only once the player reaches the centre.
     */
    public boolean isOnSide(int side) {
        int px = player.drawX + (player.width / 2);
        int py = player.drawY + (player.height / 2);
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;
        if (side == 2) {
            if (px < cx) {
                return false;
            }
            return true;
        }
        if (side == 4) {
            if (px > cx) {
                return false;
            }
            return true;
        }
        if (side == 3) {
            if (py < cy) {
                return false;
            }
            return true;
        }
        if (side == 1) {
            if (py > cy) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Actor with this id, or null when none exists.
     */
    public BattleUnit findEntry(int sid)
      {
        try {
            int idx = indexOfEntry(sid);
            if ( idx < 0 )
            return null;
            return (BattleUnit) actors.elementAt(idx);
        }
        catch ( Exception e ) {
            return null;
        }
      }

    public int indexOfEntry(int sid)
      {
        for ( int i = 0; i < actors.size(); i++ )
            if ( ((BattleUnit) actors.elementAt(i)).id == sid ) {
            return i;
            }
        return -1;
      }

    /**
     * Moves the camera one step in a direction unless it is at the map edge, and reports whether
     * it moved. Vertical moves use half the step, and an unknown direction reports true.
     */
    public boolean scrollView(int dir, int step) {
        switch ( dir ) {
        case 1:
            // An offsetY below 0 means the camera is not at the top of the map.
            if ( offsetY < 0 ) {
                offsetY += step / 2;
                return true;
            }
            return false;
        case 2:
            // This reduces to offsetX > screenWidth - mapWidth * cellWidth. For example, 20
            // cells of 16 px on a 128 px screen stop the camera at -192.
            if ( offsetX - step > screenWidth - mapWidth * cellWidth - step ) {
            		offsetX -= step;
            		return true;
            }
            return false;
        case 3:
            if ( offsetY - step / 2 > screenHeight - mapHeight * cellHeight - step / 2 ) {
            		offsetY -= step / 2;
            		return true;
            } else
                return false;
        case 4:
            if ( offsetX < 0 ){
                offsetX += step;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * When the player is at or past the screen centre in that direction and the camera can scroll,
     * the camera moves and player.stepInPlace is called. Otherwise player.moveWithin moves the
     * player within the screen bounds.
     */
    private void stepPlayer( int dir )
    {
        if ( isOnSide(dir)) {
        if ( scrollView( dir, player.speed ) )
          player.stepInPlace(dir);
        else
            player.moveWithin(dir,0,0,screenWidth,screenHeight);
        } else
        player.moveWithin(dir,0,0,screenWidth,screenHeight);
    }

    /**
     * Opens a wrapped message box over the current screen and pauses the script with MODE_WAIT.
     * timerLimit 0 or less waits for a key.
     */
    public void showMessage(String text, int timerLimit) {
        nextState = state;
        this.timerLimit = timerLimit;
        messageLines = wrapText(text, screenWidth - 40);
        dialogPanel = new GridMenu(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2,
          messageLines.length, 1, screenWidth - 26);
        dialogPanel.active = false;
        state = STATE_MESSAGE;
        mode = MODE_WAIT;
    }

    /**
     * Wraps the text for a full-screen popup. The next key press acts according to popupKind, and
     * closeDialog returns to nextState.
     */
    public void showPopup(String text, int popupKind) {
        popupLines = wrapText(text, screenWidth - 30);
        this.popupKind = popupKind;
        nextState = state;
        state = STATE_POPUP;
    }

    /**
     * The player's speed is used for movingUnitId 0, and other units also face the move direction.
     */
    public void startScriptedMove(int moveDirection, int cells) {
        this.moveDirection = moveDirection;
        actionTimer = 0;
        int step = findEntry(movingUnitId).speed;
        if ( movingUnitId != 0 )
            findEntry(movingUnitId).facing = (byte) moveDirection;
        // Tick count to cover the given number of tiles at the unit's speed, minus 1 because run()
        // counts from 0.
        actionLimit = cells * (cellWidth / step) - 1;
        scriptedMove = true;
        mode = MODE_WAIT;
    }

    /**
     * Kinds 0 and 1 tear down the map and script; 0 also returns to the title and 1 leaves the
     * game suspended for a reload. Any other kind redraws the map and hands control to the player.
     */
    public void setScene(int kind) {
        if ( kind != 0 && kind != 1 ) {
            restoreMap();
            if ( findEntry(currentEntity).turnable )
                findEntry(currentEntity).setDirection(player.facing);
            mode = MODE_PLAYER;
            state = STATE_MAP;
        } else {
            loadedScene = " ";
            mapImages = null;
            eventNames = null;
            targetMenu = null;
            statusText = null;
            releaseResources();
            mapData = null;
            scriptLines.removeAllElements();
            scriptLine = -1;
            System.gc();
            if ( kind == 0 ) {
                if ( sceneListener != null )
                    sceneListener.onLeave();
                suspended = false;
                resetState();
            } else {
                suspended = true;
            }
        }
    }

    public void addGold(int amount, boolean notify) {
        gold += amount;
        if ( notify )
            showMessage("得到：" + amount + "金币", 800);
    }

    /**
     * Adds an actor flagged as an effect, shifted by a pixel offset from its tile.
     */
    public void addEffect(int type, int direction, int cellX, int cellY, int offsetX, int offsetY, String script) {
        BattleUnit ch = addActor(type, direction, cellX, cellY, false, false, script, null);
        ch.x += offsetX;
        ch.y += offsetY;
        ch.isEffect = true;
    }

    /**
     * Creates an actor at a tile with the next id and adds it to actors, and to party when
     * partyMember is set. Adding member type 1 or 2 sets its flag to 1, which script command 'I'
     * later turns into 2.
     */
    public BattleUnit addActor( int type,int direction,int cellX,
      int cellY,boolean partyMember,boolean turnable,String script,String victoryScript )
      {
        idCounter ++;
        mode = MODE_WAIT;
        BattleUnit ch = new BattleUnit(type,idCounter);
        ch.setDirection( direction );
        ch.visible = true;
        ch.partyMember = partyMember;
        ch.turnable = turnable;
        ch.script = script;
        ch.victoryScript = victoryScript;
        ch.x = cellX * cellWidth;
        ch.y = cellY * cellHeight;
        // keep a new actor from spawning on top of the player
        if ( restoringSave && ( ch.contains( savedPlayerX + player.boxX,savedPlayerY + player.boxY) ||
          ch.contains( savedPlayerX + player.boxX,savedPlayerY + player.boxY + player.boxHeight) ||
          ch.contains( savedPlayerX + player.boxX + player.boxWidth,
        savedPlayerY + player.boxY + player.boxHeight) ||
          ch.contains( savedPlayerX + player.boxX + player.boxWidth,
        savedPlayerY + player.boxY))) {
        ch.y += cellHeight;
        if ( !canPlace(ch))
            ch.y -= cellHeight * 2;
        else if ( !canPlace(ch))
            ch.x += cellWidth;
        else if ( !canPlace(ch))
            ch.x -= cellWidth * 2;
        }
        if ( partyMember ) {
            if ( type == 1 ) {
                if ( valueOfName("R1") == 0 )
                setFlag("R1",1);
            } else if ( type == 2 && valueOfName("R2") == 0 )
                setFlag("R2",1);
        }
        ch.setDirection(direction);
        actors.addElement(ch);

        if ( ch.partyMember )
            party.addElement(ch);
        mode = MODE_SCRIPT;
        return ch;
      }

    /**
     * Builds a battle from the bumped actor or from a random draw of enemyTypes, orders the party
     * by type, fills gauges to two thirds and clears the queues. nextTurn then starts the tick
     * cycle.
     */
    public void initBattle(){
        state = STATE_BATTLE;
        mode = MODE_PLAYER;
        scriptLines.removeAllElements();
        effects.removeAllElements();
        try {
            damageFont = imageLoader.loadImage("/hp.i");
        } catch (Exception e) {}
        overlayColor = 0x88000000;
        // battleState -1 tells hideNotify that a battle is running.
        battleState = -1;
        int slot = 0;
        BattleUnit actor = findEntry(currentEntity);
        if (actor != null) {
            // A scene actor yields extraEnemies + 1 enemies. The first copies its type and the rest
            // use enemyTypes[0].
            int lowestId = - (extraEnemies + 1);
            battleUnits = new BattleUnit[- lowestId ];
            for ( int i = -1; i >= lowestId; i -- ) {
                if (i == -1) {
                    battleUnits[slot++] = new BattleUnit(actor.typeIndex,i);
                } else {
                    battleUnits[slot++] = new BattleUnit(enemyTypes[0],i);
                }
            }
        } else {
            // The magnitude is 0..2, giving lowestId of -1..-3, and -1 is remapped to -3. So a random
            // fight has 3 enemies about two thirds of the time and 2 otherwise.
            int lowestId = - (Math.abs( random.nextInt() % 3 ) + 1);
            if ( lowestId == -1 )
                lowestId = -3;
            battleUnits = new BattleUnit[- lowestId ];
            for ( int i = -1; i >= lowestId; i -- ) {
                int choice = Math.abs( random.nextInt() % enemyTypes.length );
                battleUnits[slot++] = new BattleUnit(enemyTypes[choice],i);
            }
        }
        int size = party.size();
        readyFighters = new int[size];
        allFighters = new BattleUnit[size];
        readyEnemies = new int[battleUnits.length];
        gaugeArray = new int[3];
        awaitingCommand = new boolean[3];
        for ( int i = 0; i < 3; i ++ ) {
            // Gauges start at two thirds of gaugeMax, for example 30 gives 20.
            gaugeArray[i] = gaugeMax[i] * 2 / 3;
            awaitingCommand[i] = true;
        }
        // order the party by each member's type slot
        for ( int i = 0; i < size; i ++ ) {
            int memberIndex = i;
            for ( int j = 0; j < size; j ++ ) {
                // allFighters[i] is the member whose type equals i. If no member has that type, the one
                // at position i is used.
                if ( i == ((BattleUnit) party.elementAt(j)).typeIndex ){
                    memberIndex = j;
                    break;
                }
            }
            allFighters[ i ] = (BattleUnit)party.elementAt(memberIndex);
            readyFighters[i] = -1;
            allFighters[i].acted = false;
        }
        gaugeEnemy = new int[battleUnits.length];
        for ( int i = 0; i < battleUnits.length; i ++ ) {
            readyEnemies[i] = -1;
            gaugeEnemy[i] = 0;
            battleUnits[i].acted = false;
        }
        // livingFighters starts as [count, 0, 1, ...], and livingEnemies is built the same way.
        livingFighters = new int[size + 1];
        for ( int i = 0; i < livingFighters.length; i ++ ) {
            if ( i == 0 )
                livingFighters[i] = size;
            else
                livingFighters[i] = i - 1;
        }
        livingEnemies = new int[battleUnits.length + 1];
        for ( int i = 0; i < livingEnemies.length; i ++ ) {
            if ( i == 0 )
                livingEnemies[i] = battleUnits.length;
            else
                livingEnemies[i] = i - 1;
        }
        // Enemy gauges share the party's longest gauge length.
        findCycleMax();
        nextTurn(-1);
    }

    /**
     * Opens the five-icon command bar for the fighter at the head of readyFighters.
     */
    public void initFightMenu() {
        fightMenu = new GridMenu(splitFrames(imageLoader.loadImage("/fight.i"), 16, 16, -1), 20, screenHeight - 34, 1, 5);
        fightMenu.tooltips = BATTLE_MENU;
        fightMenu.cellWidth = 20;
        fightMenu.cellHeight = 20;
        fightMenu.enabled = true;
        fightMenu.centerHorizontally();
        fightMenu.active = true;
        fightMenu.visible = true;
    }

    /**
     * Clears currentEntity even when the id is not found.
     */
    public void removeEntry(int sid) {
        currentEntity = -1;
        int idx = indexOfEntry(sid);
        if ( idx < 0 )
            return;
        actors.removeElementAt(idx);
    }

    /**
     * Ids outside 0 to 30 are ignored. notify shows the item's name for one second.
     */
    public void addItem(int item, boolean notify) {
        if ( item >= 0 && item < itemCounts.length ) {
            itemCounts[item]++;
            if ( notify )
                showMessage("得到：" + itemNames[item], 1000);
        }
    }

    public void applyBonus(int member, int item, int slot, int sign) {
        // Nothing changes when the member's level is below itemStat(item, 4). Slots 0 and 3 both
        // add to memberDefence.
        if ( item >= 0 && item < itemCounts.length && memberLevel[member] >= itemStat(item, 4) ) {
            switch ( slot ) {
            case 0:
            case 3:
                memberDefence[member] += sign * itemStat(item, 8);
                break;
            case 1:
                memberMaxHp[member] += sign * itemStat(item, 5);
                break;
            case 2:
                memberAttack[member] += sign * itemStat(item, 7);
                memberMaxMp[member] += sign * itemStat(item, 6);
                break;
            case 4:
                gaugeSpeed[member] += sign * itemStat(item, 9);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Shows the loading screen with a random walker strip cut into six frames, and marks the map
     * for a full redraw.
     */
    public void showLoading(String title) {
        state = STATE_LOADING;
        moveDownHeld = false;
        if ( player != null )
          player.action = 7;
        statusText = title;
        readPos = 0;
        int variant = Math.abs( random.nextInt() % 3 );
        Image strip = imageLoader.loadImage( "/r" + variant + ".i" );
        frameImages[0] = splitFrames( strip, strip.getWidth() / 6, strip.getHeight(), -1 );
        battleOver = false;
        fastScroll = false;
        needsInit = true;
    }

    /**
     * Runs /var.s to the end on the calling thread, one line per tick, before anything else uses
     * the flags.
     */
    public void loadVariables() {
        scriptLines = new Vector();
        for ( int i = 0; i < flags.length; i ++ )
            flags[i] = 0;
        loadScript(imageLoader, "/var.s");
        mode = MODE_SCRIPT;
        while ( mode != MODE_PLAYER )
            tick();
    }

    /**
     * Splits a script file into trimmed, non-empty lines at each carriage return and resets
     * scriptLine to 0. A file missing from the given loader is read from imageLoader.
     */
    private boolean loadScript(ResourceLoader loader, String scriptFile) {
        loadingLines = 0;
        if ( loader.indexOf(scriptFile) < 0 )
            loader = imageLoader;
        mode = MODE_WAIT;
        if ( scriptFile == null )
            return false;
        if ( scriptFile.trim().length() <= 0 )
            return false;
        scriptName = scriptFile;
        // A carriage return is appended so the last line is split off too.
        String text = loader.loadString(scriptFile) + '\r';
        int count = 0;
        int start = 0;
        scriptLine = 0;
        scriptLines.removeAllElements();
        for ( int i = 0; i < text.length(); i ++ ) {
            if ( text.charAt(i) == '\r' ) {
                String line = text.substring(start, i).trim();
                // start stays on the carriage return, which trim removes from the next line.
                start = i;
                if ( line.trim().length() > 0 ) {
                    // remember where the first '4' or 'I' line begins
                    if ( ( line.charAt(0) == '4' || line.charAt(0) == 'I' ) && loadingLines == 0 )
                        loadingLines = scriptLines.size();
                    scriptLines.addElement(line);
                }
            }
        }
        // With no line starting with '4' or 'I', loadingLines equals the number of stored lines.
        if ( loadingLines == 0 )
            loadingLines = scriptLines.size();
        mode = MODE_SCRIPT;
        return true;
    }

    /**
     * Sets the variable with this name; names are matched ignoring case.
     */
    private void setFlag(String name, int value) {
        flags[indexOfName(name)] = value;
    }

    // Runs one line of the event script; its first character selects the command.
    public final void runCommand(String line)
  {
    // Label lines end in ':' and do nothing when reached.
    if (line.charAt(line.length() - 1) == ':') {
      return;
    }
    System.out.println(new StringBuffer().append("CID:").append((int) line.charAt(0)).append("[").append(line).append("]").toString());
    switch (line.charAt(0)) {
    // ';' ends the script: tick() finds no more lines and hands control to the player.
    case ';':
      mode = MODE_PLAYER;
      scriptLine = scriptLines.size();
      break;
    // ':' jumps to a label.
    case ':':
      jumpToLabel(getStringArg(line, 1));
      break;
    case '9':
      // When the label is not found, scriptLine is left as it was and the script goes on with the
      // next line.
      if (evaluateCondition(getStringArg(line, 1))) {
        jumpToLabel(getStringArg(line, 2));
      }
      else if (getStringArg(line, 2).length() <= 0)
      {
        // With no label given, a false test skips to the line "a", and execution continues after
        // it.
        while ((scriptLine < scriptLines.size()) && (((String)scriptLines.elementAt(scriptLine)).compareTo("a") != 0)) {
          scriptLine += 1;
        }
      }
      break;
    // '<' adds an actor: type, direction, tile x, tile y, party member, turnable, script and
    // victory script.
    case '<':
      addActor(getIntArg(line, 1), parseDirection(getStringArg(line, 2).toLowerCase()), getIntArg(line, 3), getIntArg(line, 4), getBoolArg(line, 5),
        getBoolArg(line, 6), getStringArg(line, 7), getStringArg(line, 8));
      break;
    // '>' turns the player.
    case '>':
      player.setDirection(parseDirection(getStringArg(line, 1).toLowerCase()));
      break;
    // '=' pans the camera by dx and dy in steps of argument 3, and keys are blocked until the pan
    // ends.
    case '=':
      busy = true;
      this.pendingDx = getIntArg(line, 1);
      this.pendingDy = getIntArg(line, 2);
      this.scrollStep = getIntArg(line, 3);
      state = STATE_CAMERA_MOVE;
      mode = MODE_WAIT;
      break;
    // '0' puts the player at tile (col, row), resets the camera, and fills the whole history with
    // that spot so followers appear on it.
    case '0':
    {
      int col = getIntArg(line, 1);
      int row = getIntArg(line, 2);
      this.mapCols = col;
      this.mapRows = row;
      this.tilesetCols = player.facing;
      int targetX = this.mapCols * this.cellWidth;
      int targetY = this.mapRows * this.cellHeight;
      for (int k = 0; k < 16; k++) {
        this.positionHistory[k][0] = targetX;
        this.positionHistory[k][1] = targetY;
        this.positionHistory[k][2] = this.tilesetCols;
      }
      player.x = targetX;
      player.y = targetY;
      repaint();

      offsetX = (offsetY = 0);

      player.resetMotion();
      for (int r = player.x; r < col * this.cellWidth; r += player.speed) {
        stepPlayer(2);
        recordHistory();
      }
      for (int r = player.y; r < row * this.cellHeight; r += player.speed / 2) {
        stepPlayer(3);
        recordHistory();
      }
      break;
    }
    // '1' opens a dialog with a speaker name and text.
    case '1':
      this.dialogStep = 0;
      this.speakerName = getStringArg(line, 1);
      speechLines = wrapText(getStringArg(line, 2), screenWidth - 20);
      state = STATE_DIALOG;
      mode = MODE_WAIT;
      break;
    // '2' calls setScene with its kind.
    case '2':
      setScene(getIntArg(line, 1));
      break;
    // '6' loads another script in place of this one; scriptLine -1 becomes 0 after tick's
    // increment.
    case '6':
      heroName = currentSceneName;
      mode = MODE_PLAYER;
      loadScript(archive, getStringArg(line, 1));
      scriptLine = -1;
      break;
    // '3' loads a map file with its tileset.
    case '3':
      loadMap(getStringArg(line, 1), getStringArg(line, 2));
      break;
    // '^' sets an actor's effect image and slot; /face.i is skipped.
    case '^':
    {
      int pieceId = getIntArg(line, 1);
      String path = getStringArg(line, 2);
      int frameWidth = getIntArg(line, 3);
      int frameHeight = getIntArg(line, 4);
      int frameCount = getIntArg(line, 5);
      int imageSlot = getIntArg(line, 6);
      int pieceType = getIntArg(line, 7);
      if (path.compareTo("/face.i") == 0) {
        break;
      }
      setEffectImage(pieceId, path, frameWidth, frameHeight, frameCount, imageSlot, pieceType);
      break;
    }
    // '4' shows a message with text, duration in ms and fade to black.
    case '4':
    {
      int duration = getIntArg(line, 2);
      this.fadeOut = getBoolArg(line, 3);
      showMessage(getStringArg(line, 1), duration);
      break;
    }
    case '@':
    {
      int id = getIntArg(line, 1);
      // When arg 2 is not "true", arg 1 counts from the end of party. With 5 entries, 0
      // picks index 4 and -1 picks index 3. The same rule applies in the cases below that take a
      // third boolean argument.
      if (!getBoolArg(line, 2)) id = party.size() - 1 + id;
      removeEntry(id);
      break;
    }
    // 'B' moves a unit: id, direction, tiles, and whether the id is absolute.
    case 'B':
      this.movingUnitId = getIntArg(line, 1);
      if (!getBoolArg(line, 4)) this.movingUnitId = (party.size() - 1 + this.movingUnitId);
      startScriptedMove(parseDirection(getStringArg(line, 2).toLowerCase()), getIntArg(line, 3));
      break;
    // 'A' sets a unit's facing, 'K' its name, 'c' its speed, 'C' its locked flag and 'L' its
    // title, all with the same id rule.
    case 'A':
    {
      int id = getIntArg(line, 1);
      if (!getBoolArg(line, 3)) id = party.size() - 1 + id;
      findEntry(id).facing = ((byte)parseDirection(getStringArg(line, 2).toLowerCase()));
      break;
    }
    case 'K':
    {
      int id = getIntArg(line, 1);
      if (!getBoolArg(line, 3)) id = party.size() - 1 + id;
      findEntry(id).name = getStringArg(line, 2);
      break;
    }
    case 'c':
    {
      int id = getIntArg(line, 1);
      if (!getBoolArg(line, 3)) id = party.size() - 1 + id;
      findEntry(id).speed = getIntArg(line, 2);
      break;
    }
    case 'C':
    {
      int id = getIntArg(line, 1);
      if (!getBoolArg(line, 3)) id = party.size() - 1 + id;
      findEntry(id).locked = getBoolArg(line, 2);
      break;
    }
    case 'L':
    {
      int id = getIntArg(line, 1);
      if (!getBoolArg(line, 3)) id = party.size() - 1 + id;
      findEntry(id).title = getStringArg(line, 2).trim();
      break;
    }
    // '?' writes value argument 4 to layer argument 1 of tile (argument 2, argument 3) and redraws
    // the whole view.
    case '?':
    {
      int layer = getIntArg(line, 1);
      int cell = getIntArg(line, 3) * this.mapWidth + getIntArg(line, 2);
      this.mapData[(cell * 2 + layer + 4)] = ((byte)getIntArg(line, 4));
      paintBackground();
      break;
    }
    // 'f' turns encounters on or off, with the grace steps and the code that must be positive.
    case 'f':
      this.safeSteps = getIntArg(line, 2);
      this.actionCode = getIntArg(line, 3);
      if (getBoolArg(line, 1)) this.encountersOn = true; else
        this.encountersOn = false;
      break;
    // 'g' adds an effect actor.
    case 'g':
      addEffect(getIntArg(line, 1), parseDirection(getStringArg(line, 2).toLowerCase()), getIntArg(line, 3), getIntArg(line, 4), getIntArg(line, 5),
        getIntArg(line, 6), getStringArg(line, 7));
      break;
    // '_' stops map music.
    case '_':
      mapMusic.stop();
      break;
    // 'T' replaces map music with a MIDI file from the current archive.
    case 'T':
    {
      String fileName = getStringArg(line, 1);
      if (this.mapMusic != null) {
        this.mapMusic.close();
        this.mapMusic = null;
        System.gc();
      }
      this.mapMusic = new DataFile(archive, fileName, "audio/midi");
      getBoolArg(line, 2);
      this.mapMusic.play(false);
      break;
    }
    // '8' assigns a variable, either "name=a op b" with the first of + - * / % found, or
    // "name=value". Operands are variable names or numbers, so "a=b+3" with b at 4 stores 7.
    case '8':
    {
      String[] ops = {
        "+", "-", "*", "/", "%" };
      String cmd = line.substring(1, line.length());
      // cmd drops the command character, so field 1 before '=' is the target name.
      int varIndex = indexOfName(substringArg(cmd, 1, "=").trim());
      int eq = cmd.indexOf('=');
      int opPos = 0;
      int op = -1;
      for (int index = 0; index < ops.length; index++) {
        opPos = cmd.indexOf(ops[index]);
        if (opPos >= 0) {
          op = index;
          break;
        }
      }
      // An operand whose variable reads 0 is parsed as a number, which gives 0 for any non-numeric
      // text.
      if (op >= 0) {
        String left = cmd.substring(eq + 1, opPos).trim();
        String right = cmd.substring(opPos + 1, cmd.length()).trim();
        int leftValue = valueOfName(left);
        if (leftValue == 0) {
          leftValue = parseIntOrZero(left);
        }
        int rightValue = valueOfName(right);
        if (rightValue == 0) {
          rightValue = parseIntOrZero(right);
        }
        int result = 0;
        switch (op) {
        case 0:
          result = leftValue + rightValue;
          break;
        case 1:
          result = leftValue - rightValue;
          break;
        case 2:
          result = leftValue * rightValue;
          break;
        case 3:
          // Division by zero leaves the result at 0, and 0 is still stored. So does modulo by zero.
          if (rightValue != 0) {
            result = leftValue / rightValue;
          } else {
            System.out.println("cmd error!");
          }
          break;
        case 4:
          if (rightValue != 0) {
            result = leftValue % rightValue;
          }
          break;
        default:
          break;
        }
        setFlag(varNames[varIndex], result);
        break;
      }
      // Without an operator the value is a variable's value if the name exists, otherwise a
      // number.
      String rhs = cmd.substring(eq + 1, cmd.length()).trim();
      if (indexOfName(rhs) >= 0) {
        setFlag(varNames[varIndex], valueOfName(rhs));
        break;
      }
      setFlag(varNames[varIndex], parseIntOrZero(rhs));
      break;
    }
    // 'S' turns off the exit on tile (x, y).
    case 'S':
    {
      int x = getIntArg(line, 1);
      int index = getIntArg(line, 2) * this.mapWidth + x;
      index = findExit(index);
      if (index < 0) return;
      this.eventNames[index] = null;
      break;
    }
    // 'Y' moves the actor with this name.
    case 'Y':
      this.movingUnitId = idOfName(getStringArg(line, 1));
      startScriptedMove(parseDirection(getStringArg(line, 2).toLowerCase()), getIntArg(line, 3));
      break;
    // 'd' with true makes the actor of this type a party member, placing it before the last member
    // when that member's type is higher. With false it removes the member. R1 and R2 track types 1
    // and 2: 2 joined, 0 left.
    case 'd':
    {
      int type = getIntArg(line, 1);
      if (getBoolArg(line, 2)) {
        int index = indexOfType(type, 1);
        if (index < 0) return;
        BattleUnit unit = (BattleUnit)actors.elementAt(index);
        unit.partyMember = true;
        int size = party.size();
        if (size > 1) {
          if (((BattleUnit)party.elementAt(size - 1)).typeIndex > unit.typeIndex) {
            BattleUnit last = (BattleUnit)party.elementAt(size - 1);
            party.removeElementAt(size - 1);
            party.addElement(unit);
            party.addElement(last);
          } else {
            party.addElement(actors.elementAt(index));
          }
        }
        else party.addElement(actors.elementAt(index));

        if (type == 1) {
          setFlag("R1", 2); } else {
          if (type != 2) break;
          setFlag("R2", 2);
        }
      }
      else {
        int index = indexOfType(type, 0);
        if (index < 0) return;
        party.removeElementAt(index);
        index = indexOfType(type, 1);
        ((BattleUnit)actors.elementAt(index)).partyMember = false;
        ((BattleUnit)actors.elementAt(index)).locked = false;
        if (type == 1) {
          setFlag("R1", 0); } else {
          if (type != 2) break;
          setFlag("R2", 0);
        }
      }
      break;
    }
    // 'r' sets the notice text.
    case 'r':
      this.noticeText = getStringArg(line, 1);
      break;
    // 'j' spawns particles at a point.
    case 'j':
      spawnParticles(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3), getIntArg(line, 4), false);
      break;
    // 'D' starts a battle with the bumped actor.
    case 'D':
      initBattle();
      break;
    // 'E' removes the bumped actor.
    case 'E':
      removeEntry(this.currentEntity);
      break;
    // 'I' ends a scene load. It puts back the saved position when loading a save, confirms members
    // added since, redraws and returns to the map.
    case 'I':
      if (this.restoringSave) {
        this.restoringSave = false;
        offsetX = this.lastOffsetX;
        offsetY = this.lastOffsetY;
        player.x = this.savedPlayerX;
        player.y = this.savedPlayerY;
        player.drawX = this.savedDrawX;
        player.drawY = this.savedDrawY;
        player.facing = this.savedFacing;
      }
      if (valueOfName("R1") == 1) {
        setFlag("R1", 2);
      }
      if (valueOfName("R2") == 1) {
        setFlag("R2", 2);
      }
      refreshScene();
      state = STATE_MAP;
      game.resume();
      break;
    // 'X' removes the actor with this name.
    case 'X':
      removeEntry(idOfName(getStringArg(line, 1)));
      break;
    // 'H' shows the loading screen with a title.
    case 'H':
      showLoading(getStringArg(line, 1));
      break;
    // 'w' stores hint lines: a count, then the lines.
    case 'w':
      this.hintLines = new String[getIntArg(line, 1)];
      for (int j = 0; j < this.hintLines.length; j++)
        this.hintLines[j] = getStringArg(line, j + 2);
      break;
    // 'V' fully heals every party member.
    case 'V':
      for (int j = 0; j < party.size(); j++) {
        byte type = ((BattleUnit)party.elementAt(j)).typeIndex;
        memberHp[type] = memberMaxHp[type];
      }
      break;
    // 'O' adds one item, with an optional message.
    case 'O':
      addItem((byte)getIntArg(line, 1), getBoolArg(line, 2));
      break;
    case 'N':
    {
      int type = getIntArg(line, 1);
      byte skill = (byte)getIntArg(line, 2);
      int slot = this.lastSkillSlot[type];
      // lastSkillSlot[type] holds the index of the last filled slot. The skill is written one slot
      // after it, and only while the row has room; otherwise it is dropped.
      if (++slot < this.learnedSkills[type].length) {
        this.learnedSkills[type][slot] = skill;
        this.lastSkillSlot[type] += 1;
      }
      if (getBoolArg(line, 3))
        showMessage(new StringBuffer().append("掌握：").append(skillNames[skill]).toString(), 1000);
      break;
    }
    // 'k' steps arcIndex down, wrapping from 0 to 6, and sets facing 6 on the unit counted from
    // the end of party.
    case 'k':
      this.arcIndex -= 1;
      if (this.arcIndex < 0)
        this.arcIndex = 6;
      this.dirTarget = getIntArg(line, 1);
      findEntry(party.size() - 1 + this.dirTarget).facing = 6;
      this.dirActive = true;
      this.dirTimer = 2;
      break;
    case 'm':
      this.animating = true;
      this.enemyCounts = new int[7];
      this.drawnFlags = new boolean[7];
      // Resets all 7 entries: counts to -1 and every slot marked drawn.
      for (int j = 0; j < 7; j++) {
        this.enemyCounts[j] = -1;
        this.drawnFlags[j] = true;
      }
      break;
    // 'y' unlocks the game menu.
    case 'y':
      this.menuLocked = false;
      break;
    // 'z' sets the extra enemies for the next actor battle.
    case 'z':
      this.extraEnemies = getIntArg(line, 1);
      break;
    // 'o' sets up the aim gauge.
    case 'o':
      this.aimOffsetX = getIntArg(line, 1);
      this.aimOffsetY = getIntArg(line, 2);
      this.fastScroll = getBoolArg(line, 3);
      this.aimImage = imageLoader.loadImage("/q.i");
      break;
    // 'F' moves the player (unit 0) with encounters held off until the move ends.
    case 'F':
      this.savedEncountersOn = this.encountersOn;
      if (this.savedEncountersOn)
        this.encountersOn = false;
      this.movingUnitId = 0;
      startScriptedMove(parseDirection(getStringArg(line, 1).toLowerCase()), getIntArg(line, 2));
      break;
    // 'v' stores the hint-box texts shown at blink count 3.
    case 'v':
      this.blinkTexts = new String[getIntArg(line, 1)];
      for (int j = 0; j < this.blinkTexts.length; j++)
        this.blinkTexts[j] = getStringArg(line, j + 2);
      break;
    // 'u' loads the key and piece images for the tile-(16, 17) sequence and the script to run when
    // it ends.
    case 'u':
      this.blinkImages = splitFrames(
        archive.loadImage("/key.i"), 26, 14, -1);
      this.animFrames = splitFrames(
        archive.loadImage("/x.i"), 16, 16, -1);
      this.afterMessage = getStringArg(line, 1);
      break;
    // 'e' sets the enemy pool: a count, then the types.
    case 'e':
      this.enemyTypes = new int[getIntArg(line, 1)];
      for (int j = 0; j < this.enemyTypes.length; j++)
        this.enemyTypes[j] = getIntArg(line, j + 2);
      break;
    // 'M' opens the named scene archive, dropping cached images from the old one; naming the
    // archive already loaded does nothing.
    case 'M':
    {
      String sceneName = getStringArg(line, 1);
      this.currentSceneName = sceneName;
      if (this.loadedScene.compareTo(sceneName) == 0) return;
      if (archive != null) {
        this.mapImages = null;
        clearCaches();
        archive = null;
        System.gc();
        this.loadedScene = sceneName;
        archive = new ResourceLoader(sceneName);
        mode = MODE_SCRIPT;
      }
      break;
    }
    default:
      break;
    }
  }

    /**
     * Diagonal names map to 5 to 8; anything else gives 7, the d_l value.
     */
    public int parseDirection(String text) {
    int direction = 7;
    if (text.compareTo("u_l") == 0) direction = 5;
    else if (text.compareTo("u_r") == 0) direction = 6;
    else if (text.compareTo("d_l") == 0) direction = 7;
    else if (text.compareTo("d_r") == 0) direction = 8;
    return direction;
  }

    /**
     * Tests "left op right" with the first operator found in the order < = > ! ] [, where '!'
     * means !=, ']' means >= and '[' means <=. "win]2" with win at 3 is true, and text with no
     * operator is false.
     */
    public final boolean evaluateComparison(String expression)
  {
    int opIndex = 0; int opPos = 0;
    String[] ops = { "<", "=", ">", "!", "]", "[" };
    for (int i = 0; i < ops.length; i++) {
      opPos = expression.indexOf(ops[i]);
      if (opPos >= 0) {
        opIndex = i;
        break;
      }
    }
    if (opPos < 0) return false;
    int leftValue = valueOfName(expression.substring(0, opPos));
    String rightText = expression.substring(opPos + 1, expression.length());
    int rightValue = valueOfName(rightText);
    // A right-hand variable holding 0 is also parsed as a number.
    if (valueOfName(rightText) == 0) {
      rightValue = parseIntOrZero(expression.substring(opPos + 1, expression.length()));
    }

    switch (opIndex) {
    case 1:
      return leftValue == rightValue;
    case 0:
      return leftValue < rightValue;
    case 2:
      return leftValue > rightValue;
    case 3:
      return leftValue != rightValue;
    case 5:
      return leftValue <= rightValue;
    case 4:
      return leftValue >= rightValue;
    }return true;
  }

    /**
     * Joins two comparisons with one "&&" or "||". When both appear, the text is split at "&&".
     */
    public final boolean evaluateCondition(String condition)
  {
    int andPos = condition.indexOf("&&");
    int orPos = condition.indexOf("||");
    String left = "";
    String right = "";
    if ((andPos > 0) || (orPos > 0)) {
      int sep = (andPos > 0) ? andPos : orPos;
      // The character just before the operator is dropped, which expects a space there. For "a=1
      // && b=2", sep is 4 and left is "a=1".
      left = condition.substring(0, sep - 1).trim();
      right = condition.substring(sep + 2, condition.length()).trim();
    }

    if (andPos > 0)
    {
      if ((evaluateComparison(left)) && 
        (evaluateComparison(right))) return true; else
        return false;
    }
    if (orPos > 0)
    {
      if ((evaluateComparison(left)) || 
        (evaluateComparison(right))) return true; else
        return false;
    }
    return evaluateComparison(condition);
  }

    /**
     * Sets scriptLine to the line "label:", ignoring case; tick's increment then runs the line
     * after it. An unknown label leaves scriptLine unchanged.
     */
    public final void jumpToLabel(String label) {
    for (int i = 0; i < scriptLines.size(); i++) {
      String line = ((String)scriptLines.elementAt(i)).toLowerCase();
      label = label.toLowerCase();
      if (line.compareTo(new StringBuffer().append(label).append(":").toString()) == 0)
      {
        scriptLine = i;
        break; }
    }
  }

    /**
     * Position of the name in varNames, ignoring case, or -1.
     */
    public final int indexOfName(String name)
  {
    for (int i = 0; i < varCount; i++) {
      if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
      {
        return i;
      }
    }return -1;
  }

    /**
     * Value of the named variable, ignoring case, or 0 when the name is unknown.
     */
    public final int valueOfName(String name)
  {
    for (int i = 0; i < varCount; i++) {
      if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
      {
        return flags[i];
      }
    }return 0;
  }

    // Returns the index-th comma-separated argument (from 1) after the command character.
    public final String getStringArg(String line, int index)
  {
    try {
      String args = line.substring(1, line.length()).trim();
      if (args.length() <= 0) return null;
      // A ',' is appended so the last argument also ends in a separator. For "1Bob,hello", index 2
      // gives "hello"; spaces inside fields are kept.
      return substringArg(new StringBuffer().append(args).append(",").toString(), index, ",");
    } catch (Exception e) {
    }
    return null;
  }

    /**
     * Only "true" in any case counts; a missing argument is false.
     */
    public final boolean getBoolArg(String line, int index)
  {
    try {
      if (getStringArg(line, index).toLowerCase().compareTo("true") != 0) return false;

      return true;
    } catch (Exception e) {
    }
    return false;
  }

    /**
     * A variable name yields its value, otherwise the number. Missing or non-numeric text gives 0.
     */
    public final int getIntArg(String line, int index)
  {
    try {
      String arg = getStringArg(line, index).trim();
      if (indexOfName(arg) >= 0) return valueOfName(arg); return parseIntOrZero(arg);
    }
    catch (Exception e) {
    }
    return 0;
  }

    /**
     * Runs the current line, then moves past it. At the end of the lines the script is cleared and
     * the player gets control.
     */
    public final void tick()
  {
    if (mode == MODE_SCRIPT) {
      if (scriptLine < scriptLines.size()) {
        runCommand((String)scriptLines.elementAt(scriptLine));
        scriptLine += 1; } else {
        mode = MODE_PLAYER;
        scriptLines.removeAllElements();
        this.loadingLines = 0;
        System.gc();
      }
    }
  }

    /**
    * Returns field number fieldIndex (from 1) between separators.
    */
    public static String substringArg(String text, int fieldIndex, String separator) {
    // For "a,b,c" and field 2 this is the text between indexes 2 and 3, "b".
    int start = indexAfterSeparator(text, fieldIndex, separator);
    int end = indexOfSeparator(text, fieldIndex, separator);
    return text.substring(start, end);
  }

    /**
    * Start of field fieldIndex, or -1 when there are too few separators.
    */
    public static int indexAfterSeparator(String text, int fieldIndex, String separator) {
    // For "a,b,c", field 3 starts at index 4.
    if (fieldIndex == 1) return 0;
    int start = 0;
    int field = 1;
    do {
      int found = text.indexOf(separator, start);
      field++;
      if (found == -1) return -1;
      start = found + separator.length();
    }
    while (field != fieldIndex);
    return start;
  }

    /**
    * End of field fieldIndex, or the string length when no separator follows it.
    */
    public static int indexOfSeparator(String text, int fieldIndex, String separator) {
    // For "a,b,c", field 2 ends at index 3, and the last field ends at the string length.
    int field = 0;
    int from = 0;
    while (true) {
      int found = text.indexOf(separator, from);
      field++;
      if (found == -1) return text.length();
      if (field == fieldIndex) return found;
      from = found + separator.length();
    }
  }

    /**
     * Number in text, or 0 when the text is not a valid integer.
     */
    public static int parseIntOrZero(String text)
  {
    try {
      return Integer.valueOf(text).intValue();
    } catch (Exception e) {
    }
    return 0;
  }

    /**
    * Position in party of the entity with this id, or -1.
    */
    public int findEntityIndex(int id)
  {
    for (int i = 0; i < party.size(); i++) {
      if (((BattleUnit)party.elementAt(i)).id == id)
      {
        return i;
      }
    }return -1;
  }

    /**
     * Frames a box with the nine panel tiles: a translucent fill for boxes, top and bottom edges
     * tiled across, sides tiled down, corners last. Boxes are at least 8 by 16.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean isBox)
  {
    if (isBox) {
      if (w < 8) w = 8;
      if (h < 16) h = 16;
      fillColorRect(g, hudColor, x + 3, y + 3, 
        w - 6, h - 6);
    }

    g.setClip(x - 3, y, w - 4, h);
    // Edge tiles repeat width/tileWidth + 1 times so the last tile covers the remainder. The clip
    // cuts off the overhang.
    for (int i = 0; i < w / panelImages[1].getWidth() + 1; i++) {
      g.drawImage(panelImages[1], 
        x + panelImages[1].getWidth() * i + 4, 
        y, 
        Graphics.TOP | Graphics.LEFT);
      g.drawImage(panelImages[7], 
        x + panelImages[1].getWidth() * i + 4, 
        y + h - panelImages[7].getHeight(), 
        Graphics.TOP | Graphics.LEFT);
    }
    if ((w > 8) && (h > 8)) {
      g.setClip(x, y + 3, w, h - 6);
      for (int i = 0; i < h / panelImages[3].getHeight() + 1; i++) {
        g.drawImage(panelImages[3], 
          x, 
          y + panelImages[3].getHeight() * i, 
          Graphics.TOP | Graphics.LEFT);
        g.drawImage(panelImages[5], 
          x + w - panelImages[5].getWidth(), 
          y + panelImages[5].getHeight() * i, 
          Graphics.TOP | Graphics.LEFT);
      }
    }
    if ((w > 8) && (h > 8)) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(panelImages[0], x, y, Graphics.TOP | Graphics.LEFT);
      g.drawImage(panelImages[2], 
        x + w - panelImages[2].getWidth(), 
        y, 
        Graphics.TOP | Graphics.LEFT);
      g.drawImage(panelImages[6], 
        x, 
        y + h - panelImages[6].getHeight(), 
        Graphics.TOP | Graphics.LEFT);
      g.drawImage(panelImages[8], 
        x + w - panelImages[8].getWidth(), 
        y + h - panelImages[8].getHeight(), 
        Graphics.TOP | Graphics.LEFT);
    }
  }

    // Splits a '|'-separated text into alternating key and value entries.
    private void loadStringPairs(String key, int count, String[] keys, String[] values)
    {
        String text = null;
        if (archive != null)
            text = archive.loadString(key);
        if (text == null)
            text = imageLoader.loadString(key);
        int fieldCount = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '|')
            {
                // Even fields are keys and odd fields are values: "a|x|b|y|" fills keys a and b
                // with values x and y. Text after the last '|' is ignored.
                if (fieldCount % 2 == 0)
                    keys[fieldCount / 2] = text.substring(start, i);
                else
                    values[fieldCount / 2] = text.substring(start, i);
                ++fieldCount;
                start = i + 1;
            }
        }
    }

    // Reads a big-endian 16-bit entry from the table.
    public static int itemStat(int row, int col)
    {
        // Each entry is two bytes, and the extra entrySize skips a two-byte header before row 0.
        // Example with itemColumns 10: row 1, col 3 gives 1*10*2 + 3*2 + 2 = 28. The high byte keeps
        // its sign, so results range from -32768 to 32767.
        int offset = row * itemColumns * entrySize + col * entrySize + 1 * entrySize;
        return itemTable[offset] << 8 | itemTable[offset + 1] & 255;
    }

    /**
     * Same layout as itemStat with skillColumns entries per row. Column 2 is the MP cost and
     * column 3 the fixed amount.
     */
    public static int skillStat(int row, int col)
    {
        int offset = row * skillColumns * entrySize + col * entrySize + 1 * entrySize;
        return skillTable[offset] << 8 | skillTable[offset + 1] & 255;
    }

    /**
     * Same layout with spriteColumns entries per row, read by startGame for each type's starting
     * stats.
     */
    public static int spriteStat(int row, int col)
    {
        int offset = row * spriteColumns * entrySize + col * entrySize + 1 * entrySize;
        return spriteTable[offset] << 8 | spriteTable[offset + 1] & 255;
    }

    /**
     * Clears the target highlight and sets targetIndex to -1. On the party side, every highlight
     * is cleared when the chosen skill slot holds skill 1; otherwise only the target's is.
     */
    public void releaseSelection(boolean fighters)
    {
        if (fighters)
        {
            if (learnedSkills[(allFighters[readyFighters[0]]).typeIndex][skillMenu.getSelectedIndex()] == 1)
            {
                for (int i = 0; i < allFighters.length; i++)
                    (allFighters[i]).selected = false;
            }
            else
                (allFighters[targetIndex]).selected = false;
        }
        else
            if (targetsAll)
        {
            for (int i = 0; i < battleUnits.length; i++)
                (battleUnits[i]).selected = false;
        }
        else
            (battleUnits[targetIndex]).selected = false;
        targetIndex = -1;
    }

    /**
     * Selects the first living enemy and disables the fight menu while the player confirms. It
     * loops until it finds one, so at least one enemy must be alive.
     */
    public void selectNextFree()
    {
        busy = true;
        if (targetIndex == -1)
        {
            int searching = 1;
            int index = 0;
            while (searching != 0)
            {
                if (!(battleUnits[index]).dead)
                {
                    (battleUnits[index]).selected = true;
                    targetIndex = index;
                    searching = 0;
                }
                else
                    if (++index > battleUnits.length - 1)
                    index = 0;
            }
            fightMenu.active = false;
            fightMenu.enabled = false;
            busy = false;
        }
    }

    /**
     * Down (-2) and up (-1) move the highlight to the next or previous living unit, wrapping
     * around, so at least one unit must be alive.
     */
    public void moveSelection(BattleUnit[] units, int direction)
    {
        if (targetIndex >= 0)
        {
            switch (direction)
            {
                case -2:
                {
                    (units[targetIndex]).selected = false;
                    int searching = 1;
                    while (searching != 0)
                    {
                        if (++targetIndex > units.length - 1)
                            targetIndex = 0;
                        if (!(units[targetIndex]).dead)
                        {
                            (units[targetIndex]).selected = true;
                            searching = 0;
                        }
                    }
                    break;
                }
                case -1:
                {
                    (units[targetIndex]).selected = false;
                    int searching = 1;
                    while (searching != 0)
                    {
                        if (--targetIndex < 0)
                            targetIndex = units.length - 1;
                        if (!(units[targetIndex]).dead)
                        {
                            (units[targetIndex]).selected = true;
                            searching = 0;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * With upward set, the effect uses 4-px /h.i frames with kind 2 and vertical speeds of either
     * sign. Otherwise it uses one random 7-px /b.i frame and every particle starts moving up.
     */
    public void spawnParticles(int x, int y, int count, int maxSpeed, boolean upward)
    {
        Effect effect;
        if (upward)
        {
            Image img = imageLoader.loadImage("/h.i");
            Image[] images = splitFrames(img, 4, 4, -1);
            effect = new Effect(images, count);
            effect.kind = 2;
            effect.speed = 2;
        }
        else
        {
            int frame = Math.abs(random.nextInt() % 3);
            Image img = imageLoader.loadImage("/b.i");
            Image image = splitFrames(img, 7, 7, frame)[0];
            effect = new Effect(image, count);
            effect.speed = 4;
        }
        int spread = 20;
        for (int p = 0; p < count; p++)
        {
            int vy;
            if (!upward)
                vy = -1 * Math.abs(random.nextInt() % spread);
            else
                vy = random.nextInt() % spread;
            effect.setParticle(p, x, y, random.nextInt() % spread, vy, Math.abs(random.nextInt() % maxSpeed));
        }
        effects.addElement(effect);
    }

    public void removeFirstUnit()
    {
        (allFighters[readyFighters[0]]).selected = false;
        awaitingCommand[(allFighters[readyFighters[0]]).typeIndex] = true;
        gaugeArray[(allFighters[readyFighters[0]]).typeIndex] = 0;
        // The loop reads readyFighters[lastReadyFighter], so the array needs at least lastReadyFighter + 1
        // entries. The flags above must be set before this shift, while readyFighters[0] is still
        // the unit being removed.
        for (int i = 0; i < lastReadyFighter; i++)
            readyFighters[i] = readyFighters[i + 1];

        readyFighters[lastReadyFighter] = -1;
        --lastReadyFighter;
    }

    public String[] getOptionLabels(int index, int source)
    {
        byte type;
        if (source == 0)
            type = ((BattleUnit) party.elementAt(index)).typeIndex;
        else
            type = (allFighters[index]).typeIndex;
        byte maxLevel = lastSkillSlot[type];
        String[] labels = null;
        // lastSkillSlot holds the highest option index for the type. A negative value yields null
        // instead of an array.
        if (maxLevel >= 0)
        {
            labels = new String[maxLevel + 1];
            for (int i = 0; i < maxLevel + 1; ++i)
                labels[i] = skillNames[learnedSkills[type][i]];

        }
        return labels;
    }

    public void showSkillMenu(int index, int source)
    {
        String[] labels = getOptionLabels(index, source);
        skillMenu = new GridMenu(null, labels, 20, screenHeight - 90, 4, 1, 74);
        skillMenu.active = true;
        skillMenu.visible = true;
        state = STATE_BATTLE_SKILLS;
        // Source 0 uses taller lines, stores index in partyIndex and enters state 37 instead of
        // 32.
        if (source == 0)
        {
            skillMenu.cellHeight = 24;
            skillMenu.centerVertically();
            // The portraits row that paint draws at the top would otherwise cover the first skill.
            skillMenu.topPadding = 20;
            this.partyIndex = index;
            state = STATE_SKILL_LIST;
        }
    }

    /**
     * Opens the item list over the current state, which becomes nextState for the way back.
     */
    public void initStatusScreen()
    {
        numberImage = imageLoader.loadImage("/num.i");
        itemPanel = createItemPanel();
        itemPanel.selectedIndex = 0;
        itemPanel.headers = wrapText(" ", screenWidth - 40);
        itemPanel.showFrame = true;
        itemPanel.activate();
        nextState = state;
        state = STATE_ITEM_LIST;
    }

    /**
     * Item screen: a full panel, the grid, then the selected item's name and wrapped description.
     */
    public void paintInfo(Graphics graphics)
    {
        drawPanel(graphics, 0, 0, 128, 128, true);
        itemPanel.paint(graphics);
        if (equipSlots[itemPanel.getSelectedIndex()] >= 0)
        {
            graphics.drawString(itemNames[(equipSlots[itemPanel.getSelectedIndex()])], 5, 5, Graphics.TOP | Graphics.LEFT);
            String[] lines = wrapText(descriptions[equipSlots[itemPanel.getSelectedIndex()]], 100);
            for (int i = 0; i < lines.length; i++)
                graphics.drawString(lines[i], 10, 80 + i * 20, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The labels are copied so entry 1 can be replaced without touching SYSTEM_MENU_LABELS.
     */
    public void showSystemMenu()
    {
        String[] items;
        int i;
        items = new String[SYSTEM_MENU_LABELS.length];
        for (i = 0; i < SYSTEM_MENU_LABELS.length; ++i)
            items[i] = SYSTEM_MENU_LABELS[i];

        String continueLabel = items[1];
        systemMenu = new GridMenu(null, items, 0, 0, 4, 1, 70);
        if (!hasRecord) {
            systemMenu.labels[1] = "没有记录";
            systemMenu.noSelection = 1;
        } else
            systemMenu.labels[1] = continueLabel;
        systemMenu.centerVertically();
        state = STATE_SYSTEM_MENU;
        return;
    }

    /**
     * Clears the tile-(16, 17) sequence so a new scene starts without it.
     */
    public void releaseResources()
    {
        pathMarker = null;
        blinkImages = null;
        blinkTexts = null;
        hintLines = null;
        blinkCount = 0;
        dragReleased = true;
        blinkOn = false;
        blinkDirty = false;
        System.gc();
    }

    /**
     * A display box for battle results: activated for drawing, then set inactive.
     */
    public GridMenu createMenu(String[] items)
    {
        GridMenu menu = new GridMenu(null, items, 20, 20, items.length, 1, 110);
        menu.centerVertically();
        menu.activate();
        menu.active = false;
        return menu;
    }

    public Image[] collectItemIcons()
    {
        int count = 0;
        for (int i = 0; i < itemCounts.length; ++i)
        {
            equipSlots[i] = -1;
            // Rows whose kind (column kindColumn) is 5 or more and whose count is positive
            // are packed to the front of equipSlots. count never passes i, so packing never
            // overwrites a row not yet read.
            if (itemStat(i, kindColumn) >= 5)
            {
                if (itemCounts[i] > 0)
                {
                    equipSlots[count] = ((byte) i);
                    ++count;
                }
            }
        }
        Image[] images = null;
        if (count > 0)
        {
            images = new Image[count];
            if (frameImages[1] == null)
            {
                Image img = imageLoader.loadImage("/arm.i");
                frameImages[1] = splitFrames(img, 16, 16, -1);
            }
            int index = 0;
            // The second pass starts at the first listed id and picks the same items in the same
            // order, so images[i] matches equipSlots[i].
            for (int k = equipSlots[0]; k < itemCounts.length; ++k)
            {
                if (itemCounts[k] > 0 && itemStat(k, kindColumn) >= 5)
                {
                    images[index] = frameImages[1][k];
                    ++index;
                }
            }
        }
        return images;
    }

    // Shifts the position history down and stores the player's current position first.
    public void recordHistory()
    {
        for (int i = positionHistory.length - 1; i > 0; --i)
        {
            positionHistory[i][0] = positionHistory[i - 1][0];
            positionHistory[i][1] = positionHistory[i - 1][1];
            positionHistory[i][2] = positionHistory[i - 1][2];
        }
        positionHistory[0][0] = player.x;
        positionHistory[0][1] = player.y;
        positionHistory[0][2] = player.facing;
    }

    public void restoreHistory()
    {
        for (int i = 1; i < party.size(); ++i)
        {
            BattleUnit unit = getPlayer(i);
            // Follower i copies the position recorded i*4 steps earlier. With 16 history rows, row
            // i*4 must stay below 16, so party can hold at most 4 entries. Entry 0 is not
            // moved.
            int row = i * 4;
            unit.x = unit.prevX = positionHistory[row][0];
            unit.y = unit.prevY = positionHistory[row][1];
            unit.facing = (byte) positionHistory[row][2];
        }
    }

    /**
     * The same test collectItemIcons uses: any owned item of kind 5 or more.
     */
    public boolean hasListedItems()
    {
        boolean found = false;
        for (int i = 0; i < itemCounts.length; ++i)
        {
            if ((itemStat(i, kindColumn) >= 5) &&
                    (itemCounts[i] > 0))
                found = true;
        }
        return found;
    }

    /**
     * Loads a script from the current archive; tick() starts it on the next frame.
     */
    public void runScript(String script)
    {
        if (script != null)
            loadScript(archive, script);
        System.gc();
    }

    /**
     * Reads imageLoader first, then archive. frameCount - 1 picks one frame from the sheet.
     */
    public void setEffectImage(int index, String path, int frameWidth, int frameHeight, int frameCount, int imageSlot, int pieceType)
    {
        Image image = imageLoader.loadImage(path);
        if (image == null)
            image = archive.loadImage(path);
        coverImage = splitFrames(image, frameWidth, frameHeight, frameCount - 1)[0];
        ((BattleUnit) actors.elementAt(indexOfType(index, pieceType))).effectType = (byte) imageSlot;
    }

    public boolean sendSms(String address, String text)
    {
        MessageConnection connection = null;
        boolean sent = true;
        try
        {
            String url = new StringBuffer().append("sms://").append(address).toString();
            connection = (MessageConnection) Connector.open(url);
            if (connection.newMessage("text") == null) {
                return sendSms(address, text);
            }
            TextMessage message = (TextMessage) connection.newMessage("text");
            ((Message)message).setAddress(url);
            message.setPayloadText(new StringBuffer().append("").append(text).toString());
            connection.send(message);
        }
        catch (IOException e) {
            return sendSms(address, text);
        }
        catch (Throwable e)
        {
            sent = false;
        }
        if (connection != null)
        {
            try {
                connection.close();
                return sent;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the first four bytes of a resource as a string in the platform encoding. On any error
     * the result is empty.
     */
    public String readResourceHeader(String path)
    {
        String text = "";
        Object placeholder = null;
        byte[] bytes = new byte[4];
        try
        {
            InputStream stream = this.getClass().getResourceAsStream(path);
            stream.read(bytes);
            stream.close();
            text = new String(bytes);
            placeholder = null;
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append("readUTF Error.").append(e.toString()).toString());
            placeholder = null;
        }
        finally
        {
            placeholder = null;
        }
        return text;
    }
    // Empties the scene's actor list before a map is loaded.
    void resetScene() {
        actors.removeAllElements();
    }

    // Empties the party before the player and the joined members are added again.
    void resetParty() {
        party.removeAllElements();
    }

    // Makes the next scrollView repaint the whole map view, as after a battle.
    void restoreMap() {
        needsInit = true;
    }

    // After a cutscene the camera and the player are back where they were: the view is redrawn.
    void refreshScene() {
        restoreMap();
        repaint();
    }

    // Back to the title, which run() loads again once cursorPhase reaches 5.
    void resetState() {
        // Stops both the Sound clip from playMusic and the map track before the title reloads.
        stopMusic();
        mapMusic.stop();
        cursorPhase = 0;
        state = STATE_TITLE;
    }

    // Closes the popup that showPopup opened and returns to the state before it.
    void closeDialog(int popupKind) {
        popupLines = null;
        this.popupKind = popupKind;
        state = nextState;
    }

    // Enemy gauges fill up to the longest party gauge, so both sides share one cycle.
    void findCycleMax() {
        // With gaugeMax 30 and 40 in the party, every enemy gets maxGauge 40.
        int max = 0;
        for (int i = 0; i < allFighters.length; i++) {
            max = Math.max(max, gaugeMax[allFighters[i].typeIndex]);
        }
        for (int i = 0; i < battleUnits.length; i++) {
            battleUnits[i].maxGauge = max;
        }
    }

    // Starts the turn cycle (dirty lets the game loop run updateTick) with both ready queues
    // empty and no unit acting or chosen.
    void nextTurn(int unit) {
        dirty = true;
        lastReadyFighter = -1;
        lastReadyEnemy = -1;
        targetFighter = unit;
        targetIndex = -1;
        // sceneId 0 matches no scene, so isSceneIdle reports idle and the first ready unit can
        // act.
        sceneId = 0;
        animStep = 0;
    }

}
