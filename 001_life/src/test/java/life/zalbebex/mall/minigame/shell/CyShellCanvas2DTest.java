package life.zalbebex.mall.minigame.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** CyShellCanvas2D as the engine draws with it, on Robolectric's native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CyShellCanvas2DTest {

    /** The straight RGBA of one pixel. */
    private static int[] pixel(int id, int x, int y) {
        byte[] px = CyShellCanvas2D.getPixels(id);
        // Pixels are row-major RGBA at 4 bytes each. On an 8-wide canvas, (5,1) starts at
        // (1*8+5)*4 = 52.
        int i = (y * CyShellCanvas2D.getSize(id)[0] + x) * 4;
        // & 0xff turns signed bytes into 0..255.
        return new int[] {px[i] & 0xff, px[i + 1] & 0xff, px[i + 2] & 0xff, px[i + 3] & 0xff};
    }

    /** How many pixels in the rectangle are not fully transparent. */
    private static int inked(int id, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += pixel(id, x, y)[3] != 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void fillAndClearReadBackAsStraightRgba() {
        int id = CyShellCanvas2D.create(8, 4);
        CyShellCanvas2D.fillRect(id, 0, 0, 4, 4, 0xFF336699);
        // A half-alpha colour read back as straight RGBA can be off by a little, so pixel (5,1) is
        // checked against ranges.
        CyShellCanvas2D.fillRect(id, 4, 0, 4, 4, 0x80FF8000);
        assertArrayEquals(new int[] {0x33, 0x66, 0x99, 0xFF}, pixel(id, 1, 1));
        int[] half = pixel(id, 5, 1);
        assertEquals(0x80, half[3]);
        assertTrue(half[0] >= 0xFD && half[1] >= 0x7E && half[1] <= 0x81 && half[2] == 0);

        // clearRect zeroes all four channels only inside the rect: x 0..1 is cleared and x 3 is
        // kept.
        CyShellCanvas2D.clearRect(id, 0, 0, 2, 4);
        assertArrayEquals(new int[] {0, 0, 0, 0}, pixel(id, 1, 1));
        assertArrayEquals(new int[] {0x33, 0x66, 0x99, 0xFF}, pixel(id, 3, 1));
        assertArrayEquals(new int[] {8, 4}, CyShellCanvas2D.getSize(id));
        CyShellCanvas2D.destroy(id);
        // A destroyed id gives null pixels.
        assertEquals(null, CyShellCanvas2D.getPixels(id));
    }

    @Test
    public void textFollowsFontAlignAndBaseline() {
        int id = CyShellCanvas2D.create(100, 60);
        CyShellCanvas2D.setState(id, "20px sans-serif", Color.BLACK, Color.BLACK, "left", "top", 1f, "miter");
        float[] small = CyShellCanvas2D.measureText(id, "MMMM");
        // The bold 2.5em font must measure over 1.8 times the 20px one in the first two returned
        // values.
        CyShellCanvas2D.setState(id, "bold 2.5em sans-serif", Color.BLACK, Color.BLACK, "right", "top", 1f, "round");
        float[] big = CyShellCanvas2D.measureText(id, "MMMM");
        assertTrue(small[0] > 0 && small[1] > 0 && small[2] > 0);
        assertTrue(big[0] > small[0] * 1.8f);
        assertTrue(big[1] > small[1] * 1.8f);

        // Right-aligned at x=50 with a top baseline at y=0: ink left of x=50, below the top edge.
        CyShellCanvas2D.setState(id, "20px sans-serif", Color.BLACK, Color.BLACK, "right", "top", 1f, "miter");
        CyShellCanvas2D.fillText(id, "MMMM", 50, 0);
        // Right alignment at x=50 with a top baseline at y=0 keeps ink left of x=50 and within the
        // top 30 rows.
        assertTrue(inked(id, 0, 0, 50, 30) > 50);
        assertEquals(0, inked(id, 51, 0, 100, 60));
        assertEquals(0, inked(id, 0, 30, 100, 60));

        // With the alphabetic baseline at y=0 the glyphs stand above the canvas.
        int other = CyShellCanvas2D.create(100, 60);
        CyShellCanvas2D.setState(other, "20px sans-serif", Color.BLACK, Color.BLACK, "left", "alphabetic", 1f, "miter");
        CyShellCanvas2D.fillText(other, "MMMM", 0, 0);
        assertEquals(0, inked(other, 0, 0, 100, 60));
    }

    @Test
    public void parseColorForms() {
        // Short hex expands per digit. 8-digit hex ends in alpha (#11223380 gives 0x80112233).
        // Percent, rgba alpha and values over 255 map to 0x80, 0x80 and 0xFF. Unknown or null
        // gives black.
        assertEquals(0xFFFF8800, CyShellCanvas2D.parseColor("#f80"));
        assertEquals(0xFF112233, CyShellCanvas2D.parseColor("#112233"));
        assertEquals(0x80112233, CyShellCanvas2D.parseColor("#11223380"));
        assertEquals(0xFFFF0000, CyShellCanvas2D.parseColor("rgb(255, 0, 0)"));
        assertEquals(0x800000FF, CyShellCanvas2D.parseColor("rgba(0,0,255,0.5)"));
        assertEquals(0xFF800000, CyShellCanvas2D.parseColor("rgb(50%,0,0)"));
        assertEquals(0xFF00FF00, CyShellCanvas2D.parseColor("rgb(0,300,0)"));
        assertEquals(Color.RED, CyShellCanvas2D.parseColor("red"));
        assertEquals(Color.TRANSPARENT, CyShellCanvas2D.parseColor("transparent"));
        assertEquals(Color.BLACK, CyShellCanvas2D.parseColor("not-a-colour"));
        assertEquals(Color.BLACK, CyShellCanvas2D.parseColor(null));
    }

    @Test
    public void registerFontWithMissingFileGivesEmpty() {
        // A missing font file gives an empty string rather than an exception.
        assertEquals("", CyShellCanvas2D.registerFont("/no/such/font.ttf"));
    }
}
