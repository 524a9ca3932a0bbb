/*
 * Runs the guard as a sticky foreground service. Every start command posts the notification again,
 * but only the first start builds the GuardApi, the HTTP control server on Config.HTTP_PORT, the
 * discovery beacon, and a coroutine that enforces the policy every 60 seconds. The server's secret
 * and the beacon's name and id are passed as lambdas that read DeviceStore each time, so a later
 * rename is picked up without a restart. onDestroy cancels the loop and stops the server and the
 * beacon.
 */
package com.velrera.child.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.velrera.R
import com.velrera.child.DeviceStore
import com.velrera.core.ChildServer
import com.velrera.core.Config
import com.velrera.core.Discovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The foreground guard: control API, enforcement about once a minute, and the discovery beacon. */
class GuardService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var server: ChildServer? = null
    private var beacon: Discovery.Beacon? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(CHANNEL, "Guard", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        // Posted on every start command, also repeated ones, before the early return below.
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("VelreRa guard")
            .setContentText("Parental controls are active")
            .setOngoing(true)
            .build())
        // A non-null server marks the guard as already running, so a second start does not bind
        // the port again or begin a second loop.
        if (server != null) return START_STICKY
        val api = GuardApi(this)
        server = ChildServer(secret = { DeviceStore.ensureAndLoad(this).secret }, api).apply { start(Config.HTTP_PORT) }
        beacon = Discovery.Beacon({ DeviceStore.ensureAndLoad(this).name }, { DeviceStore.ensureAndLoad(this).id })
            .apply { start() }
        scope.launch {
            while (isActive) {
                // runCatching keeps a failing enforcement, for example before the app is device
                // owner, from ending the loop; the next try comes a minute later.
                runCatching { api.enforce() }
                delay(60_000)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        server?.stop()
        beacon?.stop()
        // Cleared so that a later start command on this instance would build a new server.
        server = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "guard"
        const val NOTIFICATION_ID = 1
    }
}
