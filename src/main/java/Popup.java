/*
 * Draws one of three frame images, with a region of a strip image chosen by the current state on
 * top. Both sit at a base position plus an offset that Avatar supplies at each animation step.
 * setState picks the state, its frame image and an optional timeout; tick counts the timeout down
 * and switches to a follow-up state when it runs out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Popup {
    int imageIndex = 0;
    static Image[] frames = {null, null, null};
    int baseX;
    int baseY;
    int frameW;
    int frameH;
    int offsetX;
    int offsetY;
    /**
     * Twelve boundaries give eleven strip regions, one per state 0 to 10; setState maps 11 and
     * above to 0 so state + 1 stays in range.
     */
    static final int[] frameStarts = {0, 22, 45, 67, 90, 113, 136, 159, 183, 207, 229, 253};
    static Image strip;
    int state = 0;
    int delay = 0;

    Popup(int x, int y, GameField field) {
        // Images load before enterState, which reads the chosen frame's size.
        loadImages();
        enterState(0);
        baseX = x;
        // With a frame 100 px high this gives y - 50 + 5 = y - 45.
        baseY = y - frames[imageIndex].getHeight() / 2 + frames[imageIndex].getHeight() / 20;
    }

    final void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
    }

    private static void loadImages() {
        frames[0] = MainCanvas.loadImage(690, 1274, 1);
        frames[1] = MainCanvas.loadImage(1964, 1271, 1);
        frames[2] = MainCanvas.loadImage(3235, 1242, 1);
        strip = MainCanvas.loadImage(4477, 2611, 1);
    }

    final void reset() {
        enterState(0);
        imageIndex = 0;
    }

    private void enterState(int newState) {
        setState(newState, -1);
    }

    final void setState(int newState, int duration) {
        // A duration of zero or less, such as the -1 from enterState, means the state never times
        // out.
        delay = duration;
        if (newState >= 11) {
            state = 0;
        } else {
            state = newState;
        }
        switch (state) {
            case 3:
                imageIndex = 2;
                break;
            case 6:
                imageIndex = 1;
                break;
            default:
                imageIndex = 0;
                break;
        }
        frameW = frames[imageIndex].getWidth();
        frameH = frames[imageIndex].getHeight();
    }

    public final void tick(int deltaMs) {
        if (delay > 0) {
            delay -= deltaMs;
            if (delay <= 0) {
                switch (state) {
                    case 1:
                        enterState(0);
                        return;
                    case 2:
                        enterState(0);
                        return;
                    case 3:
                        // State 3 shows for its timeout, then 1 for 200 ms, then 0; state 4
                        // likewise goes to 2 for 300 ms, then 0.
                        setState(1, 200);
                        return;
                    case 4:
                        setState(2, 300);
                        return;
                    case 6:
                        enterState(5);
                        return;
                    case 7:
                        enterState(5);
                        return;
                    case 8:
                        // State 8 re-enters itself with no timeout, so it stays until set again.
                        enterState(8);
                        return;
                    default:
                        enterState(0);
                        break;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(frames[imageIndex], baseX + offsetX, baseY + offsetY, Graphics.HCENTER | Graphics.VCENTER);
        // For state 0 the region is 22 - 0 = 22 px wide; state 1 gives 23.
        int regionW = frameStarts[state + 1] - frameStarts[state];
        int regionH = strip.getHeight();
        int regionX = baseX + offsetX - regionW / 2 + frameW * 1 / 41;
        int regionY = baseY + offsetY - regionH / 2 + frameH * 13 / 79;
        g.setClip(regionX, regionY, regionW, regionH);
        g.drawImage(strip, regionX - frameStarts[state], regionY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }
}
