import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameCanvas extends Canvas implements Runnable
{
    

    public int flags2;
    static byte[] spriteTable;
    static byte[] armyTable;
    static byte[] skillTable;
    static byte colsEQ = 18;
    static byte entrySize = 2;
    static byte colsDT = 10;
    static byte colsAZ = 6;
    static final String[] menuLabels = {"保存游戏", "继续上次", "游戏设置", "返回主菜单"};
    static byte state;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Image numberImage;
    Image[][] frameImages = new Image[3][1];
    int animTick;
    static ResourceLoader archive;
    static ResourceLoader imageLoader;
    static final byte cursorHeight = 20;
    byte nextState;
    static final byte MAGIC_KEY = 53;
    static BattleUnit player;
    static Vector effectList = new Vector();
    static Vector activeEntities = new Vector();
    static BattleUnit[] allFighters;
    static BattleUnit[] battleUnits;
    int mapWidth;
    static boolean busy;
    String currentText;
    boolean hasRecord;
    public static Random random = new Random();
    public static String[] itemNames2;
    public static String[] descriptions;
    public int currentLevel = 0;
    int[][] cellStates = new int[16][3];
    static byte[] equipSlots;
    static int[] itemCounts;
    byte currentMode = 1;
    Menu dialogMenu;
    Menu actionMenu2;
    Menu confirmPanel;
    Menu itemMenu;
    public static int frameRate = 60;
    public int[] activeSlots;
    public int activeCount;
    public int activeUnit2;
    public static int[] gaugeArray;
    public int anchorX;
    public Vector effects;
    public byte[][] skillTable2;
    public byte[] frameCursor;
    public static Image coverImage;
    public static final int frameDelay = 7;
    public Image background;
    public Image[] blinkImages;
    public int blinkCount;
    public boolean dragReleased;
    public boolean blinkOn;
    public String[] blinkTexts;
    public String[] hintLines;
    public boolean blinkDirty;
    public boolean[] deadFlags;
    public boolean autoTarget;

    // Splits a '|'-separated text into alternating key and value entries.
    private void loadStringPairs(String key, int count, String[] keys, String[] values)
    {
        String text = null;
        if (archive != null)
            text = archive.loadString(key);
        // imageLoader is read only when archive is null or has no text for the key.
        if (text == null)
            text = imageLoader.loadString(key);
        int i = 0;
        int start = 0;
        // Only text followed by a '|' is stored, and anything after the last '|' is dropped.
        // Fields alternate: "a|b|c|d|" gives keys[0]=a, values[0]=b, keys[1]=c, values[1]=d.
        for (int i2 = 0; i2 < text.length(); i2++)
        {
            if (text.charAt(i2) == '|')
            {
                if (i % 2 == 0)
                    keys[i / 2] = new String(text.substring(start, i2));
                else
                    values[i / 2] = new String(text.substring(start, i2));
                ++i;
                start = i2 + 1;
            }
        }
    }

    // Reads a big-endian 16-bit entry from the table.
    public static int getLevelDT(int row, int col)
    {
        // Each entry is two bytes, and the extra entrySize skips a two-byte header before row 0.
        // Example with colsDT 10: row 1, col 3 gives 1*10*2 + 3*2 + 2 = 28. The high byte keeps
        // its sign, so results range from -32768 to 32767.
        int offset = row * colsDT * entrySize + col * entrySize + 1 * entrySize;
        return armyTable[offset] << 8 | armyTable[offset + 1] & 255;
    }

    public static int getLevelAZ(int row, int col)
    {
        int offset = row * colsAZ * entrySize + col * entrySize + 1 * entrySize;
        return skillTable[offset] << 8 | skillTable[offset + 1] & 255;
    }

    public static int getLevelEQ(int row, int col)
    {
        int offset = row * colsEQ * entrySize + col * entrySize + 1 * entrySize;
        return spriteTable[offset] << 8 | spriteTable[offset + 1] & 255;
    }

    public void releaseSelection(boolean fighters)
    {
        if (fighters)
        {
            // A table value of 1 for the first active fighter's type and the chosen item clears
            // every fighter. Otherwise only the current one is cleared.
            if (skillTable2[(allFighters[activeSlots[0]]).typeIndex][itemMenu.getSelectedIndex()] == 1)
            {
                for (int i = 0; i < allFighters.length; i++)
                    (allFighters[i]).selected = false;
            }
            else
                (allFighters[activeUnit2]).selected = false;
        }
        else
            if (autoTarget)
        {
            for (int i = 0; i < battleUnits.length; i++)
                (battleUnits[i]).selected = false;
        }
        else
            (battleUnits[activeUnit2]).selected = false;
        // This is reset on every path, so the next selectNextFree picks a new unit.
        activeUnit2 = -1;
    }

    public void selectNextFree()
    {
        busy = true;
        if (activeUnit2 == -1)
        {
            int i = 1;
            int index = 0;
            // The search wraps around and stops only at a unit that is not dead, so at least one
            // such unit must exist.
            while (i != 0)
            {
                if (!(battleUnits[index]).dead)
                {
                    (battleUnits[index]).selected = true;
                    activeUnit2 = index;
                    i = 0;
                }
                else
                    if (++index > battleUnits.length - 1)
                    index = 0;
            }
            actionMenu2.enabled = false;
            actionMenu2.pending = false;
            busy = false;
        }
    }

    public void moveSelection(BattleUnit[] units, int direction)
    {
        if (activeUnit2 >= 0)
        {
            // -2 steps forward and -1 steps backward, both wrapping and skipping dead units; any
            // other value changes nothing. If the current unit is the only living one, the search
            // comes back to it.
            switch (direction)
            {
                case -2:
                {
                    (units[activeUnit2]).selected = false;
                    int i = 1;
                    while (i != 0)
                    {
                        if (++activeUnit2 > units.length - 1)
                            activeUnit2 = 0;
                        if (!(units[activeUnit2]).dead)
                        {
                            (units[activeUnit2]).selected = true;
                            i = 0;
                        }
                    }
                    break;
                }
                case -1:
                {
                    (units[activeUnit2]).selected = false;
                    int i = 1;
                    while (i != 0)
                    {
                        if (--activeUnit2 < 0)
                            activeUnit2 = units.length - 1;
                        if (!(units[activeUnit2]).dead)
                        {
                            (units[activeUnit2]).selected = true;
                            i = 0;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void spawnParticles(int x, int y, int count, int maxSpeed, boolean upward)
    {
        String s = "";
        Effect lg;
        if (upward)
        {
            Image img = imageLoader.loadImage("/h.i");
            Image[] images = splitFrames(img, 4, 4, -1);
            lg = new Effect(images, count);
            lg.kind = 2;
            lg.speed = 2;
        }
        else
        {
            String s1 = "/b.i";
            // Random value 0..2, passed to splitFrames for the 7x7 cells.
            int abs = Math.abs(random.nextInt() % 3);
            Image img = imageLoader.loadImage(s1);
            Image image = splitFrames(img, 7, 7, abs)[0];
            lg = new Effect(image, count);
            lg.speed = 4;
        }
        int spread = 20;
        for (int p = 0; p < count; p++)
        {
            int vy;
            // nextInt() can be negative, so the remainder is in -19..19. Non-upward particles
            // therefore always get vy <= 0.
            if (!upward)
                vy = -1 * Math.abs(random.nextInt() % spread);
            else
                vy = random.nextInt() % spread;
            // maxSpeed must not be zero, or the remainder throws ArithmeticException.
            lg.init(p, x, y, random.nextInt() % spread, vy, Math.abs(random.nextInt() % maxSpeed));
        }
        effects.addElement(lg);
    }

    public void removeFirstUnit()
    {
        (allFighters[activeSlots[0]]).selected = false;
        deadFlags[(allFighters[activeSlots[0]]).typeIndex] = true;
        gaugeArray[(allFighters[activeSlots[0]]).typeIndex] = 0;
        // The loop reads activeSlots[activeCount], so the array needs at least activeCount + 1
        // entries. The flags above must be set before this shift, while activeSlots[0] is still
        // the unit being removed.
        for (int i = 0; i < activeCount; i++)
            activeSlots[i] = activeSlots[i + 1];

        activeSlots[activeCount] = -1;
        --activeCount;
    }

    public String[] getOptionLabels(int index, int mode)
    {
        int labelCount = 0;
        byte type;
        if (mode == 0)
            type = ((BattleUnit) activeEntities.elementAt(index)).typeIndex;
        else
            type = (allFighters[index]).typeIndex;
        byte maxLevel = frameCursor[type];
        String[] labels = null;
        // frameCursor holds the highest option index for the type. A negative value yields null
        // instead of an array.
        if (maxLevel >= 0)
        {
            labels = new String[maxLevel + 1];
            for (int i3 = 0; i3 < maxLevel + 1; ++i3)
                labels[i3] = optionLabels[skillTable2[type][i3]];

        }
        return labels;
    }

    public void showOptionMenu(int index, int mode)
    {
        String[] labels = getOptionLabels(index, mode);
        itemMenu = new Menu(null, labels, 20, screenHeight - 90, 4, 1, 74);
        itemMenu.enabled = true;
        itemMenu.cursorVisible = true;
        state = (byte) 32;
        // Mode 0 uses taller lines, stores index in currentLevel and enters state 37 instead of
        // 32.
        if (mode == 0)
        {
            itemMenu.lineHeight = 24;
            itemMenu.layout();
            this.currentLevel = index;
            state = (byte) 37;
        }
    }

    public void initStatusScreen()
    {
        numberImage = imageLoader.loadImage("/num.i");
        confirmPanel = createShopMenu();
        confirmPanel.selection = 0;
        confirmPanel.width = wrapText(" ", screenWidth - 40);
        confirmPanel.framed = true;
        confirmPanel.show();
        // The previous state is kept so it can be restored when the status screen closes.
        nextState = state;
        state = (byte) 23;
    }

    public void paintInfo(Graphics graphics)
    {
        drawPanel(graphics, 0, 0, 128, 128, true);
        confirmPanel.paint(graphics);
        // A negative slot means nothing is there; only the panel is drawn. Description lines are
        // placed 20 pixels apart from y=80.
        if (equipSlots[confirmPanel.getSelectedIndex()] >= 0)
        {
            graphics.drawString(itemNames2[(equipSlots[confirmPanel.getSelectedIndex()])], 5, 5, Graphics.TOP | Graphics.LEFT);
            String[] lines = wrapText(descriptions[equipSlots[confirmPanel.getSelectedIndex()]], 100);
            for (int i = 0; i < lines.length; i++)
                graphics.drawString(lines[i], 10, 80 + i * 20, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void showSettingsMenu()
    {
        String[] items;
        int i;
        items = new String[menuLabels.length];
        for (i = 0; i < menuLabels.length; ++i)
            items[i] = menuLabels[i];

        String s = items[1];
        dialogMenu = new Menu(null, items, 0, 0, 4, 1, 70);
        // Without a saved record, the second entry is replaced and made the default index.
        if (!hasRecord) {
            dialogMenu.items[1] = "没有记录";
            dialogMenu.defaultIndex = 1;
        } else
            dialogMenu.items[1] = s;
        dialogMenu.layout();
        state = 18;
        return;
    }

    public void releaseResources()
    {
        // References are cleared before System.gc() so the images can be reclaimed.
        background = null;
        blinkImages = null;
        blinkTexts = null;
        hintLines = null;
        blinkCount = 0;
        dragReleased = true;
        blinkOn = false;
        blinkDirty = false;
        System.gc();
    }

    public Menu createMenu(String[] items)
    {
        Menu menu = new Menu(null, items, 20, 20, items.length, 1, 110);
        menu.layout();
        menu.show();
        // The menu is laid out and shown but left disabled.
        menu.enabled = false;
        return menu;
    }

    public Image[] collectVisibleImages()
    {
        int count = 0;
        for (int i = 0; i < itemCounts.length; ++i)
        {
            equipSlots[i] = -1;
            // Rows meeting the level threshold in column currentMode and having a positive count
            // are packed to the front of equipSlots. count never passes i, so packing never
            // overwrites a row not yet read.
            if (getLevelDT(i, (int) currentMode) >= 5)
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
            // The 16x16 frames are split once and reused on later calls.
            if (frameImages[1] == null)
            {
                Image img = imageLoader.loadImage("/arm.i");
                frameImages[1] = splitFrames(img, 16, 16, -1);
            }
            int index = 0;
            for (int k = equipSlots[0]; k < itemCounts.length; ++k)
            {
                if (itemCounts[k] > 0)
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
        // Copies run from the end toward the front so each row is read before it is overwritten.
        // The oldest of the 16 rows is dropped.
        for (int i = cellStates.length - 1; i > 0; --i)
        {
            cellStates[i][0] = cellStates[i - 1][0];
            cellStates[i][1] = cellStates[i - 1][1];
            cellStates[i][2] = cellStates[i - 1][2];
        }
        cellStates[0][0] = player.x;
        cellStates[0][1] = player.y;
        cellStates[0][2] = player.facing;
    }

    public void restoreHistory()
    {
        for (int i = 1; i < activeEntities.size(); ++i)
        {
            BattleUnit unit = getPlayer(i);
            // Follower i copies the position recorded i*4 steps earlier. With 16 history rows, row
            // i*4 must stay below 16, so activeEntities can hold at most 4 entries. Entry 0 is not
            // moved.
            int row = i * 4;
            unit.x = unit.prevX = cellStates[row][0];
            unit.y = unit.prevY = cellStates[row][1];
            unit.facing = (byte) cellStates[row][2];
        }
    }

    public boolean hasVisibleUnits()
    {
        boolean visible = false;
        for (int i = 0; i < itemCounts.length; ++i)
        {
            if ((getLevelDT(i, (int) currentMode) >= 5) &&
                    (itemCounts[i] > 0))
                visible = true;
        }
        return visible;
    }

    public void clearStore(String s)
    {
        if (s != null)
            loadText(archive, s);
        Object placeholder = null;
        System.gc();
    }

    public void setEffectImage(int index, String path, int cellWidth, int cellHeight, int frameCount, int imageSlot, int pieceType)
    {
        Image image = imageLoader.loadImage(path);
        // archive is tried only when imageLoader returns null.
        if (image == null)
            image = archive.loadImage(path);
        coverImage = splitFrames(image, cellWidth, cellHeight, frameCount - 1)[0];
        ((BattleUnit) effectList.elementAt(indexOfPiece(index, pieceType))).effectType = (byte) imageSlot;
    }

    public boolean sendSms(String address, String text)
    {
        MessageConnection connection = null;
        boolean sent = true;
        try
        {
            String url = new StringBuffer().append("sms://").append(address).toString();
            connection = (MessageConnection) Connector.open(url);
            // A null message, or an IOException below, repeats the whole send through a recursive
            // call.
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
            // Any other error still falls through so the connection is closed.
            sent = false;
        }
        // Returns true only when both the send and the close succeeded.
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

    public String readResourceHeader(String path)
    {
        String text = "";
        Object placeholder = null;
        byte[] bytes = new byte[4];
        try
        {
            InputStream stream = this.getClass().getResourceAsStream(path);
            // Reads at most 4 bytes. Bytes not filled stay zero. A missing resource or any read
            // error leaves the empty string.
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
}
