/*
 * Registers the given receiver component with the audio manager so it gets hardware media-button
 * events.
 */
package com.synolix.radios.media;

import android.content.ComponentName;
import android.media.AudioManager;

public class MediaButtonHelper {
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
