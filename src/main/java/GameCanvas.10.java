import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
  implements Runnable
{
  boolean running = true;

  public static Game game;

  Menu menu;
  public static int screenWidth = 128;
  public static int screenHeight = 128;
  /**
   * Face 0 is SYSTEM, style 1 is BOLD and size 8 is SMALL.
   */
  static final Font smallFont = Font.getFont(0, 1, 8);
  static Image[] panelImages;
  Image[] tileImages;
  static ResourceLoader archive;
  static ResourceLoader imageLoader;
  static int highlightColor2 = 16711680;
  static int clearColor = 0;

  static final byte STATE_INTRO = 101;
  static final byte cursorHeight = 20;
  static final byte cellSize = 32;
  Image[] mapImages;
  static BattleUnit player;
  static Vector effectList = new Vector();
  static Vector activeEntities = new Vector();
  public static int offsetX;
  public static int offsetY;
  String[] eventNames;
  byte[] mapData;
  int mapWidth;
  int cellWidth;
  int cellHeight;
  static boolean keyLeftHeld;
  static boolean busy;
  int currentEntity;
  String currentSceneName = null;
  String currentText;
  String heroName;
  String loadedScene = new String(" ");
  boolean dragging;
  int lastOffsetX;
  int lastOffsetY;
  int savedCamX;
  int savedCamY;
  int savedCamZ;
  int savedCamSpeed;
  byte playerFlag;
  public static String[] armNames;
  int gold;
  int[][] cellStates = new int[16][3];
  static int[] atkBonus = new int[3];
  static int[] baseBonus = new int[3];
  static String[] choices;
  String dialogText;
  int dialogStep;
  boolean fadeOut;
  int activeId;
  int pendingDx;
  int pendingDy;
  int scrollStep;
  private static int eventIndex;
  private static Vector loadedFlags;
  public static int variableCount = 60;
  public static int mode;

  // Runs one line of the event script; its first character selects the command.
  public final void runCommand(String paramString)
  {
    // Lines ending in ':' are labels. They do nothing when run and only serve as targets for
    // jumpToLabel.
    if (paramString.charAt(paramString.length() - 1) == ':') {
      return;
    }
    // Logs the command's character code and the full line.
    System.out.println(new StringBuffer().append("CID:").append((int) paramString.charAt(0)).append("[").append(paramString).append("]").toString());
    switch (paramString.charAt(0)) {
    case ';':
      mode = 5;
      // Ends the script. The index is pushed to the end of the list, so tick reads no more lines.
      eventIndex = loadedFlags.size();
      break;
    case ':':
      jumpToLabel(getStringArg(paramString, 1));
      break;
    case '9':
      // When the label is not found, eventIndex is left as it was and the script goes on with the
      // next line.
      if (evaluateCondition(getStringArg(paramString, 1))) {
        jumpToLabel(getStringArg(paramString, 2));
      }
      else if (getStringArg(paramString, 2).length() <= 0)
      {
        // The condition is false and there is no label, so lines are skipped up to one that is
        // exactly "a". tick then steps past that line. With no "a" line, the script runs to its
        // end.
        while ((eventIndex < loadedFlags.size()) && (((String)loadedFlags.elementAt(eventIndex)).compareTo("a") != 0)) {
          eventIndex += 1;
        }
      }
      break;
    case '<':
      addActor(getIntArg(paramString, 1), parseDirection(getStringArg(paramString, 2).toLowerCase()), getIntArg(paramString, 3), getIntArg(paramString, 4), getBoolArg(paramString, 5),
        getBoolArg(paramString, 6), getStringArg(paramString, 7), getStringArg(paramString, 8));
      break;
    case '>':
      player.faceTo(parseDirection(getStringArg(paramString, 1).toLowerCase()));
      break;
    case '=':
      busy = true;
      this.pendingDx = getIntArg(paramString, 1);
      this.pendingDy = getIntArg(paramString, 2);
      this.scrollStep = getIntArg(paramString, 3);
      state = 15;
      mode = 4;
      break;
    case '0':
    {
      int col = getIntArg(paramString, 1);
      int row = getIntArg(paramString, 2);
      this.mapCols = col;
      this.mapRows = row;
      this.tilesetCols = player.direction;
      int targetX = this.mapCols * this.cellWidth;
      int targetY = this.mapRows * this.cellHeight;
      for (int k = 0; k < 16; k++) {
        // All 16 history slots start at the new position. For example, cellWidth 16 and col 5 give
        // x = 80.
        this.cellStates[k][0] = targetX;
        this.cellStates[k][1] = targetY;
        this.cellStates[k][2] = this.tilesetCols;
      }
      player.posX = targetX;
      player.posY = targetY;
      repaint();

      offsetX = (offsetY = 0);

      player.resetMotion();
      for (int r = player.posX; r < col * this.cellWidth; r += player.speed) {
        renderLayer(2);
        recordHistory();
      }
      for (int r = player.posY; r < row * this.cellHeight; r += player.speed / 2) {
        renderLayer(3);
        recordHistory();
      }
      break;
    }
    case '1':
      this.dialogStep = 0;
      this.dialogText = getStringArg(paramString, 1);
      // Choices wrap to the screen width less 20 px, for example 128 - 20 = 108.
      choices = wrapText(getStringArg(paramString, 2), screenWidth - 20);
      state = 12;
      mode = 4;
      break;
    case '2':
      setScene(getIntArg(paramString, 1));
      break;
    case '6':
      heroName = currentSceneName;
      mode = 5;
      loadText(archive, getStringArg(paramString, 1));
      eventIndex = -1;
      break;
    case '3':
      loadMap(getStringArg(paramString, 1), getStringArg(paramString, 2));
      break;
    case '^':
    {
      int i = getIntArg(paramString, 1);
      String str4 = getStringArg(paramString, 2);
      int i1 = getIntArg(paramString, 3);
      int i2 = getIntArg(paramString, 4);
      int i3 = getIntArg(paramString, 5);
      int i4 = getIntArg(paramString, 6);
      int i5 = getIntArg(paramString, 7);
      // This image name is ignored.
      if (str4.compareTo("/face.i") == 0) {
        break;
      }
      setEffectImage(i, str4, i1, i2, i3, i4, i5);
      break;
    }
    case '4':
    {
      int m = getIntArg(paramString, 2);
      this.fadeOut = getBoolArg(paramString, 3);
      showMessage(getStringArg(paramString, 1), m);
      break;
    }
    case '@':
    {
      int r = getIntArg(paramString, 1);
      // When arg 2 is not "true", arg 1 counts from the end of activeEntities. With 5 entries, 0
      // picks index 4 and -1 picks index 3. The same rule applies in the cases below that take a
      // third boolean argument.
      if (!getBoolArg(paramString, 2)) r = activeEntities.size() - 1 + r;
      removeEntry(r);
      break;
    }
    case 'B':
      this.activeId = getIntArg(paramString, 1);
      if (!getBoolArg(paramString, 4)) this.activeId = (activeEntities.size() - 1 + this.activeId);
      beginWork(parseDirection(getStringArg(paramString, 2).toLowerCase()), getIntArg(paramString, 3));
      break;
    case 'A':
    {
      int r = getIntArg(paramString, 1);
      if (!getBoolArg(paramString, 3)) r = activeEntities.size() - 1 + r;
      findEntry(r).direction = ((byte)parseDirection(getStringArg(paramString, 2).toLowerCase()));
      break;
    }
    case 'K':
    {
      int j = getIntArg(paramString, 1);
      if (!getBoolArg(paramString, 3)) j = activeEntities.size() - 1 + j;
      findEntry(j).name = getStringArg(paramString, 2);
      break;
    }
    case 'c':
    {
      int j = getIntArg(paramString, 1);
      if (!getBoolArg(paramString, 3)) j = activeEntities.size() - 1 + j;
      findEntry(j).speed = getIntArg(paramString, 2);
      break;
    }
    case 'C':
    {
      int j = getIntArg(paramString, 1);
      if (!getBoolArg(paramString, 3)) j = activeEntities.size() - 1 + j;
      findEntry(j).locked = getBoolArg(paramString, 2);
      break;
    }
    case 'L':
    {
      int j = getIntArg(paramString, 1);
      if (!getBoolArg(paramString, 3)) j = activeEntities.size() - 1 + j;
      findEntry(j).title = getStringArg(paramString, 2).trim();
      break;
    }
    case '?':
    {
      int j = getIntArg(paramString, 1);
      int k = getIntArg(paramString, 3) * this.mapWidth + getIntArg(paramString, 2);
      // Map cells start at byte 4 and take two bytes each; arg 1 picks which byte. With mapWidth
      // 20, x 3, y 2 and arg 1 = 1, the index is (2*20+3)*2+1+4 = 91.
      this.mapData[(k * 2 + j + 4)] = ((byte)getIntArg(paramString, 4));
      paintBackground();
      break;
    }
    case 'f':
      this.nextAutoTick = getIntArg(paramString, 2);
      this.actionCode = getIntArg(paramString, 3);
      if (getBoolArg(paramString, 1)) this.autoPlay = true; else
        this.autoPlay = false;
      break;
    case 'g':
      addEffect(getIntArg(paramString, 1), parseDirection(getStringArg(paramString, 2).toLowerCase()), getIntArg(paramString, 3), getIntArg(paramString, 4), getIntArg(paramString, 5),
        getIntArg(paramString, 6), getStringArg(paramString, 7));
      break;
    case '_':
      backgroundData.stop();
      break;
    case 'T':
    {
      String fileName = getStringArg(paramString, 1);
      // The previous track is closed and collected before the next one is created.
      if (this.backgroundData != null) {
        this.backgroundData.close();
        this.backgroundData = null;
        System.gc();
      }
      this.backgroundData = new DataFile(archive, fileName, "audio/midi");
      getBoolArg(paramString, 2);
      this.backgroundData.play(false);
      break;
    }
    // Form: "8name=left op right" or "8name=value". The first operator found in the order + - * /
    // % is used, and at most one is applied.
    case '8':
    {
      String[] ops = {
        "+", "-", "*", "/", "%" };
      String cmd = paramString.substring(1, paramString.length());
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
      if (op >= 0) {
        String left = cmd.substring(eq + 1, opPos).trim();
        String right = cmd.substring(opPos + 1, cmd.length()).trim();
        int leftValue = valueOfName(left);
        // A name whose value is 0 falls back to being read as a number. An unknown name or bad
        // text gives 0.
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
          // Division by zero leaves the result at 0, and 0 is still stored.
          if (rightValue != 0) {
            result = leftValue / rightValue;
          } else {
            System.out.println("cmd error!");
          }
          break;
        case 4:
          result = leftValue % rightValue;
          break;
        default:
          break;
        }
        setFlag(varNames[varIndex], result);
        break;
      }
      String rhs = cmd.substring(eq + 1, cmd.length()).trim();
      if (indexOfName(rhs) >= 0) {
        setFlag(varNames[varIndex], valueOfName(rhs));
        break;
      }
      setFlag(varNames[varIndex], parseIntOrZero(rhs));
      break;
    }
    case 'S':
    {
      int j = getIntArg(paramString, 1);
      int k = getIntArg(paramString, 2) * this.mapWidth + j;
      // Clearing the event name at cell (x, y) disables that event. If no event is there, nothing
      // happens.
      k = findEventIndex(k);
      if (k < 0) return;
      this.eventNames[k] = null;
      break;
    }
    case 'Y':
      this.activeId = idOfName(getStringArg(paramString, 1));
      beginWork(parseDirection(getStringArg(paramString, 2).toLowerCase()), getIntArg(paramString, 3));
      break;
    case 'd':
    {
      int i6 = getIntArg(paramString, 1);
      if (getBoolArg(paramString, 2)) {
        int i7 = indexOfPiece(i6, 1);
        if (i7 < 0) return;
        BattleUnit ld = (BattleUnit)effectList.elementAt(i7);
        ld.inParty = true;
        int size = activeEntities.size();
        if (size > 1) {
          // When the last entry has a greater side than the new unit, the new unit goes in before
          // it, so that entry stays last.
          if (((BattleUnit)activeEntities.elementAt(size - 1)).side > ld.side) {
            BattleUnit ld1 = (BattleUnit)activeEntities.elementAt(size - 1);
            activeEntities.removeElementAt(size - 1);
            activeEntities.addElement(ld);
            activeEntities.addElement(ld1);
          } else {
            activeEntities.addElement((BattleUnit)effectList.elementAt(i7));
          }
        }
        else activeEntities.addElement((BattleUnit)effectList.elementAt(i7));

        // Joining sets flag R1 or R2 to 2 for pieces 1 and 2. Leaving sets it back to 0.
        if (i6 == 1) {
          setFlag("R1", 2); } else {
          if (i6 != 2) break;
          setFlag("R2", 2);
        }
      }
      else {
        int i7 = indexOfPiece(i6, 0);
        if (i7 < 0) return;
        activeEntities.removeElementAt(i7);
        indexOfPiece(i6, 1);
        ((BattleUnit)effectList.elementAt(i7)).inParty = false;
        ((BattleUnit)effectList.elementAt(i7)).locked = false;
        if (i6 == 1) {
          setFlag("R1", 0); } else {
          if (i6 != 2) break;
          setFlag("R2", 0);
        }
      }
      break;
    }
    case 'r':
      this.noticeText = getStringArg(paramString, 1);
      break;
    case 'j':
      spawnParticles(getIntArg(paramString, 1), getIntArg(paramString, 1), getIntArg(paramString, 1), getIntArg(paramString, 1), false);
      break;
    case 'D':
      initBattle();
      break;
    case 'E':
      removeEntry(this.currentEntity);
      break;
    case 'I':
      if (this.dragging) {
        this.dragging = false;
        offsetX = this.lastOffsetX;
        offsetY = this.lastOffsetY;
        player.posX = this.savedCamX;
        player.posY = this.savedCamY;
        player.targetX = this.savedCamZ;
        player.targetY = this.savedCamSpeed;
        player.direction = this.playerFlag;
      }
      // A value of 1 is raised to 2 when this scene ends.
      if (valueOfName("R1") == 1) {
        setFlag("R1", 2);
      }
      if (valueOfName("R2") == 1) {
        setFlag("R2", 2);
      }
      refreshScene();
      state = 11;
      game.resume();
      break;
    case 'X':
      removeEntry(idOfName(getStringArg(paramString, 1)));
      break;
    case 'H':
      startStage(getStringArg(paramString, 1));
      break;
    case 'w':
      this.hintLines = new String[getIntArg(paramString, 1)];
      for (int j = 0; j < this.hintLines.length; j++)
        this.hintLines[j] = getStringArg(paramString, j + 2);
      break;
    case 'V':
      for (int j = 0; j < activeEntities.size(); j++) {
        byte byte1 = ((BattleUnit)activeEntities.elementAt(j)).side;
        atkBonus[byte1] = baseBonus[byte1];
      }
      break;
    case 'O':
      addItem((byte)getIntArg(paramString, 1), getBoolArg(paramString, 2));
      break;
    case 'N':
    {
      int j = getIntArg(paramString, 1);
      byte byte2 = (byte)getIntArg(paramString, 2);
      int k = this.frameCursor[j];
      // frameCursor[j] holds the index of the last filled slot. The skill is written one slot
      // after it, and only while the row has room; otherwise it is dropped.
      if (++k < this.skillTable2[j].length) {
        this.skillTable2[j][k] = byte2;
        this.frameCursor[j] += 1;
      }
      if (getBoolArg(paramString, 3))
        showMessage(new StringBuffer().append("掌握：").append(skillNames[byte2]).toString(), 1000);
      break;
    }
    case 'k':
      // Steps down through 6..0 and wraps from 0 back to 6.
      this.arcIndex -= 1;
      if (this.arcIndex < 0)
        this.arcIndex = 6;
      this.dirTarget = getIntArg(paramString, 1);
      findEntry(activeEntities.size() - 1 + this.dirTarget).direction = 6;
      this.dirActive = true;
      this.dirTimer = 2;
      break;
    case 'm':
      this.animating = true;
      this.enemyCounts = new int[7];
      this.drawnFlags = new boolean[7];
      // Resets all MAX_SLOTS (7) entries: counts to -1 and every slot marked drawn.
      for (int j = 0; j < 7; j++) {
        this.enemyCounts[j] = -1;
        this.drawnFlags[j] = true;
      }
      break;
    case 'y':
      this.clearedList = false;
      break;
    case 'z':
      this.frameDelay2 = getIntArg(paramString, 1);
      break;
    case 'o':
      this.aimOffsetX = getIntArg(paramString, 1);
      this.aimOffsetY = getIntArg(paramString, 2);
      this.fastScroll = getBoolArg(paramString, 3);
      this.aimImage = imageLoader.loadImage("/q.i");
      break;
    case 'F':
      // The auto setting is saved and turned off while this action runs on entity 0.
      this.autoDefault = this.autoPlay;
      if (this.autoDefault)
        this.autoPlay = false;
      this.activeId = 0;
      beginWork(parseDirection(getStringArg(paramString, 1).toLowerCase()), getIntArg(paramString, 2));
      break;
    case 'v':
      this.blinkTexts = new String[getIntArg(paramString, 1)];
      for (int j = 0; j < this.blinkTexts.length; j++)
        this.blinkTexts[j] = getStringArg(paramString, j + 2);
      break;
    case 'u':
      this.blinkImages = splitFrames(
        archive.loadImage("/key.i"), 26, 14, -1);
      this.animFrames = splitFrames(
        archive.loadImage("/x.i"), 16, 16, -1);
      this.afterMessage = getStringArg(paramString, 1);
      break;
    case 'e':
      this.caseValues = new int[getIntArg(paramString, 1)];
      for (int j = 0; j < this.caseValues.length; j++)
        this.caseValues[j] = getIntArg(paramString, j + 2);
      break;
    case 'M':
    {
      String str7 = getStringArg(paramString, 1);
      this.currentSceneName = str7;
      // Asking for the scene already loaded changes only currentSceneName. The resources are kept.
      if (this.loadedScene.compareTo(str7) == 0) return;
      // Old images and the loader are dropped and collected before the new archive opens, so both
      // are never held at once.
      if (archive != null) {
        this.mapImages = null;
        clearCaches();
        archive = null;
        System.gc();
        this.loadedScene = str7;
        archive = new ResourceLoader(str7);
        mode = 3;
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Any other text, including "d_l", gives 7.
   */
  public int parseDirection(String paramString) {
    int i = 7;
    if (paramString.compareTo("u_l") == 0) i = 5;
    else if (paramString.compareTo("u_r") == 0) i = 6;
    else if (paramString.compareTo("d_l") == 0) i = 7;
    else if (paramString.compareTo("d_r") == 0) i = 8;
    return i;
  }

  /**
   * Operators are "<", "=", ">", "!" (not equal), "]" (at least) and "[" (at most). They are
   * looked for in that order, so the first one in the list that appears wins, not the first in the
   * text.
   */
  public final boolean evaluateComparison(String paramString)
  {
    int opIndex = 0; int i = 0;
    String[] array = { "<", "=", ">", "!", "]", "[" };
    for (int i1 = 0; i1 < array.length; i1++) {
      i = paramString.indexOf(array[i1]);
      if (i >= 0) {
        opIndex = i1;
        break;
      }
    }
    // Text with no operator is false.
    if (i < 0) return false;
    // The left side must be a variable name; an unknown one reads as 0. The right side is a name,
    // or a number when the name's value is 0.
    int j = valueOfName(paramString.substring(0, i));
    String v2Str = paramString.substring(i + 1, paramString.length());
    int k = valueOfName(v2Str);
    if (valueOfName(v2Str) == 0) {
      k = parseIntOrZero(paramString.substring(i + 1, paramString.length()));
    }

    switch (opIndex) {
    case 1:
      return j == k;
    case 0:
      return j < k;
    case 2:
      return j > k;
    case 3:
      return j != k;
    case 5:
      return j <= k;
    case 4:
      return j >= k;
    }return true;
  }

  /**
   * Handles one "&&" or one "||". "&&" is used when both appear. An operator at position 0 is not
   * counted.
   */
  public final boolean evaluateCondition(String paramString)
  {
    int i = paramString.indexOf("&&");
    int j = paramString.indexOf("||");
    String str1 = "";
    String str2 = "";
    if ((i > 0) || (j > 0)) {
      int sep = (i > 0) ? i : j;
      // The character just before the operator is dropped, which expects a space there. For "a=1
      // && b=2", sep is 4 and str1 is "a=1".
      str1 = paramString.substring(0, sep - 1).trim();
      str2 = paramString.substring(sep + 2, paramString.length()).trim();
    }

    if (i > 0)
    {
      if ((evaluateComparison(str1)) && 
        (evaluateComparison(str2))) return true; else
        return false;
    }
    if (j > 0)
    {
      if ((evaluateComparison(str1)) || 
        (evaluateComparison(str2))) return true; else
        return false;
    }
    return evaluateComparison(paramString);
  }

  /**
   * Matching ignores case and the first matching label wins.
   */
  public final void jumpToLabel(String paramString) {
    for (int i = 0; i < loadedFlags.size(); i++) {
      String str = ((String)loadedFlags.elementAt(i)).toLowerCase();
      paramString = paramString.toLowerCase();
      if (str.compareTo(new StringBuffer().append(paramString).append(":").toString()) == 0)
      {
        eventIndex = i;
        break; }
    }
  }

  /**
   * Only the first variableCount names are searched, ignoring case. -1 means not found.
   */
  public final int indexOfName(String paramString)
  {
    for (int i = 0; i < variableCount; i++) {
      if (varNames[i].toLowerCase().toString().compareTo(paramString.toLowerCase()) == 0)
      {
        return i;
      }
    }return -1;
  }

  /**
   * An unknown name gives 0, the same as a variable that holds 0.
   */
  public final int valueOfName(String paramString)
  {
    for (int i = 0; i < variableCount; i++) {
      if (varNames[i].toLowerCase().compareTo(paramString.toLowerCase()) == 0)
      {
        return varValues[i];
      }
    }return 0;
  }

  // Returns the paramInt-th comma-separated argument after the command character.
  public final String getStringArg(String paramString, int paramInt)
  {
    try {
      String str = new String(paramString.substring(1, paramString.length()).trim());
      // A command with nothing after its character has no arguments.
      if (str.length() <= 0) return null;
      return substringArg(new StringBuffer().append(str).append(",").toString(), paramInt, ",");
    } catch (Exception localException) {
    }
    return null;
  }

  public final boolean getBoolArg(String paramString, int paramInt)
  {
    try {
      // Only "true", in any case, is true. A missing argument is false.
      if (getStringArg(paramString, paramInt).toLowerCase().compareTo("true") != 0) return false;

      return true;
    } catch (Exception localException) {
    }
    return false;
  }

  public final int getIntArg(String paramString, int paramInt)
  {
    try {
      String str = getStringArg(paramString, paramInt).trim();
      // A variable name is replaced by its value; otherwise the text is read as a number. Failure
      // or a missing argument gives 0.
      if (indexOfName(str) >= 0) return valueOfName(str); return parseIntOrZero(
        getStringArg(paramString, paramInt));
    }
    catch (Exception localException) {
    }
    return 0;
  }

  /**
   * Runs one script line per call while mode is 3. At the end it switches to mode 5 and frees the
   * list.
   */
  public final void tick()
  {
    if (mode == 3) {
      if (eventIndex < loadedFlags.size()) {
        runCommand((String)loadedFlags.elementAt(eventIndex));
        eventIndex += 1; } else {
        mode = 5;
        loadedFlags.removeAllElements();
        this.maxProgress = 0;
        System.gc();
      }
    }
  }

  /**
   * Returns field paramInt (from 1) between separators.
   */
  public static String substringArg(String paramString1, int paramInt, String paramString2) {
    int i = indexAfterSeparator(paramString1, paramInt, paramString2);
    int j = indexOfSeparator(paramString1, paramInt, paramString2);
    return new String(paramString1.substring(i, j));
  }

  /**
   * Start of field paramInt, or -1 when there are too few separators.
   */
  public static int indexAfterSeparator(String paramString1, int paramInt, String paramString2) {
    if (paramInt == 1) return 0;
    int i = 0;
    int k = 1;
    do {
      int j = paramString1.indexOf(paramString2, i);
      k++;
      if (j == -1) return -1;
      i = j + paramString2.length();
    }
    while (k != paramInt);
    return i;
  }

  /**
   * End of field paramInt, or the string length when no separator follows it.
   */
  public static int indexOfSeparator(String paramString1, int paramInt, String paramString2) {
    int j = 0;
    int k = 0;
    while (true) {
      int i = paramString1.indexOf(paramString2, k);
      j++;
      if (i == -1) return paramString1.length();
      if (j == paramInt) return i;
      k = i + paramString2.length();
    }
  }

  public static int parseIntOrZero(String paramString)
  {
    try {
      return Integer.valueOf(paramString).intValue();
    } catch (Exception localException) {
    }
    return 0;
  }

  /**
   * Position in activeEntities of the entity with this id, or -1.
   */
  public int findEntityIndex(int paramInt)
  {
    for (int i = 0; i < activeEntities.size(); i++) {
      if (((BattleUnit)activeEntities.elementAt(i)).id == paramInt)
      {
        return i;
      }
    }return -1;
  }

  public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean isBox)
  {
    // The box is at least 8 by 16. Its fill is inset 3 px from each side.
    if (isBox) {
      if (w < 8) w = 8;
      if (h < 16) h = 16;
      fillColorRect(g, hudColor, x + 3, y + 3, 
        w - 6, h - 6);
    }

    g.setClip(x - 3, y, w - 4, h);
    // Edge tiles repeat width/tileWidth + 1 times so the last tile covers the remainder. The clip
    // cuts off the overhang. Anchor 20 is TOP|LEFT.
    for (int i = 0; i < w / panelImages[1].getWidth() + 1; i++) {
      g.drawImage(panelImages[1], 
        x + panelImages[1].getWidth() * i + 4, 
        y, 
        20);
      g.drawImage(panelImages[7], 
        x + panelImages[1].getWidth() * i + 4, 
        y + h - panelImages[7].getHeight(), 
        20);
    }
    if ((w > 8) && (h > 8)) {
      g.setClip(x, y + 3, w, h - 6);
      for (int i = 0; i < h / panelImages[3].getHeight() + 1; i++) {
        g.drawImage(panelImages[3], 
          x, 
          y + panelImages[3].getHeight() * i, 
          20);
        g.drawImage(panelImages[5], 
          x + w - panelImages[5].getWidth(), 
          y + panelImages[5].getHeight() * i, 
          20);
      }
    }
    // Corners go last, with the clip reset to the full screen, so they cover the ends of the
    // edges. The clip is left at the full screen.
    if ((w > 8) && (h > 8)) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(panelImages[0], x, y, 20);
      g.drawImage(panelImages[2], 
        x + w - panelImages[2].getWidth(), 
        y, 
        20);
      g.drawImage(panelImages[6], 
        x, 
        y + h - panelImages[6].getHeight(), 
        20);
      g.drawImage(panelImages[8], 
        x + w - panelImages[8].getWidth(), 
        y + h - panelImages[8].getHeight(), 
        20);
    }
  }

  static byte state;

  /**
   * Packs ARGB into one int: alpha*2^24 + red*2^16 + green*2^8 + blue. For example, 128, 0, 0, 255
   * give 0x800000FF.
   */
  public static int hudColor = 
    GameCanvas.hudAlpha * 16777216 + 
    GameCanvas.hudRed * 65536 + 
    GameCanvas.hudGreen * 256 + 
    GameCanvas.hudBlue;

  public int flags2;

  public int[] caseValues;
  public int x;
  public int y;
  public int mapCols;
  public int mapRows;
  public int tilesetCols;
  public byte[][] skillTable2;
  public byte[] frameCursor;
  public boolean autoPlay;
  public String noticeText;
  public int[] arcColor;
  public int arcIndex;
  public int dirTarget;
  public int dirTimer;
  public boolean dirActive;
  public String afterMessage;
  public static final int MAX_SLOTS = 7;
  public int[] enemyCounts;
  public boolean[] drawnFlags;
  public Image[] animFrames;
  public boolean animating;
  public boolean fastScroll;
  public int aimOffsetX;
  public int aimOffsetY;
  public Image aimImage;
  public int maxProgress;
  public int nextAutoTick;
  public int actionCode;
  public Image[] blinkImages;
  public String[] blinkTexts;
  public String[] hintLines;
  public boolean clearedList;
  public int frameDelay2;
  public boolean dragEnded;
  public boolean autoDefault;
  public DataFile backgroundData;
}
