import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static final String[] sfxLabels = {"\u97f3\u6548\uff1a", "\u632f\u52a8\uff1a"};
    static final String[] onOffLabels = {"\u5f00", "\u5173"};
    static final String handLabel = "\u638c\u63e1\uff1a";
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static final Font smallFont = Font.getFont(0, 1, 8);
    static int blinkFlag = 8192;
    static int flagAlt = 16384;
    int animTick;
    static ResourceLoader archive;
    static ResourceLoader imageLoader;
    static int highlightColor2 = 16711680;
    static int highlightColor = 16777215;
    static int clearColor = 0;
    static final byte cursorHeight = 20;
    boolean battleStarted;
    boolean statusVisible;
    static boolean attackPhase;
    static boolean defendPhase;
    boolean effectPending;
    boolean resultShown;
    int damageValue;
    int damageTick;
    int battleMode;
    static BattleUnit player;
    static Vector effectList = new Vector();
    static Vector activeEntities = new Vector();
    static BattleUnit[] allFighters;
    static BattleUnit[] battleUnits;
    byte bytesPerCell = 2;
    public static int offsetX;
    public static int offsetY;
    String[] eventNames;
    byte[] mapData;
    int mapWidth;
    int mapHeight;
    int cellWidth;
    int cellHeight;
    int animStep;
    int currentEntity;
    int cursorTile;
    boolean blocked;
    static Image[] effectImages = new Image[3];
    static Image damageFont;
    int currentCell;
    String currentText;
    public static Random random = new Random();
    int[][] cellStates = new int[16][3];
    Menu menu;
    Menu actionMenu2;
    public static int frameRate = 60;
    public static int mode;
    public int[] activeSlots;
    public int[] playerTargets;
    public int activeCount;
    public int[] caseValues;
    public int activeUnit2;
    public int activeUnit;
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
    public int pauseTicks;
    public Vector effects;
    int[] angleTable;
    int[] trailY;
    public boolean autoPlay;
    public static final int unitLimit = 7;
    public int battleMode2;
    public static byte[] choiceFlags = new byte[2];
    public int nextAutoTick;
    public int actionCode;
    public int lastOutcome;
    public boolean dragEnded;

    /**
     * Drawing order matters. battleUnits go first, then allFighters, then the mode overlay, then
     * queued effects, so each layer covers the one before.
     */
    public void paint2(Graphics g) {
        if (this.statusVisible) {
            // By default the scene shows a loss on battleUnits at the board origin. dragEnded
            // switches it to a gain on allFighters, raised above the damage font height plus 10
            // px.
            String damageText = "-" + this.damageTick;
            BattleUnit[] partner = battleUnits;
            int deltaX = this.boardX;
            int deltaY = this.boardY;
            if (this.dragEnded) {
                damageText = "+" + this.damageTick;
                partner = allFighters;
                deltaX = this.anchorX;
                deltaY = (this.anchorY - damageFont.getHeight()) - 10;
            } else {
                // The active unit is drawn here first, and the loop below skips it unless
                // dragEnded is set, so it is never drawn twice.
                battleUnits[this.activeUnit2].draw(g, this.cellX[this.activeUnit2], this.cellY[this.activeUnit2]);
            }
            if (this.resultShown) {
                switch (this.battleMode) {
                    case 1:
                    case 3:
                    case 6:
                    case 7:
                    case 10:
                        // In modes 1, 3, 6, 7 and 10 the number appears over every unit that has
                        // not been removed. Other modes show it only over activeUnit2. Both unit
                        // arrays are placed using the same cellX and cellY.
                        for (int b = 0; b < partner.length; b++) {
                            if (!partner[b].removed) {
                                // playAction(3) fires only on step 1, so it starts once per phase.
                                // The text rises 2 px per step, for example 13 px above its base
                                // at step 4.
                                if (this.animStep == 1 && !this.dragEnded) {
                                    partner[b].playAction(3);
                                }
                                drawOutlinedText(g, damageText, deltaX + this.cellX[b] + 5, deltaY + this.cellY[b] - 5 - this.animStep * 2, 0, highlightColor);
                            }
                        }
                        break;
                    default:
                        if (this.animStep == 1 && !this.dragEnded) {
                            partner[this.activeUnit2].playAction(3);
                        }
                        drawOutlinedText(g, damageText, deltaX + this.cellX[this.activeUnit2] + 5, deltaY + this.cellY[this.activeUnit2] - 5 - this.animStep * 2, 0, highlightColor);
                        break;
                }
            } else {
                if (this.animStep == 1) {
                    battleUnits[this.activeUnit2].playAction(3);
                }
                drawOutlinedText(g, "-" + this.damageTick, this.boardX + this.cellX[this.activeUnit2] + 5, this.boardY + this.cellY[this.activeUnit2] - 5 - this.animStep * 2, 0, highlightColor);
            }
            for (int b2 = 0; b2 < battleUnits.length; b2++) {
                if ((this.dragEnded || b2 != this.activeUnit2) && battleUnits[b2].hp > 0) {
                    battleUnits[b2].draw(g, this.cellX[b2], this.cellY[b2]);
                }
            }
        } else if (attackPhase && this.animStep >= 6) {
            for (int b3 = 0; b3 < battleUnits.length; b3++) {
                if (b3 != this.playerTargets[0] && battleUnits[b3].hp > 0) {
                    battleUnits[b3].draw(g, this.cellX[b3], this.cellY[b3]);
                } else {
                    if (this.animStep == 8) {
                        battleUnits[this.playerTargets[0]].poseFlag = 1;
                    }
                    // Holds the jump at step 6 for pauseTicks calls by undoing one step per call.
                    // Step 9 sets pauseTicks back to 2.
                    if (this.animStep == 6 && this.pauseTicks > 0) {
                        this.animStep--;
                        this.pauseTicks--;
                    }
                    int step = this.animStep;
                    // The clamp affects only this draw, since animStep is restored from step right
                    // after. Steps 8 and 9 reuse the step-7 position.
                    if (this.animStep >= 7) {
                        this.animStep = 7;
                    }
                    // Cubic arc for the jump of the attacking unit
                    int offY = (((this.animStep - 4) * (this.animStep - 4)) * (this.animStep - 4)) - 27;
                    // At step 6 the arc gives (2*2*2) - 27 = -19 px. At step 7, clamped, it gives
                    // 0, so the unit ends on the ground.
                    battleUnits[this.playerTargets[0]].jumpOffset = offY;
                    // The unit sits at centerX, centerY at step 5. Each step after that moves it
                    // 18 px down-right plus a third of deltaX and deltaY.
                    battleUnits[this.playerTargets[0]].draw(g, this.centerX + ((this.animStep - 5) * 18) + (((this.animStep - 5) * this.deltaX) / 3), this.centerY + ((this.animStep - 5) * 18) + (((this.animStep - 5) * this.deltaY) / 3) + offY);
                    this.animStep = step;
                    if (this.animStep == 9) {
                        battleUnits[this.playerTargets[0]].poseFlag = 0;
                        this.pauseTicks = 2;
                    }
                }
            }
        } else {
            for (int b4 = 0; b4 < battleUnits.length; b4++) {
                if (battleUnits[b4].hp > 0) {
                    battleUnits[b4].draw(g, this.cellX[b4], this.cellY[b4]);
                }
            }
        }
        if (this.battleStarted) {
            for (int b5 = 0; b5 < allFighters.length; b5++) {
                if (b5 == this.activeSlots[0]) {
                    // While pauseTicks lasts, each call steps animStep back by one, so the jump
                    // holds at step 4 for that many calls.
                    if (this.animStep == 4 && this.pauseTicks > 0) {
                        this.animStep--;
                        this.pauseTicks--;
                    }
                    int step2 = this.animStep;
                    // The clamp applies only while drawing, and animStep is restored right after.
                    // The unit stays frozen at its step-5 pose while the step counter keeps
                    // running to 8.
                    if (this.animStep >= 5) {
                        this.animStep = 5;
                    }
                    // offY2 = |(s-3)^5| - 32 lifts the unit highest at step 3 (offset -32), and it
                    // is -31 at steps 2 and 4. At step 5 it is |32| - 32 = 0, so with the clamp
                    // below 5 the unit lands on its line.
                    int offY2 = Math.abs(((((this.animStep - 3) * (this.animStep - 3)) * (this.animStep - 3)) * (this.animStep - 3)) * (this.animStep - 3)) - 32;
                    allFighters[this.activeSlots[0]].jumpOffset = offY2;
                    allFighters[this.activeSlots[0]].draw(g, (this.centerX - (this.animStep * 9)) - ((this.animStep * this.deltaX) / 5), ((this.centerY - (this.animStep * 9)) - ((this.animStep * this.deltaY) / 5)) + offY2);
                    this.animStep = step2;
                    // Re-arms the two-call hold at step 4 for the next jump.
                    if (this.animStep == 8) {
                        this.pauseTicks = 2;
                    }
                } else if (!allFighters[b5].removed) {
                    allFighters[b5].draw(g, this.cellX[b5], this.cellY[b5]);
                }
            }
        } else if (defendPhase) {
            if (this.animStep == 1) {
                allFighters[this.activeUnit].playAction(3);
            }
            drawOutlinedText(g, "-" + this.damageValue, this.anchorX + this.cellX[this.activeUnit], this.anchorY + this.cellY[this.activeUnit] - damageFont.getHeight() - 10 - this.animStep * 2, 0, highlightColor);
            for (int b6 = 0; b6 < allFighters.length; b6++) {
                if (!allFighters[b6].removed) {
                    allFighters[b6].draw(g, this.cellX[b6], this.cellY[b6]);
                }
            }
        } else {
            for (int b7 = 0; b7 < allFighters.length; b7++) {
                if (!allFighters[b7].removed) {
                    allFighters[b7].draw(g, this.cellX[b7], this.cellY[b7]);
                }
            }
        }
        if (this.effectPending) {
            // This local shadows the field. modeNames and the switch still read this.battleMode,
            // and every case passes 58 to finishPhase.
            int battleMode = 58;
            drawOutlinedText(g, modeNames[this.battleMode], 5, 5, clearColor, highlightColor2);
            switch (this.battleMode) {
                case 0:
                    if (this.animStep == 1) {
                        int particleCount = 30;
                        Effect effect = new Effect(effectImages, particleCount);
                        for (int b8 = 0; b8 < particleCount; b8++) {
                            int x = Math.abs(random.nextInt() % screenWidth);
                            int y = Math.abs(random.nextInt() % screenHeight);
                            effect.setParticle(b8, x, y, (((this.anchorX + this.cellX[this.activeUnit2]) - x) / 10), (((this.anchorY + this.cellY[this.activeUnit2]) - y) / 10), 15);
                        }
                        this.effects.addElement(effect);
                    }
                    if (this.animStep > 16) {
                        finishPhase(battleMode);
                        break;
                    }
                    break;
                case 1:
                    // Cycles 0..3, so the sprites rise 8 px per step and drop back every fourth
                    // step. Step 4 draws them 24 px up, step 5 at 0.
                    int offY3 = (this.animStep - 1) % 4;
                    for (int b9 = 0; b9 < 6; b9++) {
                        int effectType = Math.abs(random.nextInt() % 3);
                        for (int b10 = 0; b10 < allFighters.length; b10++) {
                            if (!allFighters[b10].removed) {
                                // The fighter width must be larger than the effect image width. If
                                // they are equal, the modulo divides by zero.
                                int xOff = Math.abs(random.nextInt() % (allFighters[b10].width - effectImages[effectType].getWidth()));
                                g.drawImage(effectImages[effectType], this.anchorX + this.cellX[b10] + xOff, this.anchorY + this.cellY[b10] + allFighters[b10].height - effectImages[effectType].getHeight() - (offY3 * 8), 20);
                            }
                        }
                    }
                    if (this.animStep > 20) {
                        finishPhase(58);
                        break;
                    }
                    break;
                case 2:
                    int px = BattleUnit.baseX;
                    int target = this.activeUnit2;
                    int particleCount2 = 4;
                    // A new Effect is added on every call while this case runs, not once per
                    // phase. The x spread is -29..29 because the remainder keeps its sign.
                    Effect effect2 = new Effect(effectImages[0], particleCount2);
                    for (int b11 = 0; b11 < particleCount2; b11++) {
                        effect2.setParticle(b11, px + this.cellX[target] + (random.nextInt() % 30), 0, 0, random.nextInt() % 20, 10);
                    }
                    this.effects.addElement(effect2);
                    if (this.animStep > 9) {
                        finishPhase(58);
                        break;
                    }
                    break;
                case 3:
                    int px2 = this.anchorX;
                    int py = this.anchorY;
                    int target2 = this.activeSlots[0];
                    int dir = -1;
                    int offY4 = 0;
                    // Steps 0 and 1 draw at 30 px above the cell, and steps 2 and 3 draw 55 px
                    // higher. These steps break out before the finish check.
                    if (this.animStep < 4) {
                        if (this.animStep >= 2) {
                            offY4 = -55;
                        }
                        g.drawImage(effectImages[0], px2 + this.cellX[target2], (py + offY4) + this.cellY[target2] - 30, 20);
                        break;
                    } else if (this.animStep == 4) {
                        Effect effect3 = new Effect(effectImages[1], 15);
                        for (int b12 = 0; b12 < 15; b12++) {
                            effect3.setParticle(b12, px2 + this.cellX[target2], (py + this.cellY[target2]) - 85, (dir * (Math.abs(random.nextInt() % 10) + 10)), Math.abs(random.nextInt() % 10) + 5, 10);
                        }
                        this.effects.addElement(effect3);
                    }
                    if (this.animStep > 13) {
                        finishPhase(58);
                        break;
                    }
                    break;
                case 4:
                    int particleCount3 = this.boardX;
                    int py2 = this.boardY;
                    int target3 = this.activeUnit2;
                    for (int b13 = 0; b13 < 20; b13++) {
                        // The screen size must exceed the image size, otherwise the modulo divides
                        // by zero.
                        int x2 = Math.abs(random.nextInt() % (screenWidth - effectImages[0].getWidth()));
                        int y2 = Math.abs(random.nextInt() % (screenHeight - effectImages[0].getHeight()));
                        g.drawImage(effectImages[0], x2, y2, 20);
                    }
                    if (this.animStep == 7 || this.animStep == 8) {
                        int[] xs = {0, 16, 0, 16};
                        int[] ys = {0, 0, -8, -8};
                        int type = 1;
                        if (this.animStep == 8) {
                            type = 2;
                        }
                        for (int b14 = 0; b14 < xs.length; b14++) {
                            g.drawImage(effectImages[type], particleCount3 + this.cellX[target3] + xs[b14], py2 + this.cellY[target3] + ys[b14], 20);
                        }
                    }
                    if (this.animStep > 8) {
                        finishPhase(58);
                        break;
                    }
                    break;
                case 5:
                    // For a non-negative animTick this holds when animTick % 3 == 1, so the screen
                    // flashes on ticks 1, 4, 7 and so on.
                    if (((this.animTick / 3) * 3) + 1 == this.animTick) {
                        g.setColor(highlightColor);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    int px3 = this.anchorX;
                    int py3 = this.anchorY;
                    int target4 = this.activeSlots[0];
                    int dir2 = 1;
                    int color = blinkFlag;
                    if (this.animStep % 2 == 0) {
                        color = 0;
                    }
                    // Steps 0 to 4 break out here before the finish check, so finishPhase can only
                    // run once the image starts flying. From step 5 the image moves 11 px up-left
                    // per step plus a fifth of deltaX and deltaY.
                    if (this.animStep <= 4) {
                        drawImageArgb(g, effectImages[0], px3 + this.cellX[target4], py3 + this.cellY[target4] - 10, color);
                        break;
                    } else {
                        drawImageArgb(g, effectImages[0], (this.centerX - (dir2 * (this.animStep - 4) * 11)) - (((this.animStep - 4) * this.deltaX) / 5), ((this.centerY - 10) - (dir2 * (this.animStep - 4) * 11)) - (((this.animStep - 4) * this.deltaY) / 5), color);
                    }
                    if (this.animStep > 9) {
                        finishPhase(58);
                        break;
                    }
                    break;
                case 6:
                    if (this.effectPending) {
                        // Shift the trail one step and move its head
                        int point = this.trailY[this.trailY.length - 1];
                        for (int b15 = this.angleTable.length - 1; b15 > 0; b15--) {
                            this.angleTable[b15] = this.angleTable[b15 - 1];
                            this.trailY[b15] = this.trailY[b15 - 1];
                        }
                        // The head moves 6 px left per call and takes the old tail's y, so the y
                        // pattern rotates through the trail. trailY must be at least as long as
                        // angleTable.
                        this.angleTable[0] = this.angleTable[0] - 6;
                        this.trailY[0] = point;
                        for (int b16 = 0; b16 < this.angleTable.length; b16++) {
                            int i = 1;
                            int xOff2 = 0;
                            int yOff = 0;
                            // Only the head uses image 0, and it is shifted 25 px left. The rest
                            // of the trail uses image 1.
                            if (b16 == 0) {
                                i = 0;
                                xOff2 = -25;
                            }
                            g.drawImage(effectImages[i], this.centerX + this.angleTable[b16] + xOff2, this.centerY + this.trailY[b16] + yOff, 20);
                        }
                    }
                    if (this.animStep > 20) {
                        finishPhase(58);
                        break;
                    }
                    break;
                case 7:
                    for (int b17 = battleUnits.length - 1; b17 >= 0; b17--) {
                        int type2 = 1;
                        int[] xs2 = {-16, 0, 16, 32};
                        int[] ys2 = {-8, 0, 8, 16};
                        // Image 0 shows on steps 1, 4, 7 and 10, and image 1 on the other steps.
                        // Units are drawn last to first.
                        if ((this.animStep - 1) % 3 == 0) {
                            type2 = 0;
                        }
                        for (int b18 = 0; b18 < xs2.length; b18++) {
                            g.drawImage(effectImages[type2], this.boardX + this.cellX[b17] + xs2[b18], this.boardY + this.cellY[b17] + ys2[b18], 20);
                        }
                    }
                    if (this.animStep > 12) {
                        finishPhase(58);
                        break;
                    }
                    break;
                case 8:
                    int px4 = this.boardX;
                    int py4 = this.boardY;
                    int dir3 = 1;
                    int type3 = 0;
                    if (this.animStep <= 5) {
                        int[] xs3 = {0, 16, -16};
                        int[] ys3 = {0, -8, 8};
                        int type4 = this.animStep % 2;
                        for (int b19 = 0; b19 < xs3.length; b19++) {
                            g.drawImage(effectImages[type4], (this.centerX - ((dir3 * this.animStep) * 16)) - ((dir3 * (this.animStep * this.deltaX)) / 5) + xs3[b19], ((this.centerY - 5) - ((dir3 * this.animStep) * 4)) - ((dir3 * (this.animStep * this.deltaY)) / 5) + ys3[b19], 20);
                        }
                    } else if (this.animStep <= 7) {
                        for (int b20 = battleUnits.length - 1; b20 >= 0; b20--) {
                            int type5 = 1;
                            int[] xs4 = {0, 16};
                            int[] ys4 = {0, 8};
                            if (this.animStep % 2 == 0) {
                                type5 = 0;
                            }
                            for (int b21 = 0; b21 < xs4.length; b21++) {
                                g.drawImage(effectImages[type5], px4 + this.cellX[b20] + xs4[b21], py4 + this.cellY[b20] + ys4[b21], 20);
                            }
                        }
                    } else {
                        int type6 = 1;
                        if (this.animStep % 2 == 0) {
                            type6 = 0;
                        }
                        int[] xs5 = {32, 32, -32, -32};
                        int[] ys5 = {16, -16, 16, -16};
                        for (int b22 = 0; b22 < xs5.length; b22++) {
                            // Indices 0 and 1 move right and 2 and 3 move left, while even indices
                            // move down. At step 9, index 0 sits at (32+32, 16+16) = (64, 32) from
                            // the board origin.
                            if (b22 / 2 == 0) {
                                xs5[b22] = xs5[b22] + (this.animStep - 7) * 16;
                            } else {
                                xs5[b22] = xs5[b22] - ((this.animStep - 7) * 16);
                            }
                            if (b22 % 2 == 0) {
                                ys5[b22] = ys5[b22] + ((this.animStep - 7) * 8);
                            } else {
                                ys5[b22] = ys5[b22] - ((this.animStep - 7) * 8);
                            }
                            g.drawImage(effectImages[type6], px4 + xs5[b22], py4 + ys5[b22], 20);
                        }
                    }
                    if (this.animStep > 16) {
                        finishPhase(58);
                        break;
                    }
                    break;
                case 9:
                    int px5 = this.boardX;
                    int py5 = this.boardY;
                    int target5 = this.activeUnit2;
                    // The y position ignores py5 and falls 5 px per step from the cell's y.
                    g.drawImage(effectImages[0], px5 + this.cellX[target5], (this.animStep * 5) + this.cellY[target5], 20);
                    // The two particle images are loaded again every time step 4 is reached.
                    if (this.animStep == 4) {
                        Image[] particleImages = new Image[2];
                        particleImages[0] = imageLoader.loadImage("/mg01.i");
                        particleImages[1] = imageLoader.loadImage("/mg02.i");
                        int particleCount4 = 40;
                        Effect effect4 = new Effect(particleImages, particleCount4);
                        for (int b23 = 0; b23 < particleCount4; b23++) {
                            effect4.setParticle(b23, px5 + this.cellX[target5], py5 + this.cellY[target5], (random.nextInt() % 10), (random.nextInt() % 10), 20);
                        }
                        this.effects.addElement(effect4);
                    }
                    // The phase ends right after step 4, so step 4 is the last frame drawn.
                    if (this.animStep > 4) {
                        finishPhase(58);
                        break;
                    }
                    break;
            }
        }
        // Effects are drawn after all units and overlays so particles appear on top. Entries are
        // not removed here.
        for (int b24 = 0; b24 < this.effects.size(); b24++) {
            ((Effect) this.effects.elementAt(b24)).draw(g);
        }
    }

    /**
     * partType 0 searches activeEntities, and any other value searches effectList. Returns the
     * first index whose typeId matches, or -1.
     */
    public int indexOfPiece(int id, int partType) {
        int index = -1;
        Vector parts = effectList;
        if (partType == 0) {
            parts = activeEntities;
        }
        for (int b = 0; b < parts.size(); b++) {
            if (id == ((BattleUnit) parts.elementAt(b)).typeId) {
                return b;
            }
        }
        return index;
    }

    /**
     * Returns the id of the first effectList entry whose name matches, or -1 if none does. name
     * must not be null, since compareTo is called on it.
     */
    public int idOfName(String name) {
        int id = -1;
        for (int b = 0; b < effectList.size(); b++) {
            if (name.compareTo(((BattleUnit) effectList.elementAt(b)).name) == 0) {
                return ((BattleUnit) effectList.elementAt(b)).id;
            }
        }
        return id;
    }

    public void movePiece(int direction) {
        player.setDirection(direction);
        int cell = cellIndexAt(player.worldX + player.boxX + (player.boxWidth / 2), player.worldY + player.boxY + (player.boxHeight / 2));
        int eventIndex = findEventIndex(cell);
        // Event text loads only when the player enters a new cell while in mode 5. Loading it
        // switches mode to 3.
        if ((eventIndex != -1) && this.currentCell != cell && mode == 5) {
            loadText(archive, "/" + this.eventNames[eventIndex]);
            mode = 3;
        }
        this.currentCell = cell;
        player.heading = direction;
        int entityId = -1;
        this.battleMode2 = 0;
        // battleMode2 counts the directions that could be placed. canPlace may change
        // currentEntity, so the value read here is the one left by the previous probe.
        for (int b = 0; b < player.moveDirections.length; b++) {
            player.setDirection(player.moveDirections[b]);
            if (canPlace(player)) {
                renderLayer(player.moveDirections[b]);
                this.battleMode2++;
            } else if (this.currentEntity != 0) {
                entityId = this.currentEntity;
            }
        }
        this.currentEntity = entityId;
        player.setAnimation(player.heading);
        recordHistory();
        restoreHistory();
        this.lastOutcome++;
        // After nextAutoTick moves with actionCode > 0, each move starts a battle with roughly
        // 1-in-60 odds.
        if (this.autoPlay && this.lastOutcome > this.nextAutoTick && this.actionCode > 0 && Math.abs(random.nextInt() % 60) == 0) {
            initBattle();
        }
    }

    /**
     * Direction 1 is +y, 2 is -x, 3 is -y and 4 is +x. Any other direction tests the current spot.
     * Side effects: it resets cursorTile and may set currentEntity, load a script and switch mode
     * to 3.
     */
    public boolean canPlace(BattleUnit entity) {
        if (entity.id == 0) {
            this.cursorTile = -1;
        }
        this.blocked = false;
        int easierX = entity.worldX + entity.boxX;
        int nextX = easierX;
        int easierY = entity.worldY + entity.boxY;
        int nextY = easierY;
        int nextX2 = entity.worldX;
        int nextY2 = entity.worldY;
        switch (entity.direction) {
            case 1:
                nextY = entity.speed + easierY;
                nextY2 = entity.speed + nextY2;
                break;
            case 2:
                nextX = easierX - entity.speed;
                nextX2 = nextX2 - entity.speed;
                break;
            case 3:
                nextY = easierY - entity.speed;
                nextY2 = nextY2 - entity.speed;
                break;
            case 4:
                nextX = easierX + entity.speed;
                nextX2 = nextX2 + entity.speed;
                break;
        }
        // Touching the right or bottom map edge counts as outside, because the comparison uses >=.
        if (nextX2 < 0 || nextY2 < 0 || entity.width + nextX2 >= this.mapWidth * this.cellWidth || entity.height + nextY2 >= this.mapHeight * this.cellHeight) {
            if (entity.id == 0) {
                this.currentEntity = -1;
            }
            return false;
        }
        // Probe edges, corners and center of the hit box against the tile map
        if (!canPlaceAt(entity, nextX + (entity.boxWidth / 2), nextY) || !canPlaceAt(entity, nextX + (entity.boxWidth / 2), nextY + entity.boxHeight) || !canPlaceAt(entity, nextX, nextY + (entity.boxHeight / 2)) || !canPlaceAt(entity, nextX + entity.boxWidth, nextY + (entity.boxHeight / 2)) || !canPlaceAt(entity, nextX, nextY) || !canPlaceAt(entity, nextX + entity.boxWidth, nextY) || !canPlaceAt(entity, nextX + entity.boxWidth, nextY + entity.boxHeight) || !canPlaceAt(entity, nextX, nextY + entity.boxHeight) || !canPlaceAt(entity, nextX + (entity.boxWidth / 2), nextY + (entity.boxHeight / 2))) {
            return false;
        }
        int itsokto = 1;
        for (int b = 0; b < effectList.size(); b++) {
            BattleUnit effectPT = (BattleUnit) effectList.elementAt(b);
            // Ghost entries are skipped except at index 0, and only units on screen take part.
            if ((!effectPT.ghost || b <= 0) && !effectPT.equals(entity) && isVisible((BattleUnit) effectList.elementAt(b))) {
                if (effectPT.contains(nextX, nextY)) {
                    itsokto = 0;
                } else if (effectPT.contains(nextX + entity.boxWidth, nextY)) {
                    itsokto = 0;
                } else if (effectPT.contains(nextX, nextY + entity.boxHeight)) {
                    itsokto = 0;
                } else if (effectPT.contains(nextX + entity.boxWidth, nextY + entity.boxHeight)) {
                    itsokto = 0;
                } else if (effectPT.contains(nextX + (entity.boxWidth / 2), nextY + (entity.boxHeight / 2))) {
                    itsokto = 0;
                }
                if (itsokto == 0) {
                    // This branch runs when a non-player unit walks into the entry at index 0.
                    // mode is set to 3 even when the player's hp is 0 and no script is loaded.
                    if (!entity.equals(player) && b == 0 && entity.triggersOnTouch && entity.hp > 0 && mode == 5 && this.actionMenu2 == null) {
                        this.currentEntity = entity.id;
                        if (player.hp > 0) {
                            loadText(archive, entity.script);
                        }
                        mode = 3;
                    }
                    if (entity.equals(player)) {
                        this.currentEntity = effectPT.id;
                        BattleUnit tryingPT = findEntry(this.currentEntity);
                        if (tryingPT != null && mode == 5 && this.actionMenu2 == null && tryingPT.interactive) {
                            tryingPT.setDirection(player.direction);
                            if (player.hp > 0) {
                                loadText(archive, tryingPT.script);
                            }
                            mode = 3;
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For unit id 0, cursorTile keeps the last tile probed. blocked stays set until the next
     * canPlace call.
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
     * A choiceFlags value of 0 selects onOffLabels[1], and any other value selects onOffLabels[0].
     * The menu must have at least two items.
     */
    public void refreshOptionLabels() {
        String checked = onOffLabels[0];
        if (choiceFlags[0] == 0) {
            checked = onOffLabels[1];
        }
        sfxLabels[0] = "\u97f3\u6548\uff1a";
        this.menu.items[0] = sfxLabels[0] + checked;
        String checked2 = onOffLabels[0];
        if (choiceFlags[1] == 0) {
            checked2 = onOffLabels[1];
        }
        sfxLabels[1] = "\u632f\u52a8\uff1a";
        this.menu.items[1] = sfxLabels[1] + checked2;
    }

    /**
     * chance must be non-zero. When nextInt % chance == 0, about 1 in chance calls, one of
     * animations 5 to 8 is picked. Otherwise the unit is unchanged.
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
     * Vertical moves use half speed with integer division, so a speed of 1 never moves vertically.
     * stepCount grows even when direction is outside 1 to 4.
     */
    public void nudgePiece(BattleUnit entity, byte direction) {
        if (entity.interactive && entity.movable) {
            switch (direction) {
                case 1:
                    entity.worldY += entity.speed / 2;
                    break;
                case 2:
                    entity.worldX -= entity.speed;
                    break;
                case 3:
                    entity.worldY -= entity.speed / 2;
                    break;
                case 4:
                    entity.worldX += entity.speed;
                    break;
            }
            entity.stepCount++;
        }
    }

    public boolean isWalkable(int tile) {
        // Tile records start after a 4-byte header; out-of-range tiles count as walkable
        try {
            // The tile stride is fixed at 2, so a bytesPerCell above 2 would read into the next
            // tile's bytes. A first byte of 0 or any negative byte blocks the tile.
            if (this.mapData[(tile * 2) + 4] == 0) {
                return false;
            }
            for (int b = 0; b < this.bytesPerCell; b++) {
                if (this.mapData[(tile * 2) + b + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Row-major index. With 16 px cells and mapWidth 20, the point (40, 35) maps to row 2 and
     * column 2, giving index 42. Small negative coordinates round toward zero and land in column
     * 0.
     */
    public int cellIndexAt(int x, int y) {
        return ((y / this.cellHeight) * this.mapWidth) + (x / this.cellWidth);
    }

    /**
     * The scroll offsets count by magnitude. The strict comparisons mean a unit only touching the
     * screen edge is not visible.
     */
    public boolean isVisible(BattleUnit entity) {
        return entity.worldX + entity.width > Math.abs(offsetX) && entity.worldY + entity.height > Math.abs(offsetY) && entity.worldX < Math.abs(offsetX) + screenWidth && entity.worldY < Math.abs(offsetY) + screenHeight;
    }

    /**
     * Side 2 means right, 4 left, 3 below and 1 above the screen centre, using screen coordinates.
     * Being exactly on the centre counts for both sides, and any other side returns true.
     */
    public boolean isOnSide(int side) {
        int px = player.screenX + (player.width / 2);
        int py = player.screenY + (player.height / 2);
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
}
