// Stand-in for com.flurry.android.marketing.FlurryMarketingOptions (Flurry Marketing is not served): the push-messaging options.
package com.flurry.android.marketing;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;

public class FlurryMarketingOptions {
	public boolean autoIntegration;
	public String notificationChannelId;
	public int notificationIconResourceId;
	public int notificationIconAccentColor;
	public FlurryMessagingListener listener;

	public static class Builder {
		public FlurryMarketingOptions options = new FlurryMarketingOptions();

		public Builder setupMessagingWithAutoIntegration() {
			options.autoIntegration = true;
			return this;
		}

		public Builder withDefaultNotificationChannelId(String channelId) {
			options.notificationChannelId = channelId;
			return this;
		}

		public Builder withDefaultNotificationIconResourceId(int resourceId) {
			options.notificationIconResourceId = resourceId;
			return this;
		}

		public Builder withDefaultNotificationIconAccentColor(int color) {
			options.notificationIconAccentColor = color;
			return this;
		}

		public Builder withFlurryMessagingListener(FlurryMessagingListener listener) {
			options.listener = listener;
			return this;
		}

		public FlurryMarketingOptions build() {
			return options;
		}
	}
}
