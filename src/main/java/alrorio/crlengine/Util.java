/*
 * Wraps Arrays.fill for boolean arrays, setting every entry to value.
 */
package alrorio.crlengine;

import java.util.Arrays;

public class Util {
	public static void fill(boolean[] array, boolean value) {
		Arrays.fill(array, value);
	}
}
