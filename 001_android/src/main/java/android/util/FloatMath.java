/*
 * Delegates to Math.ceil in double precision and narrows the result to float.
 */
package android.util;

public class FloatMath {
    public static float ceil(float value) {
        return (float) Math.ceil(value);
    }
}
