/*
 * Checks that replaceAll resumes scanning after each inserted replacement.
 */
package messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MsnUtilsTest {

    @Test(timeout = 5000)
    public void replaceAllResumesAfterTheReplacement() {
        assertEquals("", MsnUtils.replaceAll("aa", "a", ""));
        // The replacement contains the pattern, so rescanning it would never end, and the time-out
        // catches that.
        assertEquals("<b><b>", MsnUtils.replaceAll("bb", "b", "<b>"));
    }
}
