/*
 * Turns media-button key presses into command extras on a MediaService start intent.
 */
package com.synolix.radios.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

// media buttons -> MediaService commands (headset unplug is handled by MediaService itself)
public class MusicIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only key-down events count, so each press sends one command and not two.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String cmd;
		// Headset hook and play/pause both toggle; any other key is ignored and sends nothing.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				cmd = "playpause";
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				cmd = "continue";
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				cmd = "pause";
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				cmd = "stop";
				break;
			default:
				return;
		}
		// The from extra marks where the command came from, for the service.
		context.startService(new Intent(context, MediaService.class).putExtra("cmd", cmd).putExtra("from", "btn_receiver"));
	}
}
