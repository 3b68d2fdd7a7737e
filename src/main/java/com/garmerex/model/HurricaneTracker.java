/*
 * Builds a model of tropical storms from a Gson tree: HurricaneTracker.createFrom hands each array
 * element to Hurricane.createFrom, which splits a "past" track into history and current position
 * and builds forecast points and cone outlines. Past and Forecast read a wind speed from one of
 * three keys, reduce it to an integer, map it to a category and label, and format a time as
 * "M/D/YYYY HH:MM", trying "dtg" before "fulldateLbl". Coordinates come from whitespace-separated
 * "lng,lat" strings. Every createFrom fills its receiver and returns it, so objects are built as
 * new X().createFrom(json), and arrays whose key is absent stay null.
 */
package com.garmerex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.ToString;
import x.util.StringUtils;

@ToString
public class HurricaneTracker {
    /**
     * Null until createFrom runs, then one entry per element of the input array.
     */
    protected Hurricane[] hurricanes;

    @Getter
    @ToString
    public static class Hurricane {
        /**
         * Last entry of "past"; null when "past" is absent or empty.
         */
        protected Past             current;
        /**
         * Null, never an empty array, when "past" has fewer than two entries.
         */
        protected Past[]           past;
        protected Forecast[]       forecast;
        protected Cone[]           cones;

        /**
         * A Past or Forecast whose time cannot be parsed comes back as null, so slots in these
         * arrays can be null; other parse errors propagate out of this method.
         */
        public Hurricane createFrom(JsonElement e) {
            JsonObject o = e.getAsJsonObject();

            if ( o.has("past")) {
                JsonArray p = o.get("past").getAsJsonArray();

                // All entries but the last are history; the last one is the current position
                if (p.size() > 1) {
                    // With four "past" entries this array holds entries 0 to 2 and current gets
                    // entry 3; with one entry only current is set.
                    past = new Past[p.size() - 1];

                    for (int i = 0; i < past.length; i++) {
                        past[i] = new Past().createFrom(p.get(i));
                    }
                }

                if (p.size() > 0) {
                    current = new Past().createFrom(p.get(p.size() - 1));
                }
            }

            if (o.has("forecast")) {
                JsonArray f = o.get("forecast").getAsJsonArray();
                if ( f.size() > 0 ) {
                    forecast = new Forecast[f.size()];

                    for (int i = 0; i < forecast.length; i++) {
                        forecast[i] = new Forecast().createFrom(f.get(i));
                    }
                }
            }

            if (o.has("cone")) {
                JsonArray c = o.get("cone").getAsJsonArray();
                if ( c.size() > 0 ) {
                    cones = new Cone[c.size()];

                    for (int i = 0; i < cones.length; i++) {
                        cones[i] = new Cone().createFrom(c.get(i));
                    }
                }
            }

            return this;
        }
    }

    @Getter
    @ToString
    public static class Past {
        /**
         * Derived from category, not read from the JSON.
         */
        protected String name;
        protected double lat;
        protected double lng;
        /**
         * Whole miles per hour from the wind string; 0 when none of the three wind keys is
         * present.
         */
        protected int    intensity;
        /**
         * Always in -1..5, the range getCategoryForIntensity returns.
         */
        protected int    category;
        protected String date;

        /**
         * "lat" and "lon" are read as strings and parsed, so a missing or non-numeric value throws
         * out of this method; only a failed time parse yields null.
         */
        public Past createFrom(JsonElement e) {
            JsonObject o = e.getAsJsonObject();

            lat = Double.parseDouble(o.get("lat").getAsString());
            lng = Double.parseDouble(o.get("lon").getAsString());

            // Keys are tried in order maxWind, intensityMPH, maxWnd, and the first present wins.
            String intensityStr = "0";
            if ( o.has("maxWind"))
                intensityStr = o.get("maxWind").getAsString();
            else if ( o.has("intensityMPH"))
                intensityStr = o.get("intensityMPH").getAsString();
            else if ( o.has("maxWnd") )
                intensityStr = o.get("maxWnd").getAsString();

            // Pulls a number out of parentheses: "65 KT (75 MPH)" matches "(75 MPH)", non-digits
            // are stripped, leaving "75". Every digit inside the match is kept, and a string with
            // no parentheses must already be all digits or the parseInt below throws.
            Pattern p = Pattern.compile("\\(([0-9]+).*\\)");
            Matcher m = p.matcher(intensityStr);
            while ( m.find() ) {
                if ( m.groupCount() > 0 )
                    intensityStr = m.group(0).replaceAll("[^0-9]", "");
            }

            intensity = Integer.parseInt(intensityStr);

            category = getCategoryForIntensity(intensity);

            name = getNameForCategory(category);

            try {
                // Tokens are read as HHMM, time zone ID, upper-case month abbreviation and day of
                // month; "1530" gives hour 15 and minute 30. Fewer than four tokens or a missing
                // "dtg" throws and falls through to the label parse.
                String[] dtg = o.get("dtg").getAsString().split("[ ]");
                Calendar c = GregorianCalendar.getInstance();
                // An ID Java does not recognise is treated as GMT, so this line itself does not
                // throw.
                c.setTimeZone(TimeZone.getTimeZone(dtg[1]));
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dtg[0].substring(0, 2)));
                c.set(Calendar.MINUTE, Integer.parseInt(dtg[0].substring(2, 4)));
                // Year, seconds and milliseconds stay at their current values. The calendar is
                // lenient, so an unknown month (-1) rolls back to December of the previous year
                // instead of throwing.
                c.set(Calendar.MONTH, getMonthInt(dtg[2]));
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dtg[3]));

                // Reading fields through a calendar in the default zone converts the time, so
                // "1530 UTC" is shown in the JVM's local zone.
                Calendar cCopy = GregorianCalendar.getInstance();
                cCopy.setTime(c.getTime());

                date = (cCopy.get(Calendar.MONTH) + 1) + "/" + cCopy.get(Calendar.DAY_OF_MONTH) + "/" +
                  cCopy.get(Calendar.YEAR) + " " +
                  StringUtils.padTo("" + cCopy.get(Calendar.HOUR_OF_DAY), 2, "0", true) +
                  ":" + StringUtils.padTo("" + cCopy.get(Calendar.MINUTE), 2, "0", true);
            } catch ( Exception ex ) {
                try {
                    date = "";

                    String label = o.get("fulldateLbl").getAsString();
                    // The label is parsed with the default locale, so English day and month names
                    // parse only where that locale uses them.
                    Date d = new SimpleDateFormat("h:mm a z EEE MMMM dd',' yyyy").parse(label);

                    Calendar c = GregorianCalendar.getInstance();
                    c.setTime(d);

                    date = (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" +
                      c.get(Calendar.YEAR) + " " +
                      StringUtils.padTo("" + c.get(Calendar.HOUR_OF_DAY), 2, "0", true) +
                      ":" + StringUtils.padTo("" + c.get(Calendar.MINUTE), 2, "0", true);
                } catch ( Exception exe ) {
                    exe.printStackTrace();
                    // Both sources failed, so the caller stores null in its array.
                    return null;
                }

                // Reached only when the fallback succeeded; the first failure is still printed.
                ex.printStackTrace();
            }

            return this;
        }


        /**
         * Only exact upper-case English abbreviations match; "Jan" or "JANUARY" give -1.
         */
        protected int getMonthInt(String month) {
            return (month.equals("JAN")) ? Calendar.JANUARY : (month.equals("FEB")) ? Calendar.FEBRUARY :
              (month.equals("MAR")) ? Calendar.MARCH : (month.equals("APR")) ? Calendar.APRIL :
                (month.equals("MAY")) ? Calendar.MAY : (month.equals("JUN")) ? Calendar.JUNE :
                  (month.equals("JUL")) ? Calendar.JULY : (month.equals("AUG")) ? Calendar.AUGUST :
                    (month.equals("SEP")) ? Calendar.SEPTEMBER : (month.equals("OCT")) ? Calendar.OCTOBER :
                      (month.equals("NOV")) ? Calendar.NOVEMBER : (month.equals("DEC")) ? Calendar.DECEMBER : -1;
        }



        protected String getNameForCategory(int category) {
            switch (category) {
                case -1:
                    return "Tropical Depression";
                case 0:
                    return "Tropical Storm";
                case 1:
                    return "Category 1";
                case 2:
                    return "Category 2";
                case 3:
                    return "Category 3";
                case 4:
                    return "Category 4";
                case 5:
                    return "Category 5";
                default:
                    return "Not Classified";
            }
        }

        /**
         * Speeds are mph: 100 gives 2, 30 gives -1, 157 gives 5. Exactly 156 passes the 130-156
         * test first and gives 4.
         */
        protected int getCategoryForIntensity(int speed) {
            return (speed >= 39 && speed <= 73) ? 0 :
              (speed >= 74 && speed <= 95) ? 1 :
                (speed >= 96 && speed <= 110) ? 2 :
                  (speed >= 111 && speed <= 129) ? 3 :
                    (speed >= 130 && speed <= 156) ? 4 : (speed >= 156 ? 5 : -1);
        }

    }

    @Getter
    @ToString
    public static class Forecast extends Past {
        /**
         * Only the first point of "coordinates"; the inherited lat and lng stay 0.
         */
        protected Coordinate coordinate;

        @Override
        public Forecast createFrom(JsonElement e) {
            JsonObject o = e.getAsJsonObject();

            // Any further pairs in the string are parsed and then dropped.
            coordinate = (new Coordinate().createArrayFrom(o.get("coordinates").getAsString()))[0];

            String intensityStr = "0";
            if ( o.has("maxWind"))
                intensityStr = o.get("maxWind").getAsString();
            else if ( o.has("intensityMPH"))
                intensityStr = o.get("intensityMPH").getAsString();
            else if ( o.has("maxWnd") )
                intensityStr = o.get("maxWnd").getAsString();

            Pattern p = Pattern.compile("\\(([0-9]+).*\\)");
            Matcher m = p.matcher(intensityStr);
            while ( m.find() ) {
                if ( m.groupCount() > 0 )
                    intensityStr = m.group(0).replaceAll("[^0-9]", "");
            }

            intensity = Integer.parseInt(intensityStr);

            category = getCategoryForIntensity(intensity);
            name = getNameForCategory(category);

            try {
                // The raw text is kept only until a parse below succeeds and overwrites it.
                date = o.get("dtg").getAsString();

                String[] dtg = o.get("dtg").getAsString().split("[ ]");
                Calendar c = GregorianCalendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone(dtg[1]));
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dtg[0].substring(0, 2)));
                c.set(Calendar.MINUTE, Integer.parseInt(dtg[0].substring(2, 4)));
                c.set(Calendar.MONTH, getMonthInt(dtg[2]));
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dtg[3]));

                Calendar cCopy = GregorianCalendar.getInstance();
                cCopy.setTime(c.getTime());

                date = (cCopy.get(Calendar.MONTH) + 1) + "/" + cCopy.get(Calendar.DAY_OF_MONTH) + "/" +
                  cCopy.get(Calendar.YEAR) + " " +
                  StringUtils.padTo("" + cCopy.get(Calendar.HOUR_OF_DAY), 2, "0", true) +
                  ":" + StringUtils.padTo("" + cCopy.get(Calendar.MINUTE), 2, "0", true);
            } catch ( Exception ex ) {
                try {
                    date = o.get("fulldateLbl").getAsString();

                    String label = o.get("fulldateLbl").getAsString();
                    // Locale.US makes English day and month names parse whatever the default
                    // locale is; the bare comma is a literal because it is not a pattern letter.
                    Date d = new SimpleDateFormat("h:mm a z EEE MMMM dd, yyyy", Locale.US).parse(label);

                    Calendar c = GregorianCalendar.getInstance();
                    c.setTime(d);

                    date = (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" +
                      c.get(Calendar.YEAR) + " " +
                      StringUtils.padTo("" + c.get(Calendar.HOUR_OF_DAY), 2, "0", true) +
                      ":" + StringUtils.padTo("" + c.get(Calendar.MINUTE), 2, "0", true);
                } catch ( Exception exe ) {
                    exe.printStackTrace();
                    return null;
                }
                ex.printStackTrace();
            }

            return this;
        }
    }

    @Getter
    @ToString
    public static class Cone {
        /**
         * Outline points in the order they appear in the string.
         */
        protected Coordinate[] coordinates;

        public Cone createFrom(JsonElement e) {
            JsonObject o = e.getAsJsonObject();

            coordinates = (new Coordinate().createArrayFrom(o.get("coordinates").getAsString()));

            return this;
        }
    }

    @Getter
    @ToString
    public static class Coordinate {
        protected double lat;
        protected double lng;

        /**
         * Order is longitude then latitude: "-80.1,25.7" sets lat 25.7 and lng -80.1. A third
         * value is ignored, and a string without a comma throws ArrayIndexOutOfBoundsException.
         */
        public Coordinate createFrom(String str) {
            String[] parts = str.split(",");

            lat = Double.parseDouble(parts[1]);
            lng = Double.parseDouble(parts[0]);

            return this;
        }

        public Coordinate[] createArrayFrom(String str) {
            String text = str.replaceAll("[\n\t]", " ");
            // Tokens are separated by spaces, tabs or newlines, one or more. The array length
            // equals the token count.
            String[] pairs = text.trim().split("[ ]+");

            // A blank input still splits into one empty token, whose parse throws rather than
            // giving an empty array.
            Coordinate[] coordinates = new Coordinate[pairs.length];

            for ( int i = 0; i < pairs.length; i++ ) {
                coordinates[i] = (new Coordinate().createFrom(pairs[i]));
            }

            return coordinates;
        }

    }

    public Hurricane[] getHurricanes() {
        return hurricanes;
    }

    /**
     * The element must be a JSON array, otherwise getAsJsonArray throws; nested parse errors
     * propagate to the caller.
     */
    public HurricaneTracker createFrom(JsonElement e) {
        JsonArray arr = e.getAsJsonArray();

        hurricanes = new Hurricane[arr.size()];

        for ( int i = 0; i < hurricanes.length; i++ ) {
            // Hurricane.createFrom returns this, so these slots are never null, though nested
            // arrays may contain nulls.
            hurricanes[i] = ((new Hurricane()).createFrom(arr.get(i)));
        }

        return this;
    }
}
