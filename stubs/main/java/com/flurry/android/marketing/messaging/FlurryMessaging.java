// Stand-in for com.flurry.android.marketing.messaging.FlurryMessaging (Flurry Marketing is not served): no push message ever arrives.
package com.flurry.android.marketing.messaging;

import android.content.Context;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

public class FlurryMessaging {
	public static boolean isAppInForeground() {
		return false;
	}

	public static void showNotification(Context context, FlurryMessage message) {
	}

	public static void logNotificationReceived(FlurryMessage message) {
	}
}
