/*
 * Checks that a JSONParam built from an HTML maintenance page gives null both for a top-level
 * object and for a nested field lookup.
 */
package jp.co.bririnix.android.connect.net;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParamTest {
    @Test
    public void answerThatIsNotJsonReadsAsMissing() {
        JSONParam json = new JSONParam("<html>maintenance</html>");
        assertNull(json.getJSONObject("productData"));
        assertNull(json.getResponseData("productData", 0, "productCode"));
    }
}
