/*
 * Long counterpart of the int helpers: extracts digits from text and inserts thousands separators.
 */
package x.util;

public class LongUtils {

    public static long parseLong(String str) {

        // Digits are stripped outside the try, so only a string with no digits or a value above
        // Long.MAX_VALUE falls back to 0.
        str = str.replaceAll("[^0-9]+", "");

        long i = 0;

        try {
            i = Long.parseLong(str);
        } catch (Exception e) {
            // no parsable digits, fall back to 0
        }

        return i;
    }

    public static String addCommas(long value) {
        String finalString = "";
        String intStr = "" + value;
        int strCount = intStr.length();
        int pointerCount = 0;

        for (int index = strCount - 1; index >= 0; index--) {
            // Commas go before every third digit from the right; the minus check keeps -123 from
            // becoming -,123.
            if (pointerCount > 0 && pointerCount % 3 == 0 && intStr.charAt(index) != '-') {
                finalString = "," + finalString;
            }

            finalString = intStr.charAt(index) + finalString;

            pointerCount++;
        }

        return finalString;
    }
}
