/*
 * Pads a string on either side by repeating a pad string.
 */
package x.util;

/**
 * String padding.
 */
public class StringUtils {

	/**
	 * Pads str with pad until it is at least length characters long, e.g.
	 * padTo("7", 2, "0", true) gives "07".
	 * @param padLeft True to pad in front, false to pad behind
	 */
	public static String padTo(String str, int length, String pad, boolean padLeft) {
		StringBuilder padded = new StringBuilder(str);
		// A whole pad is added on each pass, so a multi-character pad can overshoot: padTo("7", 4,
		// "00", true) goes "7" to "007" to "00007".
		while (padded.length() < length) {
			if (padLeft) {
				padded.insert(0, pad);
			} else {
				padded.append(pad);
			}
		}
		return padded.toString();
	}
}
