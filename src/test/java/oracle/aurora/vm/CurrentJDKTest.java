/*
 * Checks that CurrentJDK.version() returns one exact JDK version string.
 */
package oracle.aurora.vm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CurrentJDKTest {
    @Test
    public void versionIsTheVmsJdk() {
        assertEquals("1.7.0_231", CurrentJDK.version());
    }
}
