package alrorio.crystallight;

/**
 * The program's hidden string table, which this version does not have: every entry is empty.
 */
public class Strings {
	public static String get(int index) {
		return "";
	}
}
