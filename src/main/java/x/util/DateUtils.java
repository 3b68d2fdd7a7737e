/*
 * Turns a Unix timestamp in seconds into a relative phrase such as "3 days ago" or "now". It
 * builds a table of units, picks the first one whose limit exceeds the elapsed time, and divides
 * the elapsed time by that unit's length in seconds.
 */
package x.util;

public class DateUtils {

    public static String timeAgo(int time) {

        Unit[] units = new Unit[]{
                new Unit("seconds", 60, 1),
                new Unit("minutes", 3600, 60),
                new Unit("hours", 86400, 3600),
                new Unit("days", 604800, 86400),
                new Unit("weeks", 2629743, 604800),
                new Unit("months", 31556926, 2629743),
                new Unit("years", 0, 31556926),
        };

        // This is the number of seconds elapsed since time; a future time gives a negative value
        // and so falls through to "now".
        int difference = (int) ((System.currentTimeMillis() / 1000L) - time);

        if (difference >= 5) {

            Unit unit;

            for (int i = 0; ; i++) {
                unit = units[i];

                if (unit == null) {
                    return "";
                }

                // Each limit is an exclusive upper bound, and the years limit of 0 means
                // unbounded; for example, 7200 skips seconds and minutes and stops at hours,
                // giving 7200 / 3600 = 2.
                if (difference < unit.limit || unit.limit == 0) {
                    break;
                }
            }

            int newDiff = (int) Math.floor(difference / unit.inSeconds);

            // Dropping the trailing s makes the unit singular, as in "1 hour ago"; the table is
            // rebuilt on each call, so the change does not carry over.
            if (newDiff == 1) {
                unit.name = unit.name.substring(0, unit.name.length() - 1);
            }

            return newDiff + " " + unit.name + " ago";
        }

        return "now";
    }

    static class Unit {
        public String name;
        public int limit;
        public int inSeconds;

        public Unit(String name, int limit, int inSeconds) {
            this.name = name;
            this.limit = limit;
            this.inSeconds = inSeconds;
        }
    }
}
