/*
 * Settles a geocoding promise once, however many times it is invoked. The AtomicBoolean is shared
 * state: only the caller that flips it from false to true settles the promise. That caller also
 * unschedules the timeout Runnable on the given Handler. It then resolves either a failure map (ok
 * false, supported false, reason geocoder_unavailable) when the address list is null, or ok true
 * with a results array of one Bundle per kept address.
 */
package com.priritix.agent

import android.location.Address
import android.os.Handler
import androidx.core.os.bundleOf
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class GeocoderFinishHandler(
    private val completed: AtomicBoolean,
    private val handler: Handler,
    private val timeout: Runnable,
    private val promise: Promise,
) : (List<Address>?) -> Unit {
    override fun invoke(addresses: List<Address>?) {
        // compareAndSet lets only the first invocation through; later calls, or a call after the
        // flag was already set by another holder, do nothing, so the promise is never resolved
        // twice.
        if (completed.compareAndSet(false, true)) {
            // Cancels the pending timeout so it cannot fire after a result is in; removeCallbacks
            // does nothing if the Runnable already ran or was never posted.
            handler.removeCallbacks(timeout)
            promise.resolve(Arguments.createMap().apply {
                // Null is what GeocoderListenerCallback passes on error, so it is reported as an
                // unsupported geocoder, not as an empty result.
                if (addresses == null) {
                    putBoolean("ok", false)
                    putBoolean("supported", false)
                    putString("reason_code", "geocoder_unavailable")
                    // Leaves the apply block early so no ok true or results entry is written.
                    return@apply
                }

                // A non-null but empty list still gets here and yields ok true with an empty
                // results array.
                putBoolean("ok", true)
                // At most the first MAX_ADDRESSES addresses are returned.
                putArray(
                    "results",
                    Arguments.fromList(
                        addresses.take(PririTixAutomationModule.MAX_ADDRESSES).map { address ->
                            // Joins all non-null address lines into one string
                            val formattedAddress = if (address.maxAddressLineIndex >= 0) {
                                (0..address.maxAddressLineIndex)
                                    .mapNotNull { address.getAddressLine(it) }
                                    .joinToString(", ")
                            } else {
                                ""
                            }
                            // maxAddressLineIndex is -1 when there are no lines, which gives ""; a
                            // blank address is sent as null. Arguments.fromList takes Bundles as
                            // maps; a Kotlin Map item would throw and leave the promise unsettled.
                            bundleOf(
                                "latitude" to address.latitude,
                                "longitude" to address.longitude,
                                "formattedAddress" to formattedAddress
                                    .takeIf { it.isNotBlank() },
                                "country" to address.countryName,
                                "region" to address.adminArea,
                                "city" to address.locality,
                                "district" to address.subLocality,
                                "street" to address.thoroughfare,
                                "streetNumber" to address.subThoroughfare,
                                "name" to address.featureName,
                            )
                        },
                    ),
                )
            })
        }
    }
}
