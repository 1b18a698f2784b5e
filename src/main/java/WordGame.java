/*
 * Runs a letter-guessing round over a grid of the 33-letter alphabet drawn with BitmapFont.
 * chooseWord loads a category's word list from a resource, picks one word at random and hides it
 * behind an underscore pattern. handleInput moves a cursor by touch or keys and marks a letter as
 * guessed, and guessLetter reveals its positions in the pattern and flashes the cell through the
 * shared Highlight. isSolved compares the pattern with the word.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WordGame
{
    static Image cursorImage;
    static Image revealedImage;

    BitmapFont alphabetPanel;
    String alphabet = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
    /**
     * Runs parallel to alphabet: entry i records whether letter i has been tried.
     */
    boolean[] guessed = new boolean[alphabet.length()];
    /**
     * Index into alphabet of the selected cell.
     */
    int cursor = 0;

    int rows, columns;
    int originX, originY;
    int gridWidth, gridHeight;
    String word, pattern;
    BitmapFont wordPanel;

    Highlight highlight;

    static String categoryTitle = "КАТЕГОРИИ";

    /**
     * Same order as the resource names in loadWords, so one index selects both.
     */
    static String[] categoryNames =
    {
        "СПОРТ", "НАУКА", "КУЛЬТУРА", "ДОСУГ", "ФЛОРА", "ФАУНА"
    };

    /**
     * Static and replaced on each loadWords call.
     */
    static String[] words;


    WordGame(int x, int y, int w, int h, int columns, Highlight effect)
    {
        // Effects
        highlight = effect;

        // Letters
        alphabetPanel = new BitmapFont(alphabet, 0);

        for (int i = 0; i < guessed.length; i++)
        {
            guessed[i] = false;
        }

        // Grid
        this.columns = columns;
        // Rounds up, e.g. 33 letters in 7 columns gives 4 rows plus 1 = 5.
        this.rows = alphabet.length() / this.columns;

        if (alphabet.length() % this.columns != 0)
        {
            this.rows++; // One more row
        }

        // Trims the area to whole cells, e.g. w 230 with 7 columns gives 224, and originX below
        // centers the 6 spare pixels as 3 on each side.
        gridWidth = w / this.columns * this.columns;
        gridHeight = h / this.rows * this.rows;

        originX = x + (w - gridWidth) / 2;
        originY = y + (h - gridHeight) / 2;

        loadImages();
    }

    private static void loadImages()
    {
        cursorImage = MainCanvas.loadImage(16944, 269, 1);
        revealedImage = MainCanvas.loadImage(17213, 241, 1);
    }

    static String getCategoryTitle()
    {
        return categoryTitle;
    }

    static String[] getCategoryNames()
    {
        return categoryNames;
    }

    private void loadWords(int categoryIndex) throws IOException
    {
        String files[] =
        {
            "sport", "nauka", "kultura", "dosug", "flora", "fauna"
        };

        String fileData, lengthData;
        InputStream is;
        DataInputStream dataStream;

        // Resources are looked up at the classpath root; a missing one becomes an IOException.
        if ((is = getClass().getResourceAsStream("/" + files[categoryIndex])) == null)
        {
            throw new IOException(files[categoryIndex] + ": File not found");
        }

        dataStream = new DataInputStream(is);

        try
        {
            // The resource holds two UTF strings: every word concatenated, then one char per word
            // giving its length, e.g. lengths 5 and 3 split the text at [0,5) and [5,8).
            fileData = dataStream.readUTF();
            lengthData = dataStream.readUTF();
        }
        finally
        {
            // Closed before parsing, even if reading fails.
            dataStream.close();
        }

        int count = lengthData.length();
        words = new String[count];

        for (int i = 0, offset = 0; i < count; i++)
        {
            int wordLength = lengthData.charAt(i) & 0xffff;
            words[i] = fileData.substring(offset, offset + wordLength);
            offset += wordLength;
        }
    }

    final void chooseWord(int categoryIndex)
    {
        try
        {
            loadWords(categoryIndex);

            // abs of the remainder gives 0 to length - 1; an empty list divides by zero and lands
            // in the catch.
            int wordIndex = Math.abs(MainCanvas.random.nextInt() % (words.length));

            setWord(words[wordIndex]);
        }
        catch (Exception e)
        {
            // Any failure, including a missing resource, falls back to this fixed word.
            setWord("ДЛИННОШЕЕЕ");
        }
    }

    private void setWord(String word)
    {
        this.word = word;

        // One underscore per letter; guessLetter replaces them in place.
        pattern = "";

        for (int i = 0; i < this.word.length(); i++)
        {
            pattern += "_";
        }

        if (wordPanel == null)
        {
            wordPanel = new BitmapFont("", 0);
        }

        // Every letter is made guessable again for the new word.
        for (int i = 0; i < guessed.length; i++)
        {
            guessed[i] = false;
        }

        wordPanel.setText(pattern);
    }

    // Painting

    public final void paint(Graphics g)
    {
        int cellW = gridWidth / columns;
        int cellH = gridHeight / rows;

        // Draw positions are cell centers.
        int py = originY + (cellH / 2);

        // Rows
        for (int y = 0; y < rows; y++)
        {
            int px = originX + (cellW / 2);

            // Columns
            for (int x = 0; x < columns; x++)
            {
                int i = y * columns + x;

                // Leaving at the first index past the alphabet ends both loops, so the last row is
                // only partly drawn.
                if (i >= alphabet.length()) return;

                alphabetPanel.drawChar(g, i, px, py, Graphics.HCENTER | Graphics.VCENTER);

                if (guessed[i])
                {
                    g.drawImage(revealedImage, px, py, Graphics.HCENTER | Graphics.VCENTER);
                }

                // The cursor overlay is drawn after the revealed mark, so it sits on top.
                if (i == cursor)
                {
                    g.drawImage(cursorImage, px, py, Graphics.HCENTER | Graphics.VCENTER);
                }

                px += cellW;
            }

            py += cellH;
        }
    }

    public final void paintWordAt(Graphics g, int x, int y)
    {
        if (wordPanel != null)
        {
            wordPanel.drawText(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final int handleInput(MainCanvas main, int keyBits)
    {
        if (main != null && MainCanvas.isPointerIn(originX, originY, gridWidth, gridHeight))
        {
            int px = MainCanvas.cursorX;
            int py = MainCanvas.cursorY;

            int cellW = gridWidth / columns;
            int cellH = gridHeight / rows;

            // Example: cells 32 by 40, touch 70 right and 90 below the origin gives row 2, column
            // 2, index 2 * 7 + 2 = 16 with 7 columns.
            int i = (py - originY) / cellH * columns + (px - originX) / cellW;

            // The last row is partial, so cells past the alphabet are ignored.
            if (i < alphabet.length())
            {
                cursor = i;

                // Touching an already-guessed letter only moves the cursor and falls through to
                // the key checks.
                if (!guessed[cursor])
                {
                    guessed[cursor] = true;
                    return guessLetter(alphabet.charAt(cursor));
                }
            }
        }

        // Keypad
        if ((keyBits & 0x804) != 0 && cursor > 0) cursor--;

        // Each mask tests two key bits; this and the preceding test move the cursor one letter
        // forward or back, stopping at either end without wrapping.
        if ((keyBits & 0x2008) != 0 && cursor < alphabet.length() - 1) cursor++;

        // These two move by a whole row and apply only when the target index stays inside the
        // alphabet.
        if ((keyBits & 0x201) != 0 && cursor >= columns) cursor -= columns;

        if ((keyBits & 0x8002) != 0 && cursor < alphabet.length() - columns) cursor += columns;

        if (main != null && MainCanvas.isSelectPressed() && !guessed[cursor])
        {
            guessed[cursor] = true;
            return guessLetter(alphabet.charAt(cursor));
        }

        // 0 means no letter was guessed this call; otherwise guessLetter's -1 or count is
        // returned.
        return 0;
    }

    final boolean isSolved()
    {
        return word.equals(pattern);
    }

    // -1 if the letter is not in the word, otherwise the number of revealed positions
    private int guessLetter(char letter)
    {
        // The cell flashes before the check, so misses flash too.
        highlightCell();

        if (word.indexOf(letter) < 0)
        {
            return -1;
        }

        char[] wordChars = word.toCharArray();
        char[] patternChars = pattern.toCharArray();

        int count = 0;

        for (int i = 0; i < patternChars.length; i++)
        {
            // Matches by exact char, so only letters spelled exactly as in alphabet reveal
            // anything.
            if (wordChars[i] == letter)
            {
                patternChars[i] = letter;
                count++;
            }
        }

        pattern = new String(patternChars);
        wordPanel.setText(pattern);

        return count;
    }

    private void highlightCell()
    {
        int x = cursor % columns;
        int y = cursor / columns;

        int cellW = gridWidth / columns;
        int cellH = gridHeight / rows;

        // One-shot highlight over the cursor cell
        highlight.startOnce(originX + x * cellW, originY + y * cellH, cellW, cellH, 500);
    }
}
