package com.fensatia.wifiaid.d

interface ToggleCallback {
    /**
     * Receives whether the network entered in the password dialog was added and enabled.
     */
    fun onToggle(connected: Boolean)
}
