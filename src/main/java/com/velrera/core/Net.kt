/*
 * Returns the first IPv4 address of an up, non-loopback interface in enumeration order; any
 * exception while enumerating gives null.
 */
package com.velrera.core

import java.net.Inet4Address
import java.net.NetworkInterface

/** This device's non-loopback IPv4 address, or null. */
fun localIpAddress(): String? = try {
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
} catch (_: Exception) {
    null
}
