/*
 * Resolves a server endpoint to a socket address tied to one chosen underlying network. resolve
 * picks a network from the previous, active and all known networks and hands it to
 * resolveOnNetwork, which uses numeric hosts as they are or looks up DNS names through DnsResolver
 * on that network, then checks the address against the trust policy. The isCurrent callback is
 * checked before and after blocking steps, so a stale request ends with a cancellation exception
 * rather than a failure. Each DNS query stores its first outcome in an atomic slot and releases a
 * latch, which the caller waits on with a five-second limit.
 */
package ru.minolia.app.core

import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.NetworkCapabilities
import android.os.CancellationSignal
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class EndpointResolver(
    private val connectivityManager: ConnectivityManager,
    private val dnsResolver: DnsResolver = DnsResolver.getInstance(),
) {
    /**
     * Fails with NETWORK_UNAVAILABLE when no candidate network survives selection; preferPrevious
     * is only passed on to the selection policy.
     */
    fun resolve(
        endpoint: ServerEndpoint,
        previousNetwork: Network? = null,
        preferPrevious: Boolean = true,
        isCurrent: () -> Boolean,
    ): ResolvedServerEndpoint {
        if (!isCurrent()) {
            throw EndpointResolutionCancelledException()
        }
        val network = selectUnderlyingNetwork(previousNetwork, preferPrevious)
        return resolveOnNetwork(
            endpoint = endpoint,
            network = network,
            isCurrent = isCurrent,
        )
    }

    fun resolveOnNetwork(
        endpoint: ServerEndpoint,
        network: Network,
        isCurrent: () -> Boolean,
    ): ResolvedServerEndpoint {
        if (!isCurrent()) {
            throw EndpointResolutionCancelledException()
        }
        // Numeric hosts skip DNS entirely, so they never time out or produce DNS failures.
        val address = when (val host = endpoint.host) {
            is ServerHost.Numeric -> host.address
            is ServerHost.Dns -> resolveDns(network, host.asciiName, isCurrent)
        }
        // Checked again because a DNS lookup can block for up to the timeout, during which the
        // request may stop being current.
        if (!isCurrent()) {
            throw EndpointResolutionCancelledException()
        }
        // Numeric and resolved addresses face the same check, so a literal address gets no bypass.
        if (!ServerEndpointTrustPolicy.isAllowedResolved(endpoint, address)) {
            throw EndpointResolutionException(VpnFailure.SERVER_ADDRESS_NOT_PUBLIC)
        }
        return ResolvedServerEndpoint(
            network = network,
            serverAddress = formatSocketAddress(address, endpoint.port),
        )
    }

    /**
     * Failures and cancellations both become null; exception types other than these two still
     * propagate.
     */
    fun resolveWebEntryOrNull(
        serverName: String,
        network: Network,
        isCurrent: () -> Boolean,
    ): InetAddress? {
        return try {
            resolveDns(network, serverName, isCurrent)
        } catch (_: EndpointResolutionException) {
            null
        } catch (_: EndpointResolutionCancelledException) {
            null
        }
    }

    private fun selectUnderlyingNetwork(
        previousNetwork: Network?,
        preferPrevious: Boolean,
    ): Network {
        // Connectivity calls that throw are treated as having no active network or no networks,
        // not as a hard failure.
        val activeNetwork = try {
            connectivityManager.activeNetwork
        } catch (_: RuntimeException) {
            null
        }
        val allNetworks = try {
            connectivityManager.allNetworks.toList()
        } catch (_: RuntimeException) {
            emptyList()
        }
        // Bound the candidate list to 16 networks before capability lookups.
        val candidates = LinkedHashMap<Long, Network>(MAX_UNDERLYING_NETWORK_CANDIDATES)
        // Keys are network handles and putIfAbsent keeps the first entry, so order is previous,
        // active, then the rest by ascending handle; if previous equals active it occupies one
        // slot, and networks past the cap are dropped.
        fun add(candidate: Network?) {
            if (candidate != null && candidates.size < MAX_UNDERLYING_NETWORK_CANDIDATES) {
                candidates.putIfAbsent(candidate.networkHandle, candidate)
            }
        }
        add(previousNetwork)
        add(activeNetwork)
        allNetworks.sortedBy(Network::getNetworkHandle).forEach(::add)
        // Networks whose capabilities cannot be read are left out, and the previous and active
        // flags come from equality with those two networks.
        val selectionCandidates = candidates.mapNotNull { (stableId, network) ->
            val capabilities = try {
                connectivityManager.getNetworkCapabilities(network)
            } catch (_: RuntimeException) {
                null
            } ?: return@mapNotNull null
            UnderlyingNetworkCandidate(
                stableId,
                network == previousNetwork,
                network == activeNetwork,
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
                capabilities.underlyingTransport(),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
            )
        }
        // The returned stableId is always a key of candidates, because every selection candidate
        // was built from one of its entries.
        val selectedId = UnderlyingNetworkSelectionPolicy.select(
            candidates = selectionCandidates,
            preferPrevious = preferPrevious,
        )?.stableId ?: throw EndpointResolutionException(VpnFailure.NETWORK_UNAVAILABLE)
        return candidates.getValue(selectedId)
    }

    private fun resolveDns(
        network: Network,
        host: String,
        isCurrent: () -> Boolean,
    ): InetAddress {
        val cancellationSignal = CancellationSignal()
        val completed = CountDownLatch(1)
        // Only the first callback to set this slot counts down the latch, so a late onError after
        // onAnswer, or the reverse, is ignored.
        val result = AtomicReference<DnsOutcome>()
        val callback = object : DnsResolver.Callback<List<InetAddress>> {
            override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
                if (result.compareAndSet(
                        null,
                        DnsOutcome.Answer(
                            preferredAddress = PublicEndpointPolicy.selectPreferred(answer),
                            hadAddresses = answer.isNotEmpty(),
                            rcode = rcode,
                        ),
                    )
                ) {
                    completed.countDown()
                }
            }

            override fun onError(error: DnsResolver.DnsException) {
                if (result.compareAndSet(null, DnsOutcome.Failure)) {
                    completed.countDown()
                }
            }
        }
        // If query throws before any callback, the signal is cancelled and the error reported as a
        // DNS failure.
        try {
            dnsResolver.query(
                network,
                host,
                DnsResolver.FLAG_EMPTY,
                DIRECT_EXECUTOR,
                cancellationSignal,
                callback,
            )
        } catch (_: RuntimeException) {
            cancellationSignal.cancel()
            throw EndpointResolutionException(VpnFailure.DNS_RESOLUTION_FAILED)
        }
        // The waiter receives the remaining time in nanoseconds on each call, along with isCurrent
        // and a way to cancel the query.
        val waitResult = try {
            ResolutionAwaiter.await(
                timeoutNanos = TimeUnit.MILLISECONDS.toNanos(DNS_TIMEOUT_MS),
                isCurrent = isCurrent,
                cancel = cancellationSignal::cancel,
            ) { remainingNanos ->
                completed.await(remainingNanos, TimeUnit.NANOSECONDS)
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that was cleared by the interrupted wait, so callers
            // higher up still see it.
            Thread.currentThread().interrupt()
            cancellationSignal.cancel()
            throw EndpointResolutionException(VpnFailure.DNS_RESOLUTION_FAILED)
        }
        when (waitResult) {
            ResolutionWaitResult.CANCELLED ->
                throw EndpointResolutionCancelledException()
            ResolutionWaitResult.TIMED_OUT ->
                throw EndpointResolutionException(VpnFailure.DNS_RESOLUTION_TIMEOUT)
            ResolutionWaitResult.COMPLETED -> Unit
        }
        // A null slot after COMPLETED is treated as a failure rather than trusted.
        return when (val outcome = result.get()) {
            is DnsOutcome.Answer -> {
                // A nonzero rcode or an empty answer is a DNS failure; a non-empty answer where
                // the public policy picks no address, such as one holding only addresses it
                // rejects, becomes SERVER_ADDRESS_NOT_PUBLIC instead.
                if (outcome.rcode != DNS_RCODE_SUCCESS || !outcome.hadAddresses) {
                    throw EndpointResolutionException(VpnFailure.DNS_RESOLUTION_FAILED)
                }
                outcome.preferredAddress
                    ?: throw EndpointResolutionException(
                        VpnFailure.SERVER_ADDRESS_NOT_PUBLIC,
                    )
            }
            DnsOutcome.Failure,
            null,
            -> throw EndpointResolutionException(VpnFailure.DNS_RESOLUTION_FAILED)
        }
    }

    /**
     * Answer keeps hadAddresses separately because preferredAddress alone cannot tell an empty
     * answer from one with no acceptable address.
     */
    private sealed interface DnsOutcome {
        class Answer(
            val preferredAddress: InetAddress?,
            val hadAddresses: Boolean,
            val rcode: Int,
        ) : DnsOutcome

        data object Failure : DnsOutcome
    }

    private companion object {
        const val DNS_TIMEOUT_MS = 5_000L
        const val DNS_RCODE_SUCCESS = 0

        /**
         * Runs callbacks on the thread that delivers them, so results reach the latch without
         * another hop.
         */
        val DIRECT_EXECUTOR = Executor { command -> command.run() }
    }
}

/**
 * Checks run in order, so a network reporting both Wi-Fi and cellular maps to WIFI, and one with
 * Ethernet maps to ETHERNET over both.
 */
internal fun NetworkCapabilities.underlyingTransport(): UnderlyingNetworkTransport = when {
    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> UnderlyingNetworkTransport.ETHERNET
    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> UnderlyingNetworkTransport.WIFI
    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> UnderlyingNetworkTransport.CELLULAR
    else -> UnderlyingNetworkTransport.OTHER
}
