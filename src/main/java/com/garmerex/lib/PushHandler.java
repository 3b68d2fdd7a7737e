/*
 * Turns a push message into a status-bar notification whose tap target depends on the type string.
 * "Update" opens the app's store page, and "SelectTab" and "LocalPage" open MainView with a tab or
 * page extra. "RemotePage" fetches a page and opens it in NotificationView, and "ExternalURI"
 * opens an app screen or views a link. Any other type opens MainView. Every branch except
 * RemotePage posts at the end under the message's numeric id. RemotePage posts from its HTTP
 * callback under a time-based id.
 */
package com.garmerex.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garmerex.arc.ImSafeView;
import com.garmerex.arc.MainView;
import com.garmerex.arc.MakePlanView;
import com.garmerex.arc.NotificationView;
import com.garmerex.arc.ToolKitView;
import com.garmerex.arc.wfa.R;

import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.util.IntegerUtils;

public class PushHandler extends C2DMReceiver {

	@Override
	protected void handleNotification(final String msg, final String notificationId, final String type, final Context context, final Bundle extras) {
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = new Notification();
		// Only the key's presence matters; its value is never read.
		if (extras.containsKey("sound")) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		// Without an id, "1" is used both for the remote page URL and as the notification id, so
		// such messages replace each other.
		final String id = notificationId == null ? "1" : notificationId;

		notification.icon = R.drawable.notification_icon;

		notification.tickerText = msg;

		// Tapping the notification also removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		final CharSequence contentTitle = context.getString(R.string.app_name);
		final CharSequence contentText = msg;

		Debug.out(type);
		Debug.out(msg);
		Debug.out(id);

		// Types are matched case-sensitively with equals, checked in this order.
		if (type.equals("Update")) {
			final Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
			// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent
			// with that request code before creating this one.
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		} else if (type.equals("SelectTab")) {
			final Intent notificationIntent = new Intent(context, MainView.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// linkedId, parsed as a tab index, takes precedence over link, which is passed as a
			// tab name. Only one of the two is added.
			if (extras.containsKey("linkedId") && extras.get("linkedId") != null) {
				notificationIntent.putExtra("startTabIndex", IntegerUtils.parseInt(extras.getString("linkedId")));
			} else if (extras.containsKey("link") && extras.get("link") != null) {
				notificationIntent.putExtra("startTabName", extras.getString("link"));
			}
			notificationIntent.putExtra("alert", true);
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		} else if (type.equals("RemotePage")) {
			AsyncHttpClient client = new AsyncHttpClient();
			// The request URL is the notification_url string resource with the id appended. For id
			// "42" the request goes to that resource value followed by "42".
			client.get(context.getString(R.string.notification_url) + id, new AsyncHttpResponse() {

				@Override
				public void onFailure(final int responseCode, final String errorMessage) {
					Debug.out(getConnectionInfo());
				}

				@Override
				public void onSuccess(Object response) {
					Debug.out(getConnectionInfo());
					final Intent notificationIntent = new Intent(context, NotificationView.class);
					// The whole response is passed as text under "json".
					notificationIntent.putExtra("json", response.toString());
					// Uses the truncated current time as id and request code, so each remote page
					// gets its own notification and pending intent instead of replacing one.
					final int pageNotificationId = (int) System.currentTimeMillis();
					final PendingIntent contentIntent = PendingIntent.getActivity(context, pageNotificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
					notificationManager.notify(pageNotificationId, notification);
				}
			});
			// The notification is posted once the remote page has loaded
			return;
		} else if (type.equals("LocalPage")) {
			final Intent notificationIntent = new Intent(context, MainView.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// linkedId must be present and a base-10 integer, or this line throws before any
			// notification is posted.
			notificationIntent.putExtra("pageId", Integer.parseInt(extras.get("linkedId").toString()));
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		} else if (type.equals("ExternalURI")) {
			Intent notificationIntent = new Intent(context, MainView.class);
			// Links containing "internal" open app screens, matched by path after lowercasing, and
			// the main screen when none matches. Any other link is opened with ACTION_VIEW.
			if (extras.getString("link").contains("internal")) {
				String link = extras.getString("link").toLowerCase();

				if (link.contains("app/imsafe")) {
					notificationIntent = new Intent(context, ImSafeView.class);
				} else if (link.contains("app/toolkit")) {
					notificationIntent = new Intent(context, ToolKitView.class);
				} else if (link.contains("app/makeplan")) {
					notificationIntent = new Intent(context, MakePlanView.class);
				}
			} else {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse(extras.getString("link")));
			}
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		} else {
			final Intent notificationIntent = new Intent(context, MainView.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		}

		// The numeric form of id becomes the notification id, so a later message with the same id
		// replaces this one.
		notificationManager.notify(IntegerUtils.parseInt(id), notification);
	}
}
