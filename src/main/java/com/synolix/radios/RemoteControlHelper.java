/*
 * Registers the wrapped framework client with the audio manager so the system shows its controls.
 */
package com.synolix.radios;

import android.media.AudioManager;

public class RemoteControlHelper {
	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.registerRemoteControlClient(remoteControlClient.client);
	}
}
