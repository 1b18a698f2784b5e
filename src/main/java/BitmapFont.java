/*
 * Lays out and draws text from glyph strip images, one strip per alphabet, with each glyph's x
 * boundaries held in glyphWidths. layout maps each character to a packed glyph index and sums the
 * line width. drawText and drawChar then clip to each glyph's cell and draw the strip shifted so
 * only that glyph shows. Strips are loaded lazily into a static cache shared by all instances.
 * Static helpers give character widths and step through a fixed set of editable characters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private static final String[][] alphabets = {{"АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЬЫЪЭЮЯ", "абвгдеёжзийклмнопрстуфхцчшщьыъэюя", "0123456789.,!?:;\"()_/*#@+", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz"}};
    private static Image[][] glyphImages = {{null, null, null, null, null}};
    /**
     * Holds two loader arguments per alphabet, read in pairs by ensureGlyphs.
     */
    private static int[][] glyphCoords = {{6153, 1465, 7618, 1171, 8789, 1221, 10010, 1065, 11075, 927}};
    public static final int[] gapAfter = {0};
    public static final int[] spaceWidth = {7};
    public static final int[] lineHeight = {17};
    /**
     * For each alphabet, entry k is the left x of glyph k in its strip and entry k+1 its right
     * edge, so each list has one more entry than its alphabet has characters.
     */
    private static final short[][][] glyphWidths = {{{0, 8, 19, 28, 38, 51, 60, 68, 84, 93, 102, 110, 119, 127, 138, 146, 156, 167, 176, 183, 195, 203, 213, 224, 235, 243, 255, 269, 277, 286, 297, 306, 318, 326}, {0, 8, 16, 25, 34, 42, 50, 58, 70, 78, 89, 101, 109, 117, 128, 138, 144, 152, 159, 165, 176, 183, 192, 199, 208, 214, 224, 235, 241, 250, 257, 264, 273, 279}, {0, 9, 19, 28, 38, 46, 56, 63, 75, 82, 89, 92, 96, 99, 105, 108, 112, 119, 124, 128, 133, 140, 146, 155, 166, 174}, {0, 8, 18, 25, 38, 47, 59, 68, 77, 80, 87, 96, 105, 115, 124, 134, 142, 150, 159, 166, 178, 186, 194, 202, 213, 220, 230}, {0, 8, 16, 23, 31, 40, 50, 58, 69, 73, 76, 85, 89, 100, 108, 114, 122, 128, 133, 139, 149, 161, 167, 177, 184, 191, 198}}};
    private String text;
    private int[] glyphIndex;
    private int width;
    public int size;

    public BitmapFont(String text, int size) {
        layout(text, size);
    }

    private static void ensureGlyphs(int size) {
        for (int i = 0; i < alphabets[size].length; i++) {
            if (glyphImages[size][i] == null) {
                // Only missing strips are loaded, so later layouts reuse the cached images.
                glyphImages[size][i] = MainCanvas.loadImage(glyphCoords[size][i * 2], glyphCoords[size][i * 2 + 1], 0);
            }
        }
    }

    public static final int lineHeightOf(int fontSize) {
        return lineHeight[fontSize];
    }

    public final int getLineHeight() {
        return lineHeight[size];
    }

    public final int getWidth() {
        return width;
    }

    public final int length() {
        if (text != null) {
            return text.length();
        }
        return 0;
    }

    public final String toString() {
        return text;
    }

    public final void setText(String newText) {
        layout(newText, size);
    }

    public final void clear() {
        text = null;
        glyphIndex = null;
    }

    private void layout(String newText, int fontSize) {
        // Clearing first means a null text leaves the object empty, while size keeps its previous
        // value.
        clear();
        if (newText == null) {
            return;
        }
        size = fontSize;
        ensureGlyphs(fontSize);
        text = newText;
        int gap = gapAfter[fontSize];
        glyphIndex = new int[text.length()];
        // Starting at -gap leaves n-1 gaps for n characters; at size 0 the gap is 0.
        width = -gap;
        for (int i = 0; i < glyphIndex.length; i++) {
            width += gap;
            char c;
            if ((c = text.charAt(i)) != ' ') {
                int alphabetIdx;
                // Alphabets are searched in order and the first match wins.
                for (alphabetIdx = 0; alphabetIdx < alphabets[fontSize].length; alphabetIdx++) {
                    glyphIndex[i] = alphabets[fontSize][alphabetIdx].indexOf(c);
                    if (glyphIndex[i] >= 0) {
                        break;
                    }
                }
                // Characters found in no alphabet get -1 and the space width, so they take room
                // but draw nothing.
                if (glyphIndex[i] < 0) {
                    glyphIndex[i] = -1;
                    width += spaceWidth[fontSize];
                } else {
                    // Example at size 0: 'H' is index 7 of the Latin capitals, 77 - 68 = 9 px; 'i'
                    // is index 8 of the lower case, 73 - 69 = 4 px, so "Hi" is 13 px wide.
                    width += glyphWidths[fontSize][alphabetIdx][glyphIndex[i] + 1] - glyphWidths[fontSize][alphabetIdx][glyphIndex[i]];
                    // Packs the alphabet number into bits 24 and up, above the 16-bit position, so
                    // 'b' in alphabet 4 becomes 0x04000001; a -1 entry stays negative, which the
                    // draw methods test.
                    glyphIndex[i] |= alphabetIdx << 24;
                }
            } else {
                glyphIndex[i] = -1;
                width += spaceWidth[fontSize];
            }
        }
    }

    public final void drawChar(Graphics g, int charPos, int x, int y, int anchor) {
        if (text == null || charPos >= text.length()) {
            return;
        }
        int cx = x;
        int cy = y;
        int lineHt = lineHeight[size];
        // Glyphs are drawn bottom-anchored at cy, so TOP moves cy down one line and VCENTER half a
        // line.
        if ((anchor & Graphics.TOP) != 0) {
            cy += lineHt;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            cy += lineHt >> 1;
        }
        int glyphX = 0;
        int glyphW = 0;
        // Masking off the low bits keeps the sign, so -1 entries for spaces and unknown characters
        // draw nothing.
        if ((glyphIndex[charPos] & ~0xffff) >= 0) {
            int alphabetIdx = (glyphIndex[charPos] & 0xfff0000) >> 24;
            Image img = glyphImages[size][alphabetIdx];
            glyphX = glyphWidths[size][alphabetIdx][glyphIndex[charPos] & 0xffff];
            glyphW = glyphWidths[size][alphabetIdx][(glyphIndex[charPos] & 0xffff) + 1] - glyphX;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= glyphW >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= glyphW;
            }
            // Clips to the glyph's cell and draws the whole strip shifted left by glyphX so only
            // this glyph shows.
            g.setClip(cx, cy - lineHt, glyphW, lineHt);
            if (img != null) {
                g.drawImage(img, cx - glyphX, cy, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Leaves the clip at the full screen rather than the caller's clip.
        g.setClip(0, 0, 240, 320);
    }

    public final void drawText(Graphics g, int x, int y, int anchor) {
        if (text == null || text.length() == 0) {
            return;
        }
        // Limits the clip to the screen, then saves it so it can be restored after the per-glyph
        // clipping.
        g.clipRect(0, 0, 240, 320);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int cx = x;
        int cy = y;
        int lineHt = lineHeight[size];
        int extraGap = gapAfter[size];
        // Only TOP moves cy; for other anchors y is the bottom of the line.
        if ((anchor & Graphics.TOP) != 0) {
            cy += lineHt;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            cx -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            cx -= width;
        }
        int glyphX = 0;
        int glyphW = 0;
        for (int i = 0; i < glyphIndex.length; i++) {
            if ((glyphIndex[i] & ~0xffff) < 0) {
                cx += spaceWidth[size] + extraGap;
            } else {
                int alphabetIdx = (glyphIndex[i] & 0xfff0000) >> 24;
                Image img = glyphImages[size][alphabetIdx];
                glyphX = glyphWidths[size][alphabetIdx][glyphIndex[i] & 0xffff];
                glyphW = glyphWidths[size][alphabetIdx][(glyphIndex[i] & 0xffff) + 1] - glyphX;
                g.setClip(cx, cy - lineHt, glyphW, lineHt);
                if (img != null) {
                    g.drawImage(img, cx - glyphX, cy, Graphics.BOTTOM | Graphics.LEFT);
                }
                cx += glyphW + extraGap;
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public static final int charWidth(char c, int fontSize) {
        if (c != ' ') {
            for (int i = 0; i < alphabets[fontSize].length; i++) {
                int idx;
                if ((idx = alphabets[fontSize][i].indexOf(c)) >= 0) {
                    // Unlike the layout width, this includes one trailing gap; at size 0 the gap
                    // is 0, so 'H' gives 9 and a space 7.
                    return glyphWidths[fontSize][i][idx + 1] - glyphWidths[fontSize][i][idx] + gapAfter[fontSize];
                }
            }
        }
        return spaceWidth[fontSize] + gapAfter[fontSize];
    }

    static char nextChar(char c) {
        String validChars;
        int idx;
        // Cycles through the Latin capitals, the digits and '.': 'A' gives 'B', '.' wraps to 'A',
        // and any character outside the set also gives 'A'.
        if ((idx = (validChars = new StringBuffer().append(alphabets[0][3]).append("0123456789.").toString()).indexOf(c)) >= 0 && idx < validChars.length() - 1) {
            return validChars.charAt(idx + 1);
        }
        return validChars.charAt(0);
    }

    static char prevChar(char c) {
        String validChars;
        int idx;
        // An index below 1 covers both 'A' and characters outside the set, and all of them map to
        // the last entry, '.'.
        if ((idx = (validChars = new StringBuffer().append(alphabets[0][3]).append("0123456789.").toString()).indexOf(c)) < 1) {
            return validChars.charAt(validChars.length() - 1);
        }
        return validChars.charAt(idx - 1);
    }
}
