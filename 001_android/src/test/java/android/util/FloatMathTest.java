/*
 * Checks that FloatMath.ceil rounds toward positive infinity: 1.2 gives 2, -1.5 gives -1.
 */
package android.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FloatMathTest {
    @Test
    public void ceilRoundsUp() {
        assertEquals(2f, FloatMath.ceil(1.2f), 0f);
        assertEquals(-1f, FloatMath.ceil(-1.5f), 0f);
    }
}
