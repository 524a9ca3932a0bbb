package com.velrera.core

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager

/**
 * Shared enforcement logic. Computes the set of packages that should be suspended from the
 * current [Policy], screen-time and clock, and applies it via the [Dpc].
 */
object Enforcer {

    /** Installed, non-system apps. */
    fun isUserApp(info: ApplicationInfo): Boolean {
        // Infix "and" binds tighter than "!=", so each line tests the masked bit.
        val isSystem = info.flags and ApplicationInfo.FLAG_SYSTEM != 0
        val isInstalled = info.flags and ApplicationInfo.FLAG_INSTALLED != 0
        return !isSystem && isInstalled
    }

    fun userApps(context: Context): List<ApplicationInfo> {
        val pm = context.packageManager
        // This flag also returns packages that were removed but kept their data. isUserApp drops
        // them because FLAG_INSTALLED is not set.
        val flags = PackageManager.MATCH_UNINSTALLED_PACKAGES
        return pm.getInstalledApplications(flags).filter { isUserApp(it) }
    }

    /** Packages that must never be suspended (would break the device or its enforcement). */
    fun neverSuspend(context: Context): Set<String> {
        val set = mutableSetOf(
            context.packageName,
            "com.android.systemui",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.providers.media.module",
            "com.google.android.providers.media.module",
        )
        // Keep the default launcher reachable.
        runCatching {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // Every activity that can act as home is exempted, not only the current default.
            context.packageManager.queryIntentActivities(intent, 0).forEach {
                set.add(it.activityInfo.packageName)
            }
        }
        // Keep enabled input methods so the user can type.
        runCatching {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.enabledInputMethodList.forEach { set.add(it.packageName) }
        }
        return set
    }

    fun enforcementActive(policy: Policy, screenMinutes: Int, nowMs: Long): Boolean {
        // During the grace period nothing is enforced, not even bedtime.
        if (nowMs < policy.graceUntilMs) return false
        // A limit of zero or less disables the screen limit. The limit counts as reached at
        // equality, for example limit 60 with 60 minutes used.
        val overScreen = policy.limitAppsEnabled &&
                policy.screenTimeLimitMin > 0 &&
                screenMinutes >= policy.screenTimeLimitMin
        val bedtime = policy.bedtimeEnabled && inBedtime(policy, nowMs, startOfDayMs(nowMs))
        return overScreen || bedtime
    }

    fun desiredSuspended(
        context: Context,
        policy: Policy,
        screenMinutes: Int,
        nowMs: Long,
        apps: List<ApplicationInfo> = userApps(context),
    ): Set<String> {
        val never = neverSuspend(context)
        val active = enforcementActive(policy, screenMinutes, nowMs)
        val out = mutableSetOf<String>()
        apps.forEach { info ->
            val p = info.packageName
            // Exempt packages are never suspended, even with quick pause.
            if (p in never) return@forEach
            val block = when {
                // Quick pause blocks every other user app, even during grace or outside
                // enforcement.
                policy.quickPause -> true
                !active -> false
                // In allowlist mode everything not allowed is blocked. Otherwise only listed
                // packages are blocked.
                policy.mode == Mode.ALLOWLIST -> p !in policy.allowed
                else -> p in policy.blocked
            }
            if (block) out.add(p)
        }
        return out
    }

    /**
     * Reconcile suspension state and keep screen-capture / uninstall blocking in sync.
     * @param prev last-applied suspended set, mutated in place to the new desired set.
     */
    fun apply(
        context: Context,
        policy: Policy,
        screenMinutes: Int,
        nowMs: Long,
        dpc: Dpc,
        prev: MutableSet<String>,
    ) {
        // One read of the installed apps serves both the suspensions and uninstall blocking.
        val apps = userApps(context)
        val desired = desiredSuspended(context, policy, screenMinutes, nowMs, apps)
        // Only differences are sent to the Dpc. For example, prev {a,b} and desired {b,c} suspend
        // c and unsuspend a.
        val toSuspend = desired - prev
        val toUnsuspend = prev - desired
        val notSuspended = dpc.suspend(toSuspend.toList(), true)
        val notUnsuspended = dpc.suspend(toUnsuspend.toList(), false)
        // prev records only what took effect, so failed changes are tried again next time.
        prev.clear()
        prev.addAll(desired - notSuspended + notUnsuspended)

        dpc.setScreenshotBlocked(policy.blockScreenshots)
        // A false flag lifts earlier blocks.
        apps.forEach { dpc.setUninstallBlocked(it.packageName, policy.blockUninstall) }
    }
}
