package com.obvoria.kpbtusbprintserver

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {
    /** The first non-loopback IPv4 address, or "Unavailable" when there is none. */
    fun getDeviceIpAddress(): String =
        try {
            NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
                ?.hostAddress ?: "Unavailable"
        } catch (e: Exception) {
            "Unavailable"
        }
}
