/*
 * Every call returns a result that is already complete instead of going to Play services, and
 * disableAutoSignIn only reports success, changing no stored credential. save drops any credential
 * with the same id before appending.
 */
package com.galrelio.trainer.stubs;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' Smart Lock credential store, behind the library's
 * Auth.CredentialsApi (class zbl): credentials are kept in memory. getHintPickerIntent stays the
 * library's own.
 */
@Implements(className = "com.google.android.gms.internal.auth-api.zbl")
public class ShadowCredentialsApi {
	/** The intent of Play services' account and hint pickers. */
	private static final String PICKER = "com.google.android.gms.auth.api.credentials.PICKER";
	public static final List<Credential> credentials = new ArrayList<>();

	@Implementation
	protected PendingResult<Status> save(GoogleApiClient client, Credential credential) {
		credentials.removeIf(stored -> stored.getId().equals(credential.getId()));
		credentials.add(credential);
		return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
	}

	@Implementation
	protected PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
		return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
	}

	/** One matching credential answers; none fails; several need the account picker. */
	@Implementation
	protected PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
		List<Credential> matching = new ArrayList<>();
		for (Credential credential : credentials) {
			if (credential.getAccountType() == null ? request.isPasswordLoginSupported()
					: Arrays.asList(request.getAccountTypes()).contains(credential.getAccountType())) {
				matching.add(credential);
			}
		}
		Status status;
		if (matching.size() == 1) {
			status = Status.RESULT_SUCCESS;
		} else if (matching.isEmpty()) {
			status = new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
		} else {
			Intent picker = new Intent(PICKER).setPackage("com.google.android.gms");
			status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null,
					PendingIntent.getActivity(client.getContext(), 0, picker, PendingIntent.FLAG_IMMUTABLE));
		}
		Credential credential = matching.size() == 1 ? matching.get(0) : null;
		return PendingResults.immediatePendingResult(new CredentialRequestResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public Credential getCredential() {
				return credential;
			}
		});
	}
}
