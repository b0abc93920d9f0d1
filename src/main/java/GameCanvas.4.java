import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    // --- SMS 支付配置 ---
    // 计费指令的后缀取自 /sms.txt
    String servicePhone = "YOUR_SMS_NUMBER";
    /**
     * All three billing commands get the same suffix from /sms.txt. Each field reads the resource
     * separately while the canvas is being constructed.
     */
    String smsCommandA = new StringBuffer()
            .append("YOUR_SMS_CODE_1").append(readResourceHeader("/sms.txt")).toString();
    String smsPrefixStat = new StringBuffer()
            .append("YOUR_SMS_CODE_2").append(readResourceHeader("/sms.txt")).toString();
    String smsCommand = new StringBuffer()
            .append("YOUR_SMS_CODE_3").append(readResourceHeader("/sms.txt")).toString();
    boolean running = true;
    Menu shopMenu;
    Menu armMenu;
    public String[] itemNames;
    /**
     * There are five entries, one per column of the five-column detailMenu. They are passed to
     * setPositions together with levelIds, so both arrays must stay the same length.
     */
    static int[] keyCodes = {76, 57, 38, 78, 62};
    static int[] levelIds = {2, 22, 49, 36, 68};
    static final String[] sfxLabels = {"音效：", "振动："};
    static final String handLabel = "掌握：";
    static byte state;
    static final Font font = Font.getFont(0, 1, 8);
    static final Font smallFont = Font.getFont(0, 1, 8);
    static Image numberImage;       // num.i
    Image[] cachedIcons = new Image[4];
    /**
     * idx2 = arm.i icons (equipment icons)
     */
    Image[][] frameImages = new Image[3][1];
    static ResourceLoader imageLoader;
    static int clearColor = 0;
    static final byte hudOffset = 22;
    byte nextState;
    static final byte MAGIC_KEY = 53;
    static Vector activeEntities = new Vector();
    int[] eventIds;
    boolean dirty;
    boolean hasRecord;
    public static Random random = new Random();
    int counter;
    public int currentLevel = 0;
    // 装备表 [角色][装备槽]
    static byte[][] equipTable = new byte[3][5];
    int[][] cellStates = new int[16][3];
    static byte[] equipSlots;
    static int[] itemCounts;
    byte currentMode = 1;
    byte colKey = 2;
    int[] baseHp = new int[3];
    static int[] atkBonus = new int[3];
    static int[] attack = new int[3];
    static int[] curSpeed = new int[3];
    static int[] defense = new int[3];
    static int[] initialCost = new int[3];
    // --- UI 弹窗 ---
    Menu menu;
    Menu listMenu;
    Menu actionMenu;
    Menu dialogMenu;
    Menu confirmMenu;
    Menu actionMenu2;
    Menu detailMenu;
    Menu confirmPanel;
    Menu itemMenu;
    Menu battleMenu;
    public static int frameRate = 60;
    public int[] activeSlots;
    public int activeCount;
    public int activeUnit2;
    public int anchorX;
    public int anchorY;
    public int centerX;
    public Vector effects;
    public boolean battleOver;
    public byte[] frameCursor;
    public String noticeText;
    public int[] arcColor;
    public static final int frameDelay = 7;
    /**
     * Index 0 is the sound flag and index 1 is vibration, in the same order as sfxLabels and the
     * option menu's cases.
     */
    public static byte[] choiceFlags = new byte[2];
    public int chosenOption;
    /** 上一 State 码（弹窗返回用） */
    byte lastByte;

    /**
     * Tries slots one after another until tryPlace succeeds. The start is clamped to -1 and the
     * end to itemCounts.length. If from is greater than to, the scan runs downward and stops
     * before reaching to. If from equals to, nothing is tried.
     */
    private boolean scanSlots(int type, int cell, int from, int to, int step) {
        if (from < -1) from = -1;
        if (to > itemCounts.length) to = itemCounts.length;
        int dir = 1;
        if (from > to) dir = -1;
        if (dir > 0) {
            // In the upward scan, from must already be 0 or more, because tryPlace indexes
            // itemCounts with it.
            for (int idx = from; idx < to; idx += step)
                if (tryPlace(type, cell, idx)) return true;
        } else if (dir < 0) {
            for (int idx = from; idx > to; idx -= step)
                if (tryPlace(type, cell, idx)) return true;
        }
        return false;
    }

    /**
     * A unit fits only if at least one is owned, its currentMode column equals the slot type, and
     * its colKey column equals the cell or is 9. It is placed only if the rows already wearing it
     * in this slot type number fewer than the owned count. For example, with 2 owned and 2 rows
     * already using it, a third row is refused.
     */
    public boolean tryPlace(int type, int cell, int unit) {
        if (itemCounts[unit] > 0 && getLevelDT(unit, currentMode) == type &&
                (getLevelDT(unit, colKey) == cell ||
                        getLevelDT(unit, colKey) == 9)) {
            int count = 0;
            for (int k = 0; k < 3; ++k)
                if (equipTable[k][type] == unit) ++count;
            if (count < itemCounts[unit]) {
                // The row's current value still counts in the loop above, because it is replaced
                // only here.
                equipTable[cell][type] = (byte) unit;
                return true;
            }
        }
        return false;
    }

    /**
     * Steps the selected slot of the current player to the next or previous placeable item,
     * wrapping through an empty value.
     */
    private void shiftCell(int dir) {
        int col = detailMenu.getSelected();
        byte row = getPlayer(currentLevel).slot;
        byte prev = equipTable[row][col];
        // The old item's bonus has to come off before the slot changes, or applyBonus would remove
        // the new item's bonus instead.
        applyBonus(row, prev, col, -1);
        if (dir > 0) {
            // If the slot is at the top-end empty value, restart from -1 so the upward scan begins
            // at index 0.
            if (equipTable[row][col] == itemCounts.length) equipTable[row][col] = -1;
            scanSlots(col, row, equipTable[row][col] + 1, itemCounts.length, 1);
        } else {
            // If the slot is at -1, restart from the top so the downward scan begins at the last
            // index.
            if (equipTable[row][col] == -1) equipTable[row][col] = (byte) itemCounts.length;
            scanSlots(col, row, equipTable[row][col] - 1, -1, 1);
        }
        // If nothing could be placed, the slot becomes empty at the end it was moving toward, and
        // the next press wraps around from there.
        if (prev == equipTable[row][col]) {
            if (dir > 0) equipTable[row][col] = -1;
            else equipTable[row][col] = (byte) itemCounts.length;
        }
        applyBonus(row, equipTable[row][col], col, 1);
    }

    public Menu createShopMenu() {
        Image[] images = collectVisibleImages();
        Menu panel = new Menu(images, 0, 0, 2, 4);
        panel.cellWidth = 25;
        panel.cellHeight = 25;
        // This shares the itemCounts array, so later count changes show in the panel without
        // assigning it again.
        panel.counts = itemCounts;
        panel.wrap = false;
        return panel;
    }

    public void handleAction(Object sender, int unusedScroll, int action) {
        // The sender is matched by reference against each menu field, so a menu that has been
        // replaced or set to null no longer matches.
        if ((Menu) sender == armMenu) {
            // The selected index is also the item index given to addItem, so the labels must stay
            // in item order. The item is granted only if sendSms returns true.
            switch (armMenu.getSelected()) {
                case 0:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个皮盔，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 1:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个金铜盔，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 2:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个龙王盔，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 3:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个翡翠铠，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 4:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个白金铠，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 5:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个凤凰铠，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 6:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个清风剑，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 7:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个乌龙剑，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 8:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个神护剑，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 9:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个重藤弓，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 10:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个龙文弓，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 11:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个胜神弓，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 12:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个骷髅杖，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 13:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个精灵杖，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 14:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个玛雅杖，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 15:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个皮盾，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 16:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个翡翠盾，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 17:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个黄金盾，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 18:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个皮靴，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 19:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个疾风靴，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 20:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个闪电靴，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 21:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个火腿，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 22:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个小红瓶，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 23:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个大红瓶，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 24:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个青果，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 25:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个小蓝瓶，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 26:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个大蓝瓶，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 27:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个地灵之水，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 28:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个天王之水，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
                case 29:
                    if (sendSms(servicePhone, new StringBuffer().append(smsCommandA).append("短信购买 得到1个炸弹，继续游戏！").toString()))
                        addItem(armMenu.getSelected(), true);
                    break;
            }
        } else if ((Menu) sender == shopMenu) {
            // This switch uses action rather than the selection. The two cases handle failure
            // differently: case 0 falls back to scene 0 and case 1 loads /end.s.
            switch (action) {
                case 0: {
                    if (sendSms(servicePhone,
                            new StringBuffer().append(smsPrefixStat).append(baseHp[0]).append("i0i0").toString())) {
                        loadText(imageLoader, "/end.s");
                    } else {
                        setScene(0);
                    }
                    break;
                }
                case 1: {
                    // 复活：补满生命后回到游戏画面
                    if (sendSms(servicePhone,
                            new StringBuffer().append(smsCommand).append("复活 已经复活，补满生命，继续游戏！").toString())) {
                        resetUnits();
                        state = 11;
                        AppHolder.display.setCurrent(AppHolder.screen);
                    } else {
                        loadText(imageLoader, "/end.s");
                    }
                    break;
                }
            }
        } else if ((Menu) sender == confirmMenu) {
            if (action == 0) {
                // The state must be restored first, because the checks below choose which menu to
                // reactivate from it. battleOver takes priority over all of them.
                state = lastByte;
                dirty = true;
                confirmMenu = null;
                System.gc();
                if (battleOver) {
                    if (battleMenu != null) battleMenu.activate();
                } else if (state == 32 && activeUnit2 < 0) {
                    itemMenu.activate();
                } else if (state == 22) {
                    listMenu.activate();
                } else if (state == 23) {
                    confirmPanel.activate();
                } else if (state == 19 && actionMenu2 != null && activeUnit2 < 0) {
                    actionMenu2.activate();
                }
            }
        } else if ((Menu) sender == actionMenu) {
            // 主行动菜单
            switch (action) {
                case 0: {
                    cachedIcons[0] = imageLoader.loadImage("/role.i");
                    // Portraits are 16x15 frames. frameImages[1] picks one per entity by its
                    // player slot, so every slot must be a valid frame index.
                    frameImages[0] = splitFrames(cachedIcons[0],
                            16, 15, -1);
                    frameImages[1] = new Image[activeEntities.size()];
                    // idx2 = arm.i equip icons
                    frameImages[2] = splitFrames(imageLoader.loadImage("/arm.i"),
                            16, 16, -1);
                    for (int i = 0; i < frameImages[1].length; ++i)
                        frameImages[1][i] = frameImages[0][getPlayer(i).slot];
                    cachedIcons[1] = imageLoader.loadImage("/mo.i");
                    cachedIcons[2] = imageLoader.loadImage("/st.i");
                    cachedIcons[3] = imageLoader.loadImage("/p.i");
                    numberImage = imageLoader.loadImage("/num.i");
                    Image[] images = new Image[5];
                    // Five columns, one per equipment slot, matching the second dimension of
                    // equipTable.
                    detailMenu = new Menu(images, 0, 0, 5, 1);
                    detailMenu.setPositions(keyCodes, levelIds);
                    detailMenu.wrap = false;
                    detailMenu.selectable = true;
                    updateEquipSlots(0);
                    state = 20;
                    break;
                }
                case 1: {
                    if (!hasVisibleUnits()) {
                        showMessage("没有任何物品", 1500);
                        break;
                    }
                    // Drop the portrait references before building the status screen so the memory
                    // can be reclaimed.
                    if (frameImages[1] != null) {
                        frameImages[1] = null;
                        System.gc();
                    }
                    initStatusScreen();
                    break;
                }
                case 2: {
                    frameImages[0] = splitFrames(
                            imageLoader.loadImage("/role.i"), 16, 15, -1);
                    frameImages[1] = new Image[activeEntities.size()];
                    for (int i = 0; i < frameImages[1].length; ++i)
                        frameImages[1][i] = frameImages[0][getPlayer(i).slot];
                    showOptionMenu(0, 0);
                    break;
                }
                case 3: {
                    showMessage(noticeText, 0);
                    break;
                }
                case 4: {
                    // Set before the settings menu opens so that menu knows which state to return
                    // to.
                    nextState = 16;
                    showSettingsMenu();
                    break;
                }
            }
        } else if ((Menu) sender == dialogMenu) {
            switch (action) {
                case 0: {
                    saveGame();
                    dialogMenu = null;
                    if (actionMenu != null) actionMenu = null;
                    break;
                }
                case 1: {
                    state = -1;
                    setScene(1);
                    startGame(hasRecord);
                    break;
                }
                case 2: {
                    // 音效/振动选项
                    menu = new Menu(null, sfxLabels, 0, 0, 2, 1,
                            70);
                    // The labels are filled in before open so the first frame shows the current
                    // flags.
                    refreshOptionLabels();
                    menu.open();
                    state = 75;
                    break;
                }
                case 3: {
                    actionMenu = null;
                    System.gc();
                    setScene(0);
                    break;
                }
            }
        } else if ((Menu) sender == menu) {
            // 音效/振动选项
            switch (action) {
                case 0: {
                    // A flag of 1 turns the option off and any other value turns it on. The labels
                    // are refreshed afterward to match.
                    if (choiceFlags[0] == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
                    }
                    refreshOptionLabels();
                    break;
                }
                case 1: {
                    if (choiceFlags[1] == 1) {
                        setVibrateEnabled(false);
                    } else {
                        setVibrateEnabled(true);
                    }
                    refreshOptionLabels();
                    break;
                }
            }
        } else if ((Menu) sender == actionMenu2) {
            switch (action) {
                case 0: {
                    dirty = false;
                    selectNextFree();
                    break;
                }
                case 1: {
                    dirty = false;
                    showOptionMenu(activeSlots[0], 1);
                    break;
                }
                case 2: {
                    // Read before removeFirstUnit runs.
                    chosenOption = activeSlots[0];
                    removeFirstUnit();
                    clearRefs();
                    break;
                }
                case 3: {
                    if (!hasVisibleUnits()) {
                        showMessage("没有任何物品", 1500);
                        // With nothing to use, the battle state stays at 19 and the menu remains
                        // usable.
                        state = 19;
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
                        clearRefs();
                        state = 19;
                    } else {
                        dirty = false;
                        endBattle();
                        resetUnits();
                        effects.removeAllElements();
                        System.gc();
                        state = 11;
                    }
                    break;
                }
            }
        } else if ((Menu) sender == confirmPanel) {
            // An empty slot, a slot with a count of 0, or an item whose column 1 is 8 cannot be
            // used, so the press is ignored.
            if ((equipSlots[confirmPanel.getSelected()] < 0)
                    || (itemCounts[equipSlots[confirmPanel.getSelected()]] <= 0)
                    || (getLevelDT(equipSlots[confirmPanel.getSelected()], 1) == 8)) {
                return;
            } else {
                // The target list has one entry per active entity, in Vector order, so its index
                // can be passed straight to addStat.
                itemNames = new String[activeEntities.size()];
                for (int i = 0; i < activeEntities.size(); ++i) {
                    BattleUnit unit = (BattleUnit) activeEntities.elementAt(i);
                    itemNames[i] = unit.name;
                }
                listMenu = new Menu(null, itemNames, 54, 54, activeEntities.size(), 1,
                        63);
                listMenu.cellHeight = 20;
                listMenu.open();
                state = 22;
            }
        } else if ((Menu) sender == listMenu) {
            byte slot = equipSlots[confirmPanel.getSelected()];
            int choice = listMenu.getSelected();
            // Only items whose column 1 is 5, 6 or 7 take effect: 5 calls addStat with kind 0, 6
            // with kind 1, and 7 with both. Any other item is not consumed.
            if ((slot >= 0) && (getLevelDT(slot, 1) >= 5) && (getLevelDT(slot, 1) <= 7)) {
                if (getLevelDT(slot, 1) == 5) {
                    addStat(choice, slot, 0);
                } else if (getLevelDT(slot, 1) == 6) {
                    addStat(choice, slot, 1);
                } else if (getLevelDT(slot, 1) == 7) {
                    addStat(choice, slot, 0);
                    addStat(choice, slot, 1);
                }
                // 消耗物品
                if (--itemCounts[slot] <= 0) {
                    itemCounts[slot] = 0;
                    equipSlots[confirmPanel.getSelected()] = -1;
                    confirmPanel.icons[confirmPanel.getSelected()] = null;
                    confirmPanel.counts = itemCounts;
                }
            }
            if (listMenu != null) {
                listMenu = null;
                System.gc();
            }
            // Whatever the result, control goes back to the item panel in state 23.
            confirmPanel.activate();
            state = 23;
        }
    }

    /**
     * index is a position in activeEntities, mapped to that unit's slot. Kind 0 adds column 5 to
     * atkBonus, capped at attack. Any other kind adds column 6 to curSpeed, capped at defense. For
     * example, atkBonus 80 plus 30 with attack 100 gives 100.
     */
    public void addStat(int index, int item, int kind) {
        byte slot = ((BattleUnit) activeEntities.elementAt(index)).slot;
        if (kind == 0) {
            atkBonus[slot] += getLevelDT(item, 5);
            if (atkBonus[slot] > attack[slot]) atkBonus[slot] = attack[slot];
        } else {
            curSpeed[slot] += getLevelDT(item, 6);
            if (curSpeed[slot] > defense[slot]) curSpeed[slot] = defense[slot];
        }
    }
}
