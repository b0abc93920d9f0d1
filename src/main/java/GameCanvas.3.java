import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends Canvas
  implements Runnable
{
  String smsNumber = "5550100";
  String smsCommandA = new StringBuffer().append("SMS_PRODUCT_CODE_A").append(readResourceHeader("/sms.txt")).toString();
  String smsCommand = new StringBuffer().append("SMS_PRODUCT_CODE_B").append(readResourceHeader("/sms.txt")).toString();
  boolean active = true;
  public static ResourceLoader archive;
  MenuPanel gameOverMenu;
  MenuPanel armorMenu;
  static final String[] gameOverOptions = { "\u6392\u540d", "\u590d\u6d3b" };
  int dialogType = 0;
  public int listOffset;
  boolean equipChanged;
  public int selectedSlot = 0;
  static int[] levelIds = { 2, 22, 49, 36, 68 };
  static final String[] menuLabels = { "\u4eba\u7269", "\u7269\u54c1", "\u6280\u80fd", "\u5377\u8f74", "\u7cfb\u7edf" };
  static final String battleLostText = "\u6218\u6597\u5931\u8d25";
  static byte state;
  public static int screenWidth = 128;
  public static int screenHeight = 128;
  static final Font font = Font.getFont(0, 1, 8);
  static Image equipImage;
  static Image menuBackground;
  static Image mapBuffer;
  static Image rowBuffer;
  Image[] sprites;
  int mainMenuIndex;
  Image[] cachedIcons = new Image[4];
  Image[][] frameImages = new Image[3][1];
  static PackFile mapPack;
  static PackFile imagePack;
  static int highlightColor = 16711680;
  static int tick = 0;
  static final byte STATE_TITLE = 101;
  static final byte STATE_ITEM_DETAIL = 22;
  static final byte STATE_SKILL = 32;
  static final byte KEY_CENTER = 53;
  byte previousState;
  int selectedSkill;
  Image[] tiles;
  static BattleUnit player;
  static Vector actors = new Vector();
  static Vector party = new Vector();
  static BattleUnit[] allFighters;
  static BattleUnit[] enemies;
  String currentTileset = null;
  byte layerCount = 2;
  public static int offsetX;
  public static int offsetY;
  String mapName;
  String[] exitTargets;
  int[] exitTiles;
  byte[] mapData;
  int mapCols;
  int mapRows;
  int cellWidth;
  int cellHeight;
  int viewCols;
  int viewRows;
  static boolean allyReady;
  static boolean enemyReady;
  static boolean keyDownHeld;
  static boolean keyLeftHeld;
  static boolean inputLocked;
  static boolean keyFireHeld;
  boolean dirty;
  int targetNpc;
  int facingTile;
  boolean npcBusy;
  int readPos;
  int loadStep;
  String tilesetName;
  int eventIndex;
  boolean hasSave;
  int bufferCol;
  int bufferRow;
  public static String[] itemNames;
  public static String[] itemDescriptions;
  public static String[] skillDescriptions;
  public static String[] armorNames;
  boolean scriptRunning;
  int counter;
  public int partyIndex = 0;
  static byte[][] equipTable = new byte[3][5];
  int[][] statTable = new int[16][3];
  static int[] itemCounts;
  int[] partyLevels = new int[3];
  static int[] partyMp = new int[3];
  MenuPanel infoBox;
  MenuPanel subMenu;
  MenuPanel detailMenu;
  MenuPanel actionMenu;
  MenuPanel itemMenu;
  MenuPanel popupMenu;
  MenuPanel dialogMenu;
  MenuPanel battleMenu;
  MenuPanel infoMenu;
  MenuPanel itemListMenu;
  MenuPanel skillMenu;
  MenuPanel helpMenu;
  MenuPanel mainMenu;
  static String[] storyLines;
  int popupIndex;
  int storyPos;
  public static int frameDelay = 60;
  public static int mode;
  public static String nextMapName;
  public int[] activeSlots;
  public int turnCount;
  public int activeUnit2;
  public int timer;
  public int turnPhase;
  public Vector pendingEvents;
  public boolean animating;
  public int animFrame;
  public byte[][] skillTable;
  public byte[] eventFlags;
  public boolean cutscene;
  public static Image overlayImage;
  public int[] bonusStats;
  public static final int slotLimit = 7;
  public int[] enemyX;
  public int[] enemyY;
  public int[] enemyTargets;
  public int[] drawOrder;
  public int[] enemyCounts;
  public boolean[] drawnFlags;
  public int animIndex;
  public int animTotal;
  public int animCount;
  public boolean dragEnded;
  public Image aimImage;
  public int waitTicks;
  public boolean dragReleased;
  public boolean menuLocked;
  public int effectTimer;
  public boolean targetAllies;
  public boolean[] switches;
  public boolean targetAll;
  byte status;
  
  public final int firstVisibleCol()
  {
    if (cellWidth <= 0) {
      return 0;
    }
    // offsetX is zero or negative as the map scrolls, so its magnitude counts the pixels hidden on
    // the left. offsetX -37 with 16-pixel cells gives column 2. Before a map is loaded cellWidth
    // is 0, and the guard avoids dividing by it.
    return Math.abs(offsetX) / cellWidth;
  }
  
  public final int firstVisibleRow()
  {
    if (cellHeight <= 0) {
      return 0;
    }
    return Math.abs(offsetY) / cellHeight;
  }
  
  public final int visibleCols()
  {
    // A column fewer is needed only when the map's right edge lines up exactly with the screen
    // edge. Otherwise a partly shown column needs one extra, for example 8 + 1 at 16-pixel cells
    // on a 128-pixel screen.
    if (mapCols * cellWidth + offsetX == screenWidth) {
      return viewCols;
    }
    return viewCols + 1;
  }
  
  public final int visibleRows()
  {
    // Same rule as visibleCols, for the bottom edge.
    if (mapRows * cellHeight + offsetY == screenHeight) {
      return viewRows;
    }
    return viewRows + 1;
  }
  
  public final byte tileByte(int col, int row, int layer)
  {
    // Each cell holds two bytes, one per layer, after a 4-byte header. With mapCols 20, cell (3,
    // 2) on layer 1 is at (20*2 + 3)*2 + 1 + 4 = 91. Math.abs folds negative bytes to positive,
    // except -128, which comes back as -128 after the cast.
    return (byte)Math.abs(mapData[((mapCols * row + col) * 2 + layer + 4)]);
  }
  
  public final byte[] tileBytes(int col, int row)
  {
    byte[] result = new byte[2];
    // Assumes two layers per cell, the same stride tileByte uses and the value layerCount starts
    // with.
    int index = (this.mapCols * row + col) * 2 + 4;
    result[0] = ((byte)Math.abs(mapData[index]));
    result[1] = ((byte)Math.abs(mapData[(index + 1)]));
    return result;
  }
  
  public byte readByte()
  {
    // Bytes are signed, so header values above 127 read as negative. Reading past the end of
    // mapData throws.
    byte value = mapData[readPos];
    readPos += 1;
    return value;
  }
  
  /**
   * Resets scene, input and party state before reading the file. readPos must be 0 before the
   * header is read. Paths other than /0.m to /10.m leave archive.level unchanged.
   */
  public boolean loadMap(String path, String tileset)
  {
    if (path.compareTo("/0.m") == 0) {
      archive.level = 1;
    } else if (path.compareTo("/1.m") == 0) {
      archive.level = 2;
    } else if (path.compareTo("/2.m") == 0) {
      archive.level = 3;
    } else if (path.compareTo("/3.m") == 0) {
      archive.level = 4;
    } else if (path.compareTo("/4.m") == 0) {
      archive.level = 5;
    } else if (path.compareTo("/5.m") == 0) {
      archive.level = 6;
    } else if (path.compareTo("/6.m") == 0) {
      archive.level = 7;
    } else if (path.compareTo("/7.m") == 0) {
      archive.level = 8;
    } else if (path.compareTo("/8.m") == 0) {
      archive.level = 9;
    } else if (path.compareTo("/9.m") == 0) {
      archive.level = 10;
    } else if (path.compareTo("/10.m") == 0) {
      archive.level = 11;
    }
    mode = 4;
    mapBuffer = null;
    rowBuffer = null;
    System.gc();
    menuLocked = true;
    pendingEvents.removeAllElements();
    keyLeftHeld = false;
    keyDownHeld = false;
    enemyReady = false;
    allyReady = false;
    keyFireHeld = false;
    scriptRunning = false;
    cutscene = false;
    offsetY = 0;
    offsetX = 0;
    effectTimer = 0;
    overlayImage = null;
    aimImage = null;
    System.gc();
    mapName = nextMapName;
    exitTargets = null;
    resetScene();
    System.gc();
    eventIndex = 0;
    resetParty();
    actors.addElement(player);
    party.addElement(player);
    player.init();
    readPos = 0;
    // The player is added and initialised before the map is read, so its x and y are available for
    // placing companions below.
    mapData = mapPack.readBytes(path);
    // header: columns, rows, tile width, tile height; the tile layers follow
    mapCols = readByte();
    mapRows = readByte();
    cellWidth = readByte();
    cellHeight = readByte();
    // Skips the tile layers, which are read later in place through tileByte. This must match the
    // stride used there: with layerCount 2, a 20x15 map skips 600 bytes.
    readPos += mapCols * mapRows * layerCount;
    // exit table: two-byte tile index, name length, name bytes
    byte exitCount = readByte();
    exitTargets = new String[exitCount];
    exitTiles = new int[exitCount];
    int index = 0;
    for (int k = 0; k < exitCount; k++)
    {
      // Big-endian tile index. Only the low byte is masked, so a high byte of 0x80 or more makes
      // the index negative. Bytes 0x01, 0x2C give 300.
      int tile = readByte() << 8 | readByte() & 0xFF;
      byte nameLength = readByte();
      exitTiles[index] = tile;
      // The name bytes are decoded with the platform default encoding. A nameLength running past
      // the end of mapData throws.
      String name = new String(mapData, readPos, nameLength);
      readPos += nameLength;
      exitTargets[index] = name;
      index++;
    }
    this.tilesetName = tileset;
    // The tileset is reloaded only when its name differs from currentTileset.
    if (currentTileset == null) {
      loadTileset(tileset);
    } else if (currentTileset.compareTo(tileset) != 0) {
      loadTileset(tileset);
    }
    // Must come after the header is read, since it divides by the cell size. 128 / 16 gives 8
    // columns.
    viewCols = (screenWidth / cellWidth);
    viewRows = (screenHeight / cellHeight);
    // One spare column and row hold the partial tiles while scrolling. At 8 columns of 16 pixels
    // the buffer is 144 pixels wide.
    mapBuffer = Image.createImage((viewCols + 1) * cellWidth, (viewRows + 1) * cellHeight);
    rowBuffer = Image.createImage((viewCols + 1) * cellWidth, cellHeight);
    bufferRow = 0;
    bufferCol = 0;
    mode = 3;
    // A flag value of 2 places actor 1 or 2 on the player's cell.
    if (getFlag("R1") == 2) {
      addActor(1, 7, player.x / cellWidth, player.y / cellHeight, true, true, null, null);
    }
    if (getFlag("R2") == 2) {
      addActor(2, 7, player.x / cellWidth, player.y / cellHeight, true, true, null, null);
    }
    return true;
  }
  
  /**
   * Uses cellWidth and cellHeight, so it only splits correctly after a map header has been read.
   * Falls back to imagePack when mapPack has no such image.
   */
  public void loadTileset(String path)
  {
    // Drops the old tiles before decoding so both sets are never held at once.
    tiles = null;
    System.gc();
    Image image = mapPack.readImage(path);
    if (image == null) {
      image = imagePack.readImage(path);
    }
    tiles = splitImage(image, cellWidth, cellHeight, -1);
    image = null;
    System.gc();
  }
  
  /**
   * Returns the first slot whose tile matches and whose target name is set, or -1 if none does.
   */
  public int findExit(int tile)
  {
    for (int k = 0; k < exitTiles.length; k++) {
      if ((tile == exitTiles[k]) && (exitTargets[k] != null)) {
        return k;
      }
    }
    return -1;
  }
  
  // left soft key, fire key or the '5' key
  public static boolean isConfirmKey(int key)
  {
    if ((key != -6) && (key != 53) && (key != -5)) {
      return false;
    }
    return true;
  }
  
  public void keyPressed(int key)
  {
    // While locked, every key is dropped. Battle and skill handling set this lock while an action
    // starts.
    if (inputLocked) {
      return;
    }
    switch (state)
    {
    case 11: 
      if (scriptRunning) {
        return;
      }
      switch (key)
      {
      case -7: 
        openSystemMenu();
        // Remembered so the system menu can return to the map.
        previousState = 11;
        break;
      case -6: 
        {
          // loadMap sets this lock, so the action menu stays closed until something clears it.
          if (menuLocked) {
            break;
          }
          menuBackground = imagePack.readImage("/la.i");
          Image[] images = splitImage(imagePack.readImage("/i.i"), 12, 15, -1);
          actionMenu = new MenuPanel(images, 0, screenHeight - 25, 1, 5);
          actionMenu.itemWidth = 20;
          actionMenu.labels = menuLabels;
          actionMenu.layout();
          actionMenu.showLabels = false;
          actionMenu.selectedIcons = splitImage(imagePack.readImage("/ib.i"), 18, 21, -1);
          actionMenu.icons = images;
          state = 16;
          break;
        }
      case -5: 
      case 53: 
        if (mode == 5)
        {
          // Talking needs an idle, living NPC and no battle menu open. The exit check below still
          // runs afterwards.
          if ((!npcBusy) && (findEntry(targetNpc) != null) && (battleMenu == null) && (findEntry(targetNpc).hp > 0))
          {
            if (findEntry(targetNpc).facesPlayer) {
              findEntry(targetNpc).turnTo(player.direction);
            }
            if (findEntry(targetNpc).script != null) {
              runScript(mapPack, findEntry(targetNpc).script);
            }
            mode = 3;
          }
          if ((facingTile >= 0) && (facingTile < mapCols * mapRows))
          {
            int exit = findExit(facingTile);
            if (exit > -1)
            {
              previousState = state;
              // No case matches -1, so keys are ignored while the exit script runs. The previous
              // state is restored afterwards.
              state = -1;
              runScript(mapPack, new StringBuffer().append("/").append(exitTargets[exit]).toString());
              state = previousState;
              mode = 3;
            }
          }
        }
        if ((dragEnded) && (dragReleased))
        {
          dragReleased = false;
          int cellX = (player.x + player.width / 2) / cellWidth;
          int cellY = (player.y + player.height) / cellHeight;
          // On the last index only the final animCount entries of the animTotal range are checked;
          // otherwise the first animCount are.
          if ((animIndex == enemyX.length - 1) && (animCount < animTotal))
          {
            for (int slot = animTotal - animCount; slot < animTotal; slot++) {
              // An entry is removed only when its count equals its target and the player's cell,
              // taken from the sprite's bottom centre, is that target's cell. Later entries shift
              // left one place, each gaining one count.
              if ((enemyCounts[drawOrder[slot]] == enemyTargets[drawOrder[slot]]) && (cellX == enemyX[enemyTargets[drawOrder[slot]]]) && (cellY == enemyY[enemyTargets[drawOrder[slot]]]))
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
              if ((enemyCounts[drawOrder[slot]] == enemyTargets[drawOrder[slot]]) && (cellX == enemyX[enemyTargets[drawOrder[slot]]]) && (cellY == enemyY[enemyTargets[drawOrder[slot]]]))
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
      case -4: 
      case 57: 
        // Each direction sets one flag of each pair. keyReleased clears all of them, so releasing
        // any key stops every direction.
        enemyReady = true;
        keyLeftHeld = true;
        break;
      case -3: 
      case 49: 
        allyReady = true;
        keyDownHeld = true;
        break;
      case -2: 
      case 55: 
        enemyReady = true;
        keyDownHeld = true;
        break;
      case -1: 
      case 51: 
        allyReady = true;
        keyLeftHeld = true;
        break;
      case 35: 
        showTip("\u6309\uff03\u952e\u53ef\u4ee5\u5feb\u901f\u6253\u5f00\u8d2d\u4e70\u7269\u54c1\u548c\u88c5\u5907\u83dc\u5355\uff0c\u6309\u786e\u5b9a\u952e\u8d2d\u4e70\u3002\u8bf7\u6309\u4efb\u610f\u952e\uff01", 4);
        break;
      }
      break;
    case 12: 
      if ((!isConfirmKey(key)) && (key != -2) && (key != 56)) {
        break;
      }
      // Each press shows the next two lines. Confirm, down or '8' advance the story; past the end
      // it returns to the map.
      storyPos += 2;
      if (storyPos >= storyLines.length)
      {
        previousState = 12;
        mode = 3;
        state = 11;
      }
      break;
    case 14: 
      if (skillMenu != null) {
        skillMenu.activate();
      }
      if ((previousState == 16) && (actionMenu != null)) {
        actionMenu.activate();
      }
      popupMenu = null;
      popupIndex = 0;
      mode = 3;
      System.gc();
      state = previousState;
      // With neither menu left to return to, it falls back to the map.
      if ((itemMenu == null) && (actionMenu == null)) {
        state = 11;
      }
      break;
    case 16: 
      actionMenu.handleKey(key);
      if (key == -7)
      {
        menuBackground = null;
        actionMenu = null;
        state = 11;
      }
      break;
    case 18: 
      itemMenu.handleKey(key);
      if (key == -7)
      {
        itemMenu = null;
        System.gc();
        if (actionMenu != null) {
          actionMenu.activate();
        }
        state = previousState;
      }
      break;
    case 19: 
      {
        // While an animation plays, a key only restarts its frame.
        if (animating)
        {
          animFrame = 0;
          break;
        }
        boolean handled = false;
        inputLocked = true;
        moveSelection(enemies, key);
        if ((activeUnit2 != -1) && (battleMenu != null))
        {
          switch (key)
          {
          case -7: 
            clearTargets(targetAllies);
            battleMenu.enabled = true;
            battleMenu.focused = true;
            dirty = true;
            break;
          case -6: 
          case -5: 
          case 53: 
            // Stays locked after a confirmed target; only the other paths release the lock below.
            inputLocked = true;
            handled = true;
            enemies[activeUnit2].selected = false;
            battleMenu = null;
            System.gc();
            dirty = true;
            startAction(52);
            break;
          }
        }
        if (handled) {
          break;
        }
        if ((battleMenu != null) && (battleMenu.focused)) {
          battleMenu.handleKey(key);
        }
        inputLocked = false;
        break;
      }
    case 20: 
      infoMenu.handleKey(key);
      if ((key == -1) || (key == 50) || (key == -2) || (key == 56) || (key == -3) || (key == 52) || (key == -4) || (key == 54))
      {
        listOffset = 0;
        if ((key != -3) && (key != 52))
        {
          if ((key != -4) && (key != 54)) {
            selectedSlot = infoMenu.getSelected();
          } else {
            shiftEquipSlot(1);
          }
        }
        else {
          shiftEquipSlot(-1);
        }
        byte role = getPlayer(partyIndex).role;
        byte item = equipTable[role][selectedSlot];
        // Only ids from 0 to itemCounts.length - 1 are items. Any other value clears the info box.
        if ((item >= 0) && (item < itemCounts.length))
        {
          if (infoBox != null) {
            infoBox = null;
          }
          int requiredLevel = getItemAttr(item, 4);
          String header = new StringBuffer().append(itemNames[item]).append("\uff1a").append(itemDescriptions[item]).append("\n").append("\u7b49\u7ea7\u8981\u6c42\uff1a").append(requiredLevel).append("\n").toString();
          int tone = 1;
          String text;
          if (partyLevels[role] >= requiredLevel)
          {
            // tone -1 marks a met level requirement, and 1 an unmet one.
            tone = -1;
            text = new StringBuffer().append(header).append("\u88c5\u5907\u4f7f\u7528\u6210\u529f").toString();
          }
          else
          {
            text = new StringBuffer().append(header).append("\u88c5\u5907\u4f7f\u7528\u5931\u8d25").toString();
          }
          String[] lines = wrapText(text, 100);
          infoBox = new MenuPanel(null, lines, 0, 0, lines.length, 1, 115);
          infoBox.focused = false;
          infoBox.tone = ((byte)tone);
          infoMenu.activate();
          infoMenu.resetCursor();
          equipChanged = true;
        }
        else
        {
          infoBox = null;
        }
        updateEquipSlots(partyIndex);
      }
      if (key == -6)
      {
        infoBox = null;
        partyIndex += 1;
        // Cycles through party members, wrapping to the first.
        if (partyIndex >= party.size()) {
          partyIndex = 0;
        }
        updateEquipSlots(partyIndex);
        break;
      }
      if (key == -7)
      {
        for (int k = 0; k < frameImages.length; k++) {
          frameImages[k] = null;
        }
        for (int k = 0; k < cachedIcons.length; k++) {
          cachedIcons[k] = null;
        }
        equipImage = null;
        infoBox = null;
        partyIndex = 0;
        System.gc();
        state = 16;
        actionMenu.activate();
      }
      break;
    case 22: 
      detailMenu.handleKey(key);
      if (key == -7)
      {
        itemListMenu.activate();
        if (detailMenu != null) {
          detailMenu = null;
        }
        state = 23;
      }
      repaint();
      break;
    case 23: 
      itemListMenu.handleKey(key);
      if (key == -7)
      {
        if (itemListMenu != null) {
          itemListMenu = null;
        }
        frameImages[1] = null;
        equipImage = null;
        System.gc();
        state = previousState;
        if (state == 19)
        {
          battleMenu.activate();
          dirty = true;
        }
        if (state == 16) {
          actionMenu.activate();
        }
        return;
      }
      if (key == 35) {
        itemListMenu.icons = loadItemIcons();
      }
      break;
    case 32: 
      {
        skillMenu.handleKey(key);
        BattleUnit[] targets = enemies;
        if (key == -7)
        {
          // While a target is being chosen, back cancels targeting only. Otherwise it closes the
          // skill list.
          if (activeUnit2 != -1)
          {
            clearTargets(targetAllies);
            skillMenu.focused = true;
            skillMenu.enabled = true;
            targetAll = false;
            targetAllies = false;
            state = 32;
          }
          else
          {
            skillMenu = null;
            battleMenu.activate();
            dirty = true;
            state = 19;
          }
          System.gc();
        }
        else if ((isConfirmKey(key)) && (skillTable[allFighters[activeSlots[0]].role][skillMenu.getSelected()] >= 0))
        {
          selectedSkill = skillTable[allFighters[activeSlots[0]].role][skillMenu.getSelected()];
          // MP is pooled per role, not per unit.
          if (partyMp[allFighters[activeSlots[0]].role] < getSkillAttr(selectedSkill, 2))
          {
            showMessage("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6b66\u672f\uff01", 1000);
            skillMenu.activate();
            state = 32;
          }
          else
          {
            inputLocked = true;
            if (activeUnit2 == -1)
            {
              boolean searching = true;
              int index = 0;
              // pick the first living target; the first two skills aim at the party
              while (searching)
              {
                // Skills 0 and 1 aim at the party. The search wraps around the array until it
                // finds a living target.
                if (selectedSkill <= 1)
                {
                  targets = allFighters;
                  targetAllies = true;
                  allFighters[activeSlots[0]].selected = false;
                }
                if (!targets[index].dead)
                {
                  // These skills select every target at once.
                  switch (selectedSkill)
                  {
                  case 1: 
                  case 3: 
                  case 6: 
                  case 7: 
                  case 10: 
                    targetAll = true;
                    break;
                  default: 
                    targetAll = false;
                  }
                  if (targetAll) {
                    for (int k = 0; k < targets.length; k++) {
                      targets[k].selected = true;
                    }
                  } else {
                    targets[index].selected = true;
                  }
                  activeUnit2 = index;
                  searching = false;
                  continue;
                }
                index++;
                if (index > targets.length - 1) {
                  index = 0;
                }
              }
              skillMenu.focused = false;
              skillMenu.enabled = false;
              updateScreen();
              inputLocked = false;
              return;
            }
          }
        }
        if (targetAllies) {
          targets = allFighters;
        }
        if (!targetAll) {
          moveSelection(targets, key);
        }
        if ((activeUnit2 != -1) && (isConfirmKey(key)))
        {
          inputLocked = true;
          for (int k = 0; k < targets.length; k++) {
            targets[k].selected = false;
          }
          dirty = true;
          state = 19;
          startAction(58);
          castSkill(selectedSkill, targetAllies);
          // MP is deducted after castSkill runs.
          partyMp[allFighters[activeSlots[0]].role] -= getSkillAttr(selectedSkill, 2);
          skillMenu = null;
          battleMenu = null;
          System.gc();
          inputLocked = false;
        }
        break;
      }
    case 37: 
      skillMenu.handleKey(key);
      if (key == -6)
      {
        partyIndex += 1;
        if (partyIndex >= party.size()) {
          partyIndex = 0;
        }
        openSkillList(partyIndex, 0);
        break;
      }
      if (key == -7)
      {
        skillMenu = null;
        frameImages[0] = null;
        frameImages[1] = null;
        System.gc();
        actionMenu.activate();
        state = 16;
        break;
      }
      if ((skillMenu.focused) && ((key == -5) || (key == 53))) {
        showMessage(skillDescriptions[skillTable[((BattleUnit)party.elementAt(partyIndex)).role][skillMenu.getSelected()]], 0);
      }
      break;
    case 38: 
      dialogMenu.handleKey(key);
      break;
    case 39: 
      armorMenu.handleKey(key);
      if (key == -7)
      {
        menuBackground = null;
        armorMenu = null;
        state = 11;
      }
      updateScreen();
      break;
    case 75: 
      subMenu.handleKey(key);
      if (key == -7)
      {
        subMenu = null;
        System.gc();
        itemMenu.activate();
        state = 18;
      }
      break;
    case 88: 
      gameOverMenu.handleKey(key);
      break;
    case 89: 
      switch (dialogType)
      {
      case 1: 
        {
          // The menu gets its own copy rather than the shared static array.
          int length = gameOverOptions.length;
          String[] options = new String[length];
          for (int k = 0; k < length; k++) {
            options[k] = gameOverOptions[k];
          }
          gameOverMenu = new MenuPanel(null, options, 22, 12, length, 1, 76);
          gameOverMenu.resetCursor();
          gameOverMenu.layout();
          gameOverMenu.activate();
          state = 88;
          break;
        }
      case 4: 
        {
          menuBackground = imagePack.readImage("/la.i");
          Image[] images = splitImage(imagePack.readImage("/arm.i"), 16, 16, -1);
          armorMenu = new MenuPanel(images, 0, 23, 6, 5);
          armorMenu.itemWidth = 16;
          armorMenu.itemHeight = 16;
          armorMenu.labels = armorNames;
          armorMenu.showLabels = false;
          armorMenu.icons = images;
          armorMenu.activate();
          armorMenu.layout();
          state = 39;
          break;
        }
      case 5: 
        if ((key != -6) && (key != -5) && (key != 53))
        {
          if (key == -7) {
            closeDialog(0);
          }
          break;
        }
        // Only the confirm keys send. Success returns to the main screen; a failed send or back
        // closes the dialog.
        if (sendSms(smsNumber, new StringBuffer().append(smsCommandA).append("\u77ed\u4fe1\u4e70\u5173 <<\u4e03\u661f\u4f20\u5947II-\u738b\u8005\u5f52\u6765>>\u5173\u8d2d\u4e70\u6210\u529f\uff01\u8bf7\u7ee7\u7eed\u6e38\u620f\uff01").toString()))
        {
          state = 11;
          GameMidlet.display.setCurrent(GameMidlet.mainScreen);
          updateScreen();
          break;
        }
        closeDialog(0);
        break;
      }
      break;
    case 101: 
      // Left and right are mapped to up and down, so either pair moves the menu cursor.
      if (key == -3) {
        key = -1;
      }
      if (key == -4) {
        key = -2;
      }
      mainMenu.handleKey(key);
      mainMenuIndex = mainMenu.getSelected();
      switch (key)
      {
      case -7: 
        state = 101;
        break;
      case -6: 
      case -5: 
      case 53: 
        switch (mainMenuIndex)
        {
        case 0: 
          startGame(false);
          break;
        case 1: 
          // Continue does nothing without a save.
          if (!hasSave) {
            break;
          }
          startGame(true);
          break;
        case 2: 
        case 3: 
        case 4: 
          {
            // Entries 2 to 4 open help texts 0 to 2.
            String[] lines = wrapText(helpTexts[(mainMenuIndex - 2)], screenWidth - 10);
            helpMenu = new MenuPanel(null, lines, 12, 8, 7, 1, screenWidth);
            helpMenu.focused = false;
            helpMenu.showLabels = false;
            helpMenu.wrap = true;
            state = 102;
            break;
          }
        case 5: 
          GameMidlet.exit();
          break;
        }
        repaint();
        serviceRepaints();
        break;
      }
      break;
    case 102: 
      helpMenu.handleKey(key);
      if (key == -7)
      {
        helpMenu = null;
        System.gc();
        state = 101;
      }
      repaint();
      break;
    }
  }
  
  public void keyReleased(int key)
  {
    keyLeftHeld = false;
    keyDownHeld = false;
    enemyReady = false;
    allyReady = false;
    keyFireHeld = false;
  }
  
  public BattleUnit getPlayer(int index)
  {
    return (BattleUnit)party.elementAt(index);
  }
  
  private void updateEquipSlots(int index)
  {
    byte type = getPlayer(index).role;
    for (int k = 0; k < 5; k++) {
      // Five slots per role. A slot with an id outside the item range shows no icon.
      if ((equipTable[type][k] >= 0) && (equipTable[type][k] < itemCounts.length)) {
        infoMenu.icons[k] = frameImages[2][equipTable[type][k]];
      } else {
        infoMenu.icons[k] = null;
      }
    }
  }
}
