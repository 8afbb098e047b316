/*
 * Holds a preference key name, exposed through a getter function.
 */
package com.fensatia.wifiaid.e

object PrefKeys {

    fun getAgreementKey() = agreementKey
    private const val agreementKey = "agreement"
}
