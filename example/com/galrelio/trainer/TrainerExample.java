package com.galrelio.trainer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on Robolectric: starts MainActivity as Android would, then plays the web page.
 * Each line of the calls file (-Dcalls) is one page call, "<action> <JSON args array>", sent to
 * MiscPlugin through the PluginManager of MainActivity's web view; what came back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainerExample {
	MainActivity activity;
	CordovaWebView appView;
	ShadowWebView page;
	int callbackId;
	String lastResult;
	String lastScript;

	/** Creates the manifest's content providers, as Android does at process start, then MainActivity. */
	void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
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

	@Test
	public void play() throws Exception {
		start();
		System.out.println("started " + activity.getClass().getName() + ", plugin " + appView.getPluginManager().getPlugin("MiscPlugin"));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.trim().split(" ", 2);
			System.out.println("> " + line);
			String result = call(parts[0], parts.length > 1 ? parts[1] : "[]");
			System.out.println("  result: " + result);
			String script = loadedScript();
			if (script != null) {
				System.out.println("  script: " + script);
			}
			String toast = toast();
			if (toast != null) {
				System.out.println("  toast: " + toast);
			}
		}
	}
}
