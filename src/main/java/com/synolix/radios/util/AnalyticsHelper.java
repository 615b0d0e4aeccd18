/*
 * Wraps the Flurry SDK in static helpers. init configures the agent with a marketing (messaging)
 * module whose listener is a FlurryListener. beginSession and endSession forward to the agent. The
 * tracking methods build string-valued parameter maps for named events. A radio play is logged as
 * a timed event, so each beginTrackingRadioEvent is paired with a later endTrackingRadioEvent that
 * closes the open "radio_play" event.
 */
package com.synolix.radios.util;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.FlurryMarketingOptions;
import com.synolix.radios.GreekRadios;
import com.synolix.radios.R;
import com.synolix.radios.media.MediaService;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    public static void init(Context context) {
        FlurryListener fl = new FlurryListener(context);
        // Notifications default to channel "GR", the small notification icon and the blue accent,
        // and received messages are routed to the listener built above.
        FlurryMarketingOptions messagingOptions = new FlurryMarketingOptions.Builder()
                .setupMessagingWithAutoIntegration()
                .withDefaultNotificationChannelId("GR")
                .withDefaultNotificationIconResourceId(R.drawable.ic_notification_small)
                .withDefaultNotificationIconAccentColor(context.getResources().getColor(
                        R.color.blue))
                .withFlurryMessagingListener(fl)
                .build();

        FlurryMarketingModule marketingModule = new FlurryMarketingModule(messagingOptions);
        // The agent opts out of data sale, captures uncaught exceptions, counts background
        // sessions in metrics, logs verbosely and records all performance metrics.
        new FlurryAgent.Builder()
                .withDataSaleOptOut(true)
                .withCaptureUncaughtExceptions(true)
                .withModule(marketingModule) // add Flurry Marketing Module for messaging
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(context, "YOUR_FLURRY_API_KEY");
    }

    public static void beginSession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void logScreenWithExtra(GreekRadios context, String screenName, Map<Integer, String> extras) {
    }

    public static void beginTrackingRadioEvent(String uuid, String title, int source, boolean isFavorite) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", title);
        params.put("uuid", uuid);
        params.put("source", Integer.toString(source));
        params.put("favorite", Boolean.toString(isFavorite));
        // The numeric source indexes RADIO_SOURCES, so an out-of-range value such as -1 throws and
        // the catch records "unknown" instead of failing the event.
        try {
            params.put("strsource", MediaService.RADIO_SOURCES[source]);
        } catch (Exception ex) {
            params.put("strsource", "unknown");
        }
        // Passing true makes this a timed event, whose duration runs until endTrackingRadioEvent
        // ends it by the same name.
        FlurryAgent.logEvent("radio_play", params, true);
    }

    public static void trackRecordingEvent(String uuid, String title, int duration) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", title);
        params.put("uuid", uuid);
        params.put("length", Integer.toString(duration));
        FlurryAgent.logEvent("radio_record", params);
    }

    public static void endTrackingRadioEvent() {
        // The name must match the one logged in beginTrackingRadioEvent to close that timed event.
        FlurryAgent.endTimedEvent("radio_play");
    }
}
