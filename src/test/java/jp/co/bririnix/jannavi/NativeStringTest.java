/*
 * Renders text to PNG through NativeString's static font state and decodes the bytes to check
 * their pixels and sizes. The setters fix the font, the size, red as the main color and blue as
 * the sub color before any drawing. _GetFontDataSize then draws a string and returns the PNG's
 * length, and _GetFontData hands back those bytes, so the two are called in that order. _SetString
 * writes such an image to a cache file named after its key, and _DelString removes it.
 */
package jp.co.bririnix.jannavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import jp.co.bririnix.JannaviConnect.JannaviStart;
import jp.co.bririnix.jannavi.pointpurchase_v3.PointPurchaseManager;

// Text is drawn only in the native graphics mode.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NativeStringTest {
    @After
    public void tearDown() {
        // Clears the manager instance left by the activity, so it doesn't carry over into the next
        // test.
        PointPurchaseManager.clearInstance();
    }

    /**
     * Looks for an exact ARGB match. Antialiased edges don't match, so a hit needs at least one
     * fully colored pixel.
     */
    private static boolean hasPixel(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void textBecomesPngWithShadowAndCacheFile() throws Exception {
        JannaviStart activity = Robolectric.buildActivity(JannaviStart.class).setup().get();
        NativeString._SetFontName();
        NativeString._SetFontSize(40);
        NativeString._SetFontColor(255, 0, 0, 255);
        NativeString._SetFontSubColor(0, 0, 255, 255);
        assertEquals(40, NativeString._GetFontSize());
        assertTrue(NativeString._GetAscenderSize() > 0 && NativeString._GetDescenderSize() > 0);

        // true turns the shadow on, drawn in the sub color, which is why blue must appear here and
        // is absent once the flag is false.
        int size = NativeString._GetFontDataSize("HI", true);
        byte[] png = NativeString._GetFontData();
        assertEquals(size, png.length);
        Bitmap one = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(hasPixel(one, Color.RED) && hasPixel(one, Color.BLUE));

        // Two master lines and a sub line, separated by the written sequences \n and \t.
        NativeString._GetFontDataSize("HI\\nHI\\tHI", false);
        png = NativeString._GetFontData();
        Bitmap three = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Without the shadow each line is one pixel shorter and narrower than the shadowed single
        // line. If that line is 50 high, the three plain lines stack to 3 × 49 = 147.
        assertEquals(3 * (one.getHeight() - 1), three.getHeight());
        assertEquals(one.getWidth() - 1, three.getWidth()); // the longest line, not their sum
        assertFalse(hasPixel(three, Color.BLUE));

        // Empty and null text still produce a non-empty PNG rather than a size of 0.
        assertTrue(NativeString._GetFontDataSize("", false) > 0 && NativeString._GetFontDataSize(null, false) > 0);

        String path = NativeString._SetString("label", "HI", false);
        File file = new File(activity.getCacheDir(), "label.png");
        assertEquals(file.getPath(), path);
        byte[] saved = Files.readAllBytes(file.toPath());
        Bitmap savedBitmap = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // Saved with the shadow off, the image is one pixel shorter than the shadowed one.
        assertEquals(one.getHeight() - 1, savedBitmap.getHeight());
        NativeString._DelString("label");
        assertFalse(file.exists());
    }
}
