import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every actor: the player, party members, NPCs, scripted effects and enemies. Stats and the
 * sprite geometry come from row typeIndex of the sprite table (GameCanvas.spriteStat).
 * Directions 5..8 are the diagonal facings u_l, u_r, d_l, d_r; a diagonal step is made of two
 * axis steps 1 up, 2 right, 3 down, 4 left, a vertical step being half the speed.
 */
public class BattleUnit {
    // Battle board: enemies are drawn from origin, party members from anchor, plus their cell.
    static int originX = 28;
    static int originY = 20;
    static int anchorX = 76;
    static int anchorY = 60;

    // Sprite table columns
    static final int COL_WIDTH = 0;
    static final int COL_HEIGHT = 1;
    static final int COL_HP = 2;
    static final int COL_STAMINA = 3;
    static final int COL_GAUGE_RATE = 4;
    static final int COL_SPEED = 6;
    static final int COL_ATTACK = 7;
    static final int COL_DEFENCE = 8;
    static final int COL_BOX_X = 9;
    static final int COL_BOX_Y = 10;
    static final int COL_BOX_WIDTH = 11;
    static final int COL_BOX_HEIGHT = 12;
    static final int COL_WALK_FRAMES = 13;

    static final int[][] AXES = {{1, 4}, {1, 2}, {3, 4}, {3, 2}};

    int id;
    byte typeIndex;
    String name;
    String title;
    String imageName;
    String script;
    String victoryScript;

    int x;
    int y;
    int prevX;
    int prevY;
    int drawX;
    int drawY;
    int width;
    int height;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int speed;
    byte facing;
    int heading;
    int[] moveDirections;

    boolean visible = true;
    boolean partyMember;
    boolean turnable;
    boolean locked;
    boolean busy;
    boolean isEffect;
    boolean controlled;

    int hp;
    int stamina;
    int baseValue;
    int defenseValue;
    int gaugeRate;
    // Set for enemies by GameCanvas.findCycleMax when a battle starts
    int maxGauge;
    boolean dead;
    boolean selected;
    boolean acted;

    Image[] frames;
    int frame;
    int tick;
    int stepCount;
    int action;
    boolean animating;
    Image portrait;
    int poseFlag;
    int jumpOffset;
    byte effectType;
    private int walkFrames;
    private long animEnd;

    public BattleUnit(int type, int id) {
        this.id = id;
        typeIndex = (byte) type;
        try {
            name = GameCanvas.spriteNames[type];
        } catch (Exception e) {
            name = "";
        }
        width = stat(COL_WIDTH, 16);
        height = stat(COL_HEIGHT, 24);
        hp = stat(COL_HP, 1);
        stamina = stat(COL_STAMINA, 0);
        gaugeRate = stat(COL_GAUGE_RATE, 1);
        speed = stat(COL_SPEED, 4);
        baseValue = stat(COL_ATTACK, 10);
        defenseValue = stat(COL_DEFENCE, 5);
        boxWidth = stat(COL_BOX_WIDTH, width / 2);
        boxHeight = stat(COL_BOX_HEIGHT, height / 3);
        boxX = stat(COL_BOX_X, (width - boxWidth) / 2);
        boxY = stat(COL_BOX_Y, height - boxHeight);
        imageName = "/s" + type + ".i";
        ResourceLoader l = GameCanvas.imageLoader;
        if (l == null || l.indexOf(imageName) < 0) {
            l = GameCanvas.archive;
        }
        try {
            frames = GameCanvas.loadCachedImages(l, imageName, width, height);
        } catch (Exception e) {
            frames = new Image[] {Image.createImage(width, height)};
        }
        walkFrames = stat(COL_WALK_FRAMES, Math.max(1, frames.length / 2));
        setDirection(7);
    }

    // A missing table or row, or a value of 0 or less, gives the default.
    private int stat(int col, int def) {
        try {
            int v = GameCanvas.spriteStat(typeIndex & 255, col);
            if (v > 0) {
                return v;
            }
        } catch (Exception e) {
        }
        return def;
    }

    // Resets the per-map animation state; the position is kept.
    public void init() {
        visible = true;
        dead = false;
        selected = false;
        acted = false;
        tick = 0;
        stepCount = 0;
        frame = 0;
        animating = false;
        portrait = null;
        poseFlag = 0;
        jumpOffset = 0;
        prevX = x;
        prevY = y;
    }

    // Back to the map origin, on screen and in the world, so the caller can walk it to a cell.
    public void resetMotion() {
        init();
        x = y = 0;
        prevX = prevY = 0;
        drawX = drawY = 0;
    }

    // 5..8 turn to a diagonal and choose its two axis steps; 1..4 pick the axis being stepped.
    public void setDirection(int dir) {
        facing = (byte) dir;
        if (dir >= 5 && dir <= 8) {
            action = dir;
            moveDirections = AXES[dir - 5];
        }
    }

    public void setAnimation(int anim) {
        action = anim;
        if (anim >= 5 && anim <= 8) {
            setDirection(anim);
        }
    }

    public void playAction(int anim) {
        playAction(anim, 300);
    }

    // 0 is the attack pose, 3 the hit pose; shown for ms milliseconds.
    public void playAction(int anim, int ms) {
        action = anim;
        animating = true;
        animEnd = System.currentTimeMillis() + ms;
        portrait = frames[poseFrame(anim == 0 ? 0 : 1)];
    }

    private int stepX(int dir) {
        if (dir == 2) {
            return speed;
        }
        if (dir == 4) {
            return -speed;
        }
        return 0;
    }

    private int stepY(int dir) {
        if (dir == 1) {
            return -speed / 2;
        }
        if (dir == 3) {
            return speed / 2;
        }
        return 0;
    }

    // The camera scrolled by the same step, so only the world position moves.
    public void stepInPlace(int dir) {
        prevX = x;
        prevY = y;
        x += stepX(dir);
        y += stepY(dir);
    }

    // Steps on screen and in the world, unless the sprite would leave the screen box.
    public void moveWithin(int dir, int left, int top, int right, int bottom) {
        int dx = stepX(dir);
        int dy = stepY(dir);
        if (drawX + dx < left || drawX + dx + width > right) {
            dx = 0;
        }
        if (drawY + dy < top || drawY + dy + height > bottom) {
            dy = 0;
        }
        prevX = x;
        prevY = y;
        drawX += dx;
        drawY += dy;
        x += dx;
        y += dy;
    }

    // True when the world point lies in this unit's hit box.
    public boolean contains(int px, int py) {
        int left = x + boxX;
        int top = y + boxY;
        return px >= left && px < left + boxWidth && py >= top && py < top + boxHeight;
    }

    private int poseFrame(int pose) {
        int f = walkFrames * 2 + pose;
        if (f >= frames.length) {
            f = frames.length - 1;
        }
        return f;
    }

    /**
     * On the map (dx, dy) is the camera offset added to the position. In battle it is the
     * unit's cell offset from originX/originY for enemies (negative id) or anchorX/anchorY for
     * the party.
     */
    public void draw(Graphics g, int dx, int dy) {
        int sx = x + dx;
        int sy = y + dy;
        int dir = facing;
        if (dir < 5 || dir > 8) {
            dir = (action >= 5 && action <= 8) ? action : 7;
        }
        if (id < 0) {
            sx = originX + dx;
            sy = originY + dy;
            dir = 8;
        } else if (GameCanvas.allFighters != null) {
            sx = anchorX + dx;
            sy = anchorY + dy;
            dir = 5;
        }
        if (animating && System.currentTimeMillis() > animEnd) {
            animating = false;
            portrait = null;
            action = facing;
        }
        frame = (dir == 5 || dir == 6) ? 0 : walkFrames;
        frame += ((tick + stepCount) / 2) % walkFrames;
        if (frame >= frames.length) {
            frame = frames.length - 1;
        }
        if (poseFlag != 0) {
            frame = poseFrame(0);
        }
        Image img = frames[frame];
        if (animating && portrait != null) {
            img = portrait;
        }
        if (jumpOffset < 0) {
            g.setColor(0x202020);
            g.fillArc(sx + width / 4, sy - jumpOffset + height - 3, width / 2, 4, 0, 360);
        }
        if (dir == 6 || dir == 8) {
            GameCanvas.drawImageArgb(g, img, sx, sy, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(img, sx, sy, Graphics.TOP | Graphics.LEFT);
        }
        if (effectType > 0 && GameCanvas.coverImage != null) {
            g.drawImage(GameCanvas.coverImage, sx + width / 2, sy, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (selected && (System.currentTimeMillis() / 200) % 2 == 0) {
            int cx = sx + width / 2;
            g.setColor(0xffff00);
            g.fillTriangle(cx - 4, sy - 8, cx + 4, sy - 8, cx, sy - 3);
        }
    }
}
