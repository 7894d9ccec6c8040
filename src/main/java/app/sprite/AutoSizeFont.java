package app.sprite;

import app.basic.runtime.FilePaths;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * A {@link BitmapFont} subclass that searches for the largest font size
 * at which the glyphs fit within a fixed cell, then renders all glyphs into
 * the atlas at that size.
 *
 * <p>The search starts at {@code textSize = 1} and increments by 2 px until
 * the bounds from {@link #measureBounds(android.text.TextPaint, float)} reach
 * the cell width or height, or the ceiling of 1 000 px is reached.
 *
 * <p>Rendering differs from {@link BitmapFont} in a few ways:
 * <ul>
 *   <li>Canvas clipping ({@link Canvas#clipRect}) is applied per cell.</li>
 *   <li>Anti-aliasing, sub-pixel positioning, and linear-text flags are all
 *       enabled.</li>
 *   <li>The bitmap is cleared with {@code eraseColor(0)} (fully transparent).</li>
 * </ul>
 *
 * @see BitmapFont
 */
public class AutoSizeFont extends BitmapFont {

    // ----------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------

    /**
     * Constructs a new {@code AutoSizeFont} and immediately renders the atlas.
     *
     * @param path       file-system path to a font file, or
     *                   {@code null} to use a built-in system font face
     * @param fontSize   character cell size in pixels
     * @param style      built-in font face: {@code 1} = normal, {@code 2} = bold,
     *                   {@code 3} = italic, {@code 4} = bold italic, anything else normal;
     *                   used when {@code path} is null or cannot be loaded
     * @param columns    number of columns in the bitmap grid
     * @param charSet    the full set of characters this atlas will contain, in grid order
     */
    public AutoSizeFont(String path, int fontSize, int style, int columns, String charSet) {
        // The superclass constructor calls buildBitmap, which dispatches to this override before
        // any field initialisers of this class would run.
        super(path, fontSize, style, columns, charSet);
    }

    // ----------------------------------------------------------
    // Bitmap construction
    // ----------------------------------------------------------

    /**
     * Renders the full character set at the largest size found to fit within the
     * cell defined by {@code fontSize}.
     *
     * <p>Compared with the parent class, this method additionally:
     * <ul>
     *   <li>Calls {@link #measureBounds(android.text.TextPaint, float)} to
     *       find the size for this particular font.</li>
     *   <li>Clips the canvas to each cell's rectangle before drawing
     *       a glyph.</li>
     *   <li>Stores per-glyph widths in {@link BitmapFont#charWidths} and
     *       calls {@link #setBitmap(Bitmap)} / {@link #setGrid(int, int)} once
     *       rendering is complete.</li>
     * </ul>
     *
     * @param path       path to a font file, or {@code null} for a system face
     * @param fontSize   character cell size in pixels (used as both width and height)
     * @param fontFaceStyle  built-in style (1=normal, 2=bold, 3=italic, 4=bold-italic, else normal)
     */
    @Override
    public void buildBitmap(String path, int fontSize, int fontFaceStyle) {
        this.cellSize = fontSize;

        // getRows depends on columns2 and charset, which the superclass constructor sets before
        // calling buildBitmap.
        int rows = this.getRows();

        int style = Typeface.NORMAL;
        if (fontFaceStyle == 1) {
            style = Typeface.NORMAL;
        } else if (fontFaceStyle == 2) {
            style = Typeface.BOLD;
        } else if (fontFaceStyle == 3) {
            style = Typeface.ITALIC;
        } else if (fontFaceStyle == 4) {
            style = Typeface.BOLD_ITALIC;
        } else {
            style = Typeface.NORMAL;
        }

        Typeface tf;

        try {
            tf = path != null
                    ? Typeface.createFromFile(FilePaths.toFullPath(path))
                    : Typeface.defaultFromStyle(style);
        } catch (Exception e) {
            tf = Typeface.defaultFromStyle(style);
        }

        Bitmap bmpTileset;

        try {
            bmpTileset = Bitmap.createBitmap(
                    fontSize * this.columns2,
                    fontSize * rows,
                    Bitmap.Config.ARGB_8888);

            // Starts from fully transparent pixels so only drawn glyphs are visible in the atlas.
            bmpTileset.eraseColor(0);
        } catch (Exception e) {
            GameLog.logWarning("AutoSizeFont bitmap could not be allocated, " + e);
            return;
        } catch (Error e) {
            GameLog.logWarning("AutoSizeFont bitmap could not be allocated, " + e);
            return;
        }

        bmpTileset.setDensity(Bitmap.DENSITY_NONE);

        Canvas canvas = new Canvas(bmpTileset);

        TextPaint paint = new TextPaint();
        paint.setTypeface(tf);
        // The search adjusts a separate paint so the final drawing paint only receives the chosen
        // size.
        TextPaint testPaint = new TextPaint(paint);

        Rect prevBounds;
        prevBounds = measureBounds(testPaint, 1);

        float textSize = 1;

        // Work out largest size
        float candidate = 1;
        // Grows the size in 2 px steps while both the "W" width and the charset height stay under
        // the cell, capped at 1000.
        while (prevBounds.width() < fontSize
                && prevBounds.height() < fontSize
                && candidate < 1000) {
            float next = Math.min(candidate + 2, 1000);

            testPaint.setTextSize(next);

            prevBounds = measureBounds(testPaint, next);
            // textSize trails candidate by one step, so the chosen size is the last one measured
            // as fitting; a 32 px cell whose bounds first reach 32 at size 35 yields 33.
            textSize = candidate;
            candidate = next;
        }

        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setLinearText(true);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(255, 255, 255, 255);
        paint.setTextAlign(Paint.Align.LEFT);

        this.charWidths = new float[this.charset.length()];

        // Placing the baseline one descent above the cell bottom keeps descenders inside the cell.
        int baseline = Math.round(cellSize - paint.getFontMetrics().descent);

        Rect bounds     = new Rect();

        Rect clipRect;
        clipRect = new Rect(0, 0, fontSize, fontSize);
        int col = 0;

        float penX = 0;

        for (int i = 0; i < this.charset.length(); i++) {
            String ch = this.charset.substring(i, i + 1);

            if (ch.equals(" ")) {
                // Integer division: a 30 px cell gives a space width of 7, not 7.5.
                charWidths[i] = fontSize / 4;
                // Space has no text bounds, so bounds are filled with its fixed width to avoid
                // keeping the previous glyph's values.
                bounds.right = bounds.bottom = Math.round(charWidths[i]);
            } else {
                paint.getTextBounds(ch, 0, 1, bounds);
                charWidths[i] = bounds.right;
            }

            // The clip is this cell alone, so wide glyphs cannot bleed into neighbouring cells.
            canvas.save();
            canvas.clipRect(clipRect);
            canvas.drawText(ch, penX, baseline, paint);
            canvas.restore();

            penX += fontSize;
            // The clip moves with the pen so it always covers the cell being drawn.
            clipRect.offset(fontSize, 0);

            col++;

            if (col >= this.columns2) {
                col = 0;
                baseline += fontSize;
                penX = 0;
                // After the row wraps, the clip drops one row and returns to column 0.
                clipRect.offset(0, fontSize);
                clipRect.left  = 0;
                clipRect.right = fontSize;
            }
        }

        canvas.save();
        setBitmap(bmpTileset);
        setGrid(columns2, this.getRows());
    }

    // ----------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------

    /**
     * Measures the glyph bounds at a given text size, using the capital "W"
     * for horizontal bounds and the full charset string for the height.
     *
     * <p>A copy of {@code paint} is used so that the caller's {@link TextPaint}
     * is not modified by the test size.
     *
     * @param paint    the {@link TextPaint} whose typeface should be measured
     * @param textSize the candidate text-size in pixels to evaluate
     * @return a {@link Rect} whose horizontal bounds are those of "W" and whose
     *         {@code height()} is the height of the whole charset
     */
    public final Rect measureBounds(TextPaint paint, float textSize) {
        // Works on a copy so the caller's paint keeps its own text size.
        TextPaint boundPaint = new TextPaint(paint);

        Rect bounds = new Rect();
        Rect fitBounds = new Rect();
        boundPaint.setTextSize(textSize);
        // "W" stands in for the widest glyph when checking the horizontal fit.
        boundPaint.getTextBounds("W", 0, 1, bounds);
        // Set largest letter width
        fitBounds.left = bounds.left;
        fitBounds.right = bounds.right;
        // Now find max height
        boundPaint.getTextBounds(this.charset, 0, this.charset.length(), bounds);
        // Top is fixed at 0, so height() returns the charset's full vertical extent.
        fitBounds.top = 0;
        fitBounds.bottom = bounds.height();
        return fitBounds;
    }
}
