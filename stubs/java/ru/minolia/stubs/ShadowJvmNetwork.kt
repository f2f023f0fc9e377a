// Stands in for the device's network stack behind Network.openConnection(URL): Android's bundled
// HTTP client resolves names through libcore methods the JVM lacks. The connection is opened by
// the JVM's own stack, which honours -Djdk.net.hosts.file and javax.net.ssl.trustStore; the JVM has
// one network, which plays the one the app selected.
package ru.minolia.stubs

import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowJvmNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
