package com.velrera.child.receiver

import android.app.admin.DeviceAdminReceiver

/** The device admin that `dpm set-device-owner com.velrera.child/.receiver.LockAdminReceiver` names; Dpc acts through it. */
class LockAdminReceiver : DeviceAdminReceiver()
