/*
 * Contract for a single completion notice that carries no result.
 */
package com.fensatia.wifiaid.d

interface DoneCallback {
    fun onComplete()

}
