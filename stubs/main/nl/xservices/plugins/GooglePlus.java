package nl.xservices.plugins;

import com.google.android.gms.auth.api.credentials.Credential;

/**
 * Stand-in for the app's Google sign-in plugin, which is not part of this project: it holds only
 * the credential of the last Google sign-in, which MiscPlugin saves to Smart Lock.
 */
public class GooglePlus {
	public static Credential credential;
}
