package com.garmerex.model;

import com.google.gson.JsonElement;

import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString(callSuper = true)
public class WeatherAlert extends Alert {
    /**
     * Keep this value fixed so that stored serialized alerts still deserialize.
     */
    private static final long serialVersionUID = 2956754341198589176L;

    @Override
    public Alert createFrom(JsonElement e) {
        return null;
    }
}
