import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A burst of particles. Each particle moves by (vx, vy) / speed pixels a tick for life ticks and
 * is drawn centred on its position. With several images, particle i uses image i % count, or,
 * with kind 2, the images are played as an animation over the particle's age.
 */
public class Effect {
    public boolean finished;
    public int kind;
    public int speed = 1;

    private Image[] images;
    // Positions and velocities in 1/16 pixel
    private int[] x;
    private int[] y;
    private int[] vx;
    private int[] vy;
    private int[] life;
    private int age;

    public Effect(Image image, int count) {
        this(new Image[] { image }, count);
    }

    public Effect(Image[] images, int count) {
        this.images = images;
        x = new int[count];
        y = new int[count];
        vx = new int[count];
        vy = new int[count];
        life = new int[count];
    }

    public void setParticle(int i, int px, int py, int dx, int dy, int ticks) {
        x[i] = px << 4;
        y[i] = py << 4;
        vx[i] = dx << 4;
        vy[i] = dy << 4;
        life[i] = ticks;
    }

    public void update() {
        int step = speed > 0 ? speed : 1;
        boolean alive = false;
        for (int i = 0; i < life.length; i++) {
            if (life[i] > 0) {
                x[i] += vx[i] / step;
                y[i] += vy[i] / step;
                life[i]--;
                if (life[i] > 0) {
                    alive = true;
                }
            }
        }
        age++;
        finished = !alive;
    }

    public void draw(Graphics g) {
        for (int i = 0; i < life.length; i++) {
            if (life[i] <= 0) {
                continue;
            }
            Image img;
            if (kind == 2) {
                img = images[age % images.length];
            } else {
                img = images[i % images.length];
            }
            if (img != null) {
                g.drawImage(img, (x[i] >> 4) - img.getWidth() / 2, (y[i] >> 4) - img.getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
