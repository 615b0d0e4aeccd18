/*
 * Handles Flurry messaging callbacks. Only received notifications get custom handling: they are
 * shown and logged while the app is in the foreground. The other callbacks return false or do
 * nothing.
 */
package com.synolix.radios.util;

import android.content.Context;

import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;

public class FlurryListener implements FlurryMessagingListener {
    public Context context;

    public FlurryListener(Context context) {
        // Keeps the application context rather than the caller's, so the listener does not hold on
        // to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean onNotificationReceived(FlurryMessage flurryMessage) {
        if (FlurryMessaging.isAppInForeground()) {
            FlurryMessaging.showNotification(context, flurryMessage);
            FlurryMessaging.logNotificationReceived(flurryMessage);
            return true;
        }

        // Returning true marks a foreground notification as handled here, while false leaves
        // background ones to the SDK.
        return false;
    }

    @Override
    public boolean onNotificationClicked(FlurryMessage flurryMessage) {
        return false;
    }

    @Override
    public void onNotificationCancelled(FlurryMessage flurryMessage) {

    }

    @Override
    public void onTokenRefresh(String deviceToken) {

    }

    @Override
    public void onNonFlurryNotificationReceived(Object payload) {
    }

}
