/*
 * Thin wrappers over the framework lock-screen remote control. The outer class owns the client
 * built from a media-button PendingIntent and forwards playback state and transport flags to it.
 * The inner editor forwards metadata edits until apply() pushes them.
 */
package com.synolix.radios;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

// lock screen controls through the framework RemoteControlClient
public class RemoteControlClientCompat {
	public RemoteControlClient client;

	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		client = new RemoteControlClient(pendingIntent);
	}

	/**
	 * With startEmpty true, metadata set earlier is dropped; edits reach the lock screen only
	 * after apply() on the returned editor.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(client.editMetadata(startEmpty));
	}

	public void setPlaybackState(int state) {
		client.setPlaybackState(state);
	}

	public void setTransportControlFlags(int transportControlFlags) {
		client.setTransportControlFlags(transportControlFlags);
	}

	public static class MetadataEditorCompat {
		public RemoteControlClient.MetadataEditor editor;

		public MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
			this.editor = editor;
		}

		public void putString(int key, String value) {
			editor.putString(key, value);
		}

		public void putBitmap(int key, Bitmap bitmap) {
			editor.putBitmap(key, bitmap);
		}

		public void apply() {
			editor.apply();
		}
	}
}
