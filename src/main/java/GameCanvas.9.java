import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;


public class GameCanvas extends Canvas implements Runnable
{
	boolean      running   = true;
	String[]     popupLines;
	int          popupTime = 0;

	static final String[] menuNames = {"攻击", "魔法", "防御", "物品", "逃跑"};

	static byte  state;

	public static int  screenWidth  = 128,  screenHeight = 128;

	public boolean needsInit          = true;
	Image[][]      battleFrames       = new Image[3][1];
	static ResourceLoader imageLoader;
	static int     frameCounter       = 0;
	static final byte     STATE_INTRO           = 101;
	static final byte     SPECIAL_STATE         = 32;
	byte   nextState;
	static final byte     MAGIC_KEY             = 53;
	Image[]        frameImages;
	static BattleUnit player;

	static Vector  effectList                 = new Vector();
	static Vector  activeEntities             = new Vector();
	static BattleUnit[] team;
	static BattleUnit[] actors;
	public static int      cameraOffsetX, cameraOffsetY;
	String[]       dialogLines;
	byte[]         mapData;
	int            mapWidth,   mapHeight;
	int            cellWidth,  cellHeight;
	static boolean worldFlag;
	static boolean stageFlag;
	int            currentEntity;
	static Image[] iconImages = new Image[3];
	static Image   damageFont;
	int            battlePhaseIndex;
	String         messageText;
	String         statusLine = new String(" ");
	int            idCounter;
	boolean        dragging;
	int            savedCamX,      savedCamY;
	public static Random random = new Random();
	public static String[] itemNames;
	public static String[] itemDescriptions;
	boolean        moving;
	int            gold;
	int[][]        slotStats = new int[16][3];
	static int[]   itemCounts;
	int[]          levels = new int[3];
	static int[]   defense = new int[3];
	static int[]   magicDefense = new int[3];
	static int[]   agility = new int[3];
	static int[]   initialCost = new int[3];
	int[]          magic = new int[3];
	int[]          attack = new int[3];
	Menu           listMenu;
	Menu           messageBox;
	Menu           fightMenu;
	int            messageDuration;
	int            moveDir;
	int            moveStep;
	int            moveSteps;
	int            movingEntity;
	static String[] messageLines;
	String         statusText;
	private static int     eventIndex;
	private static Vector  loadedFlags;
	public static int      frameRate      = 60;
	public static int      mode;
	public static String   scriptName;
	public int[]   players;
	public int[]   targets;
	public int[]   teamOrder;
	public int[]   enemyOrder;
	public int[]   caseValues;
	public static int[] gaugeArray;
	public int[]   monEnemy;
	public int     animFrame2;
	public Vector  effects;
	public boolean closing;
	public static final int MAX_SLOTS = 7;
	public boolean fastScroll;
	public int     labelStart;
	public int     frameDelay2;
	public boolean battleFlag;
	public boolean[] deadFlags;
	public SceneListener sceneListener;
	public boolean suspended;
	byte           battleCursor;


	  public BattleUnit findEntry(int sid)
	  {
		try {
		    int idx = indexOfEntry(sid);
		    if ( idx < 0 )
			return null;
		    return (BattleUnit) effectList.elementAt(idx);
		}
		catch ( Exception e ) {
		    return null;
		}
	  }


	  public int indexOfEntry(int sid)
	  {
		for ( int i = 0; i < effectList.size(); i++ )
		    if ( ((BattleUnit) effectList.elementAt(i)).id == sid ) {
			return i;
		    }
		return -1;
	  }


	/**
	 * Vertical moves shift the camera by half the step, horizontal ones by the full step. An
	 * unknown direction changes nothing and still returns true.
	 */
	public boolean scrollView(int dir, int mult) {
	    switch ( dir ) {
	    case 1:
            if ( cameraOffsetY < 0 ) {
		        cameraOffsetY += mult / 2;
                return true;
            }
            return false;
	    case 2:
            // This reduces to cameraOffsetX > screenWidth - mapWidth * cellWidth. For example, 20
            // cells of 16 px on a 128 px screen stop the camera at -192.
            if ( cameraOffsetX - mult > screenWidth - mapWidth * cellWidth - mult ) {
            		cameraOffsetX -= mult;
            		return true;
            }
            return false;
	    case 3:
            if ( cameraOffsetY - mult / 2 > screenHeight - mapHeight * cellHeight - mult / 2 ) {
            		cameraOffsetY -= mult / 2;
            		return true;
            } else
                return false;
	    case 4:
            if ( cameraOffsetX < 0 ){
                cameraOffsetX += mult;
                return true;
            }
            return false;
	    }
	    return true;
	}

	/**
	 * The view scrolls only when the player is on that side. If the scroll succeeds the player
	 * animates in place, otherwise the player walks, clamped to the screen.
	 */
	private void scrollMyActor( int dir )
	{
	    if ( isOnSide(dir)) {
		if ( scrollView( dir, player.stepSize ) )
		  player.stepInPlace(dir);
		else
		    player.moveWithin(dir,0,0,screenWidth,screenHeight);
	    } else
		player.moveWithin(dir,0,0,screenWidth,screenHeight);
	}

	public void showMessage(String text, int messageDuration) {
		// This remembers the state to return to once the message closes.
		nextState = state;
		this.messageDuration = messageDuration;
		messageLines = wrapText(text, screenWidth - 40);
		// Each line is 17 px tall, so the box is centred vertically. With 3 lines on a 128 px
		// screen the top is (128 - 51) / 2 = 38.
		messageBox = new Menu(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2,
		  messageLines.length, 1, screenWidth - 26);
		messageBox.framed = false;
		state = 14;
		mode = 4;
	}

	public void showPopup(String text, int popupTime) {
		popupLines = wrapText(text, screenWidth - 30);
		this.popupTime = popupTime;
		nextState = state;
		state = 89;
	}

	/**
	 * moveSteps counts from 0. For example, cellWidth 16, stepSize 4 and 2 cells give 2 * 4 - 1 =
	 * 7.
	 */
	public void startMove(int moveDir, int cells) {
		this.moveDir = moveDir;
		moveStep = 0;
		int step = findEntry(movingEntity).stepSize;
		// Entity 0 keeps its facing during a scripted move.
		if ( movingEntity != 0 )
			findEntry(movingEntity).facing = (byte) moveDir;
		moveSteps = cells * (cellWidth / step) - 1;
		moving = true;
		mode = 4;
	}

	public void leaveScene(int kind) {
		// Kinds 0 and 1 tear the scene down, and 0 also resets. Any other kind only restores the
		// map and returns to state 11.
		if ( kind != 0 && kind != 1 ) {
			restoreMap();
			if ( findEntry(currentEntity).turnable )
				findEntry(currentEntity).setDirection(player.facing);
			mode = 5;
			state = 11;
		} else {
			statusLine = " ";
			frameImages = null;
			dialogLines = null;
			listMenu = null;
			statusText = null;
			freeResources();
			mapData = null;
			loadedFlags.removeAllElements();
			eventIndex = -1;
			System.gc();
			// Only kind 0 notifies the listener and resets, while kind 1 leaves the scene
			// suspended.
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
			showMessage("得到：" + String.valueOf(amount) + "金币", 800);
	}

	public void addEffect(int type, int direction, int cellX, int cellY, int offsetX, int offsetY, String script) {
	    BattleUnit ch = createActor(type, direction, cellX, cellY, false, false, script, null);
		ch.x += offsetX;
		ch.y += offsetY;
		ch.isEffect = true;
	}

	public BattleUnit createActor( int type,int direction,int cellX,
	  int cellY,boolean partyMember,boolean turnable,String p,String o )
	  {
		// The counter is pre-incremented, so the first actor gets id 1. Battle units use negative
		// ids and cannot collide with these.
		idCounter ++;
		mode = 4;
		BattleUnit ch = new BattleUnit(type,idCounter);
		ch.setDirection( direction );
		ch.visible = true;
		ch.partyMember = partyMember;
		ch.turnable = turnable;
		ch.primaryScript = p;
		ch.secondaryScript = o;
		ch.x = cellX * cellWidth;
		ch.y = cellY * cellHeight;
		// keep a new actor from spawning on top of the player
		if ( dragging && ( ch.contains( savedCamX + player.boxX,savedCamY + player.boxY) ||
	      ch.contains( savedCamX + player.boxX,savedCamY + player.boxY + player.boxHeight) ||
	      ch.contains( savedCamX + player.boxX + player.boxWidth,
		savedCamY + player.boxY + player.boxHeight) ||
	      ch.contains( savedCamX + player.boxX + player.boxWidth,
		savedCamY + player.boxY))) {
		// The actor tries one cell down first. If that spot is blocked, it ends one cell above its
		// original row.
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
			    // R1 and R2 are set only while still 0, so a later value is never overwritten.
			    if ( valueOfName("R1") == 0 )
				setFlag("R1",1);
			} else if ( type == 2 && valueOfName("R2") == 0 )
				setFlag("R2",1);
	    }
		ch.setDirection(direction);
		effectList.addElement(ch);

		if ( ch.partyMember )
		    activeEntities.addElement(ch);
		mode = 3;
		return ch;
	  }

	public void initBattle(){
		state = 19;
		mode = 5;
		loadedFlags.removeAllElements();
		effects.removeAllElements();
		try {
			damageFont = imageLoader.loadImage("/hp.i");
		} catch (Exception e) {}
		animFrame2 = 0x88000000;
		battleCursor = -1;
		int index = -1;
		int a = 0;
		BattleUnit ms = findEntry(currentEntity);
		if (ms != null) {
			// A scene actor yields frameDelay2 + 1 enemies. The first copies its type and the rest
			// use caseValues[0].
			int b = - (frameDelay2 + 1);
			actors = new BattleUnit[- b ];
			for ( int i = -1; i >= b; i -- ) {
				if (i == -1) {
					actors[a++] = new BattleUnit(ms.type,i);
				} else {
					actors[a++] = new BattleUnit(caseValues[0],i);
				}
			}
		} else {
			// The magnitude is 0..2, giving b of -1..-3, and -1 is remapped to -3. So a random
			// fight has 3 enemies about two thirds of the time and 2 otherwise.
			int b = - (Math.abs( random.nextInt() % 3 ) + 1);
			if ( b == -1 )
				b = -3;
			actors = new BattleUnit[- b ];
			for ( int i = -1; i >= b; i -- ) {
				int ai = Math.abs( random.nextInt() % caseValues.length );
				actors[a++] = new BattleUnit(caseValues[ai],i);
			}
		}
		int size = activeEntities.size();
		players = new int[size];
		team = new BattleUnit[size];
		targets = new int[actors.length];
		gaugeArray = new int[3];
		deadFlags = new boolean[3];
		for ( int i = 0; i < 3; i ++ ) {
			// Gauges start at two thirds of initialCost, for example 30 gives 20.
			gaugeArray[i] = initialCost[i] * 2 / 3;
			deadFlags[i] = true;
		}
		// order the party by each member's type slot
		for ( int i = 0; i < size; i ++ ) {
			int as = i;
			for ( int j = 0; j < size; j ++ ) {
				// team[i] is the member whose type equals i. If no member has that type, the one
				// at position i is used.
				if ( i == ((BattleUnit) activeEntities.elementAt(j)).type ){
					as = j;
					break;
				}
			}
			team[ i ] = (BattleUnit)activeEntities.elementAt(as);
			players[i] = -1;
			team[i].acted = false;
		}
		monEnemy = new int[actors.length];
		for ( int i = 0; i < actors.length; i ++ ) {
			targets[i] = -1;
			monEnemy[i] = 0;
			actors[i].acted = false;
		}
		teamOrder = new int[size + 1];
		for ( int i = 0; i < teamOrder.length; i ++ ) {
			// Slot 0 holds the count and the rest list indices, for example size 2 gives {2, 0,
			// 1}.
			if ( i == 0 )
				teamOrder[i] = size;
			else
				teamOrder[i] = i - 1;
		}
		enemyOrder = new int[actors.length + 1];
		for ( int i = 0; i < enemyOrder.length; i ++ ) {
			if ( i == 0 )
				enemyOrder[i] = actors.length;
			else
				enemyOrder[i] = i - 1;
		}
		findCycleMax();
		nextTurn(-1);
	}

	public void initFightMenu() {
		fightMenu = new Menu(splitFrames(imageLoader.loadImage("/fight.i"), 16, 16, -1), 20, screenHeight - 34, 1, 5);
		fightMenu.items = menuNames;
		fightMenu.itemWidth = 20;
		fightMenu.itemHeight = 20;
		fightMenu.horizontal = true;
		fightMenu.layout();
		fightMenu.framed = true;
		fightMenu.iconMode = true;
	}

	public void removeEntity(int sid) {
		// currentEntity is cleared even when no entry has this id.
		currentEntity = -1;
		int idx = indexOfEntry(sid);
		if ( idx < 0 )
			return;
		effectList.removeElementAt(idx);
	}

	public void addItem(int item, boolean notify) {
		// Out-of-range item indices are ignored without a message.
		if ( item >= 0 && item < itemCounts.length ) {
			itemCounts[item]++;
			if ( notify )
				showMessage("得到：" + itemNames[item], 1000);
		}
	}

	public void applyEquipment(int member, int item, int slot, int sign) {
		// Nothing changes when the member's level is below itemStat(item, 4). Slots 0 and 3 both
		// add to attack.
		if ( item >= 0 && item < itemCounts.length && levels[member] >= itemStat(item, 4) ) {
			switch ( slot ) {
			case 0:
			case 3:
				attack[member] += sign * itemStat(item, 8);
				break;
			case 1:
				defense[member] += sign * itemStat(item, 5);
				break;
			case 2:
				magic[member] += sign * itemStat(item, 7);
				magicDefense[member] += sign * itemStat(item, 6);
				break;
			case 4:
				agility[member] += sign * itemStat(item, 9);
				break;
			default:
				break;
			}
		}
	}

	  public void startStage(String title) {
		state = 9;
		stageFlag = false;
		if ( player != null )
		  player.action = 7;
		statusText = title;
		battlePhaseIndex = 0;
		// One of /r0.i, /r1.i or /r2.i is picked and cut into 6 equal-width frames.
		int nExt = Math.abs( random.nextInt() % 3 );
		Image tmp2 = imageLoader.loadImage( "/r" + nExt + ".i" );
		battleFrames[0] = splitFrames( tmp2, tmp2.getWidth() / 6, tmp2.getHeight(), -1 );
		closing = false;
		fastScroll = false;
		needsInit = true;
	}

	public void loadVariables() {
		loadedFlags = new Vector();
		for ( int i = 0; i < flags.length; i ++ )
			flags[i] = 0;
		loadScript(imageLoader, "/var.s");
		mode = 3;
		// This blocks until a script step sets mode to 5.
		while ( mode != 5 )
			runScriptStep();
	}

	private boolean loadScript(ResourceLoader loader, String scriptFile) {
		labelStart = 0;
		// A file missing from the given loader is read from imageLoader instead.
		if ( loader.indexOf(scriptFile) < 0 )
			loader = imageLoader;
		mode = 4;
		if ( scriptFile == null )
			return false;
		if ( scriptFile.trim().length() <= 0 )
			return false;
		scriptName = scriptFile;
		// The trailing '\r' makes the last line get stored. Each later substring starts at the
		// previous '\r', which trim removes along with any '\n'.
		String text = loader.loadText(scriptFile) + '\r';
		int count = 0;
		int start = 0;
		eventIndex = 0;
		loadedFlags.removeAllElements();
		for ( int i = 0; i < text.length(); i ++ ) {
			if ( text.charAt(i) == '\r' ) {
				String line = new String(text.substring(start, i).trim());
				start = i;
				if ( line.trim().length() > 0 ) {
					// remember where the first '4' or 'I' line begins
					if ( ( line.charAt(0) == '4' || line.charAt(0) == 'I' ) && labelStart == 0 )
						labelStart = loadedFlags.size();
					loadedFlags.addElement(line);
				}
			}
		}
		// With no line starting with '4' or 'I', labelStart equals the number of stored lines.
		if ( labelStart == 0 )
			labelStart = loadedFlags.size();
		mode = 3;
		return true;
	}

	private void setFlag(String name, int value) {
		flags[indexOfFlag(name)] = value;
	}
}
