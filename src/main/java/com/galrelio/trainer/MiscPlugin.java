/*
 * Bridges a Cordova web page to native Android services: execute maps each action name to a
 * handler that reads the first JSON object in args and answers through the CallbackContext.
 * Handlers cover preference storage, app review, Firebase and Facebook events, bar colours, Smart
 * Lock credentials, deferred app-link attribution and accessibility settings. initializeSecureLock
 * must run before the other credential actions, since it builds the shared GoogleApiClient and
 * CredentialRequest. The static authState, set by the credential handlers, picks the JavaScript
 * that onCredentialRetrieved and onConnected load into the web view, and picker results return
 * through onActivityResult.
 */
package com.galrelio.trainer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.core.view.WindowInsetsControllerCompat;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.internal.AttributionIdentifiers;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashSet;

import nl.xservices.plugins.GooglePlus;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiscPlugin extends CordovaPlugin implements
		GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks {


	private static final String TAG = "galrelio-plugin-misc";
	/**
	 * Request code for the authorisation flow; onActivityResult answers authReqCallbackCtx when a
	 * result arrives with this code.
	 */
	private static final int REQUEST_OAUTH = 1;
	private static final int REQUEST_DYN_PERMS = 2;

	/**
	 * Built and connected by initializeSecureLock; getSignInHints, disableAutoSignIn,
	 * getSecureLockCredentials and setSecureLockCredentials all pass it to the Credentials API, so
	 * that action must run before them.
	 */
	private GoogleApiClient mCredentialsClient;
	/**
	 * Request codes passed to startResolutionForResult and startIntentSenderForResult;
	 * onActivityResult treats RC_READ and RC_HINT the same way, while RC_SAVE results are only
	 * logged there.
	 */
	private static final int RC_SAVE = 2;
	private static final int RC_READ = 3;
	private static final int RC_HINT = 4;
	private CallbackContext authReqCallbackCtx;
	GoogleSignInAccount account;
	private final HashSet<String> authReadTypes = new HashSet<String>();
	private final HashSet<String> authReadWriteTypes = new HashSet<String>();
	/**
	 * Asks for both password credentials and Google accounts; built by initializeSecureLock and
	 * used by getSecureLockCredentials.
	 */
	private CredentialRequest mCredentialRequest;

	private boolean authAutoresolve;

	/**
	 * Kept from initialize so handlers can reach the activity, its context and the activity-result
	 * registration; it hides the inherited field of the same name.
	 */
	private CordovaInterface cordova;

	/**
	 * Static, so every instance of this plugin shares it. Holds the page's sign-in stage (the
	 * values tested here are REGISTER, LOGIN, LOGIN_FIRST_RUN and FIRST_RUN); written by
	 * initializeSecureLock, getSecureLockCredentials and getSignInHints, and read by
	 * onCredentialRetrieved, onConnected and the credential request callback.
	 */
	private static String authState = "";
	/**
	 * Static Facebook event logger created in initialize; firebaseLogEvent checks it for null
	 * before use, and a later initialize replaces it for all instances.
	 */
	private static AppEventsLogger logger;

	// Silently signs in with the given client in the background
	AsyncTask<GoogleApiClient, CordovaWebView, Void> task = new AsyncTask<GoogleApiClient, CordovaWebView, Void>() {
		GoogleSignInAccount acct;

		@Override
		protected Void doInBackground(GoogleApiClient... clients) {
			// Runs on the AsyncTask worker thread because await() blocks until the silent sign-in
			// finishes; only the first client passed to execute is used, and one AsyncTask
			// instance can be executed only once.
			GoogleApiClient client = clients[0];
			client.connect();
			GoogleSignInResult signInResult = Auth.GoogleSignInApi.silentSignIn(client).await();
			acct = signInResult.getSignInAccount();
			Log.i(TAG, "acct: " + acct);
			acct.getDisplayName();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	};

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// super.initialize must run first so the inherited webView is set before any handler loads
		// script into it.
		super.initialize(cordova, webView);
		this.cordova = cordova;
		
		// Initialize Facebook AppEventsLogger
		logger = AppEventsLogger.newLogger(cordova.getActivity().getApplicationContext());
	}

	/**
	 * Compares the action name against each supported string in turn; a matched handler reports
	 * its own outcome through callbackContext and the method returns true. Any other name returns
	 * false, so Cordova treats the call as unhandled.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {

		if ("playServicesIsAvailable".equals(action)) {
			this.playServicesIsAvailable(args, callbackContext);
			return true;
		}
		else if ("crashlyticsSaveUser".equals(action)) {
			this.crashlyticsSaveUser(args, callbackContext);
			return true;
		}
		else if ("saveDataPoint".equals(action)) {
			this.saveDataPoint(args, callbackContext);
			return true;
		}
		else if ("getDataPoint".equals(action)) {
			this.getDataPoint(args, callbackContext);
			return true;
		}
		else if ("reviewApp".equals(action)) {
			this.reviewApp(args, callbackContext);
			return true;
		} 
		else if ("firebaseLogEvent".equals(action)) {
			this.firebaseLogEvent(args, callbackContext);
			return true;
		} 
		else if ("initializeSecureLock".equals(action)) {
			this.initializeSecureLock(args, callbackContext);
			return true;
		}
		else if ("getSecureLockCredentials".equals(action)) {
			this.getSecureLockCredentials(args, callbackContext);
			return true;
		}
		else if ("setSecureLockCredentials".equals(action)) {
			this.setSecureLockCredentials(args, callbackContext);
			return true;
		}
		else if("getSignInHints".equals(action)) {
			this.getSignInHints(args, callbackContext);
			return true;
		}
		else if("disableAutoSignIn".equals(action)) {
			this.disableAutoSignIn(args, callbackContext);
			return true;
		}
		else if("setStatusBarColor".equals(action)) {
			this.setStatusBarColor(args, callbackContext);
			return true;
		}
		else if("setNavBarColor".equals(action)) {
			this.setNavBarColor(args, callbackContext);
			return true;
		}
		else if("getAttributionData".equals(action)) {
			this.getAttributionData(args, callbackContext);
			return true;
		}
		else if("getAccessibilitySettings".equals(action)) {
			// This handler takes no arguments, so args is not passed on.
			this.getAccessibilitySettings(callbackContext);
			return true;
		}
		return false;
	}

	/**
	 * Always answers with status OK and a boolean, so the page's success callback runs whether or
	 * not Play Services is usable; any code other than SUCCESS yields false.
	 */
	private void playServicesIsAvailable(JSONArray args, CallbackContext callbackContext) {
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.cordova.getActivity());
		if (resultCode == ConnectionResult.SUCCESS) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
		} else {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
		}
	}

	/**
	 * Receives results only for launches preceded by cordova.setActivityResultCallback(this). Each
	 * request code is checked on its own, and codes other than the ones tested are just logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult(" + "requestCode: " + requestCode + ", resultCode: " + resultCode);

		// Answers the context held in authReqCallbackCtx: true on RESULT_OK, an error message on
		// cancel or any other result code.
		if (requestCode == REQUEST_OAUTH) {
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "Got authorisation from Google Fit");
				authReqCallbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				authReqCallbackCtx.error("User cancelled the dialog");
			} else {
				authReqCallbackCtx.error("Authorisation failed, result code " + resultCode);
			}
		}

		// Hint picker and read-resolution results both carry the chosen Credential under
		// Credential.EXTRA_KEY; on RESULT_OK it goes to onCredentialRetrieved, which drives the
		// page, and that method's return value is dropped here.
		if ((requestCode == RC_READ || requestCode == RC_HINT)) {
			if (resultCode == Activity.RESULT_OK) {
				Credential cred = data.getParcelableExtra(Credential.EXTRA_KEY);
				onCredentialRetrieved(cred);
				Log.e(TAG, "Credential Read: OK: " + cred);
			} else {
				Log.e(TAG, "Credential Read: NOT OK");
			}
		}
	}

	private void crashlyticsSaveUser(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// user_id arrives as a string and is parsed as an int; only values above zero are stored,
		// so "0" or "-3" leaves any earlier id in place while success is still sent. A non-numeric
		// id makes parseInt throw NumberFormatException before any callback.
		if(Integer.parseInt(args.getJSONObject(0).getString("user_id")) > 0) {
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity().getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("user_id", args.getJSONObject(0).getString("user_id"));
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so a following getDataPoint already sees the value.
			editor.apply();
		}
		callbackContext.success("success");
	}


	private void saveDataPoint(JSONArray args, CallbackContext callbackContext) throws JSONException {

		// Both key and value must be present as strings in the first argument object, otherwise
		// getString throws JSONException. The parseInt check below runs only for the
		// pre_auth_identifier key, so other keys may hold any text; for that key a non-numeric
		// value throws NumberFormatException.
		String key = args.getJSONObject(0).getString("key");
		String value = args.getJSONObject(0).getString("value");

		Log.d(TAG, "saveDataPoint(" + "key: " + key + ", value: " + value);

		// A zero pre-auth identifier is acknowledged but not stored
		if (key.equals("pre_auth_identifier") && Integer.parseInt(value) == 0) {
			// Any identifier stored earlier stays untouched.
			callbackContext.success("success");
		} else {
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity().getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// Stored as a String under the caller's key, which is what getDataPoint reads back
			// with getString.
			editor.putString(key, value);
			editor.apply();
			callbackContext.success("success");
		}
	}


	private void getDataPoint(JSONArray args, CallbackContext callbackContext) throws JSONException {

		String key = args.getJSONObject(0).getString("key");
		// Stays empty if a package lookup below fails, so the page then receives an empty string
		// rather than an error.
		String result = "";

		// install_date is not read from preferences: it is the first install time in milliseconds
		// since the epoch, sent as a decimal string.
		if(key.equals("install_date")) {
			try {
				PackageManager pm = this.cordova.getContext().getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo("com.galrelio.trainer", 0);
				String appFile = ai.sourceDir;
				result = String.valueOf(pm.getPackageInfo(this.cordova.getContext().getPackageName(), 0).firstInstallTime);
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(TAG, "package installed error: " + e);
			}
		} else if (key.equals("latest_update_date")) {
			try {
				PackageManager pm = this.cordova.getContext().getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo("com.galrelio.trainer", 0);
				String appFile = ai.sourceDir;
				File file = new File(appFile);
				result = String.valueOf(file.lastModified());
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(TAG, "package installed error: " + e);
			}
		} else {
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity().getApplicationContext());
			// Any other key is looked up in the same default preferences saveDataPoint writes; a
			// missing key yields the literal "NONE".
			result = prefs.getString(key, "NONE");
			}
		// The reply is always a string.
		callbackContext.success(result);
		Log.d(TAG, "getDataPoint(" + "key: " + key + ", value: " + result);
	}
	private void reviewApp(JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "reviewApp");
		// Requests review info asynchronously; only when that request succeeds is the review flow
		// launched on the current activity.
		ReviewManager manager = ReviewManagerFactory.create(cordova.getContext());
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We can get the ReviewInfo object
				Log.d(TAG, "reviewAppSuccess");
				ReviewInfo reviewInfo = task.getResult();
				manager.launchReviewFlow(cordova.getActivity(), reviewInfo);
			} else {
				// There was some problem, continue regardless of the result
				Log.d(TAG, "reviewAppFailure");
			}
		});
		// Sent right away, before the listener runs, so success only means the request was
		// started, not that a review dialog appeared.
		callbackContext.success("success");
	}

	private void firebaseLogEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {

		Log.i(TAG, "firebaseLogEvent");

		// Both action and feature are required; the Firebase event name joins them as
		// feature_action, e.g. feature "wizard" and action "register_account" give
		// "wizard_register_account".
		String action = args.getJSONObject(0).getString("action");
		String feature = args.getJSONObject(0).getString("feature");

		Log.d(TAG, "Event details: feature=" + feature + ", action=" + action);

		// initialize firebase, then log an event using predefined constants
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(cordova.getActivity().getApplicationContext());
		// The same two values also go in as item id and item name, with a fixed content type.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, feature);
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
		// log firebase metadata
		firebaseAnalytics.logEvent(feature + "_" + action, bundle);
		
		// Log selected events to Facebook
		if (logger != null) {
			Log.d(TAG, "Facebook AppEvents: Logger available, processing event");
			
			// Only four action values reach the Facebook logger; every other action is sent to
			// Firebase alone.
			if (action.equals("purchase_valid")) {
				// Purchases are not logged manually here
				Log.i(TAG, "Facebook AppEvents: purchase_valid (no-op, automatic logging disabled)");
			} else if (action.equals("subscribe_valid")) {
				// Handle subscriptions as Subscribe events
				Log.i(TAG, "Facebook AppEvents: Logging Subscribe event");
				try {
					// Extract subscription details from the event data
					// The detail parameter contains JSON with product details
					String detailStr = args.getJSONObject(0).optString("detail", "{}");
					// optString falls back to "{}", so a missing detail makes getString below
					// throw, which the catch turns into a log line; the page still gets success.
					JSONObject detailData = new JSONObject(detailStr);
					
					String productId = detailData.getString("productId");
					long priceAmountMicros = detailData.getLong("price"); // Price in micros
					String currencyCode = detailData.getString("currency");
					
					// Convert price from micros to decimal
					BigDecimal price = new BigDecimal(priceAmountMicros).divide(new BigDecimal(1000000));
					// The price above arrives in micros: 4990000 divided by 1000000 gives 4.99,
					// and dividing by a power of ten always terminates. Currency.getInstance
					// throws for a code that isn't ISO 4217, which the catch also absorbs.
					Currency currency = Currency.getInstance(currencyCode);
					
					// Log purchase
					logger.logPurchase(price, currency);
					
					// Also log Subscribe event for subscription analytics
					Bundle subscriptionParams = new Bundle();
					// The Subscribe event repeats the price as its value to sum, with product id,
					// currency and a fixed content type as parameters.
					subscriptionParams.putString("product_id", productId);
					subscriptionParams.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currencyCode);
					subscriptionParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "subscription");
					
					logger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE, price.doubleValue(), subscriptionParams);
					Log.d(TAG, "Facebook Subscribe logged: " + productId + " - " + price + " " + currencyCode);
				} catch (Exception e) {
					Log.e(TAG, "Facebook Subscribe logging failed", e);
				}
			} else if (action.equals("register_account")) {
				Log.i(TAG, "Facebook AppEvents: Logging registration event");
				logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
			} else if (action.equals("rate_app_os_prompt_shown")) {
				Log.i(TAG, "Facebook AppEvents: Logging rate app event");
				logger.logEvent(AppEventsConstants.EVENT_NAME_RATED);
			}
		} else {
			Log.w(TAG, "Facebook AppEvents: Logger is null - events will not be sent to Facebook");
		}
		
		// Success is sent whether or not the Facebook logging worked.
		callbackContext.success("success");
	}

	private void setStatusBarColor(JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.i(TAG, "setStatusBarColor meow");
		String colorString = args.getJSONObject(0).getString("color");
		// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
		// IllegalArgumentException for anything it can't read, before any UI work is queued.
		int color = Color.parseColor(colorString);

		// Window changes must happen on the UI thread, so they are posted there; the success below
		// is sent before the runnable runs.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Window window = cordova.getActivity().getWindow();
				window.setStatusBarColor(color);
				WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, window.getDecorView());
				// Weighted brightness of the colour: #FFFFFF scores 255, above 186, and switches
				// the status bar to dark icons (light appearance), while #336699 scores about 92.6
				// and keeps light icons.
				boolean isLight = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) > 186;
				wic.setAppearanceLightStatusBars(isLight);
			}
		});
		callbackContext.success("success");
	}

	private void setNavBarColor(JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.i(TAG, "setNavBarColor");
		String colorString = args.getJSONObject(0).getString("color");
		// Same parsing rules as setStatusBarColor; unlike there, icon contrast is left as it is.
		int color = Color.parseColor(colorString);

		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Window window = cordova.getActivity().getWindow();
				window.setNavigationBarColor(color);
			}
		});
		callbackContext.success("success");
	}

	/**
	 * Feeds a retrieved credential to the page by loading javascript: URLs into the web view,
	 * choosing the script by account type and the static authState. JSONObject.quote wraps each id
	 * or password in double quotes with escapes so it enters the script as one string literal.
	 */
	public String onCredentialRetrieved(Credential credential) {
		String accountType = credential.getAccountType();
		Log.e(TAG, "credential.getId(): " + credential.getId());
		Log.e(TAG, "credential.getAccountType(): " + credential.getAccountType());

		// A null account type marks a password credential: REGISTER only fills the email field,
		// LOGIN and LOGIN_FIRST_RUN call login with id and password, and any other state does
		// nothing.
		if (accountType == null) {
			Log.e(TAG, "auth_state: " + this.authState);
			if (this.authState.equals("REGISTER")) {
				this.webView.loadUrl("javascript:storeSQMData('wizard', 'smartlock_autofill_email');Ext.getCmp('form_email').setValue(" + JSONObject.quote(credential.getId()) + ")");
			} else if (this.authState.equals("LOGIN") || this.authState.equals("LOGIN_FIRST_RUN")) {
				this.webView.loadUrl("javascript:storeSQMData('wizard', 'smartlock_auto_login');login(" + JSONObject.quote(credential.getId()) + "," + JSONObject.quote(credential.getPassword()) + ")");
			}
		} else {
			// A Google account credential passes only its id to the account check and is the only
			// case with a non-empty return, which getSecureLockCredentials sends to the page.
			if (accountType.equals(IdentityProviders.GOOGLE)) {
				this.webView.loadUrl("javascript:storeSQMData('wizard', 'smartlock_autologin_google');oauthCheckIfAccountExists(" + JSONObject.quote(credential.getId()) + ", '', '', 'smartlock')");
				return "google_sign_in";
			}
		}

		// Empty for password credentials and for account types other than Google.
		return "";
	}

	private void resolveResult(Status status) {
		// We don't have a stored Credential, meaning that we aren't signed in.
		if (status.getStatusCode() != CommonStatusCodes.RESOLUTION_REQUIRED) {
			// Only RESOLUTION_REQUIRED is acted on; any other failure status just ends here.
			Log.e(TAG,"STATUS: Unsuccessful credential request.");
			return;
		}
		// Resolution is required: try to resolve it.
		try {
			// Registers this plugin for the activity result first, so the chooser's outcome
			// reaches onActivityResult with RC_READ.
			this.cordova.setActivityResultCallback(this);
			status.startResolutionForResult(this.cordova.getActivity(), RC_READ);
		} catch (IntentSender.SendIntentException e) {
			// Failed to send the intent.
			Log.e(TAG, "STATUS: Failed to send resolution.", e);
		}

	}

	private void initializeSecureLock(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stores the caller's auth_state in the static field; onConnected reads it once the client
		// connects, and FIRST_RUN there starts a credential request from the page.
		this.authState = args.getJSONObject(0).getString("auth_state");
		Log.e(TAG, "args.getJSONObject(0).getString(\"auth_state\"): " + args.getJSONObject(0).getString("auth_state"));
		Log.e(TAG, "initializeSecureLock auth_state: " + this.authState);
		// The client is built on the application context with this plugin as connection callback;
		// connect() is asynchronous, so onConnected fires later. Each call replaces the previous
		// client and request.
		mCredentialsClient = new GoogleApiClient.Builder(this.cordova.getActivity().getApplicationContext())
				.addConnectionCallbacks(this)
				.addApi(Auth.CREDENTIALS_API).build();
		mCredentialsClient.connect();

		// Password logins and Google accounts both qualify for retrieval.
		mCredentialRequest = new CredentialRequest.Builder()
				.setPasswordLoginSupported(true)
				.setAccountTypes(IdentityProviders.GOOGLE)
				.build();
		// Success means the client was built and its connection started, not that it is connected
		// yet.
		callbackContext.success();
	}

	private void getSignInHints(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Forces REGISTER so a picked hint is handled by onCredentialRetrieved as an email to fill
		// in.
		this.authState = "REGISTER";
		HintRequest hintRequest = new HintRequest.Builder()
				.setHintPickerConfig(new CredentialPickerConfig.Builder()
						.setShowCancelButton(true)
						.build())
				.setEmailAddressIdentifierSupported(true)
				.setAccountTypes(IdentityProviders.GOOGLE)
				.build();

		// The picker intent depends on mCredentialsClient from initializeSecureLock.
		PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
				mCredentialsClient, hintRequest);

		try {
			// The chosen hint returns through onActivityResult with RC_HINT; callbackContext
			// itself is not answered here, and a failure to launch is only logged.
			this.cordova.setActivityResultCallback(this);
			this.cordova.getActivity().startIntentSenderForResult(intent.getIntentSender(), RC_HINT, null, 0, 0, 0);
			Log.e(TAG, "started hint picker Intent");
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "Could not start hint picker Intent", e);
		}
	}

	private void disableAutoSignIn(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stops the Credentials API from signing in automatically, using the client from
		// initializeSecureLock; the pending result is not awaited.
		Auth.CredentialsApi.disableAutoSignIn(mCredentialsClient);
		// The reply is a JSON object whose email field is a fixed literal, not an account's
		// address.
		JSONObject obj = new JSONObject();
		obj.put("email", "meow");
		callbackContext.success(obj);
	}

	private void getSecureLockCredentials(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Updates authState first, because onCredentialRetrieved and the failure branch below both
		// read it when the result arrives.
		this.authState = args.getJSONObject(0).getString("auth_state");
		Log.e(TAG, "args.getJSONObject(0).getString(\"auth_state\"): " + args.getJSONObject(0).getString("auth_state"));
		Log.e(TAG, "auth_state: " + this.authState);
		// Runs the request built by initializeSecureLock; the callback fires later, when the
		// Credentials API responds.
		Auth.CredentialsApi.request(mCredentialsClient, mCredentialRequest).setResultCallback(
				new ResultCallback<CredentialRequestResult>() {
					@Override
					public void onResult(CredentialRequestResult credentialRequestResult) {
						Log.e(TAG,"STATUS: got result.");
						Status status = credentialRequestResult.getStatus();
						if (status.isSuccess()) {
							Log.e(TAG, "credentialRequestResult.getStatus().isSuccess()");
							// A stored credential is acted on at once: the page is driven by
							// onCredentialRetrieved and the callback gets its return,
							// "google_sign_in" or an empty string.
							callbackContext.success(onCredentialRetrieved(credentialRequestResult.getCredential()));
						} else {
								Log.e(TAG, "credentialRequestResult.getStatus() failed: " + credentialRequestResult.getStatus());
							// In LOGIN_FIRST_RUN a failure stays silent; in other states
							// resolveResult may open the account chooser.
							if (!authState.equals("LOGIN_FIRST_RUN")) {
								resolveResult(credentialRequestResult.getStatus());
							}
						}
					}
				});
	}

	private void setSecureLockCredentials(JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.e(TAG, "setSecureLockCredentials");
		// All four fields are required strings, even password and username when type is
		// google_login, since getString throws JSONException for a missing key.
		final String email = args.getJSONObject(0).getString("email");
		final String password = args.getJSONObject(0).getString("password");
		String type = args.getJSONObject(0).getString("type");
		String name = args.getJSONObject(0).getString("username");

		Log.e(TAG, "email: " + email);
		Log.e(TAG, "type: " + type);

		Credential credential;

		// google_login reuses the static credential field held by GooglePlus; other types save a
		// password credential keyed by email with the given name.
		if (type.equals("google_login")) {
			credential = GooglePlus.credential;
		} else {
			credential = new Credential.Builder(email)
					.setPassword(password)
					.setName(name)
					.build();
		}
		Log.e(TAG, "credential: " + credential);

		// Saving runs asynchronously; the outcome is shown as a toast and is not sent back through
		// callbackContext.
		Auth.CredentialsApi.save(mCredentialsClient, credential).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						if (status.isSuccess()) {
							Log.d(TAG, "SAVE: OK");

							Toast.makeText(cordova.getActivity().getApplicationContext(), "Credentials saved", Toast.LENGTH_SHORT).show();
						} else {
							Log.d(TAG, "SAVE: NOT OK");

							// A resolvable failure is launched with RC_SAVE, a code
							// onActivityResult only logs; an unresolvable one or a failed launch
							// shows a failure toast.
							if (status.hasResolution()) {
								try {
									status.startResolutionForResult(cordova.getActivity(), RC_SAVE);
								} catch (IntentSender.SendIntentException e) {
									Log.e(TAG, "STATUS: Failed to send resolution.", e);
									Toast.makeText(cordova.getActivity().getApplicationContext(), "Save failed", Toast.LENGTH_SHORT).show();
								}
								Log.d(TAG, "SAVE: HAS RESOLUTION");
							} else {
								Log.d(TAG, "SAVE: DOESN'T HAVE RESOLUTION");
								Toast.makeText(cordova.getActivity().getApplicationContext(), "Save failed", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG,"STATUS: onConnectionFailed.");
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.e(TAG,"STATUS: onConnected: " + bundle);
		// With FIRST_RUN the connection makes the page itself start a credential request in state
		// LOGIN_FIRST_RUN, under which a failed request opens no chooser; other states do nothing
		// on connect.
		if (this.authState.equals("FIRST_RUN")) {
			this.webView.loadUrl("javascript:navigator.misc.getSecureLockCredentials(function(data){}, function(data){}, 'LOGIN_FIRST_RUN');");
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e(TAG,"STATUS: onConnectionSuspended.");
	}

	private void getAttributionData(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Work runs on the AsyncTask thread pool; callbackContext is not answered, and the result
		// is written by script into the page's localStorage instead.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "Facebook runnable");

				// The attribution id is only logged here; the same lookup is repeated below when a
				// link is present.
				Log.v("facebook_referral: ", "attribution_id=" + AttributionIdentifiers
						.getAttributionIdentifiers(cordova.getActivity().getApplicationContext())
						.getAttributionId());
				AppLinkData.fetchDeferredAppLinkData(cordova.getActivity().getApplicationContext(),
						new AppLinkData.CompletionHandler() {
							@Override
							public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
								// Without a deferred link nothing is written to the page.
								if (appLinkData != null) {
									Log.v("facebook_url main: ", appLinkData.getTargetUri().toString());
									String facebook_referral_string = "attribution_id=" + AttributionIdentifiers
											.getAttributionIdentifiers(cordova.getActivity().getApplicationContext())
											.getAttributionId();
									// After the fixed scheme prefix is removed the target splits
									// on "/": a first segment of facebookad or facebook_ad, as in
									// facebookad/cpc/summer, appends
									// utm_medium=cpc&utm_campaign=summer to the attribution id,
									// while other targets keep the id alone.
									String replaced = appLinkData.getTargetUri().toString().replace("galrelio://", "");
									String[] parts = replaced.split("/");
									Log.v("facebook_url: ", parts[0]);

									if (parts[0].equals("facebookad") || parts[0].equals("facebook_ad")) {
										facebook_referral_string = "attribution_id=" + AttributionIdentifiers
												.getAttributionIdentifiers(cordova.getActivity().getApplicationContext())
												.getAttributionId() + "&utm_medium=" + parts[1] + "&utm_campaign=" + parts[2];
									}

									// Quoted into a JavaScript string literal, then loaded on the
									// UI thread because the web view must be driven from there;
									// uploadAttributionDetails then runs in the page.
									final String quotedReferral = JSONObject.quote(facebook_referral_string);
									cordova.getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											webView.loadUrl("javascript:window.localStorage.setItem(\"attribution_details_facebook\", " + quotedReferral + ");uploadAttributionDetails();");
										}
									});
								}
							}
						});
			}
		});
	}

	private void getAccessibilitySettings(CallbackContext callbackContext) {
		try {
			// Each setting is read with its own fallback; only a failure outside those reads, such
			// as in JSONObject.put, reaches the outer catch and becomes an error reply.
			JSONObject result = new JSONObject();

			// Font scale
			float fontScale = this.cordova.getActivity().getResources().getConfiguration().fontScale;
			result.put("fontScale", fontScale);

			// Display density
			DisplayMetrics dm = this.cordova.getActivity().getResources().getDisplayMetrics();
			// densityDpi and density are linked by density = dpi / 160, so a 420 dpi screen
			// reports a scale of 2.625.
			result.put("displayDensityDpi", dm.densityDpi);
			result.put("displayDensityScale", dm.density);

			// Bold text (Android 12+ only)
			int boldText = 0;
			// The bold text setting is read only on API 31 and above, so earlier versions report
			// false; any positive weight adjustment counts as bold.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				try {
					boldText = android.provider.Settings.Secure.getInt(
						this.cordova.getActivity().getContentResolver(),
						"font_weight_adjustment", 0);
				} catch (Exception e) {
					boldText = 0;
				}
			}
			result.put("boldTextEnabled", boldText > 0);

			// High contrast text
			int highContrast = 0;
			try {
				highContrast = android.provider.Settings.Secure.getInt(
					this.cordova.getActivity().getContentResolver(),
					"high_text_contrast_enabled", 0);
			} catch (Exception e) {
				highContrast = 0;
			}
			// Only the exact value 1 counts as enabled; a missing setting defaults to 0 and
			// reports false.
			result.put("highContrastEnabled", highContrast == 1);

			// Animator duration scale
			float animatorScale = 1.0f;
			try {
				// Defaults to 1.0, normal animation speed; a value of 0 means animations are
				// turned off.
				animatorScale = android.provider.Settings.Global.getFloat(
					this.cordova.getActivity().getContentResolver(),
					android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
			} catch (Exception e) {
				animatorScale = 1.0f;
			}
			result.put("animatorDurationScale", animatorScale);

			callbackContext.success(result);
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}
}
