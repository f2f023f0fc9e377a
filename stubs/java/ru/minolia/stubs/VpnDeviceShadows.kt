// Stand in for the device's VPN plumbing, which Robolectric lacks: the TUN device behind
// VpnService.Builder.establish() (Robolectric has none, and the Builder's own address parsing uses
// Android-only InetAddress methods), the exemption of a socket from the VPN behind
// VpnService.protect(int) (a native call), and dup(2) behind ParcelFileDescriptor.dup and
// detachFd (Robolectric copies the file's contents instead). The TUN is a named FIFO: what a test
// writes into ShadowVpnServiceBuilder.last?.tun arrives on the descriptor as the apps' packets
// would on a device.
package ru.minolia.stubs

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.util.Collections
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val config = TunConfig()

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { config.addresses += "$address/$prefixLength" }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { config.routes += "$address/$prefixLength" }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.also { config.dnsServers += address }

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        // As on a device, an app that is not installed is refused with NameNotFoundException.
        @Suppress("DEPRECATION")
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder.also { config.disallowedApplications += packageName }
    }

    @Implementation
    protected fun setUnderlyingNetworks(networks: Array<Network>?): VpnService.Builder =
        builder.also { config.underlyingNetworks = networks?.toList() }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        // Removed when the JVM exits, the FIFO before its folder.
        val fifo = File(Files.createTempDirectory("stub-tun").toFile().apply { deleteOnExit() }, "tun")
        fifo.deleteOnExit()
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
        config.tun = fifo
        last = config
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    /** What the app asked the device for, and the FIFO that stands in for the TUN it got. */
    class TunConfig {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dnsServers = mutableListOf<String>()
        val disallowedApplications = mutableListOf<String>()
        var underlyingNetworks: List<Network>? = null
        var tun: File? = null
    }

    companion object {
        /** The configuration of the last establish(). */
        @Volatile
        var last: TunConfig? = null
    }
}

@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    /** The device exempts any open socket; a descriptor that isn't open fails as it would there. */
    @Implementation
    protected fun protect(socket: Int): Boolean = File("/proc/self/fd/$socket").exists()

    companion object {
        /** The consent answer a test gave stays with that test, as Robolectric's own shadow resets it. */
        @JvmStatic
        @Resetter
        fun resetConsent() = ShadowVpnService.reset()
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowDupParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    protected fun detachFd(): Int {
        val fd = descriptor.fileDescriptor
        // Held for good, so that the JVM's cleaner never closes a descriptor its taker now owns.
        detached += fd
        ReflectionHelpers.setField(descriptor, "mClosed", true)
        return rawFd(fd)
    }

    companion object {
        @JvmStatic
        @Resetter
        fun resetDescriptors() = ShadowParcelFileDescriptor.reset()

        private val detached = Collections.synchronizedList(mutableListOf<FileDescriptor>())

        /** Reopening the descriptor's /proc entry gives a second descriptor of the same file or FIFO. */
        @JvmStatic
        @Implementation(methodName = "dup")
        fun dupByReopening(orig: FileDescriptor): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File("/proc/self/fd/${rawFd(orig)}"), ParcelFileDescriptor.MODE_READ_WRITE)

        private fun rawFd(fd: FileDescriptor): Int = ReflectionHelpers.getField(fd, "fd")
    }
}
