package org.apache.cordova.health

import android.content.Context
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient

/**
 * Health Connect Permissions Manager
 *
 * - Accepts permissions as a Set<String>
 * - Checks if ALL required permissions are granted
 * - Requests permissions using an ActivityResultLauncher
 */
class HealthConnectPermissionsManager(
    private val context: Context,
    private val permissionLauncher: ActivityResultLauncher<Set<String>>,
    private val permissions: Set<String>
) {

    private val healthConnectClient = HealthConnectClient.getOrCreate(context)

    /**
     * Returns true only if ALL Health Connect permissions are granted
     */
    suspend fun hasAllPermissions(): Boolean {
        // Grants are queried on every call, so revocations are seen.
        val granted = healthConnectClient
            .permissionController
            .getGrantedPermissions()

        // Extra granted permissions beyond the required set don't matter, and an empty required
        // set always passes.
        return granted.containsAll(permissions)
    }

    /**
     * Launches the system permissions request UI
     */
    fun requestPermissions() {
        Log.d("HealthConnectPermissionsManager", "Requesting permissions: ${permissions.joinToString()}")

        // Returns immediately; the user's choice arrives later through the launcher's registered
        // result callback.
        permissionLauncher.launch(permissions)
    }
}
