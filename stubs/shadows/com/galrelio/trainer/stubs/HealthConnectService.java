package com.galrelio.trainer.stubs;

import android.app.Application;
import android.content.Context;
import android.health.connect.HealthConnectManager;
import android.health.connect.aidl.IHealthConnectService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's Health Connect service, which Robolectric lacks: the platform's
 * HealthConnectManager as the "healthconnect" system service, with no service process behind it.
 * Grants stay the platform's own permissions of the app.
 */
public final class HealthConnectService {

	private HealthConnectService() {}

	public static void install(Application application) {
		HealthConnectManager manager = ReflectionHelpers.callConstructor(HealthConnectManager.class,
				ClassParameter.from(Context.class, application), ClassParameter.from(IHealthConnectService.class, null));
		ShadowContextImpl context = Shadow.extract(application.getBaseContext());
		context.setSystemService("healthconnect", manager);
	}
}
