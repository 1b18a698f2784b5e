/*
 * Animates a four-frame sprite strip anchored at a right and bottom point, stepping through the
 * cycle table every 500 ms and flagging MainCanvas.needsRedraw on each step. The image is static
 * and shared; release drops it so paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scroller {
    static final int[] xOffsets = {0, 51, 103, 157, 209};
    static final int[] cycle = {0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 2, 1, 3, 3, 3, 3, 3, 0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 2, 1, 3, 3, 3, 3, 3, 0, 0, 0, 1, 2, 1, 0, 0, 0, 1, 2, 1, 3, 3, 1, 3};
    private static Image image;
    int x;
    int y;
    int frame;
    int cycleIndex = 0;
    int elapsed = 0;

    public Scroller(int right, int bottom) {
        frame = cycle[cycleIndex];
        loadImage();
        // 51 is frame 0's width, so frame 0's right edge sits at right; the wider frames extend
        // slightly past it.
        x = right - xOffsets[1];
        y = bottom - image.getHeight();
    }

    private static void loadImage() {
        image = MainCanvas.loadImage(12002, 3740, 0);
    }

    public static void release() {
        image = null;
    }

    public final void paint(Graphics g) {
        if (image != null) {
            int regionW = xOffsets[frame + 1] - xOffsets[frame];
            int regionH = image.getHeight();
            g.setClip(x, y, regionW, regionH);
            g.drawImage(image, x - xOffsets[frame], y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
        }
    }

    public final void update(int deltaMs) {
        elapsed += deltaMs;
        if (elapsed >= 500) {
            // At most one step is taken per call; the remainder carries over, and cycleIndex wraps
            // to 0 after the last entry.
            elapsed %= 500;
            cycleIndex++;
            cycleIndex %= cycle.length;
            frame = cycle[cycleIndex];
            MainCanvas.needsRedraw = true;
        }
    }
}
