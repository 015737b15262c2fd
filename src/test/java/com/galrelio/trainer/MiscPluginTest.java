/*
 * Drives MiscPlugin through a fresh TrainerExample in each test. Each call goes through the web
 * view's PluginManager, and the main looper runs until the plugin settles. The test then checks
 * what came back: the reply Cordova evaluated, a loaded script, an opened picker, a toast, shared
 * preferences, window colours or the log. The stubs stand in for Play services, Smart Lock and
 * Facebook's deferred link, so a test sets their static state before the plugin asks.
 */
package com.galrelio.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import com.galrelio.trainer.stubs.ShadowAppLinkData;
import com.galrelio.trainer.stubs.ShadowCredentialsApi;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.IdentityProviders;

import nl.xservices.plugins.GooglePlus;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** MiscPlugin's jobs, called as the page calls them, on the stand-in device services. */
@RunWith(RobolectricTestRunner.class)
public class MiscPluginTest {
	/**
	 * JUnit makes a new instance for each test, so callbackId starts at zero and the first call of
	 * every test uses the id MiscPlugin1.
	 */
	private final TrainerExample app = new TrainerExample();

	@Before
	public void start() throws Exception {
		// These stub fields are static and outlive a test, so they are emptied before start()
		// builds the activity; since save() appends, credentials.get(1) is the second distinct id
		// saved.
		ShadowCredentialsApi.credentials.clear();
		ShadowAppLinkData.deferredLink = null;
		app.start();
	}

	/** The message of a successful result, as the page gets it. */
	private String success(String action, String args) throws Exception {
		String result = app.call(action, args);
		// call() increments callbackId before exec, so it now holds this call's id; the 1 after
		// true is Cordova's OK status.
		String prefix = "cordova.callbackFromNative('MiscPlugin" + app.callbackId + "',true,1,";
		assertTrue(result, result.startsWith(prefix));
		// The text between the prefix and the last comma is the arguments array: for
		// ...,true,1,["2"],false); it is ["2"], and its first element 2 is returned.
		return new JSONArray(result.substring(prefix.length(), result.lastIndexOf(','))).get(0).toString();
	}

	private String stored(String key) {
		// Reads what the plugin wrote to the app's default shared preferences, giving null for a
		// key it never wrote.
		return PreferenceManager.getDefaultSharedPreferences(app.activity).getString(key, null);
	}

	private boolean lightStatusBarIcons() {
		Window window = app.activity.getWindow();
		// True when the window's status bar has the light appearance, that is, dark icons.
		return new WindowInsetsControllerCompat(window, window.getDecorView()).isAppearanceLightStatusBars();
	}

	@Test
	public void startCreatesThePluginFromConfigXml() {
		assertTrue(app.appView.getPluginManager().getPlugin("MiscPlugin") instanceof MiscPlugin);
		// start() set lastScript to the start page the activity loaded, and no call has run since.
		assertEquals("https://localhost/index.html", app.lastScript);
	}

	@Test
	public void savedDataPointIsReadBack() throws Exception {
		assertEquals("success", success("saveDataPoint", "[{\"key\":\"units\",\"value\":\"2\"}]"));
		assertEquals("2", success("getDataPoint", "[{\"key\":\"units\"}]"));
		// A key never saved answers with the string NONE, not with an error.
		assertEquals("NONE", success("getDataPoint", "[{\"key\":\"never_saved\"}]"));
		assertEquals("success", success("saveDataPoint", "[{\"key\":\"goal\",\"value\":\"lose_weight\"}]"));
		assertEquals("lose_weight", success("getDataPoint", "[{\"key\":\"goal\"}]"));
	}

	@Test
	public void installAndUpdateDatesAreEpochMillis() throws Exception {
		// The install date only has to parse as a long; the update date must also be positive.
		Long.parseLong(success("getDataPoint", "[{\"key\":\"install_date\"}]"));
		assertTrue(Long.parseLong(success("getDataPoint", "[{\"key\":\"latest_update_date\"}]")) > 0);
	}

	@Test
	public void zeroPreAuthIdentifierIsAcknowledgedButNotStored() throws Exception {
		// A value of 0 still answers success, yet reading it back gives NONE; the value 7 shows
		// that the same key is stored otherwise.
		assertEquals("success", success("saveDataPoint", "[{\"key\":\"pre_auth_identifier\",\"value\":\"0\"}]"));
		assertEquals("NONE", success("getDataPoint", "[{\"key\":\"pre_auth_identifier\"}]"));
		success("saveDataPoint", "[{\"key\":\"pre_auth_identifier\",\"value\":\"7\"}]");
		assertEquals("7", stored("pre_auth_identifier"));
	}

	@Test
	public void crashlyticsSaveUserStoresOnlyPositiveIds() throws Exception {
		// Both 0 and -3 answer success but leave user_id unset; only 42 reaches the preferences.
		assertEquals("success", success("crashlyticsSaveUser", "[{\"user_id\":\"0\"}]"));
		assertEquals("success", success("crashlyticsSaveUser", "[{\"user_id\":\"-3\"}]"));
		assertNull(stored("user_id"));
		assertEquals("success", success("crashlyticsSaveUser", "[{\"user_id\":\"42\"}]"));
		assertEquals("42", stored("user_id"));
	}

	@Test
	public void statusBarColourChoosesIconsByBrightness() throws Exception {
		assertEquals("success", success("setStatusBarColor", "[{\"color\":\"#FFFFFF\"}]"));
		assertEquals(Color.WHITE, app.activity.getWindow().getStatusBarColor());
		// White gives light appearance and mid grey #808080 does not; only these two colours are
		// pinned, not where the switch lies.
		assertTrue(lightStatusBarIcons());
		success("setStatusBarColor", "[{\"color\":\"#808080\"}]");
		assertEquals(Color.parseColor("#808080"), app.activity.getWindow().getStatusBarColor());
		assertFalse(lightStatusBarIcons());
	}

	@Test
	public void navBarColourIsSet() throws Exception {
		assertEquals("success", success("setNavBarColor", "[{\"color\":\"#202020\"}]"));
		assertEquals(Color.parseColor("#202020"), app.activity.getWindow().getNavigationBarColor());
	}

	@Test
	public void unparsableColourIsAnError() {
		int before = app.activity.getWindow().getStatusBarColor();
		String result = app.call("setStatusBarColor", "[{\"color\":\"not a colour\"}]");
		// false,9 is Cordova's error status; the short #12 fails the same way, and neither call
		// changes the status bar colour read before.
		assertTrue(result, result.contains("',false,9,"));
		result = app.call("setNavBarColor", "[{\"color\":\"#12\"}]");
		assertTrue(result, result.contains("',false,9,"));
		assertEquals(before, app.activity.getWindow().getStatusBarColor());
	}

	@Test
	public void accessibilitySettingsAreReported() throws Exception {
		String settings = success("getAccessibilitySettings", "[]");
		// Values of the emulated display: font and animator scale 1, and 160 dpi, which gives
		// density scale 1.
		assertEquals("{\"fontScale\":1,\"displayDensityDpi\":160,\"displayDensityScale\":1,\"boldTextEnabled\":false,"
				+ "\"highContrastEnabled\":false,\"animatorDurationScale\":1}", settings);
	}

	@Test
	public void firebaseLogEventLogsFirebaseAndFacebookEvents() throws Exception {
		assertEquals("success", success("firebaseLogEvent", "[{\"feature\":\"account\",\"action\":\"register_account\"}]"));
		assertTrue(logged("Facebook AppEvents: Logging registration event"));
		success("firebaseLogEvent", "[{\"feature\":\"store\",\"action\":\"rate_app_os_prompt_shown\"}]");
		assertTrue(logged("Facebook AppEvents: Logging rate app event"));
		// detail is a JSON object passed as a string inside the argument; its price 59990000 is
		// logged as 59.99, that is, divided by 1,000,000.
		success("firebaseLogEvent", "[{\"feature\":\"store\",\"action\":\"subscribe_valid\",\"detail\":"
				+ "\"{\\\"productId\\\":\\\"pro_year\\\",\\\"price\\\":59990000,\\\"currency\\\":\\\"USD\\\"}\"}]");
		assertTrue(logged("Facebook Subscribe logged: pro_year - 59.99 USD"));
	}

	@Test
	public void unknownActionIsInvalid() {
		// An action MiscPlugin does not know gets status 7 with keep-callback false; the id
		// MiscPlugin1 holds because this is the test's first call.
		assertEquals("cordova.callbackFromNative('MiscPlugin1',false,7,[\"Invalid action\"],false);",
				app.call("noSuchAction", "[]"));
	}

	@Test
	public void playServicesAreAvailable() throws Exception {
		// true because ShadowGoogleApiAvailability answers SUCCESS for every context.
		assertEquals("true", success("playServicesIsAvailable", "[]"));
	}

	@Test
	public void reviewFlowIsLaunched() throws Exception {
		assertEquals("success", success("reviewApp", "[]"));
		assertTrue(logged("reviewAppSuccess"));
	}

	@Test
	public void disableAutoSignInAnswersAsWritten() throws Exception {
		success("initializeSecureLock", "[{\"auth_state\":\"LOGIN\"}]");
		// Only the reply is checked; no credential has been saved in this test.
		assertEquals("{\"email\":\"meow\"}", success("disableAutoSignIn", "[]"));
	}

	@Test
	public void firstRunAsksForCredentialsOnceConnected() throws Exception {
		success("initializeSecureLock", "[{\"auth_state\":\"LOGIN\"}]");
		// LOGIN loads no script, so loadedScript still sees only the start page and gives null.
		assertNull(app.loadedScript());
		success("initializeSecureLock", "[{\"auth_state\":\"FIRST_RUN\"}]");
		assertEquals("javascript:navigator.misc.getSecureLockCredentials(function(data){}, function(data){}, 'LOGIN_FIRST_RUN');",
				app.loadedScript());
	}

	private void save(String email, String password, String type) throws Exception {
		// Saving gives no plugin result, so call() returns null; the toast is what shows the save.
		assertNull(app.call("setSecureLockCredentials", "[{\"email\":\"" + email + "\",\"password\":\"" + password
				+ "\",\"type\":\"" + type + "\",\"username\":\"Ann\"}]"));
		assertEquals("Credentials saved", TrainerExample.toast());
	}

	@Test
	public void savedPasswordLogsInOrFillsTheEmail() throws Exception {
		success("initializeSecureLock", "[{\"auth_state\":\"LOGIN\"}]");
		save("ann@example.com", "s3cret", "password");
		// One stored password credential matches, so the stub answers it directly: LOGIN logs in
		// with the email and password, while REGISTER only fills the email field.
		assertEquals("", success("getSecureLockCredentials", "[{\"auth_state\":\"LOGIN\"}]"));
		assertEquals("javascript:storeSQMData('wizard', 'smartlock_auto_login');login(\"ann@example.com\",\"s3cret\")", app.loadedScript());
		assertEquals("", success("getSecureLockCredentials", "[{\"auth_state\":\"REGISTER\"}]"));
		assertEquals("javascript:storeSQMData('wizard', 'smartlock_autofill_email');Ext.getCmp('form_email').setValue(\"ann@example.com\")",
				app.loadedScript());
	}

	@Test
	public void savedGoogleSignInChecksTheAccount() throws Exception {
		success("initializeSecureLock", "[{\"auth_state\":\"LOGIN\"}]");
		GooglePlus.credential = new Credential.Builder("bob@example.com").setAccountType(IdentityProviders.GOOGLE).build();
		// The stored credential is GooglePlus.credential, not the empty email and password passed
		// here.
		save("", "", "google_login");
		assertEquals("google_sign_in", success("getSecureLockCredentials", "[{\"auth_state\":\"LOGIN\"}]"));
		assertEquals("javascript:storeSQMData('wizard', 'smartlock_autologin_google');oauthCheckIfAccountExists(\"bob@example.com\", '', '', 'smartlock')",
				app.loadedScript());
	}

	@Test
	public void nothingStoredGetsNoAnswer() throws Exception {
		success("initializeSecureLock", "[{\"auth_state\":\"LOGIN\"}]");
		// With nothing stored, the stub fails with SIGN_IN_REQUIRED, and the plugin answers
		// nothing, loads nothing and opens no picker.
		assertNull(app.call("getSecureLockCredentials", "[{\"auth_state\":\"LOGIN\"}]"));
		assertNull(app.loadedScript());
		assertNull(app.picker());
	}

	@Test
	public void severalStoredOpenThePickerButNotOnFirstRun() throws Exception {
		success("initializeSecureLock", "[{\"auth_state\":\"LOGIN\"}]");
		save("ann@example.com", "s3cret", "password");
		save("cat@example.com", "m30w", "password");
		// Two matching credentials make the stub ask for a resolution; with LOGIN_FIRST_RUN the
		// plugin opens no picker, and with LOGIN it opens one with request code 3.
		assertNull(app.call("getSecureLockCredentials", "[{\"auth_state\":\"LOGIN_FIRST_RUN\"}]"));
		assertNull(app.picker());
		assertNull(app.call("getSecureLockCredentials", "[{\"auth_state\":\"LOGIN\"}]"));
		ShadowActivity.IntentSenderRequest picker = app.picker();
		assertEquals(3, picker.requestCode);
		app.pick(picker, ShadowCredentialsApi.credentials.get(1));
		assertEquals("javascript:storeSQMData('wizard', 'smartlock_auto_login');login(\"cat@example.com\",\"m30w\")", app.loadedScript());
	}

	@Test
	public void pickedHintFillsTheEmail() throws Exception {
		success("initializeSecureLock", "[{\"auth_state\":\"LOGIN\"}]");
		assertNull(app.call("getSignInHints", "[]"));
		ShadowActivity.IntentSenderRequest picker = app.picker();
		// The hint picker comes from the library's own getHintPickerIntent and has request code 4;
		// a picked credential that has only an id fills the email.
		assertEquals(4, picker.requestCode);
		app.pick(picker, new Credential.Builder("dee@example.com").build());
		assertEquals("javascript:storeSQMData('wizard', 'smartlock_autofill_email');Ext.getCmp('form_email').setValue(\"dee@example.com\")",
				app.loadedScript());
	}

	@Test
	public void attributionComesFromTheDeferredLink() {
		// With no link held, the stub hands back null data, so nothing is loaded.
		assertNull(app.call("getAttributionData", "[]"));
		assertNull(app.loadedScript());
		ShadowAppLinkData.deferredLink = "galrelio://facebookad/cpc/spring_sale";
		app.call("getAttributionData", "[]");
		assertEquals("javascript:window.localStorage.setItem(\"attribution_details_facebook\", "
				+ "\"attribution_id=null&utm_medium=cpc&utm_campaign=spring_sale\");uploadAttributionDetails();", app.loadedScript());
		ShadowAppLinkData.deferredLink = "galrelio://newsletter/june";
		app.call("getAttributionData", "[]");
		assertEquals("javascript:window.localStorage.setItem(\"attribution_details_facebook\", \"attribution_id=null\");uploadAttributionDetails();",
				app.loadedScript());
	}

	private static boolean logged(String message) {
		// Matches whole messages under the plugin's tag in the log that Robolectric captures.
		return ShadowLog.getLogsForTag("galrelio-plugin-misc").stream().anyMatch(log -> log.msg.equals(message));
	}
}
