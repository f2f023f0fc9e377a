// Stands in for the device's DNS resolver behind android.net.DnsResolver, whose query is native and
// has no Robolectric shadow. The name is looked up with the JVM's resolver, which honours
// -Djdk.net.hosts.file (stubs/hosts), on a thread of its own as the platform answers; the JVM has
// one network, so the one the app names is not used. A name the resolver doesn't know is answered
// as NXDOMAIN, with no addresses.
package ru.minolia.stubs

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DnsResolver::class)
class ShadowDnsResolver {
    @Implementation
    protected fun query(
        network: Network?,
        domain: String,
        flags: Int,
        executor: Executor,
        cancellationSignal: CancellationSignal?,
        callback: DnsResolver.Callback<in List<InetAddress>>,
    ) {
        thread(name = "stub-dns", isDaemon = true) {
            val answer = try {
                InetAddress.getAllByName(domain).toList()
            } catch (_: UnknownHostException) {
                emptyList()
            }
            if (cancellationSignal?.isCanceled != true) {
                executor.execute { callback.onAnswer(answer, if (answer.isEmpty()) NXDOMAIN else 0) }
            }
        }
    }

    private companion object {
        const val NXDOMAIN = 3
    }
}
