package com.galrelio.trainer.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the connection to Google Play services: the library builds its own client, and
 * the client's connection callbacks go to {@link ShadowGoogleApiClient}, which connects at once.
 */
@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {
	@RealObject
	private GoogleApiClient.Builder builder;
	private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

	@Implementation
	protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
		callbacks.add(listener);
		return builder;
	}

	@Implementation
	protected GoogleApiClient build() {
		GoogleApiClient client = reflector(BuilderReflector.class, builder).build();
		ShadowGoogleApiClient shadow = Shadow.extract(client);
		shadow.callbacks.addAll(callbacks);
		return client;
	}

	@ForType(GoogleApiClient.Builder.class)
	interface BuilderReflector {
		@Direct
		GoogleApiClient build();
	}
}
