/*
 * Answers at once on the caller's thread, unlike the Facebook SDK, which fetches the link in the
 * background.
 */
package com.galrelio.trainer.stubs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.applinks.AppLinkData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for Facebook's deferred app link server: it answers with the link it holds, if any. */
@Implements(AppLinkData.class)
public class ShadowAppLinkData {
	public static String deferredLink;

	@Implementation
	protected static void fetchDeferredAppLinkData(Context context, AppLinkData.CompletionHandler completionHandler) {
		AppLinkData appLinkData = null;
		if (deferredLink != null) {
			Bundle applinkData = new Bundle();
			applinkData.putString("target_url", deferredLink);
			appLinkData = AppLinkData.createFromAlApplinkData(new Intent().putExtra("al_applink_data", applinkData));
		}
		completionHandler.onDeferredAppLinkDataFetched(appLinkData);
	}
}
