/*
 * Uses the test object itself as the injection target: inject fills its annotated fields and wires
 * its annotated methods from an inflated alert_settings_view, and reset clears the fields again.
 */
package com.garmerex.lib.view;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Views injection: fields and click methods bound to a layout's views by name or by id.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * No id is given, so the view must be found from the field name; the test expects the one with
	 * id send_notifications.
	 */
	@Views.InjectView View sendNotifications;
	@Views.InjectView(R.id.section_header) TextView header;
	/**
	 * Matches no view in the layout, so inject has to leave it null rather than throw.
	 */
	@Views.InjectView View noSuchView;
	View mClicked;
	int mClicks;

	/**
	 * Bound through its method name to notification_sounds, and handed the clicked view.
	 */
	@Views.OnClick
	void onNotificationSoundsClick(View v) {
		mClicked = v;
	}

	/**
	 * Has no View parameter, so inject must also wire click methods that take no arguments.
	 */
	@Views.OnClick
	void onSendNotificationsClick() {
		mClicks++;
	}

	@Test
	public void injectsByNameAndId() {
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.alert_settings_view, null);
		Views.inject(this, root);
		assertSame(root.findViewById(R.id.send_notifications), sendNotifications);
		assertSame(root.findViewById(R.id.section_header), header);
		assertNull(noSuchView);
		root.findViewById(R.id.notification_sounds).performClick();
		sendNotifications.performClick();
		assertSame(root.findViewById(R.id.notification_sounds), mClicked);
		assertEquals(1, mClicks);
		Views.reset(this);
		assertNull(sendNotifications);
		assertNull(header);
	}
}
