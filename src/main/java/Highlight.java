/*
 * Shows a two-frame effect for a set duration at a random point around the center of a rectangle.
 * startOnce and startLoop store the rectangle and duration, and they differ only in which frame
 * paint draws. update counts down and picks a new position on each tick, and paint draws nothing
 * when idle. mode and frames are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Timed animation layer drawn at a jittering position
final class Highlight
{
    static Image[] frames = new Image[2];

    static final int MODE_IDLE = 0;
    static final int MODE_ONCE = 1;

    static final int MODE_LOOP = 2;
    /**
     * Static, so starting any instance changes what every instance's update and paint do.
     */
    static int mode = MODE_IDLE;

    int boundsX, boundsY, boundsWidth, boundsHeight;
    int posX, posY;
    int remaining = 0;

    Highlight()
    {
        loadFrames();
    }

    static boolean isActive()
    {
        if (mode != MODE_IDLE) return true;

        return false;
    }

    private static void loadFrames()
    {
        frames[0] = MainCanvas.loadImage(14491, 1036, 1);
        frames[1] = MainCanvas.loadImage(15527, 1417, 1);
    }

    public final void startOnce(int x, int y, int w, int h, int duration)
    {
        setBounds(x, y, w, h);

        mode = MODE_ONCE;
        // Both modes expire in update once remaining reaches zero.
        remaining = duration;
    }

    public final void startLoop(int x, int y, int w, int h, int duration)
    {
        setBounds(x, y, w, h);

        mode = MODE_LOOP;
        remaining = duration;
    }

    private void setBounds(int x, int y, int w, int h)
    {
        boundsX = x;
        boundsY = y;
        boundsWidth = w;
        boundsHeight = h;
        // Starts at the center of the rectangle until the first update.
        posX = x + w / 2;
        posY = y + h / 2;
    }

    public final void update(int dt)
    {
        if (mode == MODE_IDLE) return;

        remaining -= dt;

        if (remaining <= 0)
        {
            // The position is still updated on the tick that ends the effect.
            mode = MODE_IDLE;
        }

        // Java's remainder keeps the sign of nextInt, so the offset falls on either side of
        // center, by less than half the width or height.
        posX = boundsX + boundsWidth / 2 + (MainCanvas.random.nextInt() % (boundsWidth / 2));
        posY = boundsY + boundsHeight / 2 + (MainCanvas.random.nextInt() % (boundsHeight / 2));
    }

    public final void paint(Graphics g)
    {
        if (mode == MODE_IDLE) return;

        // MODE_ONCE draws frames[0] and MODE_LOOP draws frames[1], anchored at the bottom-left.
        g.drawImage(frames[mode - 1], posX, posY, Graphics.BOTTOM | Graphics.LEFT);
    }
}
