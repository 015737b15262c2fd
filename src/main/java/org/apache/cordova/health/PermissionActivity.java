/*
 * Runs a Health Connect permission request as a short-lived activity and reports the outcome to
 * its caller through the activity result. onCreate checks that the SDK is available, reads the
 * requested permission names from the launching intent, and registers a result launcher. It then
 * passes that launcher and the permission set to HealthConnectPermissionsManager, whose
 * requestPermissions is called on the main thread. Granted-permission queries run on a single
 * worker thread as blocking coroutine calls. Results are posted back to the main thread through a
 * Handler before setResult and finish, and onDestroy shuts the worker down.
 */
package org.apache.cordova.health;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

public class PermissionActivity extends ComponentActivity {
    private static final String TAG = "PermissionActivity";
    /**
     * Intent extra key for the String array of permission names the caller must supply; a missing
     * or empty array makes the activity cancel at once.
     */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_RESULT_PERMISSIONS = "result_permissions";
    /**
     * Boolean result extra: true when at least one requested permission is granted after the
     * dialog, false otherwise or after an interruption.
     */
    public static final String EXTRA_RESULT_GRANTS = "result_grants";

    private HealthConnectPermissionsManager healthConnectPermissionsManager;
    private ActivityResultLauncher<Set<String>> permissionLauncher;
    private HealthConnectClient healthConnectClient;
    /**
     * A single thread runs the initial query and the post-dialog query in the order they are
     * submitted, never in parallel.
     */
    private ExecutorService executorService;
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the availability check, so onDestroy has an executor to shut down even
        // after an early finish.
        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());

        int sdkStatus = HealthConnectClient.getSdkStatus(getApplicationContext());
        Log.d(TAG, "Health Connect SDK status: " + sdkStatus);
        Log.d(TAG, "Android version: " + Build.VERSION.SDK_INT);

        // Any status other than SDK_AVAILABLE cancels without a result intent, so the caller gets
        // RESULT_CANCELED with no grants extra.
        if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            Log.e(TAG, "Health Connect is not available on this device! Status: " + sdkStatus);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        healthConnectClient = HealthConnectClient.getOrCreate(getApplicationContext());
        Log.d(TAG, "HealthConnectClient initialized: " + healthConnectClient.toString());

        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null || permissions.length == 0) {
            Log.e(TAG, "No permissions provided.");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Log.d(TAG, "Permissions received: " + String.join(", ", permissions));
        Log.d(TAG, "Total permission count: " + permissions.length);

        // The set drops duplicates, so a request of [a, a, b] becomes {a, b} for both the dialog
        // and the later containment checks.
        final Set<String> requestedPermissions = new HashSet<>();
        for (String permission : permissions) {
            requestedPermissions.add(permission);
        }

        // The launcher is registered here in onCreate because activity result registration has to
        // happen before the activity is started.
        permissionLauncher = registerForActivityResult(
            PermissionController.createRequestPermissionResultContract(),
            grantedFromDialog -> {
                Log.d(TAG, "===== PERMISSION CALLBACK FIRED =====");
                // The set returned by the dialog is only logged; the grant decision below uses a
                // fresh query of all granted permissions.
                Log.d(TAG, "Callback granted (from dialog): " + grantedFromDialog.toString());
                Log.d(TAG, "Callback size: " + grantedFromDialog.size());

                // Query the granted permissions off the main thread
                executorService.execute(() -> {
                    try {
                        // Short delay before querying the granted permissions
                        Thread.sleep(100);
                        
                        // runBlocking holds this worker thread until the suspending
                        // getGrantedPermissions call completes, which is why it runs on the
                        // executor and not on the main thread.
                        Set<String> allGrantedPermissions = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                                healthConnectClient.getPermissionController().getGrantedPermissions(continuation)
                        );

                        // Check if all requested permissions are granted
                        boolean allRequestedGranted = allGrantedPermissions.containsAll(requestedPermissions);

                        Log.d(TAG, "All granted permissions (queried): " + allGrantedPermissions.toString());
                        Log.d(TAG, "Requested permissions: " + requestedPermissions.toString());

                        // Log which permissions are missing (if any)
                        if (!allRequestedGranted) {
                            // Example: with {a, b} requested and {a, c} granted, removeAll leaves
                            // {b} as missing.
                            Set<String> missingPermissions = new HashSet<>(requestedPermissions);
                            missingPermissions.removeAll(allGrantedPermissions);
                            Log.w(TAG, "Missing permissions: " + missingPermissions.toString());
                        }

                        // Switch to main thread to return the result
                        mainHandler.post(() -> {
                            Intent resultIntent = new Intent();

                            // Accept if at least ONE requested permission is granted (partial grant is valid)
                            if (!Collections.disjoint(allGrantedPermissions, requestedPermissions)) {
                                if (allRequestedGranted) {
                                    Log.d(TAG, "All requested permissions granted.");
                                } else {
                                    Log.w(TAG, "Partial permissions granted. User can work with available permissions.");
                                }
                                resultIntent.putExtra(EXTRA_RESULT_GRANTS, true);
                                setResult(RESULT_OK, resultIntent);
                            } else {
                                Log.d(TAG, "No permissions were granted.");
                                resultIntent.putExtra(EXTRA_RESULT_GRANTS, false);
                                setResult(RESULT_CANCELED, resultIntent);
                            }
                            finish();
                        });
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Error querying granted permissions", e);
                        mainHandler.post(() -> {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(EXTRA_RESULT_GRANTS, false); // Default to false on error
                            setResult(RESULT_CANCELED, resultIntent);
                            finish();
                        });
                    }
                });
            }
        );

        // The manager is built after registration so it holds the live launcher along with the
        // deduplicated permission set.
        healthConnectPermissionsManager = new HealthConnectPermissionsManager(
            getApplicationContext(), 
            permissionLauncher, 
            requestedPermissions
        );
        
        // Get initial state, then launch permission dialog
        executorService.execute(() -> {
            try {
                // This pre-dialog query is only logged. The dialog is launched whether it succeeds
                // or is interrupted.
                Set<String> initialGrantedPermissions = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                        healthConnectClient.getPermissionController().getGrantedPermissions(continuation)
                );

                Log.d(TAG, "Currently granted permissions BEFORE dialog: " + initialGrantedPermissions.toString());
                Log.d(TAG, "Currently granted count: " + initialGrantedPermissions.size());

                // Launch dialog on main thread
                mainHandler.post(() -> {
                    Log.d(TAG, "Launching permission request dialog...");
                    // The request is posted to the main handler because the launcher must be
                    // launched from the main thread.
                    healthConnectPermissionsManager.requestPermissions();
                });
            } catch (InterruptedException e) {
                Log.e(TAG, "Error checking initial permissions", e);
                // If interrupted, the dialog is still requested, just without the initial state
                // being logged.
                mainHandler.post(() -> healthConnectPermissionsManager.requestPermissions());
            }
        });
    }

    /**
     * The pause, resume and stop overrides only log after calling through to the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Activity paused");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Activity resumed");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "Activity stopped");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Activity destroyed");
        // shutdown lets an already queued query finish but rejects new tasks. A callback posted
        // afterwards may still run setResult and finish on the destroyed activity.
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
