// Stand-in for the WebLogic utility classes (not served): the array helper the code calls.
package weblogic.utils;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @return the elements in brackets, separated by ", "; "null" for a null array
     */
    public static String toString(final Object[] array) {
        return Arrays.toString(array);
    }
}
