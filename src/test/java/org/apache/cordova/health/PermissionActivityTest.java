/*
 * Runs PermissionActivity through TrainerExample.requestHealthPermissions, which answers the
 * platform's permission dialog by granting the chosen permissions. Each test then checks the
 * result code and the grants extra the activity finishes with. HealthConnectService registers the
 * platform's HealthConnectManager, whose checks read the app's own runtime grants.
 */
package org.apache.cordova.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.galrelio.trainer.TrainerExample;
import com.galrelio.trainer.stubs.HealthConnectService;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/** The Health Connect permission request, answered in the platform's permission dialog. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String STEPS = "android.permission.health.READ_STEPS";
    private static final String WEIGHT = "android.permission.health.READ_WEIGHT";

    /**
     * Robolectric has no healthconnect system service, so one is installed before each test;
     * healthConnectUnavailable removes it again.
     */
    @Before
    public void installHealthConnect() {
        HealthConnectService.install(RuntimeEnvironment.getApplication());
    }

    /**
     * A null grants asserts that no result intent was set; otherwise the default !grants makes a
     * missing extra fail the check.
     */
    private static void assertResult(PermissionActivity activity, int resultCode, Boolean grants) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        if (grants == null) {
            assertNull(result);
        } else {
            assertEquals(grants, result.getBooleanExtra(PermissionActivity.EXTRA_RESULT_GRANTS, !grants));
        }
    }

    @Test
    public void allGranted() {
        PermissionActivity activity = TrainerExample.requestHealthPermissions(new String[] {STEPS, WEIGHT}, STEPS, WEIGHT);
        // Both permissions go into a single platform request.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertResult(activity, Activity.RESULT_OK, true);
    }

    @Test
    public void someGranted() {
        // Granting one of the two is enough for RESULT_OK with grants true.
        assertResult(TrainerExample.requestHealthPermissions(new String[] {STEPS, WEIGHT}, WEIGHT), Activity.RESULT_OK, true);
    }

    @Test
    public void noneGranted() {
        // With no varargs, the dialog denies every permission asked for.
        assertResult(TrainerExample.requestHealthPermissions(new String[] {STEPS, WEIGHT}), Activity.RESULT_CANCELED, false);
        // A health permission held from before, but not asked for, is no grant.
        RuntimeEnvironment.getApplication().getPackageManager().grantRuntimePermission(
                RuntimeEnvironment.getApplication().getPackageName(), STEPS, Process.myUserHandle());
        assertResult(TrainerExample.requestHealthPermissions(new String[] {WEIGHT}), Activity.RESULT_CANCELED, false);
    }

    @Test
    public void noPermissionsGiven() {
        // A missing extra and an empty array both cancel without a result intent.
        assertResult(TrainerExample.requestHealthPermissions(null), Activity.RESULT_CANCELED, null);
        assertResult(TrainerExample.requestHealthPermissions(new String[0]), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void healthConnectUnavailable() {
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        context.removeSystemService("healthconnect");
        // Without the service no dialog opens, even though the user would grant STEPS.
        PermissionActivity activity = TrainerExample.requestHealthPermissions(new String[] {STEPS}, STEPS);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertResult(activity, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void hasAllPermissionsOnlyWhenTheWholeSetIsGranted() throws Exception {
        PermissionActivity activity = TrainerExample.requestHealthPermissions(new String[] {STEPS, WEIGHT}, STEPS);
        HealthConnectPermissionsManager manager = ReflectionHelpers.getField(activity, "healthConnectPermissionsManager");
        assertFalse(hasAllPermissions(manager));
        // Only STEPS was granted in the dialog; granting WEIGHT directly then completes the set.
        activity.getPackageManager().grantRuntimePermission(activity.getPackageName(), WEIGHT, Process.myUserHandle());
        assertTrue(hasAllPermissions(manager));
    }

    private static boolean hasAllPermissions(HealthConnectPermissionsManager manager) throws InterruptedException {
        // runBlocking calls the suspend function from Java by passing the coroutine's continuation
        // as its last argument.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> manager.hasAllPermissions(continuation));
    }
}
