/*
 * Loads a fixed set of images and draws them as one stacked assembly of base, knob, pointer, a
 * category image that changes over time, and a center piece, plus an optional glow, hint and
 * bubble. layout derives every top-left position from an anchor point and an alignment flag, and
 * layoutCenter recomputes only the center piece, because its position depends on the current
 * category image. advance walks categoryIndex through cycleSteps on a 540-unit timer and re-runs
 * layoutCenter. show creates the Scroller bubble and reset releases it, and the bubble is painted
 * and updated only in the visible state. The images are static and shared by every instance, and
 * the constructor records itself in instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Panel of layered images with a cycling category image and an optional bubble
public final class CategoryPanel
{
    // Hint
    boolean isHintVisible = false;
    /**
     * Null until showHint loads it; paintHint checks for null, but layoutHint and getBounds(1)
     * read its size, so they need showHint to have run first.
     */
    private static Image hintImage;
    /**
     * Top-left of the hint image, set by layoutHint.
     */
    int hintX, hintY;

    // Bubble
    Scroller bubble;

    private static Image baseImage;
    private static Image knobImage;
    private static Image pointerImage;
    /**
     * Six slots filled by loadAssets and indexed by categoryIndex.
     */
    private static Image[] categoryImages = new Image [6];
    private static Image centerImage;
    private static Image glowImage;

    /**
     * Holds the most recently constructed panel.
     */
    static CategoryPanel instance;

    /**
     * Category indices visited by advance in order, wrapping after four steps, so the timer only
     * ever selects images 0, 1 and 2, giving 0, 1, 0, 2, 0, ...
     */
    static final int[] cycleSteps = {0, 1, 0, 2};
    /**
     * Per-category horizontal nudge for the center piece; layoutCenter adds it when right aligned
     * and subtracts it otherwise.
     */
    static final int[] centerXOffsets = {0, 2, -2, 0, 0, 0};

    /**
     * Starts at 0, which matches cycleSteps[0].
     */
    int categoryIndex = 0;

    // Base assembly
    int baseX, baseY;
    /**
     * The knob, pointer, tail and center fields are top-left corners computed by layout; the tail
     * is where the current category image is drawn.
     */
    int knobX, knobY;
    int pointerX, pointerY;
    int tailX, tailY;
    int centerX, centerY;

    // Animation
    int cycleIndex = 0;
    /**
     * Accumulates dt and keeps only the remainder after each 540-unit step.
     */
    int animTimer = 0;

    static final int STATE_HIDDEN = 0;
    static final int STATE_VISIBLE = 1;

    /**
     * Gates the glow, bubble painting and bubble updates.
     */
    int state = STATE_HIDDEN;

    // Alignment
    private boolean isRightAligned = true;
    /**
     * Remembered so showHint can lay the panel out again at the same anchor with the other
     * alignment.
     */
    int anchorX, anchorY;

    public CategoryPanel(int x, int y)
    {
        instance = this;

        loadAssets(x, y);

        // The panel therefore starts hidden with no bubble.
        reset();
    }

    static int getCenterWidth()
    {
        // Reads the static centerImage, so it works only after some panel has been constructed.
        return centerImage.getWidth();
    }

    final int getCenterX()
    {
        // Returns a point 65% across the center image, e.g. width 40 gives centerX + 20 + 6 =
        // centerX + 26.
        return centerX + (centerImage.getWidth() / 2) + centerImage.getWidth() * 15 / 100;
    }

    final int getCenterBottom()
    {
        return centerY + centerImage.getHeight();
    }

    public final void reset()
    {
        if (bubble != null)
        {
            // Scroller.release is a static call; dropping the reference makes the next show build
            // a fresh bubble.
            Scroller.release();
            bubble = null;
        }

        state = STATE_HIDDEN;
    }

    public final void show()
    {
        if (bubble == null)
        {
            // The bubble starts a quarter of the base width in from the base's left edge, just
            // below its bottom edge; an existing bubble is kept.
            bubble = new Scroller(baseX + (baseImage.getWidth() / 4), baseY + baseImage.getHeight());
        }

        state = STATE_VISIBLE;
    }

    public final void showHint()
    {
        // The hint image is loaded again on every call.
        hintImage = MainCanvas.loadImage(0, 690, 1);

        // Switches to the unmirrored, left-aligned layout at the stored anchor; layoutHint must
        // follow, since it reads the centerX that this recomputes.
        layout(anchorX, anchorY, false);

        layoutHint();
    }

    public final void layoutHint()
    {
        // Centers the hint horizontally on the center image's midpoint.
        hintX = centerX + (centerImage.getWidth() / 2) - hintImage.getWidth() / 2;
        // Places the hint so three quarters of its height lies above the base's bottom edge.
        hintY = baseY + baseImage.getHeight() - hintImage.getHeight() * 3 / 4;
    }

    private void loadAssets(int x, int y)
    {
        // The glow image comes from MainCanvas and is not loaded here, so it must already exist
        // when the panel is constructed.
        glowImage = MainCanvas.bgTowelImage;
        baseImage = MainCanvas.loadImage(15742, 1302, 0);
        knobImage = MainCanvas.loadImage(17044, 1182, 0);
        pointerImage = MainCanvas.loadImage(18226, 376, 0);

        categoryImages[0] = MainCanvas.loadImage(18602, 372, 0);
        categoryImages[1] = MainCanvas.loadImage(18974, 375, 0);
        categoryImages[2] = MainCanvas.loadImage(19349, 371, 0);
        categoryImages[3] = MainCanvas.loadImage(19720, 375, 0);
        categoryImages[4] = MainCanvas.loadImage(20095, 349, 0);
        categoryImages[5] =  MainCanvas.loadImage(20444, 200, 0);

        centerImage = MainCanvas.loadImage(20644, 561, 0);

        // The first layout is right aligned, so paint starts in the mirrored branch.
        layout(x, y, true);
    }

    private void layout(int anchorX, int anchorY, boolean isRightAligned)
    {
        this.isRightAligned = isRightAligned;
        this.anchorX = anchorX;
        this.anchorY = anchorY;

        if (isRightAligned)
        {
            // Right aligned puts the base left of the knob, e.g. anchor 200, knob width 40, base
            // width 100 gives baseX = 200 + 20 - 100 - 50 = 70 and knobX = 180.
            baseX = anchorX + knobImage.getWidth() / 2 - baseImage.getWidth() - baseImage.getWidth() * 5 / 10;
            knobX = anchorX - knobImage.getWidth() / 2;

            // With those numbers and a pointer width of 20: pointerX = 190, tailX = 190 + 8 = 198.
            pointerX = knobX + knobImage.getWidth() / 4;

            tailX = pointerX + pointerImage.getWidth() * 4 / 10;
        }
        else
        {
            // Left aligned puts the base to the right: 200 - 20 + 50 = 230 with the numbers above.
            baseX = anchorX - knobImage.getWidth() / 2 + baseImage.getWidth() * 5 / 10;
            knobX = anchorX - knobImage.getWidth() / 2;

            // This is knobX plus three fifths of the knob width after integer division, e.g. 40 -
            // 16 = 24.
            pointerX = knobX + knobImage.getWidth() - knobImage.getWidth() * 2 / 5;

            tailX = pointerX + (pointerImage.getWidth() * 4 / 10);
        }

        // Centers the base vertically on the anchor, then moves it down by 65% of the base width.
        baseY = anchorY - baseImage.getHeight() / 2 + baseImage.getWidth() * 65 / 100;

        knobY = anchorY - baseImage.getHeight() / 2;

        pointerY = knobY - pointerImage.getHeight() * 9 / 100;
        // The category image starts one pixel above the pointer's bottom edge, so the two overlap
        // by one row.
        tailY = pointerY + pointerImage.getHeight() - 1;

        // Must run after the tail position is set, because the center is placed relative to it.
        layoutCenter();
    }

    private void layoutCenter()
    {
        if (isRightAligned)
        {
            // Example: tailX 210, category width 30, center width 40, category 1 (offset 2): 210 +
            // 30 - 20 - 14 + 2 = 208.
            centerX = tailX + categoryImages[categoryIndex].getWidth() - centerImage.getWidth() / 2 - centerImage.getWidth() * 35 / 100 + centerXOffsets[categoryIndex];
        }
        else
        {
            // Same numbers left aligned: 210 + 30 - 20 - 10 - 2 = 208, and the extra shift below
            // makes it 206.
            centerX = tailX + categoryImages[categoryIndex].getWidth() - centerImage.getWidth() / 2 - centerImage.getWidth() * 25 / 100 - centerXOffsets[categoryIndex];
        }

        // The center's top sits 80% of the way down the current category image.
        centerY = tailY + categoryImages[categoryIndex].getHeight() * 8 / 10;

        if (!isRightAligned)
        {
            centerX -= 2;
        }
    }

    public final void paint(Graphics g)
    {
        // The glow is drawn first so the assembly covers it.
        if (state == STATE_VISIBLE) paintGlow(g);

        if (!isRightAligned)
        {
            g.drawImage(baseImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);

            g.drawImage(knobImage, knobX, knobY, Graphics.TOP | Graphics.LEFT);

            g.drawImage(pointerImage, pointerX, pointerY, Graphics.TOP | Graphics.LEFT);

            g.drawImage(categoryImages[categoryIndex], tailX, tailY, Graphics.TOP | Graphics.LEFT);

            g.drawImage(centerImage, centerX, centerY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // Right alignment draws each image mirrored horizontally through TRANS_MIRROR, at the
            // same top-left positions as the plain branch.
            g.drawRegion(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), Sprite.TRANS_MIRROR, baseX, baseY, Graphics.TOP | Graphics.LEFT);

            g.drawRegion(knobImage, 0, 0, knobImage.getWidth(), knobImage.getHeight(), Sprite.TRANS_MIRROR, knobX, knobY, Graphics.TOP | Graphics.LEFT);

            g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), Sprite.TRANS_MIRROR, pointerX, pointerY, Graphics.TOP | Graphics.LEFT);

            g.drawRegion(categoryImages[categoryIndex], 0, 0, categoryImages[categoryIndex].getWidth(), categoryImages[categoryIndex].getHeight(), Sprite.TRANS_MIRROR, tailX, tailY, Graphics.TOP | Graphics.LEFT);

            g.drawRegion(centerImage, 0, 0, centerImage.getWidth(), centerImage.getHeight(), Sprite.TRANS_MIRROR, centerX, centerY, Graphics.TOP | Graphics.LEFT);
        }

        // The bubble is painted last, on top of the assembly.
        if (state == STATE_VISIBLE && bubble != null)
         {
            bubble.paint(g);
        }

    }

    /**
     * These part painters always draw unmirrored and skip the glow and bubble, whatever the
     * alignment.
     */
    public final void paintBase(Graphics g)
    {
        g.drawImage(baseImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
    }

    public final void paintKnob(Graphics g)
    {
        // Knob
        g.drawImage(knobImage, knobX, knobY, Graphics.TOP | Graphics.LEFT);
    }

    public final void paintPointer(Graphics g)
    {
        // Pointer
        g.drawImage(pointerImage, pointerX, pointerY, Graphics.TOP | Graphics.LEFT);

        // Category
        g.drawImage(categoryImages[categoryIndex], tailX, tailY, Graphics.TOP | Graphics.LEFT);
    }

    public final void paintCenter(Graphics g)
    {
        // Center
        g.drawImage(centerImage, centerX, centerY, Graphics.TOP | Graphics.LEFT);
    }

    public final void paintHint(Graphics g)
    {
        if (hintImage != null && isHintVisible)
        {
            g.drawImage(hintImage, hintX, hintY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns a new {x, y, width, height} array for a part code: 1 hint, 2 base, 3 knob, 4 pointer
     * with category, 5 center, and any other code a fixed 240 by 320 rectangle.
     */
    final int[] getBounds(int part)
    {
        int[] r = new int[4];

        switch (part)
        {
            case 1:
            {
                r[0] = hintX;
                r[1] = hintY;
                r[2] = hintImage.getWidth();
                r[3] = hintImage.getHeight();
            }
            break;

            case 2:
            {
                // image size
                r[0] = baseX;
                r[1] = baseY;
                r[2] = baseImage.getWidth();
                r[3] = baseImage.getHeight();
            }
            break;

            case 3:
            {
                r[0] = knobX;
                r[1] = knobY;
                r[2] = knobImage.getWidth();
                // Only the knob's top quarter counts.
                r[3] = knobImage.getHeight() / 4; // top quarter
            }
            break;

            case 4:
            {
                // pointer image plus the category image height
                r[0] = pointerX;
                r[1] = pointerY;
                r[2] = pointerImage.getWidth();
                // The height adds the first category image's height, whichever category is
                // showing.
                r[3] = pointerImage.getHeight() + categoryImages[0].getHeight();
            }
            break;

            case 5:
            {
                r[0] = centerX;
                r[1] = centerY;
                r[2] = centerImage.getWidth();
                // As with the knob, only the top quarter of the center image counts.
                r[3] = centerImage.getHeight() / 4;
            }
            break;

            default:
            {
                r[0] = 0;
                r[1] = 0;
                r[2] = 240;
                r[3] = 320;
            }
            break;
        }

        return r;
    }

    private void paintGlow(Graphics g)
    {
        // Centers the glow at a fixed x of 120 on the base's bottom edge.
        g.drawImage(glowImage, 120, baseY + baseImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
    }

    // Update animations and bubble
    public final void advance(int dt) {
        // Switch the category image each time the timer passes 540
        animTimer += dt;

        // Example: timer 500 plus dt 100 gives 600, which wraps to 60 and moves cycleIndex from 0
        // to 1 and the category to 1; a dt above 1080 still moves only one step.
        if (animTimer >= 540)
        {
            animTimer %= 540;

            cycleIndex++;
            cycleIndex %= cycleSteps.length;

            categoryIndex = cycleSteps[cycleIndex];
            // The center position depends on the category image's size, so it is recomputed on
            // each switch.
            layoutCenter();

            // Requests a redraw only when the image actually changes.
            MainCanvas.needsRedraw = true;
        }

        // Bubble update
        if (state == CategoryPanel.STATE_VISIBLE && bubble != null)
        {
            // The bubble advances only while the panel is visible.
            bubble.update(dt);
        }
    }
}
