package com.garmerex.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.util.Date;

import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString(callSuper = true)
public class WeatherAlert extends Alert {
    /**
     * Keep this value fixed so that stored serialized alerts still deserialize.
     */
    private static final long serialVersionUID = 2956754341198589176L;

    /**
     * Reads an object with "alertId" (string), "title", "description" (strings), "latitude",
     * "longitude" (numbers), "issued" and, optionally, "expires" (milliseconds since the epoch).
     * The subtitle is the issued date, and the expiry date when there is one.
     *
     * @return This alert, or null when a field other than "description" or "expires" is missing
     */
    @Override
    public Alert createFrom(JsonElement e) {
        try {
            JsonObject alert = e.getAsJsonObject();
            mAlertId = alert.get("alertId").getAsString();
            mTitle = alert.get("title").getAsString();
            mDescription = alert.has("description") && !alert.get("description").isJsonNull() ? alert.get("description").getAsString() : "";
            mLatitude = alert.get("latitude").getAsDouble();
            mLongitude = alert.get("longitude").getAsDouble();
            mExpires = alert.has("expires") && !alert.get("expires").isJsonNull() ? alert.get("expires").getAsLong() : 0;

            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            mSubtitle = format.format(new Date(alert.get("issued").getAsLong()));
            if (mExpires > 0) {
                mSubtitle += " - " + format.format(new Date(mExpires));
            }
            return this;
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
