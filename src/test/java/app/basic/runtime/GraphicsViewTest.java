/*
 * Checks the static drawing surface of GraphicsView under Robolectric's native graphics. Colours
 * set before or after building a 100x100 view reach lines, clears and rotated text, and getPixelAt
 * reads the pixels back. A bitmap too large to allocate leaves the view not ready and shows an
 * out-of-memory toast. The bitmap and bounds are static fields, so setUp nulls them before each
 * test.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsViewTest {
	@Before
	public void setUp() {
		GraphicsView.screenBitmap = null;
		GraphicsView.bounds = null;
	}

	/**
	 * Scans the whole 100x100 canvas, so it fits only views of that size; it checks that text drew
	 * some pixels without pinning where they are.
	 */
	private static int countPixels(int color) {
		int n = 0;
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 100; x++)
				if (GraphicsView.getPixelAt(x, y) == color) n++;
		return n;
	}

	@Test
	public void lineAndTextDrawInTheirColoursAndReadBack() {
		// the colour kept from an earlier view is the first view's paint too
		GraphicsView.alpha = 255;
		GraphicsView.red = 255;
		GraphicsView.green = 0;
		GraphicsView.blue = 0;
		new GraphicsView(RuntimeEnvironment.getApplication(), 100, 100);
		GraphicsView.setStrokeWidth(3);
		GraphicsView.drawLine(0, 10, 99, 10);
		assertEquals(Color.RED, GraphicsView.getPixelAt(50, 10));
		GraphicsView.setColor(255, 255, 255, 255, false);
		GraphicsView.clearCanvas();
		assertEquals(Color.WHITE, GraphicsView.getPixelAt(50, 10));
		// The first value acts as alpha here, since 100, 0, 0, 100 reads back as opaque blue;
		// setColor above took all four at 255 and gave white.
		GraphicsView.setColorPercent(100, 0, 0, 100, false);
		GraphicsView.drawLine(20, 0, 20, 99);
		assertEquals(Color.BLUE, GraphicsView.getPixelAt(20, 50));
		// With stroke width 3, the vertical line at x=20 does not reach x=23, so that pixel keeps
		// the white of the clear.
		assertEquals(Color.WHITE, GraphicsView.getPixelAt(23, 50));
		// x=100 is one past the right edge of the 100-wide bitmap, and getPixelAt answers 0 there
		// instead of throwing.
		assertEquals(0, GraphicsView.getPixelAt(100, 50));
		GraphicsView.drawRotatedText("WWW", 30, 60, 0, 3, 40, Typeface.DEFAULT_BOLD, Color.GREEN, 1);
		assertTrue(countPixels(Color.GREEN) > 50);
	}

	@Test
	public void bitmapTooLargeShowsOutOfMemory() {
		// A bitmap of 100000 by 100000 pixels cannot be allocated.
		new GraphicsView(RuntimeEnvironment.getApplication(), 100000, 100000);
		assertEquals("Out of memory", ShadowToast.getTextOfLatestToast());
		assertFalse(GraphicsView.isReady());
	}
}
