package com.galrelio.trainer.stubs;

import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.zabe;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Google Play services' side of a GoogleApiClient connection (the library's client
 * class is zabe): connect() succeeds and calls the client's ConnectionCallbacks on its looper.
 */
@Implements(zabe.class)
public class ShadowGoogleApiClient {
	@RealObject
	private GoogleApiClient client;
	final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
	private boolean connected;

	@Implementation
	protected void connect() {
		connected = true;
		new Handler(client.getLooper()).post(() -> {
			for (GoogleApiClient.ConnectionCallbacks callback : callbacks) {
				callback.onConnected(null);
			}
		});
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}
}
