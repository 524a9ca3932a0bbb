/*
 * Wraps DevicePolicyManager calls that need this app to be device owner. Each action first checks
 * isActive and returns quietly when the app is not owner, and each call's exceptions are
 * swallowed. dpm and admin are looked up again on every access. Only suspend reports failure, and
 * it does so through its return value, so callers can retry.
 */
package com.velrera.core

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/** Device-owner powers. Degrades to no-op when not owner. */
class Dpc(private val context: Context) {

    private val dpm: DevicePolicyManager
        get() = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private val admin: ComponentName
        get() = try {
            // The receiver class is looked up under the running package, and if that class cannot
            // be loaded the fixed name below is used instead.
            ComponentName(context, Class.forName(context.packageName + ".receiver.LockAdminReceiver"))
        } catch (_: Exception) {
            ComponentName(context.packageName, "com.velrera.child.receiver.LockAdminReceiver")
        }

    val isActive: Boolean
        get() = try {
            dpm.isDeviceOwnerApp(context.packageName)
        } catch (_: Exception) {
            false
        }

    /** Returns the packages whose change did not take effect, all of them when not owner. */
    fun suspend(packages: List<String>, on: Boolean): List<String> {
        // For an empty list, the same empty list is returned, which means nothing failed.
        if (!isActive || packages.isEmpty()) return packages
        return try {
            // setPackagesSuspended returns the packages it could not change, so an empty result
            // means every change took effect.
            dpm.setPackagesSuspended(admin, packages.toTypedArray(), on).toList()
        } catch (_: Exception) {
            // If the call throws, every package is counted as not changed.
            packages
        }
    }

    fun setScreenshotBlocked(blocked: Boolean) {
        if (!isActive) return
        try {
            dpm.setScreenCaptureDisabled(admin, blocked)
        } catch (_: Exception) {
        }
    }

    fun setUninstallBlocked(pkg: String, blocked: Boolean) {
        if (!isActive) return
        try {
            dpm.setUninstallBlocked(admin, pkg, blocked)
        } catch (_: Exception) {
        }
    }

    fun lockNow() {
        if (!isActive) return
        try {
            dpm.lockNow()
        } catch (_: Exception) {
        }
    }

    /** Destructive — wipes the whole device. */
    fun wipe() {
        if (!isActive) return
        try {
            dpm.wipeData(0)
        } catch (_: Exception) {
        }
    }

    fun clearDeviceOwner() {
        if (!isActive) return
        try {
            // Once ownership is cleared, isActive turns false, so every later call on this object
            // does nothing.
            dpm.clearDeviceOwnerApp(context.packageName)
        } catch (_: Exception) {
        }
    }
}
