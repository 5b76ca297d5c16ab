/*
 * Adapts the API 33 asynchronous Geocoder listener to one finish callback: a successful lookup
 * passes its address list through, and any error passes null.
 */
package com.priritix.agent

import android.location.Address
import android.location.Geocoder

@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.TIRAMISU)
class GeocoderListenerCallback(
    private val finish: (List<Address>?) -> Unit,
) : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) = finish(addresses)
    override fun onError(errorMessage: String?) = finish(null)
}
