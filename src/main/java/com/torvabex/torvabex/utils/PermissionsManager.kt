package com.torvabex.torvabex.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bluelinelabs.conductor.Router

object PermissionsManager {

    val MY_PERMISSIONS_REQUEST_READ_WRITE_CALENDAR = 1

    val CALENDAR_PERMISSIONS = arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)

    /**
     * Acts only when read or write access is missing. When no rationale is to be shown, the router
     * is asked to handle WRITE_CALENDAR; either way both calendar permissions are then requested,
     * and the answer reaches the activity under MY_PERMISSIONS_REQUEST_READ_WRITE_CALENDAR.
     */
    fun requestCalendarPermission(activity: Activity, router: Router) {
        // Check if we have read and write permission
        val writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
        val readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)

        if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CALENDAR)) {
                router.handleRequestedPermission(Manifest.permission.WRITE_CALENDAR)
            }
            ActivityCompat.requestPermissions(activity, CALENDAR_PERMISSIONS, MY_PERMISSIONS_REQUEST_READ_WRITE_CALENDAR)
        }
    }

    /**
     * True only when both read and write are granted.
     */
    fun hasCalendarPermission(activity: Activity): Boolean {
        val writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
        val readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)

        return writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED

    }
}
