/*
 * Groups a device list with a management flag and a device limit.
 */
package com.welmelix.app.core

data class Devices(val devices: List<DeviceInfo>, val canManage: Boolean, val maxDevices: Long)
