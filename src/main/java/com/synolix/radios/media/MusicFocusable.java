/*
 * Focus callbacks for a player; canDuck allows it to keep playing at a lower volume.
 */
package com.synolix.radios.media;

public interface MusicFocusable {
	void onGainedAudioFocus();

	void onLostAudioFocus(boolean canDuck);
}
