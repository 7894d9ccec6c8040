package app.sprite;

import app.basic.runtime.FilePaths;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * A {@link Tileset} subclass that renders a fixed {@link String} character set
 * into a grid bitmap using the device's native text rendering at construction
 * time.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>{@link #buildBitmap}: invoked by the constructor to rasterise every
 *       character in {@link #charset} into a grid of equal-sized cells on a
 *       single {@link Bitmap}, recording each glyph's width in
 *       {@link #charWidths}.</li>
 *   <li>{@link #indexOfChar(String)}: maps a single-character string to its
 *       position in {@link #charset}.</li>
 *   <li>{@link #measureWidth(String)}: sums per-character widths to
 *       give the rendered pixel width of an arbitrary string.</li>
 * </ul>
 *
 * <p>Character sets can be built from a bitmask via {@link #charsetFor(int)}.
 *
 * @see Tileset
 * @see AutoSizeFont
 */
public class BitmapFont extends Tileset {

    /**
     * The ordered string of characters this font atlas contains.
     * Defaults to all printable ASCII; replaced by the constructor's character set.
     */
    public String charset = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,.;:?!@#$%^&*()-+=<>{}[]\\\"'`~|";

    /**
     * Width (and height) of each character cell in pixels.
     * Equals {@code fontSize} as passed to the constructor.
     */
    public float cellSize;

    /** Number of columns in the bitmap grid. */
    public int columns2;

    /**
     * Width of each character in pixels, indexed by the character's position
     * in {@link #charset}.
     */
    public float[] charWidths;

    // ----------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------

    /**
     * Constructs a new {@code BitmapFont} and immediately renders the atlas.
     *
     * @param path       file-system path to a font file, or
     *                   {@code null} to use a built-in system font face
     * @param fontSize   size of each character cell in pixels
     * @param style      built-in font face: {@code 1} = normal, {@code 2} = bold,
     *                   {@code 3} = italic, {@code 4} = bold italic, anything else normal;
     *                   used when {@code path} is null or cannot be loaded
     * @param columns    number of columns in the bitmap grid
     * @param charSet    the full set of characters this atlas will contain, in grid order
     */
    public BitmapFont(String path, int fontSize, int style, int columns, String charSet) {
        this.columns2 = columns;
        this.charset = charSet;
        this.buildBitmap(path, fontSize, style);
    }

    // ----------------------------------------------------------
    // Static helpers
    // ----------------------------------------------------------

    /**
     * Returns a character set string based on the supplied flags bitmask.
     *
     * <ul>
     *   <li>bit 0: digits {@code 0-9}</li>
     *   <li>bit 1: uppercase letters {@code A-Z}</li>
     *   <li>bit 2: lowercase letters {@code a-z}</li>
     *   <li>bit 3: space character (appended at the end)</li>
     *   <li>bit 4: common punctuation {@code ,.;:?!@#$%^&*()-+=}</li>
     *   <li>bit 5: extended symbols {@code <>{}[]\"'`~|}</li>
     * </ul>
     *
     * @param flags bitmask controlling which character ranges to include
     * @return the constructed character set string, or {@code ""} when no bits are set
     */
    public static String charsetFor(int flags) {

        String chars = "";

        // Bits are tested in a fixed order, so the result's order (and thus atlas cell positions)
        // is independent of how flags are combined.
        if ((flags & 1) != 0) {
            chars += "0123456789";
        }

        if ((flags & 2) != 0) {
            chars += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        }

        if ((flags & 4) != 0) {
            chars += "abcdefghijklmnopqrstuvwxyz";
        }

        if ((flags & 16) != 0) {
            chars += ",.;:?!@#$%^&*()-+=";
        }

        if ((flags & 32) != 0) {
            chars += "<>{}[]\\\"'`~|";
        }

        // Space is appended last, after all other groups, whatever its bit position.
        if ((flags & 8) != 0) {
            chars += " ";
        }

        return chars;
    }

    // ----------------------------------------------------------
    // Lookup
    // ----------------------------------------------------------

    /**
     * Returns the index of {@code ch} within {@link #charset}.
     *
     * @param ch a single-character string to look up
     * @return the zero-based grid index, or {@code -1} if the character is not in the set
     */
    public int indexOfChar(String ch) {
        // String.indexOf finds the first occurrence, so a duplicate character always maps to its
        // first cell.
        return charset.indexOf(ch);
    }

    // ----------------------------------------------------------
    // Bitmap construction
    // ----------------------------------------------------------

    /**
     * Renders the full character set into a single bitmap grid and stores it via
     * {@link #setBitmap(Bitmap)} and {@link #setGrid(int, int)}.
     * Also populates {@link #charWidths} with each glyph's right bound.
     *
     * <p>Space glyphs get a fixed width of {@code cellSize / 4}; rows wrap at
     * {@link #columns2}.
     *
     * @param path       path to a font file, or {@code null} for a system face
     * @param fontSize   character cell size in pixels (width = height)
     * @param fontStyle  built-in style (1=normal, 2=bold, 3=italic, 4=bold-italic, else normal)
     */
    public void buildBitmap(String path, int fontSize, int fontStyle) {
        this.cellSize = fontSize;

        // Rounds up so a partial last row still gets cells; 95 characters at 16 columns gives 6
        // rows.
        int rows = (int) Math.ceil((float) this.charset.length() / (float) this.columns2);

        int style = Typeface.NORMAL;

        // Maps the 1-based style argument onto the 0-3 Typeface style constants; any other value
        // falls back to normal.
        if (fontStyle == 1) {
            style = Typeface.NORMAL;
        } else if (fontStyle == 2) {
            style = Typeface.BOLD;
        } else if (fontStyle == 3) {
            style = Typeface.ITALIC;
        } else if (fontStyle == 4) {
            style = Typeface.BOLD_ITALIC;
        } else {
            style = Typeface.NORMAL;
        }

        Typeface tf;

        try {
            // A font file that fails to load falls back to the system face of the requested style
            // instead of failing construction.
            tf = path != null ? Typeface.createFromFile(FilePaths.toFullPath(path)) : Typeface.defaultFromStyle(style);
        } catch (Exception e) {
            tf = Typeface.defaultFromStyle(style);
        }

        Bitmap bmpTileset;

        try {
            // Allocation failure, including OutOfMemoryError, is logged and returns with no bitmap,
            // grid or charWidths set, so later width lookups must tolerate a null array.
            bmpTileset = Bitmap.createBitmap(
                    (int) this.cellSize * this.columns2,
                    (int) this.cellSize * rows,
                    Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            GameLog.logWarning("BitmapFont bitmap could not be allocated, " + e);
            return;
        } catch (Error e) {
            GameLog.logWarning("BitmapFont bitmap could not be allocated, " + e);
            return;
        }

        // DENSITY_NONE keeps the atlas from being rescaled to the screen density, so cell
        // coordinates stay exact pixels.
        bmpTileset.setDensity(Bitmap.DENSITY_NONE);

        Canvas canvas = new Canvas(bmpTileset);
        Paint paint = new Paint();
        paint.setTypeface(tf);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(255, 255, 255, 255);

        this.charWidths = new float[this.charset.length()];

        // cellSize equals fontSize here, so this offset is always 0 and glyphs start at the cell's
        // left edge.
        float penX = (int) (cellSize - fontSize) / 2; // center in cell
        // The baseline sits a quarter cell above the cell bottom to leave room for descenders; a
        // 32 px cell puts it at 24.
        int baseline = (int) cellSize - ((int) cellSize / 4);

        Rect bounds = new Rect();
        int col = 0;
        int maxGlyphHeight = 0;

        for (int i = 0; i < this.charset.length(); i++) {
            String ch;
            ch = this.charset.substring(i, i + 1);

            // Space has empty text bounds, so it is given a fixed quarter-cell advance instead of
            // a measured width.
            if (ch.equals(" ")) {
                charWidths[i] = cellSize / 4;
            } else {
                paint.getTextBounds(ch, 0, 1, bounds);
                charWidths[i] = bounds.right;
            }

            // For a space, bounds still hold the previous glyph's values, so the height check
            // re-counts that glyph.
            if (bounds.bottom - bounds.top > maxGlyphHeight) {
                maxGlyphHeight = bounds.bottom - bounds.top;
            }

            canvas.drawText(ch, penX, baseline, paint);
            penX += cellSize;
            col++;

            // Wrapping moves both pen and baseline, so glyph i lands in cell (i % columns2, i /
            // columns2), matching the grid passed to setGrid.
            if (col >= columns2) {
                col = 0;
                penX = (int) (cellSize - fontSize) / 2;
                baseline += (int) cellSize;
            }
        }

        canvas.save();

        setBitmap(bmpTileset);
        setGrid(columns2, rows);
    }

    // ----------------------------------------------------------
    // Metrics
    // ----------------------------------------------------------

    /**
     * Returns the total rendered pixel width of {@code str} by summing each
     * character's width as recorded during {@link #buildBitmap}.
     *
     * @param str the string to measure; may be empty
     * @return accumulated pixel width of all characters in {@code str}
     */
    public float measureWidth(String str) {
        float totalWidth = 0;

        int len = str.length();

        // Each character is measured on its own; characters missing from the charset add 0 rather
        // than failing.
        for (int i = 0; i < len; i++) {
            String ch;
            ch = str.substring(i, i + 1);
            totalWidth += getCharWidth(ch);
        }

        return totalWidth;
    }

    /**
     * Returns the stored width for a single character.
     *
     * @param ch a single-character string
     * @return width in pixels, or {@code 0} if the character is not found
     */
    public float getCharWidth(String ch) {
        int idx = indexOfChar(ch);

        // The upper-bound check guards against a charset longer than charWidths; a font whose
        // bitmap could not be allocated has no charWidths and measures 0.
        if (charWidths == null || idx < 0 || idx >= this.charset.length()) {
            return 0;
        }

        return charWidths[idx];
    }

    /**
     * Returns the number of rows in the bitmap grid, computed from the charset
     * length and {@link #columns2}.
     *
     * @return row count
     */
    public int getRows() {
        // Must match the row count used in buildBitmap so the grid and bitmap stay consistent.
        return (int) Math.ceil((float) this.charset.length() / (float) this.columns2);
    }
}
