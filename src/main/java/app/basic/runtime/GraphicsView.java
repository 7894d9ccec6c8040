/*
 * Keeps the drawing state of the program's graphics screen in static fields shared by all calls.
 * This state covers a screen bitmap shown by the view, the bitmap currently drawn into with its
 * canvas, one paint holding color, style and stroke width, and scale factors from program units to
 * device pixels. The constructor sizes the screen bitmap and makes it the target, and
 * setDrawingCanvas switches drawing to another bitmap and back. Drawing methods check isReady and
 * do nothing until bitmap, canvas and paint all exist.
 */
package app.basic.runtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

@SuppressLint("ViewConstructor")
public class GraphicsView extends View {

    /**
     * Canvas over drawingBitmap, replaced each time the drawing target changes.
     */
    public static Canvas canvas = null;

    public static final Paint bitmapPaint = new Paint();

    /**
     * Bitmap that drawing calls write into: the screen bitmap, or one given to setDrawingCanvas.
     */
    public static Bitmap drawingBitmap = null;

    /**
     * Program units to device pixels along x; setDrawingCanvas resets it to 1.
     */
    public static float scaleX = 1.0f;

    /**
     * Bitmap shown by onDraw. It outlives a single view and is recreated only when the requested
     * size differs.
     */
    public static Bitmap screenBitmap = null;

    /**
     * Factor applied to text sizes and stroke widths before rounding.
     */
    public static float fontScale = 1.0f;

    public static float scaleY = 1.0f;
    public static double axisMinX = 0.0d;
    public static double axisMaxX = 100.0d;

    public static double axisMinY = 0.0d;

    public static double axisMaxY = 100.0d;
    /**
     * Device stroke width last applied; 0 draws hairlines.
     */
    public static float strokeWidth = 0.0f;

    public static Paint paint = null;

    public static String axisLabelX = null;

    /**
     * Whether the current paint uses the XOR transfer mode.
     */
    public static boolean xorMode = false;

    public static String axisLabelY = null;

    /**
     * Last color components, reapplied whenever the paint is rebuilt.
     */
    public static int alpha = 255;

    public static int red = 255;

    public static int green = 255;

    public static int blue = 255;

    /**
     * Created once from the first canvas, with right and bottom at its last pixel column and row.
     */
    public static Rect bounds = null;

    public static boolean isReady() {
        return drawingBitmap != null && canvas != null && paint != null;
    }

    /**
     * Components are truncated to int. The paint is rebuilt only when XOR mode changes, because
     * the transfer mode lives on the Paint. A rebuilt paint starts with the default style, so an
     * earlier setFill is lost.
     */
    public static void setColor(double a, double r, double g, double b, boolean xor) {
        if (isReady()) {
            alpha = (int) a;
            red = (int) r;
            green = (int) g;
            blue = (int) b;
            if (paint == null || xor != xorMode) {
                paint = new Paint();
                if (xor) {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
                }
                xorMode = xor;
            }
            paint.setARGB(alpha, red, green, blue);
            paint.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Same as setColor, with each component given in percent.
     */
    public static void setColorPercent(double a, double r, double g, double b, boolean xor) {
        // Percent is rounded to 0 to 255: 100 gives 255, 20 gives (int)(50.99 + 0.5) = 51, 0 gives
        // 0.
        setColor((int) ((a * 2.55d) + 0.5d), (int) ((r * 2.55d) + 0.5d), (int) ((g * 2.55d) + 0.5d), (int) ((b * 2.55d) + 0.5d), xor);
    }

    public static void clearCanvas() {
        if (isReady()) {
            // Replaces every pixel of the drawing bitmap, alpha included, with the current color.
            drawingBitmap.eraseColor(Color.argb(alpha, red, green, blue));
        }
    }

    public static void setFill(int fill) {
        Paint.Style style;
        if (isReady()) {
            // Value 1 fills shapes; any other value draws outlines only.
            if (fill == 1) {
                style = Paint.Style.FILL;
            } else {
                style = Paint.Style.STROKE;
            }
            paint.setStyle(style);
        }
    }

    public static void setStrokeWidth(float width) {
        if (isReady()) {
            // Scaled and rounded like a font size: 2.4 at fontScale 1 gives 2. Any result of 1 or
            // less becomes 0.
            strokeWidth = toDeviceFontSize(width);
            // widths up to one pixel are drawn as hairlines
            if (strokeWidth <= 1.0f) {
                strokeWidth = 0.0f;
            }
            paint.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Scales and rounds to a whole pixel: y 10.3 at scaleY 2 gives (int)(20.6 + 0.5) = 21.
     */
    public static float toDeviceY(float y) {
        return (int) ((y * scaleY) + 0.5f);
    }

    public static float toDeviceX(float x) {
        return (int) ((x * scaleX) + 0.5f);
    }

    public static float toDeviceFontSize(float size) {
        return (int) ((size * fontScale) + 0.5f);
    }

    public static double getRelScaleX() {
        return scaleX;
    }

    public static double getRelScaleY() {
        return scaleY;
    }

    public static double getUnscaledWidth() {
        if (!isReady()) {
            return 0.0d;
        }
        return canvas.getWidth();
    }

    public static double getUnscaledHeight() {
        if (!isReady()) {
            return 0.0d;
        }
        return canvas.getHeight();
    }

    public static double getScaledWidth() {
        if (!isReady()) {
            return 0.0d;
        }
        // Width in program units, rounded: a 1080 pixel canvas at scaleX 2 gives 540.
        return (int) ((canvas.getWidth() / scaleX) + 0.5d);
    }

    public static double getScaledHeight() {
        if (!isReady()) {
            return 0.0d;
        }
        return (int) ((canvas.getHeight() / scaleY) + 0.5d);
    }

    public static double getScaledMaxX() {
        if (!isReady()) {
            return 0.0d;
        }
        // Largest program coordinate still on the canvas: 1080 pixels at scale 2 gives (int)(1079
        // / 2 + 0.5) = 540.
        return (int) (((canvas.getWidth() - 1) / scaleX) + 0.5d);
    }

    public static double getScaledMaxY() {
        if (!isReady()) {
            return 0.0d;
        }
        return (int) (((canvas.getHeight() - 1) / scaleY) + 0.5d);
    }

    public static void drawLine(float x1, float y1, float x2, float y2) {
        if (isReady()) {
            canvas.drawLine(toDeviceX(x1), toDeviceY(y1), toDeviceX(x2), toDeviceY(y2), paint);
        }
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Text gets its own antialiased paint, so the shared drawing paint keeps its settings. Style 1
     * fills glyphs; any other value strokes them.
     */
    public static Paint createPaint(float size, Typeface typeface, int color, int style) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(toDeviceFontSize(size));
        textPaint.setColor(color);
        textPaint.setStyle(style != 0 ? style == 1 ? Paint.Style.FILL : Paint.Style.STROKE : Paint.Style.STROKE);
        return textPaint;
    }

    /**
     * Draws text along a line through (x, y) at the given angle; align 1 centers,
     * 3 starts and 5 ends the text at the point, any other value draws nothing.
     */
    public static void drawRotatedText(String text, float x, float y, float angle, int align, float size, Typeface typeface, int color, int style) {
        if (isReady()) {
            float deviceX = toDeviceX(x);
            float deviceY = toDeviceY(y);
            Paint textPaint = createPaint(size, typeface, color, style);
            Path path = new Path();
            double radians = Math.toRadians(angle);
            // The path extends 5000 device pixels from the point, or 2500 each way when centered.
            // For end alignment it runs toward the point from behind and ends there, with the text
            // right-aligned at that end.
            if (align != 1) {
                if (align != 3) {
                    if (align != 5) {
                        return;
                    }
                    path.moveTo((float) ((Math.cos(radians - Math.PI) * 5000.0d) + deviceX), (float) ((Math.sin(radians - Math.PI) * 5000.0d) + deviceY));
                    path.lineTo(deviceX, deviceY);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                } else {
                    path.moveTo(deviceX, deviceY);
                    path.lineTo((float) ((Math.cos(radians) * 5000.0d) + deviceX), (float) ((Math.sin(radians) * 5000.0d) + deviceY));
                    textPaint.setTextAlign(Paint.Align.LEFT);
                }
            } else {
                path.moveTo((float) ((Math.cos(radians - Math.PI) * 2500.0d) + deviceX), (float) ((Math.sin(radians - Math.PI) * 2500.0d) + deviceY));
                path.lineTo((float) ((Math.cos(radians) * 2500.0d) + deviceX), (float) ((Math.sin(radians) * 2500.0d) + deviceY));
                textPaint.setTextAlign(Paint.Align.CENTER);
            }
            canvas.drawTextOnPath(text, path, 0.0f, 0.0f, textPaint);
        }
    }

    public static int getPixelAt(float x, float y) {
        int pixel = 0;
        if (!isReady()) {
            return 0;
        }
        try {
            // Reads from the current drawing bitmap, which after setDrawingCanvas may be an
            // off-screen bitmap rather than the screen.
            pixel = drawingBitmap.getPixel((int) toDeviceX(x), (int) toDeviceY(y));
        } catch (Exception e) {
            // points outside the bitmap read as 0
        }
        return pixel;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The parameter shadows the static canvas field. Only the screen bitmap is shown here,
        // never an off-screen drawing target.
        if (canvas != null && screenBitmap != null) {
            canvas.drawBitmap(screenBitmap, 0.0f, 0.0f, bitmapPaint);
        }
    }

    public GraphicsView(Context context, int width, int height) {
        super(context);
        try {
            strokeWidth = 0.0f;
            xorMode = false;
            paint = new Paint();
            // A screen bitmap of matching size is reused, so its pixels survive into a new view; a
            // different size allocates a new one.
            if (screenBitmap == null) {
                screenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else if (screenBitmap.getWidth() != width || screenBitmap.getHeight() != height) {
                screenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Asks for the old bitmap's memory to be collected before further allocation.
                System.gc();
            }
            drawingBitmap = screenBitmap;
            canvas = new Canvas(screenBitmap);
            // Applies the stored color to the new paint, so color persists across views while XOR
            // mode and stroke width reset.
            setColor(alpha, red, green, blue, false);
            if (bounds == null) {
                bounds = new Rect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1);
            }
            setHorizontalFadingEdgeEnabled(false);
            setVerticalFadingEdgeEnabled(false);
        } catch (Exception e) {
            Log.e("GraphicsView", "GraphicsView() - " + e.toString());
            Toast.makeText(context, getResources().getString(ErrorCode.ERR_OUTOFMEMORY), Toast.LENGTH_LONG).show();
            screenBitmap = null;
            canvas = null;
            drawingBitmap = null;
        } catch (Error e2) {
            Log.e("GraphicsView", "GraphicsView() - " + e2.toString());
            Toast.makeText(context, getResources().getString(ErrorCode.ERR_OUTOFMEMORY), Toast.LENGTH_LONG).show();
            screenBitmap = null;
            canvas = null;
            drawingBitmap = null;
        }
    }

    /**
     * Draws into the given bitmap from now on, or back into the screen bitmap for null.
     */
    public static void setDrawingCanvas(Bitmap bitmap) {
        // Every target switch resets scale, stroke width and XOR mode, and keeps only the color.
        scaleX = 1.0f;
        fontScale = 1.0f;
        scaleY = 1.0f;
        strokeWidth = 0.0f;
        xorMode = false;
        paint = new Paint();
        setColor(alpha, red, green, blue, false);
        if (bitmap != null) {
            drawingBitmap = bitmap;
            canvas = new Canvas(bitmap);
            return;
        }
        Bitmap screen = screenBitmap;
        // Without a screen bitmap, drawing stays disabled until a view creates one.
        if (screen == null) {
            canvas = null;
            drawingBitmap = null;
            return;
        }
        canvas = new Canvas(screen);
        drawingBitmap = screenBitmap;
    }
}
