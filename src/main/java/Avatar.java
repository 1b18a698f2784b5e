/*
 * Animates a character sprite by stepping through short frame sequences on a 280 ms timer and
 * drawing the current frame. A play method picks the idle, walk, defeat or victory sequence, and
 * advance moves frameIndex through it. After each step, the dx/dy pair for that index is pushed to
 * the attached Popup so it moves with the sprite. Walk falls back to idle when it ends, while the
 * other sequences loop. The frame images and currentFrame are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Avatar {
    /**
     * Only slots 0 to 4, 11 and 15 are loaded; paint skips any null slot.
     */
    static Image[] frames = new Image[18];
    static int currentFrame = 0;
    int posX;
    int posY;
    int[] idleSeq = {1, 0, 2, 0};
    int[] walkSeq = {4, 4, 3, 3};
    int[] defeatSeq = {15, 15, 15};
    int[] victorySeq = {11};
    /**
     * Indexed by frameIndex, not by frame number; four entries cover the longest sequence, so
     * every sequence's indices stay in range.
     */
    static final int[] dxTable = {-2, -1, 0, -1};
    static final int[] dyTable = {-1, -1, 0, -1};
    int[] seq = idleSeq;
    int[] offsetsX = dxTable;
    int[] offsetsY = dyTable;
    int frameIndex = 0;
    int tick = 0;
    Popup listener;

    Avatar(int x, int y, int delay, GameField field) {
        posX = x;
        posY = y;
        loadImages();
        reset();
    }

    final void reset() {
        seq = idleSeq;
        frameIndex = 0;
        currentFrame = seq[frameIndex];
        tick = 0;
        // The constructor calls reset before any listener is set, hence the null check.
        if (listener != null) {
            listener.setOffset(offsetsX[frameIndex], offsetsY[frameIndex]);
        }
    }

    final void setListener(Popup listener) {
        this.listener = listener;
        // Pushes the offsets for the current step at once, so the popup is in place before the
        // first advance.
        listener.setOffset(offsetsX[frameIndex], offsetsY[frameIndex]);
    }

    private static void loadImages() {
        frames[0] = MainCanvas.loadImage(7088, 984, 1);
        frames[1] = MainCanvas.loadImage(8072, 926, 1);
        frames[2] = MainCanvas.loadImage(8998, 997, 1);
        frames[3] = MainCanvas.loadImage(9995, 1021, 1);
        frames[4] = MainCanvas.loadImage(11016, 1024, 1);
        frames[11] = MainCanvas.loadImage(12040, 905, 1);
        frames[15] = MainCanvas.loadImage(12945, 1546, 1);
    }

    public final void playWalk() {
        seq = walkSeq;
        frameIndex = 0;
        currentFrame = seq[frameIndex];
        tick = 0;
        listener.setOffset(offsetsX[frameIndex], offsetsY[frameIndex]);
    }

    public final void playDefeat() {
        seq = defeatSeq;
        frameIndex = 0;
        currentFrame = seq[frameIndex];
        tick = 0;
    }

    public final void playVictory() {
        frameIndex = 0;
        tick = 0;
        seq = victorySeq;
        currentFrame = seq[frameIndex];
    }

    public final void advance(int deltaMs) {
        tick += deltaMs;
        if (tick >= 280) {
            // Keeps the remainder, so at most one step is taken per call: tick 250 plus 40 ms
            // gives 290, which becomes 10 with one frame advanced.
            tick %= 280;
            if (++frameIndex >= seq.length) {
                frameIndex = 0;
                if (seq == walkSeq) {
                    seq = idleSeq;
                }
            }
            currentFrame = seq[frameIndex];
            listener.setOffset(offsetsX[frameIndex], offsetsY[frameIndex]);
        }
    }

    public final void paint(Graphics g) {
        // Resets the clip to the full 240x320 screen so a clip left by earlier drawing does not
        // cut the sprite off.
        g.setClip(0, 0, 240, 320);
        if (frames[currentFrame] != null) {
            if (seq == idleSeq || seq == walkSeq) {
                g.drawImage(frames[currentFrame], posX, posY, Graphics.HCENTER | Graphics.TOP);
            }
	    if(seq == defeatSeq) {
            	// The defeat frame is drawn at the category panel's center rather than at the
            	// avatar's position.
            	g.drawImage(frames[defeatSeq[1]], CategoryPanel.instance.getCenterX(), CategoryPanel.instance.centerY, Graphics.HCENTER | Graphics.TOP);
	    }
            if (seq == victorySeq) {
                // The victory frame is bottom-aligned with frame 0, so a shorter image stands on the
                // same baseline.
                g.drawImage(frames[currentFrame], posX, posY + frames[0].getHeight() - frames[currentFrame].getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setClip(0, 0, 240, 320);
    }
}
