/*
 * Pulls digits out of loose text as an int and formats ints with thousands separators.
 */
package x.util;

public class IntegerUtils {

    public static int parseInt(String str) {

        int i = 0;

        try {
            // Every non-digit is stripped, so "-1,234" parses as 1234; no digits, or a value too
            // large for an int, makes parseInt throw and leaves 0.
            i = Integer.parseInt(str.replaceAll("[^0-9]+", ""));
        } catch (Exception e) {
            // no parsable digits, fall back to 0
        }

        return i;
    }

    public static String addCommas(int value) {
        String finalString = "";
        String intStr = "" + value;
        int strCount = intStr.length();
        int pointerCount = 0;

        for (int index = strCount - 1; index >= 0; index--) {
            // Counting digits from the right, a comma goes before each third one but never right
            // after a minus, so -123456 becomes -123,456.
            if (pointerCount > 0 && pointerCount % 3 == 0 && intStr.charAt(index) != '-') {
                finalString = "," + finalString;
            }

            finalString = intStr.charAt(index) + finalString;

            pointerCount++;
        }

        return finalString;
    }
}
