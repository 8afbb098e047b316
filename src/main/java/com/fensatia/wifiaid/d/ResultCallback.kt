/*
 * Reports success or failure; onSuccess does nothing unless overridden.
 */
package com.fensatia.wifiaid.d

interface ResultCallback {

    fun onSuccess() {

    }

    fun onFailure()
}
