// Stand-in for com.flurry.android.marketing.messaging.notification.FlurryMessage (Flurry Marketing is not served): a push message.
package com.flurry.android.marketing.messaging.notification;

public class FlurryMessage {
}
