/*
 * Parses a JSON reply into Alert objects. When the reply's error field is JSON null, each entry of
 * its alerts array is turned into an Alert through createFrom on a fresh instance of the given
 * class, and entries that yield null are skipped; otherwise only the parsed flag is cleared.
 */
package com.garmerex.lib.handler.base;

import com.garmerex.model.Alert;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.callumtaylor.asynchttp.response.JsonResponseHandler;

public class AlertResponseHandler extends JsonResponseHandler {

	private ArrayList<Alert> alerts = new ArrayList<Alert>();
	private Class<? extends Alert> instanceClass;

	/** False when the response reported an error. */
	private boolean parsed = true;

	public AlertResponseHandler(Class<? extends Alert> instanceClass) {
		this.instanceClass = instanceClass;
	}

	public ArrayList<Alert> getAlerts() {
		return alerts;
	}

	public boolean isParsed() {
		return parsed;
	}

	@Override
	public void onSuccess() {
		final JsonElement response = getContent();

		if (response != null) {
			final JsonObject resp = response.getAsJsonObject();

			final JsonElement error = resp.get("error");

			if (error.isJsonNull()) {
				final JsonArray alertsArr = resp.get("alerts").getAsJsonArray();
				// The list is replaced rather than appended to, so each successful reply yields
				// only its own alerts.
				alerts = new ArrayList<Alert>(alertsArr.size());

				for (JsonElement element : alertsArr) {
					try {
						final Alert alert = instanceClass.newInstance().createFrom(element);
						if (alert != null) {

							if (alerts.contains(alert.getAlertId())) {
								alert.setRead(true);
							}

							alerts.add(alert);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalArgumentException("Instance of Alert class must have a visible constructor");
					}
				}
			} else {
				parsed = false;
			}
		}

	}

}
