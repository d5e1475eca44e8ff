/*
 * Declares the single-method callbacks that providers answer through. It also holds a lambda that
 * builds a new LINE SDK client for AuthV4ProviderLine's channel each time it is called, from
 * whichever activity is most recent at that moment.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

fun interface ProviderLoginListener { fun onProviderLoginListener(result: ResultAPI) }

fun interface ProviderLogoutListener { fun onProviderLogoutListener(result: ResultAPI) }

fun interface ProviderGetProfileListener { fun onProviderGetProfileListener(result: ResultAPI) }

fun interface ProviderFriendsListener {
    /**
     * friends is nullable, so a listener must handle a result that comes without a list.
     */
    fun onProviderFriendsListener(result: ResultAPI, friends: ArrayList<AuthV4.ProviderInfo>?)
}

/** Makes the LINE SDK's client for [AuthV4ProviderLine]'s channel. */
internal val lineApiClientInit: () -> com.linecorp.linesdk.api.LineApiClient = {
    com.linecorp.linesdk.api.LineApiClientBuilder(com.galvivo.HiveActivity.recentActivity, AuthV4ProviderLine.CHANNEL_ID).build()
}
