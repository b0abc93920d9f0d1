import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	public static final int STATE_PREPARE = -1;
	public static final int STATE_BATTLE_OVER = 9;
	public static final int STATE_BATTLE = 11;
	public static final int STATE_HUD = 12;
	public static final int STATE_ACTION_MENU = 14;
	public static final int STATE_CAMERA_MOVE = 15;
	public static final int STATE_COUNTDOWN_MENU = 16;
	public static final int STATE_TITLE = 100;
	public static final int STATE_CREDITS = 102;

	public static final int MODE_NORMAL = 3;
	public static final int MODE_LOAD_SAVE = 5;

	boolean running = true;

	static byte[] nameTable;

	public int flags2;

	boolean active;

	static int[] markerX = { 76, 57, 38, 78, 62 };

	static int[] markerY = { 2, 22, 49, 36, 68 };

	static byte[] spriteTable;

	static byte[] armyTable;

	static byte[] skillTable;

	static final String[] menuLabels2 = { "新的历程", "旧的回忆", "游戏帮助",
			"制 作 群", "关于游戏", "退出游戏" };

	static final String defeatMessage = "战斗失败";

	static byte state;

	public static int frameDelay3;

	private static Sound music;

	String sm = " ";

	static final Font font = Font.getFont(0, 1, 8);

	static int maskValue = 16384;

	static Image[] panelImages;

	static Image adImage;

	Image backgroundImage;

	Image alphabetImage;

	Image[] tileImages;

	Image splashImage;

	int menuIndex;

	int animTick;

	static ResourceLoader archive;
	static ResourceLoader imageLoader;

	static byte cacheCount;

	static byte cacheSize = 12;

	static String[] cacheKeys = new String[cacheSize];
	static Image[][] cacheImages = new Image[cacheSize][1];

	static int highlightColor = 16711680;

	static int clearColor = 0;

	static final byte STATE_INTRO = 101;

	byte nextState;

	static final byte MAGIC_KEY = 53;

	static BattleUnit player;

	static Vector effectList = new Vector();

	static Vector activeEntities = new Vector();

	public static int offsetX;

	public static int offsetY;

	String currentMapFile;

	int storedValue;

	static boolean keyLeftHeld;

	static boolean busy;

	boolean dirty;

	static Image[] effectImages = new Image[3];

	int cursorPhase;

	String message;

	String heroName;

	String statusText = new String(" ");

	boolean hasRecord;

	boolean dragging;
	int lastOffsetX;
	int lastOffsetY;

	int savedCamX;
	int savedCamY;
	int savedCamZ;
	int savedCamSpeed;
	byte playerFlag;

	public static String[] itemNames;
	public static String[] descriptions;

	public static String[] spriteNames; // 人物
	public static String[] spriteDescriptions; // 人物

	public static String[] skillNames; // 技能
	public static String[] skillDescriptions; // 技能

	public static String[] armNames; // 装备
	public static String[] armDescriptions; // 装备

	boolean attacking;

	int gold;

	static int entryCount = 31;

	static byte[][] equipTable = new byte[3][5];
	int cellStates[][] = new int[16][3]; // 状态页

	static byte[] equipSlots;

	static int[] itemCounts;

	int[] currentHp = new int[3];
	int[] levelValue = new int[3];
	int[] baseHp = new int[3];

	static int[] atkBonus = new int[3];

	static int[] attack = new int[3];

	static int[] curSpeed = new int[3];

	static int[] defense = new int[3];

	static int[] growthArray = new int[3];

	static int[] initialCost = new int[3];

	int[] attackArray = new int[3];

	int[] baseAttackArray = new int[3];

	Menu dialogPanel;

	Menu actionMenu;

	Menu endMenu;

	Menu saveMenu;

	Menu battleMenu;

	int animFrame;

	int timerLimit;

	int menuTimer;

	boolean fadeOut;

	int actionIndex;

	int actionTimer;

	int actionLimit;

	int activeId;

	int pendingDx;

	int pendingDy;

	int scrollStep;

	private static int eventIndex;

	private static Vector loadedFlags;

	public static int frameRate = 60;

	public static int mode;

	public int itemPage;

	public Vector effects;

	public boolean battleOver;

	public int dialogTimer;

	public boolean dialogUseDefault;

	public String[] dialogLines2;

	public String[] dialogLinesAlt;

	public byte[][] skillTable2;

	public byte[] frameCursor;

	public boolean autoPlay;

	public String afterMessage;

	public static final int frameDelay = 7;

	public int[] enemyX;
	public int[] drawOrder;
	public int[] enemyCounts;
	public int animIndex;
	public int animTotal;
	public int animCount;

	public Image[] animFrames;
	public boolean animating;

	public int maxProgress;

	public static byte[] flags3 = new byte[2];

	public int animSpeed;

	public boolean dragReleased;

	public boolean dragEnded;

	public boolean[] deadFlags;

	public boolean autoDefault;

	public DataFile backgroundData;

	public DataFile fontData;

	public boolean initialized;

	boolean threadActive;

	public void playMusic(String fileName2) {
		// flags3[0] is 0 while a clip is being swapped or when music is off; no sound is started
		// then.
		if (flags3[0] == 0) {
			return;
		}
		// A different file replaces the clip. The old clip is stopped and dropped before the new
		// one is built, so only one is held. The same file name just replays.
		if (fileName2.compareTo(sm) != 0) {

			byte[] fileName3 = imageLoader.loadBytes(fileName2);
			flags3[0] = 0;

			if (music != null) {
				music.stop();
			}

			music = null;
			System.gc();

			music = new Sound(fileName3, 1);
			flags3[0] = 1;
		}
		sm = fileName2;
		try {
			music.play(1);
		} catch (Exception ex) {

		}

	}

	public static void stopMusic() {
		if (music != null) {
			music.stop();
		}
	}

	public void loadResources() {
		archive = new ResourceLoader("/ma.pak");
		splashImage = archive.loadImage("/mo.i");
		armyTable = archive.loadBytes("/g.arm");
		// Counts are two-byte big-endian headers: bytes 0x01, 0x2C give 300. The low byte is
		// masked so that it is not sign-extended.
		entryCount = (armyTable[0] << 8) | (armyTable[1] & 255);
		itemNames = new String[entryCount];
		descriptions = new String[entryCount];
		loadStringPairs("/g.ars", entryCount, itemNames, descriptions);
		nameTable = archive.loadBytes("/g1.arm");
		entryCount = (nameTable[0] << 8) | (nameTable[1] & 255);
		armNames = new String[entryCount];
		armDescriptions = new String[entryCount];
		loadStringPairs("/g1.ars", entryCount, armNames, armDescriptions);
		for (int i = 0; i < armNames.length; i++) {
			armNames[i] = new StringBuffer().append(armNames[i]).append("2元")
					.toString();
		}
		// Item arrays always have 31 slots, whatever the tables hold. saveGame writes
		// itemCounts.length ints, so changing this size breaks existing saves.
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

	public void initTitleScreen() {
		splashImage = null;
		System.gc();
		imageLoader = new ResourceLoader("/co.pak");
		if (backgroundData == null) {
			backgroundData = new DataFile("/bg.o");
		}
		archive = new ResourceLoader("/ma.pak");
		backgroundImage = archive.loadImage("/ma.i");
		adImage = archive.loadImage("/ad.i");
		alphabetImage = imageLoader.loadImage("/al.i");
		panelImages = splitFrames(imageLoader.loadImage("/r.i"), 8, 8, -1);
		saveMenu = new Menu(null, menuLabels2, 0, 0, 5, 1, 76);
		menuIndex = 0;
		hasRecord = hasSaveRecord();
		// Without a save, the menu starts on index 1.
		if (!hasRecord) {
			saveMenu.selection = 1;
		}
		state = STATE_INTRO;
	}

	public boolean hasSaveRecord() {
		boolean isSaved = false;
		try {
			// Any RMS failure is reported as no save. Opening with create set to true also creates
			// an empty store.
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

	public void resetGame(boolean restore) {
		// Title images are released before the game resources are loaded.
		state = STATE_PREPARE;
		backgroundImage = null;
		adImage = null;
		saveMenu = null;
		System.gc();
		startGame(restore);
	}

	public void run() {
		long lastFrameTime = 0L;

		while (true) {
			if (threadActive) {
				lastFrameTime = System.currentTimeMillis();
				// States from STATE_PREPARE up to just below STATE_TITLE are gameplay states
				// driven by the game tick. STATE_TITLE and above are menu screens that mostly
				// repaint.
				if (state >= STATE_PREPARE && state < STATE_TITLE) {
					animTick++;
					tick();
					cursorPhase++;
					if (active) {
						flags2++;
					}
					switch (state) {
					case STATE_BATTLE:
						if (attacking) {

							// The check uses the value before the increment. With actionTimer at 0
							// and actionLimit 3, the action runs on four ticks and ends on the
							// fifth.
							if (actionTimer++ > actionLimit) {
								autoPlay = autoDefault;
								attacking = false;
								mode = MODE_NORMAL;
								activeId = -1;
							} else if (activeId == 0) {

								movePiece(actionIndex);
							} else {
								int id = activeId;
								BattleUnit unit = findEntry(id);
								unit.applyAction(actionIndex);
								int n;

								for (int i = 0; i < unit.linkedActions.length; i++) {
									n = unit.linkedActions[i];
									unit.applyAction(n);
									// A linked action nudges the unit only when canPlace allows
									// it, and busy is held only across that nudge.
									if (canPlace(unit)) {
										unit.busy = true;

										nudgePiece(unit, unit.facing);

										unit.busy = false;
									}
								}
								unit.finishAction(actionIndex);
							}
						} else {
							checkOutcome();
						}

						// The enemy animation advances every fourth tick. While animIndex is below
						// the last frame, one more drawOrder entry joins per step. After that, the
						// earliest entries are set to -1 one by one until animCount reaches 0.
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
							if (animTotal <= 0) {
								animating = false;
								animFrames = null;
								clearStore(afterMessage);
							}
						}
						break;
					case STATE_HUD:
						// The comparison uses the old value, so animFrame cycles 1, 2, 3, 4, 0.
						if (animFrame++ > 3) {
							animFrame = 0;
						}
						break;
					case STATE_ACTION_MENU:
						menuTimer += frameDelay3;
						// A timerLimit of 0 or less keeps the menu open. menuTimer grows by
						// frameDelay3 per tick, which is the frame length in milliseconds.
						if (timerLimit > 0 && menuTimer >= timerLimit) {
							fadeOut = false;
							menuTimer = 0;
							actionMenu = null;
							System.gc();
							mode = MODE_NORMAL;
							state = STATE_BATTLE;
							// Only STATE_COUNTDOWN_MENU overrides the return to battle.
							if (nextState == STATE_COUNTDOWN_MENU) {
								state = nextState;
								dialogPanel.reset();
							}
						}
						break;
					case STATE_CAMERA_MOVE:
						// Each tick moves the view by scrollStep, opposite to the pending offset.
						// pendingDx and pendingDy must be multiples of scrollStep to reach exactly
						// zero and end the move.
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
							mode = MODE_NORMAL;
							state = STATE_BATTLE;
						}
						break;
					default:
						break;
					}
					for (int i = 0; i < effects.size(); i++) {
						if (((Effect) effects.elementAt(i)).finished) {
							effects.removeElementAt(i);
						} else {
							((Effect) effects.elementAt(i)).update();
						}
					}
					if (dirty && state != STATE_BATTLE_OVER) {
						updateTick();

					}
					if (!dirty) {
						flushFrame();
					}
					if (battleOver) {

						clearRefs();

						// The dialog is timed by dialogTimer counting down one per tick. With
						// alternate lines, the first menu appears at 20 and the second at 10;
						// otherwise one menu appears at 10. The phase ends at 0.
						if (dialogUseDefault) {
							if (dialogLinesAlt != null) {
								if (dialogTimer == 20) {
									battleMenu = createMenu(dialogLines2);
								} else if (dialogTimer == 10) {
									battleMenu = createMenu(dialogLinesAlt);
								}
							} else {
								if (dialogTimer == 10) {
									battleMenu = createMenu(dialogLines2);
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
							finishPhase(57);

						}

						dialogTimer--;
					}
				} else {
					switch (state) {
					case STATE_TITLE:
						cursorPhase++;
						// When cursorPhase reaches 5, the title resources are loaded;
						// initTitleScreen then leaves STATE_TITLE, so this runs once.
						if (cursorPhase == 5) {
							initTitleScreen();
						}
						repaint();
						break;
					case STATE_INTRO:
						animTick++;
						cursorPhase++;
						repaint();
						break;
					case STATE_CREDITS:
						endMenu.update();
						repaint();
						break;
					default:
						break;
					}
				}
				// wait out the rest of the frame
				while (System.currentTimeMillis() - lastFrameTime < frameDelay3) {
					Thread.yield();
				}
			}
		}
	}

	public static int measureText(String text, Font font) {
		int width = 0;

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			width += font.charWidth(ch);
		}

		return width;
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int strokeColor, int textColor) {
		g.setColor(strokeColor);
		// The four one-pixel offset copies in strokeColor form the outline. The centre copy must
		// be drawn last so that it sits on top.
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);

		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public static String[] wrapText(String text, int maxWidth) {
		int startIndex = 0;
		int lastBreak = 0;
		int lineLength = 0;
		int lineNumber = 0;
		Vector lines = new Vector();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			lineLength += font.charWidth(ch);
			// Width is accumulated per char with the shared font. The character that reaches
			// maxWidth starts the next line, and a newline is dropped from both lines.
			if (lineLength >= maxWidth || text.charAt(i) == '\n') {
				lastBreak = i;
				lines.addElement(new String(text.substring(startIndex,
						lastBreak)));
				startIndex = i;
				if (text.charAt(i) == '\n') {
					startIndex++;
				}

				lineNumber++;
				lineLength = 0;
			}
		}

		// Empty text yields an empty array.
		if (lastBreak < text.length()) {
			if (text.charAt(lastBreak) == '\n') {
				lastBreak++;
			}
			lines.addElement(new String(text.substring(lastBreak, text.length())));
		}

		String[] lines2 = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			lines2[i] = (String) lines.elementAt(i);
		}
		return lines2;
	}

	public void startGame(boolean loadSaveData) {
		if (fontData == null) {
			fontData = new DataFile("/ft.o");
		}
		dragging = loadSaveData;
		if (!initialized) {
			// Background data is loaded only on the first start.
			backgroundData.load(false);
		}
		initialized = true;

		player = new BattleUnit(0, 0);
		player.controlled = true;

		for (int i = 0; i < 3; i++) {
			currentHp[i] = 0;
			levelValue[i] = 0;
			baseHp[i] = 1;
			atkBonus[i] = getLevelEQ(i, 2);
			attack[i] = atkBonus[i];
			curSpeed[i] = getLevelEQ(i, 3);
			defense[i] = curSpeed[i];
			growthArray[i] = getLevelEQ(i, 4);
			initialCost[i] = getLevelEQ(i, 5);
			attackArray[i] = getLevelEQ(i, 7);
			baseAttackArray[i] = getLevelEQ(i, 8);
		}

		// These are defaults for a new game; a loaded save overwrites them below.
		baseHp[0] = 2;
		currentHp[0] = 700;
		levelValue[0] = 1333;
		curSpeed[2] = 200;
		defense[2] = 200;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++) {
				skillTable2[i][j] = -1;
			}
			frameCursor[i] = -1;
		}
		adImage = imageLoader.loadImage("/ad.i");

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

		runGameLoop();
		if (loadSaveData) {
			try {
				RecordStore rms = RecordStore.openRecordStore("S1", true);
				if (rms.getNumRecords() > 0) {

					mode = MODE_LOAD_SAVE;
					loadedFlags.removeAllElements();
					maxProgress = 0;
					System.gc();
					statusText = " ";
					flushFrame();
					byte[] buffer = rms.getRecord(1);
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
					DataInputStream dis = new DataInputStream(bais);

					// The flag count comes from the record; saveGame writes frameRate there.
					int selection = dis.readShort();
					for (int i = 0; i < selection; i++) {
						flags[i] = dis.readInt();
					}
					offsetX = dis.readShort();
					offsetY = dis.readShort();
					player.mapCol = dis.readShort();
					player.mapRow = dis.readShort();
					player.drawX = dis.readShort();
					player.drawY = dis.readShort();
					player.facing = dis.readByte();

					lastOffsetX = offsetX;
					lastOffsetY = offsetY;

					// Lengths are read as signed bytes, so a name or map file name longer than 127
					// bytes would not round-trip.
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
							skillTable2[i][j] = dis.readByte();
						}
						frameCursor[i] = dis.readByte();
						currentHp[i] = dis.readInt();
						levelValue[i] = dis.readInt();
						// Levels are stored in a single byte, so only values from -128 to 127
						// survive a save and load.
						baseHp[i] = dis.readByte();
						atkBonus[i] = dis.readInt();
						attack[i] = dis.readInt();
						curSpeed[i] = dis.readInt();
						defense[i] = dis.readInt();
						growthArray[i] = dis.readInt();
						initialCost[i] = dis.readInt();
						attackArray[i] = dis.readInt();
						baseAttackArray[i] = dis.readInt();
						for (int j = 0; j < 16; j++) {
							this.cellStates[j][i] = dis.readShort();
						}
					}
					savedCamX = player.mapCol;
					savedCamY = player.mapRow;
					savedCamZ = player.drawX;
					savedCamSpeed = player.drawY;
					playerFlag = player.facing;
					int step = 1;
					eventIndex = 0;

					// Two entries from the save are queued for processing after load: "M" plus the
					// hero name, and "6" plus the scene file name.
					loadedFlags.addElement(new StringBuffer().append("M")
							.append(heroName).toString());
					loadedFlags.addElement(new StringBuffer().append("6")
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
					mode = MODE_NORMAL;
					return;
				} else {
					mode = MODE_NORMAL;
					rms.closeRecordStore();
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			loadText(imageLoader, "/start.s");
		}
	}

	public void saveGame() {
		try {
			// The store is recreated so that the only record is always record id 1, which is the
			// id startGame reads.
			RecordStore.deleteRecordStore("S1");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// The record layout is read back field by field in startGame, so any change here must
			// be mirrored there in the same order and width. With 60 flag ints, 31 item counts and
			// three members of 84 bytes each, a record is 637 bytes plus the two string lengths.
			dos.writeShort(frameRate);
			for (int i = 0; i < frameRate; i++) {
				dos.writeInt(flags[i]);
			}

			dos.writeShort(offsetX);
			dos.writeShort(offsetY);
			dos.writeShort(player.mapCol);
			dos.writeShort(player.mapRow);
			dos.writeShort(player.drawX);
			dos.writeShort(player.drawY);
			dos.writeByte(player.facing);
			// the loader reads this many bytes back, so store the byte count
			byte[] nameBytes = heroName.getBytes();
			dos.writeByte(nameBytes.length);
			dos.write(nameBytes);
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
					dos.writeByte(skillTable2[i][j]);
				}
				dos.writeByte(frameCursor[i]);
				dos.writeInt(currentHp[i]);
				dos.writeInt(levelValue[i]);
				dos.writeByte(baseHp[i]);
				dos.writeInt(atkBonus[i]);
				dos.writeInt(attack[i]);
				dos.writeInt(curSpeed[i]);
				dos.writeInt(defense[i]);
				dos.writeInt(growthArray[i]);
				dos.writeInt(initialCost[i]);
				dos.writeInt(attackArray[i]);
				dos.writeInt(baseAttackArray[i]);
				for (int j = 0; j < 16; j++) {
					dos.writeShort(this.cellStates[j][i]);
				}
			}
			RecordStore rms = RecordStore.openRecordStore("S1", true);
			byte[] buf = baos.toByteArray();
			rms.addRecord(buf, 0, buf.length);
			rms.closeRecordStore();
			rms = null;
			baos.close();
			baos = null;
			dos.close();
			dos = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		hasRecord = true;
		showMessage("游戏已保存", 800);
	}

	public static void clearCaches() {
		effectList.removeAllElements();
		activeEntities.removeAllElements();
		cacheKeys = null;
		cacheImages = null;
		System.gc();
		cacheKeys = new String[cacheSize];
		cacheImages = new Image[cacheSize][1];
		cacheCount = 0;
	}

	public static Image[] loadCachedImages(ResourceLoader l, String fileName2,
			int img1, int img2) {
		int index = -1;
		// Entries are found by name with a linear scan. At most cacheSize (12) distinct names may
		// be loaded between clearCaches calls.
		for (int i = 0; i < cacheCount; i++) {
			if (fileName2.compareTo(cacheKeys[i]) == 0) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			cacheKeys[cacheCount] = fileName2;
			cacheImages[cacheCount] = splitFrames(l
					.loadImage(fileName2), img1, img2, -1);

			cacheCount++;
			return cacheImages[cacheCount - 1];
		}

		// An evicted entry keeps its name, so the next request decodes the image again into the
		// same slot.
		if (cacheImages[index] == null) {
			cacheImages[index] = splitFrames(l.loadImage(fileName2), img1, img2,
					-1);

		}

		return cacheImages[index];
	}

	public void evictImage(String fileName2) {

		int index = -1;
		for (int i = 0; i < cacheCount; i++) {
			if (fileName2.compareTo(cacheKeys[i]) == 0) {
				index = i;
				break;
			}
		}

		// Only the images are released; the key stays for reuse.
		if (index != -1 && cacheImages[index] != null) {
			cacheImages[index] = null;
			System.gc();
		}
	}

	public int getUpgradeValue(int i) {

		// Levels 0, 1 and 2 return fixed values. Higher levels scale levelValue by a factor that
		// shrinks per tier: at level 3 with 1333, the result is 1333 * 200 / 105 = 2539.
		if (baseHp[i] == 0) {
			return 100;
		} else if (baseHp[i] == 1) {
			return 400;
		} else if (baseHp[i] == 2) {
			return 1000;
		} else if (baseHp[i] > 2 && baseHp[i] < 7) {
			return levelValue[i] * (200 - (baseHp[i] - 3) * 10) / 105;
		} else if (baseHp[i] >= 7 && baseHp[i] <= 10) {
			return levelValue[i] * (175 - (baseHp[i] - 6) * 8) / 105;
		} else if (baseHp[i] >= 11 && baseHp[i] < 20) {
			return levelValue[i] * (155 - (baseHp[i] - 10) * 5) / 102;
		} else if (baseHp[i] >= 20 && baseHp[i] < 30) {
			return levelValue[i] * (130 - (baseHp[i] - 19) * 2) / 105;
		} else {
			return levelValue[i] * 102 / 100;
		}
	}

	public void upgradeUnit(int i) {
		// The new value is computed from the level before it is incremented below.
		levelValue[i] = getUpgradeValue(i);
		baseHp[i]++;
		int[] attrs = new int[4];
		int add = 100;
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
		// Bonuses from the first four equipment slots are removed before scaling and put back
		// afterwards, so the level-up factor applies only to the base stats.
		for (int j = 0; j < 4; j++) {
			applyBonus(i, equipTable[i][j], j, -1);
		}
		// Levels 41 to 50 take this branch, so level 50 never reaches the next one. Levels 60 to
		// 69 match no branch and keep the per-member factors.
		if (baseHp[i] > 40 && baseHp[i] <= 50) {
			attrs[0] = 101;
			attrs[1] = 101;
			attrs[2] = 101;
			attrs[3] = 101;
		} else if (baseHp[i] >= 50 && baseHp[i] < 60) {
			int base = 108;
			attrs[0] = base;
			attrs[1] = base;
			add += 5;
			attrs[2] = base;
			attrs[3] = base;
		} else if (baseHp[i] >= 70 && baseHp[i] < 90) {
			int base = 108;
			attrs[0] = base;
			attrs[1] = base;
			add += 6;
			attrs[2] = base;
			attrs[3] = base;
		} else if (baseHp[i] >= 90 && baseHp[i] < 120) {
			int base = 121;
			attrs[0] = base;
			attrs[1] = base;
			add = 120;
			attrs[2] = base;
			attrs[3] = base;
		} else if (baseHp[i] >= 120) {
			int base = 201;
			attrs[0] = base;
			attrs[1] = base;
			add = 200;
			attrs[2] = base;
			attrs[3] = base;
		}
		// Factors are percentages over add. With attrs 105 and add 100, an attack of 200 becomes
		// 210. Integer division floors, so an attack of 19 stays 19.
		attack[i] = attack[i] * attrs[0] / add;
		defense[i] = defense[i] * attrs[1] / add;
		attackArray[i] = attackArray[i] * attrs[2] / add;
		baseAttackArray[i] = baseAttackArray[i] * attrs[3] / add;
		for (int j = 0; j < 4; j++) {
			applyBonus(i, equipTable[i][j], j, 1);
		}
		atkBonus[i] = attack[i];
		curSpeed[i] = defense[i];

	}
}
