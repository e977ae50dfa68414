/*
 * Checks that Strage refuses to save once 250 pushed booleans fill its buffer: save reports
 * failure and no file appears.
 */
package jp.co.bririnix.android.connect.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StrageTest {
    @Test
    public void bufferWithNoRoomForTheCrcIsNotSaved() {
        Context context = RuntimeEnvironment.getApplication();
        Strage s = new Strage();
        s.init("full.bin");
        s.setContext(context);
        for (int i = 0; i < 250; i++) { // 250 bytes leave no room for the 8-byte CRC
            s.pushBoolean(true);
        }
        assertTrue(s.save()); // true: failed
        // The file is looked for where a save would put it, in the app's files directory.
        assertFalse(new File(context.getFilesDir(), "full.bin").exists());
    }
}
