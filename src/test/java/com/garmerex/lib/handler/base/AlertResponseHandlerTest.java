/*
 * Feeds AlertResponseHandler raw bodies as UTF-8 bytes, calling onResponse and then onSuccess, and
 * checks the WeatherAlerts it builds. One test covers a normal reply, a reply carrying an error
 * and a body that is not JSON.
 */
package com.garmerex.lib.handler.base;

import static org.junit.Assert.*;

import com.garmerex.model.Alert;
import com.garmerex.model.WeatherAlert;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * AlertResponseHandler turning the server's {error, alerts[]} into WeatherAlerts.
 */
public class AlertResponseHandlerTest {
	private static AlertResponseHandler answer(String body) {
		AlertResponseHandler handler = new AlertResponseHandler(WeatherAlert.class);
		handler.onResponse("GET Alert", body.getBytes(StandardCharsets.UTF_8));
		handler.onSuccess();
		return handler;
	}

	@Test
	public void alertsErrorsAndBadAnswers() {
		// The third entry has no alertId and is dropped, leaving two alerts. A missing description
		// becomes an empty string. The first alert, with expires 1, counts as expired, while the
		// second, which has no expires field, does not.
		AlertResponseHandler ok = answer("{error: null, alerts: [{alertId: 'a1', title: 'Red Flag', latitude: 34.1, longitude: -118.2, issued: 0, expires: 1},"
				+ " {alertId: 'a2', title: 'Watch', latitude: 34, longitude: -118, issued: 0}, {title: 'no id'}]}");
		assertTrue(ok.isParsed());
		assertEquals(2, ok.getAlerts().size());
		Alert first = ok.getAlerts().get(0);
		assertTrue(first instanceof WeatherAlert);
		assertEquals("a1", first.getAlertId());
		assertEquals("Red Flag", first.getTitle());
		assertEquals("", first.getDescription());
		assertEquals(-118.2, first.getLongitude(), 1e-9);
		assertTrue(first.isExpired() && !ok.getAlerts().get(1).isExpired() && !first.isRead());
		assertTrue(first.getSubtitle().contains(" - "));

		// A non-null error discards the alerts that came with it and makes isParsed false.
		AlertResponseHandler failed = answer("{error: 'Unknown device', alerts: [{alertId: 'a1', title: 'x', latitude: 0, longitude: 0, issued: 0}]}");
		assertFalse(failed.isParsed());
		assertTrue(failed.getAlerts().isEmpty());

		// A body that is not JSON still reports isParsed true with an empty list, so isParsed
		// alone does not mean alerts arrived.
		AlertResponseHandler garbled = answer("<html>502</html>");
		assertTrue(garbled.isParsed() && garbled.getAlerts().isEmpty());
	}
}
