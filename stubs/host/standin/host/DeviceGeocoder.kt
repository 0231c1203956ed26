// Stand-in for the device's geocoding service (android.location.Geocoder, which Robolectric answers with
// nothing): one address for any point, whose line is the point's formatted coordinates. Registered for
// every run, the start command's included, in src/test/resources/robolectric.properties.
package standin.host

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@Implements(Geocoder::class)
class DeviceGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.getDefault()).apply {
            setAddressLine(0, String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude))
            this.latitude = latitude
            this.longitude = longitude
        })
}
