/*
 * Checks two TQUIZApplication helpers: the checksum computed over a preferences file, and the
 * mapping from language codes to two-letter codes.
 */
package angel.tantrix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import support.AppTestCase;

import org.junit.Test;

public class PreferencesRulesTest extends AppTestCase {

    @Test
    public void theChecksumCoversTheValuesButNotItself() {
        TQUIZApplication app = TQUIZApplication.getInstance();
        SharedPreferences a = app.getSharedPreferences("a", Context.MODE_PRIVATE);
        a.edit().putString("x", "1").putInt("y", 2).commit();
        String sum = app.computeChecksum(a);
        // Writing the CHECK_SUM key leaves the sum unchanged, so a file can hold its own checksum;
        // changing any other value, as with y below, changes it.
        a.edit().putString(PropertyTags.CHECK_SUM.toString(), "anything").commit();
        assertEquals(sum, app.computeChecksum(a));
        a.edit().putInt("y", 3).commit();
        assertNotEquals(sum, app.computeChecksum(a));
        assertEquals(32, sum.length());
    }

    @Test
    public void languageCodesBecomeTwoLettersWithEnglishForTheUnknown() {
        Context app = TQUIZApplication.getInstance();
        // A known three-letter code maps to two letters, deu and null both fall back to en, and an
        // already two-letter fr passes through.
        assertEquals("ar", TQUIZApplication.toTwoLetterCode(app, "ara"));
        assertEquals("en", TQUIZApplication.toTwoLetterCode(app, "deu"));
        assertEquals("fr", TQUIZApplication.toTwoLetterCode(app, "fr"));
        assertEquals("en", TQUIZApplication.toTwoLetterCode(app, null));
    }
}
