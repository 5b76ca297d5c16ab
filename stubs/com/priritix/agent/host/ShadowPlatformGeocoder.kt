// Part of the host stand-in (see HostMain.kt): the phone's platform geocoder, which answers from
// the places a `host.geocoder` line gives: by name, the places whose name or address lines contain
// the query; by point, the places nearest to it. Without places the phone has no geocoder.
package com.priritix.agent.host

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class ShadowPlatformGeocoder {
  @Implementation
  protected fun getFromLocationName(name: String, maxResults: Int, listener: Geocoder.GeocodeListener) {
    val query = name.lowercase()
    val found = places.orEmpty().filter { place ->
      (listOfNotNull(place.featureName) + (0..place.maxAddressLineIndex).mapNotNull(place::getAddressLine))
        .any { it.lowercase().contains(query) }
    }
    listener.onGeocode(found.take(maxResults).toMutableList())
  }

  @Implementation
  protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
    val distance = { place: Address ->
      val dLat = place.latitude - latitude
      val dLon = place.longitude - longitude
      dLat * dLat + dLon * dLon
    }
    listener.onGeocode(places.orEmpty().sortedBy(distance).take(maxResults).toMutableList())
  }

  companion object {
    @Volatile
    var places: List<Address>? = null

    @JvmStatic
    @Implementation
    fun isPresent(): Boolean = places != null
  }
}
