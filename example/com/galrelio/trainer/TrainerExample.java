package com.galrelio.trainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.galrelio.trainer.stubs.HealthConnectService;
import com.galrelio.trainer.stubs.ShadowAppLinkData;
import com.galrelio.trainer.stubs.ShadowCredentialsApi;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.IdentityProviders;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import nl.xservices.plugins.GooglePlus;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.health.PermissionActivity;
import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on Robolectric: starts MainActivity as Android would, then plays the web page.
 * Each line of the calls file (-Dcalls) is one page call, "<action> <JSON args array>", sent to
 * MiscPlugin through the PluginManager of MainActivity's web view; what came back is printed.
 * Lines that start with @ set what the stand-ins answer: "@deferredLink <url>" (Facebook's
 * deferred link), "@googleSignIn <email>" (the Google sign-in) and "@pick <id>" (the user's choice
 * when a Smart Lock picker opens: a stored credential with that id, or else that email as a hint).
 * "@permissions <JSON array> <JSON array>" starts PermissionActivity, as the app's health code does,
 * with the first list, and the user grants the second in the permission dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainerExample {
	MainActivity activity;
	CordovaWebView appView;
	ShadowWebView page;
	int callbackId;
	String lastResult;
	String lastScript;
	ShadowActivity.IntentSenderRequest lastPicker;

	/** Creates the manifest's content providers, as Android does at process start, then MainActivity. */
	void start() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// The device has no advertising-ID service: binding to it fails at once, so the Facebook SDK
		// does not wait for it.
		shadowOf(application).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		for (ProviderInfo provider : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		appView = ReflectionHelpers.getField(activity, "appView");
		page = shadowOf((WebView) appView.getView());
		lastScript = page.getLastLoadedUrl();
		// The start page's cordova.js opens the bridge; results then come back as evaluated JavaScript.
		CordovaBridge bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
		bridge.promptOnJsPrompt(lastScript, "", "gap_init:3");
	}

	/**
	 * Starts PermissionActivity with these permissions (null: none given); when it asks, the user
	 * grants those given and denies the rest. Returns the activity once it has finished.
	 */
	public static PermissionActivity requestHealthPermissions(String[] requested, String... granted) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class);
		if (requested != null) {
			intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, requested);
		}
		PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		await(() -> activity.isFinishing() || shadow.getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		if (request != null) {
			// The platform's permission dialog grants what the user allows.
			for (String permission : granted) {
				activity.getPackageManager().grantRuntimePermission(activity.getPackageName(), permission, Process.myUserHandle());
			}
			int[] results = new int[request.requestedPermissions.length];
			for (int i = 0; i < results.length; i++) {
				results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i])
						? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			await(activity::isFinishing);
		}
		return activity;
	}

	/** Sends one page call to MiscPlugin and returns the plugin result, or null when none came. */
	String call(String action, String args) {
		appView.getPluginManager().exec("MiscPlugin", action, "MiscPlugin" + ++callbackId, args);
		settle();
		String result = page.getLastEvaluatedJavascript();
		if (result == null || result.equals(lastResult)) {
			return null;
		}
		return lastResult = result;
	}

	/** The JavaScript that the plugin loaded into the web view since the last look, or null. */
	String loadedScript() {
		String script = page.getLastLoadedUrl();
		if (script == null || script.equals(lastScript)) {
			return null;
		}
		return lastScript = script;
	}

	/** The Smart Lock picker that the plugin opened since the last look, or null. */
	ShadowActivity.IntentSenderRequest picker() {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == lastPicker) {
			return null;
		}
		return lastPicker = request;
	}

	/** The user picks this credential in the open picker; the picker hands it back to the activity. */
	void pick(ShadowActivity.IntentSenderRequest picker, Credential credential) {
		shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
				new Intent().putExtra(Credential.EXTRA_KEY, credential));
		settle();
	}

	/** The toast shown since the last look, or null. */
	static String toast() {
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/** Lets the main thread and the plugin's background work run. */
	static void settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void printScript() {
		String script = loadedScript();
		if (script != null) {
			System.out.println("  script: " + script);
		}
	}

	/** Lets the main thread and background work run until done, for at most five seconds. */
	static void await(BooleanSupplier done) {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			settle();
		}
	}

	private static String[] strings(Object json) throws Exception {
		JSONArray array = (JSONArray) json;
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}

	@Test
	public void play() throws Exception {
		start();
		HealthConnectService.install(RuntimeEnvironment.getApplication());
		System.out.println("started " + activity.getClass().getName() + ", plugin " + appView.getPluginManager().getPlugin("MiscPlugin"));
		String pick = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.trim().split(" ", 2);
			System.out.println("> " + line);
			if (parts[0].equals("@deferredLink")) {
				ShadowAppLinkData.deferredLink = parts[1];
				continue;
			} else if (parts[0].equals("@googleSignIn")) {
				GooglePlus.credential = new Credential.Builder(parts[1]).setAccountType(IdentityProviders.GOOGLE).build();
				continue;
			} else if (parts[0].equals("@pick")) {
				pick = parts[1];
				continue;
			} else if (parts[0].equals("@permissions")) {
				JSONTokener lists = new JSONTokener(parts[1]);
				PermissionActivity health = requestHealthPermissions(strings(lists.nextValue()), strings(lists.nextValue()));
				Intent result = shadowOf(health).getResultIntent();
				System.out.println("  result code: " + shadowOf(health).getResultCode() + ", extras: "
						+ (result == null ? null : result.getExtras()));
				continue;
			}
			String result = call(parts[0], parts.length > 1 ? parts[1] : "[]");
			System.out.println("  result: " + result);
			printScript();
			ShadowActivity.IntentSenderRequest picker = picker();
			if (picker != null) {
				System.out.println("  picker opened, request code " + picker.requestCode);
				if (pick != null) {
					Credential credential = new Credential.Builder(pick).build();
					for (Credential stored : ShadowCredentialsApi.credentials) {
						if (stored.getId().equals(pick)) {
							credential = stored;
						}
					}
					System.out.println("  picked: " + pick);
					pick(picker, credential);
					printScript();
					pick = null;
				}
			}
			String toast = toast();
			if (toast != null) {
				System.out.println("  toast: " + toast);
			}
		}
	}
}
