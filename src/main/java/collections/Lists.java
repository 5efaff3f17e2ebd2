/*
 * Both methods give a fixed-size list that writes through to the given array, without copying it.
 */
package collections;

import java.util.Arrays;
import java.util.List;

/** Fixed-size lists over arrays. */
public final class Lists {
    private Lists() {
    }

    public static List listOf(Object[] values) {
        return asList(values);
    }

    public static List asList(Object[] values) {
        return Arrays.asList(values);
    }
}
