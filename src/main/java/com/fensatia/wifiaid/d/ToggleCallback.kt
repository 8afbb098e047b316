package com.fensatia.wifiaid.d

interface ToggleCallback {
    /**
     * Receives the new checked state after a switch changes.
     */
    fun onToggle(isChecked: Boolean)
}
